package ch.bribedex.sphmtb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Line chart built in code. Each data point is a double[8]: [0] the x value (time in ms, or a
 * distance already in the unit set by setXAxisUnit), then elevation, speed, pace, heart rate,
 * cadence, power and lactic acid; series i is data index i + 1. A series is drawn when it is
 * enabled and holds a value other than 0, scaled on its own to the full height; the title line
 * names the unit of each drawn series in its colour.
 */
public class ChartView extends View {

	private static final String[][] UNITS = { { "m", "ft" }, { "km/h", "mph" }, { "min/km", "min/mi" },
			{ "bpm", "bpm" }, { "rpm", "rpm" }, { "W", "W" }, { "mmol/L", "mmol/L" } };
	private static final int[] COLORS = { 0xFF8D6E63, 0xFF1E88E5, 0xFF00ACC1, 0xFFE53935, 0xFF43A047,
			0xFFFB8C00, 0xFF8E24AA };

	public boolean showTitle;
	private boolean chartByDistance;
	private int measureUnits = Constants.MEASURE_UNIT_METRIC;
	private boolean xBigUnit;
	private final boolean[] enabled = { true, true, true, true, true, true, true };
	private final List<double[]> points = new ArrayList<double[]>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public ChartView(Context context, String name) {
		super(context);
		setContentDescription(name);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	/** False: x is the time in ms. */
	public void setChartByDistance(boolean byDistance) {
		chartByDistance = byDistance;
	}

	/** 0 metric, anything else imperial. */
	public void setMeasureUnits(int units) {
		measureUnits = units;
	}

	/** True: a distance x is in km or mi, false: in m or ft. */
	public void setXAxisUnit(boolean bigUnit) {
		xBigUnit = bigUnit;
	}

	public void setChartValueSeriesEnabled(int series, boolean isEnabled) {
		enabled[series] = isEnabled;
	}

	public void reset() {
		synchronized (points) {
			points.clear();
		}
	}

	/** Adds the points after those already held; the list itself is not kept. */
	public void addDataPoints(ArrayList<double[]> newPoints) {
		synchronized (points) {
			points.addAll(newPoints);
		}
	}

	String unit(int series) {
		return UNITS[series][measureUnits == Constants.MEASURE_UNIT_METRIC ? 0 : 1];
	}

	String xLabel(double x) {
		if (!chartByDistance) {
			return StringUtils.formatCronoTime((long) (x / 1000));
		}
		boolean metric = measureUnits == Constants.MEASURE_UNIT_METRIC;
		return xBigUnit ? String.format(Locale.US, "%.1f %s", x, metric ? "km" : "mi")
				: String.format(Locale.US, "%.0f %s", x, metric ? "m" : "ft");
	}

	boolean isShown(int series) {
		synchronized (points) {
			if (enabled[series]) {
				for (double[] point : points) {
					if (point[series + 1] != 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<double[]> data;
		synchronized (points) {
			data = new ArrayList<double[]>(points);
		}
		float text = paint.getTextSize();
		float top = showTitle ? text * 2 : text;
		float bottom = getHeight() - text * 2;
		float width = getWidth();
		paint.setStyle(Paint.Style.FILL);
		float titleX = 0;
		for (int s = 0; s < enabled.length; s++) {
			if (showTitle && isShown(s)) {
				paint.setColor(COLORS[s]);
				canvas.drawText(unit(s), titleX, text, paint);
				titleX += paint.measureText(unit(s)) + text;
			}
		}
		if (data.size() < 2) {
			return;
		}
		double minX = data.get(0)[0];
		double spanX = Math.max(data.get(data.size() - 1)[0] - minX, 1);
		paint.setColor(0xFF757575);
		canvas.drawLine(0, bottom, width, bottom, paint);
		canvas.drawText(xLabel(minX), 0, bottom + text * 1.5f, paint);
		String last = xLabel(minX + spanX);
		canvas.drawText(last, width - paint.measureText(last), bottom + text * 1.5f, paint);
		paint.setStyle(Paint.Style.STROKE);
		for (int s = 0; s < enabled.length; s++) {
			if (!isShown(s)) {
				continue;
			}
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (double[] point : data) {
				min = Math.min(min, point[s + 1]);
				max = Math.max(max, point[s + 1]);
			}
			double spanY = Math.max(max - min, 1);
			path.reset();
			for (int i = 0; i < data.size(); i++) {
				float x = (float) ((data.get(i)[0] - minX) / spanX * width);
				float y = (float) (bottom - (data.get(i)[s + 1] - min) / spanY * (bottom - top));
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			paint.setColor(COLORS[s]);
			canvas.drawPath(path, paint);
		}
	}
}
