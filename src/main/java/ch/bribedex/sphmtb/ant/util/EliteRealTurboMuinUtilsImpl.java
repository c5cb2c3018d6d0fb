/*
 * Converts a speed and power reading into a resistance level by choosing one power-to-resistance
 * table per 5 km/h speed band and passing it, with the rounded power, to the inherited
 * findResistance. compute converts the speed from m/s to km/h, rounds both inputs, and selects the
 * band. It stores the result in lastResistanceValue before logging and returning it.
 * getRollersCircum reads a custom circumference from preferences through the Context supplied at
 * construction.
 */
package ch.bribedex.sphmtb.ant.util;

import android.content.Context;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;

public class EliteRealTurboMuinUtilsImpl extends EliteRealUtils {

	private static final String TAG = "SPH."
			+ EliteRealTurboMuinUtilsImpl.class.getSimpleName();

	/**
	 * Kept only so getRollersCircum can read preferences.
	 */
	private Context context;

	public EliteRealTurboMuinUtilsImpl(Context ctx) {
		super();
		this.context = ctx;
	}

	@Override
	public int compute(float speed_ms, float power) {

		// Math.round on a double returns a long, hence the int cast; 0.5 rounds up, so 2.0 m/s
		// gives 7.2, then 7 km/h, which still falls in the first band.
		int speed_kmh = (int) Math.round((speed_ms * 3.6));
		int power_rounded = Math.round(power);

		// Each band spans its table's nominal speed within 2 km/h after rounding: 5.0 m/s gives 18
		// km/h, which uses the 20 km/h table. A negative speed matches no branch, so the previous
		// lastResistanceValue is returned unchanged.
		if (speed_kmh >= 0 && speed_kmh <= 7) {
			lastResistanceValue = findResistance(MAPPING_TABLE_05_KMH,
					power_rounded);
		} else if (speed_kmh > 7 && speed_kmh <= 12) {
			lastResistanceValue = findResistance(MAPPING_TABLE_10_KMH,
					power_rounded);
		} else if (speed_kmh > 12 && speed_kmh <= 17) {
			lastResistanceValue = findResistance(MAPPING_TABLE_15_KMH,
					power_rounded);
		} else if (speed_kmh > 17 && speed_kmh <= 22) {
			lastResistanceValue = findResistance(MAPPING_TABLE_20_KMH,
					power_rounded);
		} else if (speed_kmh > 22 && speed_kmh <= 27) {
			lastResistanceValue = findResistance(MAPPING_TABLE_25_KMH,
					power_rounded);
		} else if (speed_kmh > 27 && speed_kmh <= 32) {
			lastResistanceValue = findResistance(MAPPING_TABLE_30_KMH,
					power_rounded);
		} else if (speed_kmh > 32 && speed_kmh <= 37) {
			lastResistanceValue = findResistance(MAPPING_TABLE_35_KMH,
					power_rounded);
		} else if (speed_kmh > 37 && speed_kmh <= 42) {
			lastResistanceValue = findResistance(MAPPING_TABLE_40_KMH,
					power_rounded);
		} else if (speed_kmh > 42 && speed_kmh <= 47) {
			lastResistanceValue = findResistance(MAPPING_TABLE_45_KMH,
					power_rounded);
		} else if (speed_kmh > 47 && speed_kmh <= 52) {
			lastResistanceValue = findResistance(MAPPING_TABLE_50_KMH,
					power_rounded);
		} else if (speed_kmh > 52 && speed_kmh <= 57) {
			lastResistanceValue = findResistance(MAPPING_TABLE_55_KMH,
					power_rounded);
		} else if (speed_kmh > 57 && speed_kmh <= 62) {
			lastResistanceValue = findResistance(MAPPING_TABLE_60_KMH,
					power_rounded);
		} else if (speed_kmh > 62 && speed_kmh <= 67) {
			lastResistanceValue = findResistance(MAPPING_TABLE_65_KMH,
					power_rounded);
		} else if (speed_kmh > 67 && speed_kmh <= 72) {
			lastResistanceValue = findResistance(MAPPING_TABLE_70_KMH,
					power_rounded);
		} else if (speed_kmh > 72 && speed_kmh <= 77) {
			lastResistanceValue = findResistance(MAPPING_TABLE_75_KMH,
					power_rounded);
		} else if (speed_kmh > 77 && speed_kmh <= 82) {
			lastResistanceValue = findResistance(MAPPING_TABLE_80_KMH,
					power_rounded);
		} else if (speed_kmh > 82 && speed_kmh <= 87) {
			lastResistanceValue = findResistance(MAPPING_TABLE_85_KMH,
					power_rounded);
		} else if (speed_kmh > 87) {
			lastResistanceValue = findResistance(MAPPING_TABLE_90_KMH,
					power_rounded);
		}

		Log.d(TAG, "Calcolata resistenza: " + lastResistanceValue
				+ " @ speed_kmh: " + speed_kmh + " & power: " + power_rounded);
		return lastResistanceValue;
	}

	/**
	 * Starts at 0, so a first call with negative speed returns 0; it is instance state shared by
	 * successive compute calls.
	 */
	private int lastResistanceValue = 0;

	@Override
	public float getRollersCircum() {
		// 0.0F is passed as the default for when no custom size has been stored.
		float rollersCircum = PrefUtils.getFloat(context,
				R.string.trainer_custom_wheel_size_key, 0.0F);
		return rollersCircum;
	}

