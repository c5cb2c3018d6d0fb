/*
 * Checks ChartView's axis units and labels as the measure system and x-axis mode change, and which
 * value series it would draw.
 */
package ch.bribedex.sphmtb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The chart: units by measure system and x axis, and which series are drawn. */
@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {

	/**
	 * JUnit builds a new instance for each test, so every test starts from a new chart.
	 */
	private final ChartView chart = new ChartView(RuntimeEnvironment.getApplication(), "RealTime");

	@Test
	public void unitsFollowTheMeasureSystemAndTheXAxis() {
		assertEquals("km/h", chart.unit(1));
		// On a time axis x is in milliseconds: 65000 ms gives 00:01:05.
		assertEquals("00:01:05", chart.xLabel(65000));
		chart.setMeasureUnits(1);
		assertEquals("ft", chart.unit(0));
		assertEquals("mph", chart.unit(1));
		assertEquals("min/mi", chart.unit(2));
		chart.setChartByDistance(true);
		chart.setXAxisUnit(true);
		// On a distance axis, setXAxisUnit(true) labels x in miles and false labels it in feet or
		// metres.
		assertEquals("2.5 mi", chart.xLabel(2.5));
		chart.setXAxisUnit(false);
		assertEquals("300 ft", chart.xLabel(300));
		chart.setMeasureUnits(0);
		assertEquals("300 m", chart.xLabel(300));
	}

	@Test
	public void onlyEnabledSeriesHoldingValuesAreDrawn() {
		ArrayList<double[]> points = new ArrayList<double[]>();
		// Each point holds eight values. With these two points series 3 is drawn, while 4 and 6
		// are not.
		points.add(new double[] { 0, 400, 20, 3, 120, 0, 180, 0 });
		points.add(new double[] { 1000, 402, 22, 2.7, 125, 0, 190, 0 });
		chart.addDataPoints(points);
		assertTrue(chart.isShown(3));
		assertFalse(chart.isShown(4));
		assertFalse(chart.isShown(6));
		chart.setChartValueSeriesEnabled(3, false);
		assertFalse(chart.isShown(3));
		chart.setChartValueSeriesEnabled(3, true);
		assertTrue(chart.isShown(3));
		// reset() clears the data, so series 1 is no longer drawn.
		chart.reset();
		assertFalse(chart.isShown(1));
	}
}
