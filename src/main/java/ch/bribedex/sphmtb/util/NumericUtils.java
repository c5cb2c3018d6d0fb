package ch.bribedex.sphmtb.util;

import android.content.Context;
import android.content.res.Resources;

import java.math.BigDecimal;

import ch.bribedex.sphmtb.R;

/**
 * Numeric helpers: rounding, wheel geometry, plural counts and spoken durations.
 */
public final class NumericUtils {

	private NumericUtils() {
	}

	/** Rounds half-up to the given number of decimals. */
	public static float round(float value, int decimals) {
		return new BigDecimal(Float.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/** Rounds half-up to the given number of decimals. */
	public static double round(double value, int decimals) {
		return new BigDecimal(Double.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static float getDiameterFromCircumference(float circumference) {
		return (float) (circumference / Math.PI);
	}

	public static float getCircumferenceFromDiameter(float diameter) {
		return (float) (diameter * Math.PI);
	}

	/** Count that selects the plural form of a value shown as a number. */
	public static int getQuantityCount(double value) {
		return (int) Math.round(value);
	}

	/** Speakable duration: "[h hours] m minutes and s seconds". */
	public static String getTimeAnnouncement(Context context, long seconds) {
		Resources res = context.getResources();
		String[] time = StringUtils.formatCronoTimeArray(seconds);
		int hours = Integer.parseInt(time[0]);
		int minutes = Integer.parseInt(time[1]);
		int secs = Integer.parseInt(time[2]);
		StringBuilder builder = new StringBuilder();
		if (hours != 0) {
			builder.append(res.getQuantityString(R.plurals.voiceHours, hours, hours)).append(" ");
		}
		builder.append(res.getQuantityString(R.plurals.voiceMinutes, minutes, minutes));
		builder.append(" " + context.getString(R.string.various_and_conjunction) + " ");
		builder.append(res.getQuantityString(R.plurals.voiceSeconds, secs, secs));
		return builder.toString();
	}

	/** Value at x of the line through (x1, y1) and (x2, y2). */
	public static float getValueFromLineThrough(int x1, int y1, int x2, int y2, int x) {
		if (x1 == x2) {
			return y1;
		}
		return y1 + (float) (y2 - y1) * (x - x1) / (x2 - x1);
	}

	public static long findArrayMin(long[] values) {
		long min = values[0];
		for (long value : values) {
			min = Math.min(min, value);
		}
		return min;
	}
}
