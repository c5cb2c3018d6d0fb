package ch.bribedex.sphmtb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Gauge drawn over a dial image: an arc of 270 degrees, clockwise from the lower left, for the
 * speed (outer ring), the heart rate or power (inner ring), a target band or marker, or a full
 * circle for the start countdown. The update calls only store the arc; onDraw paints it.
 * A value arc takes its colour from Constants.colorArray21 by how full it is, green to red.
 */
public class TachimeterManager extends View {

	static final float START_ANGLE = 135f;
	static final float FULL_SWEEP = 270f;
	private static final float MARKER_SWEEP = 4f;
	/** Full scale of the power ring, in watts. */
	private static final float MAX_POWER = 1000f;
	private static final int TARGET_COLOR = 0xFF1E88E5;

	private final RectF box = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	float arcStart = START_ANGLE;
	float arcSweep;
	int arcColor;

	public TachimeterManager(Context context) {
		this(context, null);
	}

	public TachimeterManager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TachimeterManager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setStyle(Paint.Style.STROKE);
	}

	/** Box of the arc inside the view, in pixels; the ring is a twelfth of its width thick. */
	public void setDimension(int left, int top, int right, int bottom) {
		box.set(left, top, right, bottom);
		paint.setStrokeWidth(box.width() / 12f);
	}

	/**
	 * Speed in km/h (measureUnits 0) or mph (1), full scale at ConstantsBySport.MAX_SPEED; a target
	 * shows as a marker instead of a filled arc.
	 */
	public void updateExternalTachimeter(float speed, int measureUnits, boolean isTarget) {
		float max = (float) (ConstantsBySport.MAX_SPEED
				* (measureUnits == Constants.MEASURE_UNIT_IMPERIAL ? 2.23693629 : 3.6));
		if (isTarget) {
			setMarker(sweepFor(speed, 0f, max));
		} else {
			setValue(sweepFor(speed, 0f, max));
		}
	}

	/** Mode 1 is the heart rate in bpm, any other mode the power in watts. */
	public void updateInternalTachimeter(float value, int mode) {
		setValue(sweepFor(value, mode));
	}

	/** Target band from min to max: mode 1 heart rate, 0 power, 2 none; 0 to 0 draws nothing. */
	public void updateInternalTargetTachimeter(float min, float max, int mode) {
		if (mode == 2 || (min == 0 && max == 0)) {
			arcSweep = 0;
			return;
		}
		float from = sweepFor(min, mode);
		arcStart = START_ANGLE + from;
		arcSweep = sweepFor(max, mode) - from;
		arcColor = TARGET_COLOR;
	}

	/** One target marker on the inner ring; a target of 0 clears it. */
	public void updateInternalTargetTachimeter(float target, int mode) {
		if (target == 0) {
			arcSweep = 0;
		} else {
			setMarker(sweepFor(target, mode));
		}
	}

	/** Countdown ring: slice 0..36 of a full circle from the top, in the given colour. */
	public void updateTimer(int slice, int color) {
		arcStart = -90f;
		arcSweep = slice * 10f;
		arcColor = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (arcSweep > 0) {
			paint.setColor(arcColor);
			canvas.drawArc(box, arcStart, arcSweep, false, paint);
		}
	}

	private void setValue(float sweep) {
		arcStart = START_ANGLE;
		arcSweep = sweep;
		int band = Math.round(sweep / FULL_SWEEP * (Constants.colorArray21.length - 1));
		arcColor = getResources().getColor(Constants.colorArray21[band]);
	}

	private void setMarker(float sweep) {
		arcStart = START_ANGLE + sweep - MARKER_SWEEP / 2;
		arcSweep = MARKER_SWEEP;
		arcColor = TARGET_COLOR;
	}

	private static float sweepFor(float value, int mode) {
		return mode == 1 ? sweepFor(value, Constants.MIN_USER_HEARTRATE, Constants.MAX_USER_HEARTRATE)
				: sweepFor(value, 0f, MAX_POWER);
	}

	/** Share of the scale from min to max, clamped, as degrees of the 270 degree arc. */
	private static float sweepFor(float value, float min, float max) {
		return Math.max(0f, Math.min(1f, (value - min) / (max - min))) * FULL_SWEEP;
	}
}
