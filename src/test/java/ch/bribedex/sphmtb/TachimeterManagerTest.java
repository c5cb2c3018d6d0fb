/*
 * Checks how TachimeterManager turns readings into arcs by reading its public arcStart, arcSweep
 * and arcColor fields after each update call. Every test shares one gauge and asserts right after
 * each call, so each check reads only the state that call left. The arc starts at 135° and spans
 * 270°, so a reading at a fraction f of its scale sweeps f × 270°, and a colour band is picked
 * from the same fraction.
 */
package ch.bribedex.sphmtb;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gauge: values to arc angles, colour bands, targets and the countdown ring. */
@RunWith(RobolectricTestRunner.class)
public class TachimeterManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final TachimeterManager gauge = new TachimeterManager(context);

	private void assertArc(float start, float sweep, int colorId) {
		assertEquals(start, gauge.arcStart, 0.01f);
		assertEquals(sweep, gauge.arcSweep, 0.01f);
		assertEquals(context.getResources().getColor(colorId), gauge.arcColor);
	}

	@Test
	public void valuesFillTheArcOnTheirScaleInGreenToRedBands() {
		// MAX_SPEED is in m/s; times 3.6 it becomes the km/h full scale, and half of it sweeps
		// half the arc, 0.5 × 270 = 135°.
		float fullKmh = (float) (ConstantsBySport.MAX_SPEED * 3.6);
		gauge.updateExternalTachimeter(fullKmh / 2, Constants.MEASURE_UNIT_METRIC, false);
		assertArc(135f, 135f, R.color.arr_Timer11);
		// the same number read as mph is beyond the imperial scale: clamped, red
		gauge.updateExternalTachimeter(fullKmh, Constants.MEASURE_UNIT_IMPERIAL, false);
		// The same number read as mph exceeds the imperial full scale, so the sweep is capped at
		// the full 270° and the last colour band is used.
		assertArc(135f, 270f, R.color.arr_Timer21);
		// heart rate (mode 1) on 30..220 bpm, power (other modes) on 0..1000 W
		gauge.updateInternalTachimeter(125f, 1);
		// 125 bpm on 30..220 is (125 − 30) / 190 = 0.5 of the scale, so 135°; 250 W on 0..1000 is
		// 0.25, so 67.5°.
		assertArc(135f, 135f, R.color.arr_Timer11);
		gauge.updateInternalTachimeter(250f, 0);
		assertArc(135f, 67.5f, R.color.arr_Timer6);
		gauge.updateInternalTachimeter(0f, 1);
		assertArc(135f, 0f, R.color.arr_Timer1);
	}

	@Test
	public void targetsAreBandsOrMarkersAndEmptyTargetsDrawNothing() {
		// A band from 125 to 220 bpm starts at 135 + 0.5 × 270 = 270° and sweeps (220 − 125) / 190
		// × 270 = 135°.
		gauge.updateInternalTargetTachimeter(125f, 220f, 1);
		assertEquals(270f, gauge.arcStart, 0.01f);
		assertEquals(135f, gauge.arcSweep, 0.01f);
		gauge.updateInternalTargetTachimeter(0f, 0f, 1);
		assertEquals(0f, gauge.arcSweep, 0f);
		gauge.updateInternalTargetTachimeter(100f, 200f, 2);
		assertEquals(0f, gauge.arcSweep, 0f);
		// A single 500 W target sits at half scale, 270°, and is drawn as a 4° marker centred
		// there, so it starts 2° earlier.
		gauge.updateInternalTargetTachimeter(500f, 0);
		assertEquals(135f + 135f - 2f, gauge.arcStart, 0.01f);
		assertEquals(4f, gauge.arcSweep, 0.01f);
		gauge.updateInternalTargetTachimeter(0f, 0);
		assertEquals(0f, gauge.arcSweep, 0f);
		// The countdown ring starts at −90°, the top of the circle on an Android canvas, and 18
		// gives a half turn of 180° in the colour passed in.
		gauge.updateTimer(18, 0xFF00FF00);
		assertEquals(-90f, gauge.arcStart, 0f);
		assertEquals(180f, gauge.arcSweep, 0.01f);
		assertEquals(0xFF00FF00, gauge.arcColor);
	}
}