	// Tabelle potenza (W) -> resistenza, una per fascia di velocita'
	private final int[][] MAPPING_TABLE_05_KMH = { { 9, 0 }, { 10, 20 },
			{ 11, 40 }, { 13, 60 }, { 15, 80 }, { 19, 100 }, { 26, 120 },
			{ 34, 140 }, { 42, 160 }, { 52, 180 }, { 60, 200 }, { 69, 220 },
			{ 73, 240 }, { 75, 255 } };

	/**
	 * Each row is {power in W, resistance}, with power strictly rising down the table;
	 * findResistance relies on that order when it clamps to the first and last rows. For example,
	 * at 10 km/h any power above 256 W gives resistance 255.
	 */
	private final int[][] MAPPING_TABLE_10_KMH = { { 24, 0 },
			{ 27, 20 }, { 30, 40 }, { 35, 60 }, { 44, 80 }, { 58, 100 },
			{ 79, 120 }, { 102, 140 }, { 132, 160 }, { 165, 180 },
			{ 199, 200 }, { 226, 220 }, { 245, 240 }, { 256, 255 } };

	private final int[][] MAPPING_TABLE_15_KMH = { { 42, 0 },
			{ 46, 20 }, { 51, 40 }, { 62, 60 }, { 79, 80 }, { 108, 100 },
			{ 152, 120 }, { 201, 140 }, { 263, 160 }, { 330, 180 },
			{ 394, 200 }, { 448, 220 }, { 480, 240 }, { 497, 255 } };

	private final int[][] MAPPING_TABLE_20_KMH = { { 61, 0 },
			{ 66, 20 }, { 73, 40 }, { 91, 60 }, { 122, 80 }, { 170, 100 },
			{ 234, 120 }, { 309, 140 }, { 399, 160 }, { 503, 180 },
			{ 604, 200 }, { 680, 220 }, { 723, 240 }, { 746, 255 } };

	private final int[][] MAPPING_TABLE_25_KMH = { { 80, 0 },
			{ 89, 20 }, { 100, 40 }, { 127, 60 }, { 169, 80 }, { 234, 100 },
			{ 325, 120 }, { 441, 140 }, { 570, 160 }, { 694, 180 },
			{ 805, 200 }, { 896, 220 }, { 965, 240 }, { 997, 255 } };

	/**
	 * From 30 km/h on, the tables end below 255, so their top power caps the resistance: at 30
	 * km/h, 1200 W is clamped to 1112 W and yields 220.
	 */
	private final int[][] MAPPING_TABLE_30_KMH = { { 102, 0 },
			{ 114, 20 }, { 131, 40 }, { 167, 60 }, { 224, 80 }, { 306, 100 },
			{ 426, 120 }, { 580, 140 }, { 739, 160 }, { 887, 180 },
			{ 1012, 200 }, { 1112, 220 } };

	private final int[][] MAPPING_TABLE_35_KMH = { { 131, 0 },
			{ 149, 20 }, { 170, 40 }, { 217, 60 }, { 291, 80 }, { 396, 100 },
			{ 549, 120 }, { 719, 140 }, { 889, 160 }, { 1060, 180 } };

	private final int[][] MAPPING_TABLE_40_KMH = { { 163, 0 },
			{ 185, 20 }, { 211, 40 }, { 268, 60 }, { 359, 80 }, { 487, 100 },
			{ 672, 120 }, { 859, 140 }, { 1038, 160 } };

	private final int[][] MAPPING_TABLE_45_KMH = { { 195, 0 },
			{ 220, 20 }, { 251, 40 }, { 317, 60 }, { 428, 80 }, { 577, 100 },
			{ 791, 120 }, { 999, 140 } };

	private final int[][] MAPPING_TABLE_50_KMH = { { 228, 0 },
			{ 256, 20 }, { 293, 40 }, { 366, 60 }, { 496, 80 }, { 667, 100 },
			{ 911, 120 } };

	private final int[][] MAPPING_TABLE_55_KMH = { { 262, 0 },
			{ 297, 20 }, { 340, 40 }, { 421, 60 }, { 574, 80 }, { 768, 100 },
			{ 1031, 120 } };

	private final int[][] MAPPING_TABLE_60_KMH = { { 299, 0 },
			{ 340, 20 }, { 388, 40 }, { 482, 60 }, { 652, 80 }, { 869, 100 } };

	private final int[][] MAPPING_TABLE_65_KMH = { { 346, 0 },
			{ 389, 20 }, { 441, 40 }, { 545, 60 }, { 733, 80 }, { 970, 100 } };

	private final int[][] MAPPING_TABLE_70_KMH = { { 395, 0 },
			{ 443, 20 }, { 499, 40 }, { 613, 60 }, { 814, 80 } };

	private final int[][] MAPPING_TABLE_75_KMH = { { 445, 0 },
			{ 496, 20 }, { 555, 40 }, { 679, 60 }, { 895, 80 } };

	private final int[][] MAPPING_TABLE_80_KMH = { { 497, 0 },
			{ 551, 20 }, { 616, 40 }, { 748, 60 }, { 976, 80 } };

	private final int[][] MAPPING_TABLE_85_KMH = { { 550, 0 },
			{ 608, 20 }, { 675, 40 }, { 816, 60 } };

	/**
	 * This four-row table limits resistance to 60 at any speed above 87 km/h, since higher power
	 * is clamped to 885 W.
	 */
	private final int[][] MAPPING_TABLE_90_KMH = { { 603, 0 },
			{ 665, 20 }, { 735, 40 }, { 885, 60 } };
}
