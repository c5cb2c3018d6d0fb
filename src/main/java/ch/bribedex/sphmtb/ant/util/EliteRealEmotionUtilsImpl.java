package ch.bribedex.sphmtb.ant.util;

import ch.bribedex.sphmtb.Log;

/**
 * Resistance mapping for the trainer. There is one table per 5 km/h speed step. Rows are {power,
 * resistance}, with power rising and resistance stepping by 20 up to 255. Faster tables have fewer
 * rows and stop at lower resistances.
 */
public class EliteRealEmotionUtilsImpl extends EliteRealUtils {
	@SuppressWarnings("unused")
	private static final String TAG = "SPH." + EliteRealEmotionUtilsImpl.class.getSimpleName();

	/**
	 * This value is in millimetres, so the derived circumference is in millimetres too.
	 */
	private final int ROLLERS_DIAMETER = 85; // mm;
	/**
	 * This is the roller diameter times pi, about 267.04 mm for 85 mm. Changing ROLLERS_DIAMETER
	 * changes the circumference returned by getRollersCircum.
	 */
	private final float ROLLERS_CIRCUMFERENCE = (float) (ROLLERS_DIAMETER * Math.PI);

	/*
	 * Mapping table for power and resistance @05kmh.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_05_KMH = { { 20 , 0 } , { 22 , 20 } , { 24 , 40 } , { 25 , 60 } , { 27 , 80 } , { 29
			, 100 } , { 30 , 120 } , { 32 , 140 } , { 33 , 160 } , { 34 , 180 } , { 35 , 200 } , { 37 , 220 } , { 39 , 240 } ,
			{ 40 , 255 } };

	/*
	 * Mapping table for power and resistance @10km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_10_KMH = { { 45 , 0 } , { 47 , 20 } , { 49 , 40 } , { 51 , 60 } , { 53 , 80 } , { 56
			, 100 } , { 61 , 120 } , { 62 , 140 } , { 65 , 160 } , { 70 , 180 } , { 75 , 200 } , { 80 , 220 } , { 85 , 240 } ,
			{ 90 , 255 } };

	/*
	 * Mapping table for power and resistance @15km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_15_KMH = { { 73 , 0 } , { 76 , 20 } , { 80 , 40 } , { 85 , 60 } , { 90 , 80 } , { 98
			, 100 } , { 108 , 120 } , { 116 , 140 } , { 126 , 160 } , { 138 , 180 } , { 149 , 200 } , { 160 , 220 } , { 170
			, 240 } , { 178 , 255 } };

	/*
	 * Mapping table for power and resistance @20km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_20_KMH = { { 100 , 0 } , { 105 , 20 } , { 110 , 40 } , { 118 , 60 } , { 127 , 80 } ,
			{ 139 , 100 } , { 155 , 120 } , { 170 , 140 } , { 187 , 160 } , { 205 , 180 } , { 222 , 200 } , { 240 , 220 } ,
			{ 255 , 240 } , { 265 , 255 } };

	/*
	 * Mapping table for power and resistance @25km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_25_KMH = { { 135 , 0 } , { 140 , 20 } , { 148 , 40 } , { 164 , 60 } , { 181 , 80 } ,
			{ 200 , 100 } , { 223 , 120 } , { 245 , 140 } , { 269 , 160 } , { 295 , 180 } , { 321 , 200 } , { 348 , 220 } , {
					   373 , 240 } , { 388 , 255 } };

	/*
	 * Mapping table for power and resistance @30km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_30_KMH = { { 170 , 0 } , { 175 , 20 } , { 185 , 40 } , { 210 , 60 } , { 235 , 80 } ,
			{ 260 , 100 } , { 290 , 120 } , { 320 , 140 } , { 350 , 160 } , { 385 , 180 } , { 420 , 200 } , { 455 , 220 } , {
					   490 , 240 } , { 510 , 255 } };

	/*
	 * Mapping table for power and resistance @35km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_35_KMH = { { 205 , 0 } , { 213 , 20 } , { 230 , 40 } , { 260 , 60 } , { 295 , 80 } ,
			{ 330 , 100 } , { 368 , 120 } , { 408 , 140 } , { 445 , 160 } , { 490 , 180 } , { 530 , 200 } , { 573 , 220 } , {
					   610 , 240 } , { 635 , 255 } };

	/*
	 * Mapping table for power and resistance @40km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_40_KMH = { { 240 , 0 } , { 250 , 20 } , { 275 , 40 } , { 310 , 60 } , { 355 , 80 } ,
			{ 400 , 100 } , { 445 , 120 } , { 495 , 140 } , { 540 , 160 } , { 595 , 180 } , { 640 , 200 } , { 690 , 220 } , {
					   730 , 240 } , { 760 , 255 } };

	/*
	 * Mapping table for power and resistance @45km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_45_KMH = { { 283 , 0 } , { 293 , 20 } , { 323 , 40 } , { 370 , 60 } , { 428 , 80 } ,
			{ 483 , 100 } , { 538 , 120 } , { 593 , 140 } , { 643 , 160 } , { 702 , 180 } , { 751 , 200 } , { 805 , 220 } };

	/*
	 * Mapping table for power and resistance @50km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_50_KMH = { { 325 , 0 } , { 335 , 20 } , { 370 , 40 } , { 430 , 60 } , { 500 , 80 } ,
			{ 565 , 100 } , { 630 , 120 } , { 690 , 140 } , { 745 , 160 } , { 808 , 180 } , { 862 , 200 } , { 920 , 220 } };

	/*
	 * Mapping table for power and resistance @55km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_55_KMH = { { 373 , 0 } , { 384 , 20 } , { 425 , 40 } , { 495 , 60 } , { 573 , 80 } ,
			{ 648 , 100 } , { 718 , 120 } , { 783 , 140 } , { 845 , 160 } };

	/*
	 * Mapping table for power and resistance @60km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_60_KMH = { { 420 , 0 } , { 433 , 20 } , { 480 , 40 } , { 560 , 60 } , { 645 , 80 } ,
			{ 730 , 100 } , { 805 , 120 } , { 875 , 140 } , { 945 , 160 } };

	/*
	 * Mapping table for power and resistance @65km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_65_KMH = { { 468 , 0 } , { 484 , 20 } , { 538 , 40 } , { 628 , 60 } , { 723 , 80 } ,
			{ 818 , 100 } };

	/*
	 * Mapping table for power and resistance @70km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_70_KMH = { { 515 , 0 } , { 535 , 20 } , { 595 , 40 } , { 695 , 60 } , { 800 , 80 } ,
			{ 905 , 100 } };

	/*
	 * Mapping table for power and resistance @75km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_75_KMH = { { 565 , 0 } , { 590 , 20 } , { 659 , 40 } , { 768 , 60 } };

	/*
	 * Mapping table for power and resistance @80km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_80_KMH = { { 615 , 0 } , { 645 , 20 } , { 723 , 40 } , { 840 , 60 } };

	/*
	 * Mapping table for power and resistance @85km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_85_KMH = { { 670 , 0 } , { 705 , 20 } , { 794 , 40 } };

	/*
	 * Mapping table for power and resistance @90km/h.
	 * 
	 * First number is the power, second value is the resistance sent to the
	 * trainer.
	 */
	private final int[][] MAPPING_TABLE_90_KMH = { { 725 , 0 } , { 765 , 20 } , { 865 , 40 } };

	/**
	 * This holds the result of the most recent call. It is only reassigned when the speed falls in
	 * one of the bands below.
	 */
	private int lastResistanceValue = 0;

	/**
	 * Maps a speed in m/s and a power to a trainer resistance. The speed chooses one mapping
	 * table, and the rounded power is looked up in that table. Each call overwrites
	 * lastResistanceValue, so this method is not free of side effects.
	 */
	@Override
	public int compute(float speed_ms,
			float power) {
		// The product with 3.6 is a double, so Math.round returns a long that is narrowed to int.
		// For example, 5.0 m/s gives 18 km/h, which selects the 20 km/h table. A NaN speed rounds
		// to 0 and selects the 5 km/h table.
		int speed_kmh = (int) Math.round(speed_ms * 3.6);
		// The float overload of Math.round returns an int directly. A NaN power becomes 0.
		int power_rounded = Math.round(power);

		// Each band covers its table's nominal speed plus or minus about 2 km/h, with the bounds
		// in whole km/h. The lowest band runs from 0 to 7, and every band above 7 is 5 km/h wide.
		// A negative speed matches no branch, so the value from the previous call (initially 0) is
		// returned unchanged.
		if (speed_kmh >= 0 && speed_kmh <= 7) {
			lastResistanceValue = findResistance(MAPPING_TABLE_05_KMH , power_rounded);
		}
		else if (speed_kmh > 7 && speed_kmh <= 12) {
			lastResistanceValue = findResistance(MAPPING_TABLE_10_KMH , power_rounded);
		}
		else if (speed_kmh > 12 && speed_kmh <= 17) {
			lastResistanceValue = findResistance(MAPPING_TABLE_15_KMH , power_rounded);
		}
		else if (speed_kmh > 17 && speed_kmh <= 22) {
			lastResistanceValue = findResistance(MAPPING_TABLE_20_KMH , power_rounded);
		}
		else if (speed_kmh > 22 && speed_kmh <= 27) {
			lastResistanceValue = findResistance(MAPPING_TABLE_25_KMH , power_rounded);
		}
		else if (speed_kmh > 27 && speed_kmh <= 32) {
			lastResistanceValue = findResistance(MAPPING_TABLE_30_KMH , power_rounded);
		}
		else if (speed_kmh > 32 && speed_kmh <= 37) {
			lastResistanceValue = findResistance(MAPPING_TABLE_35_KMH , power_rounded);
		}
		else if (speed_kmh > 37 && speed_kmh <= 42) {
			lastResistanceValue = findResistance(MAPPING_TABLE_40_KMH , power_rounded);
		}
		else if (speed_kmh > 42 && speed_kmh <= 47) {
			lastResistanceValue = findResistance(MAPPING_TABLE_45_KMH , power_rounded);
		}
		else if (speed_kmh > 47 && speed_kmh <= 52) {
			lastResistanceValue = findResistance(MAPPING_TABLE_50_KMH , power_rounded);
		}
		else if (speed_kmh > 52 && speed_kmh <= 57) {
			lastResistanceValue = findResistance(MAPPING_TABLE_55_KMH , power_rounded);
		}
		else if (speed_kmh > 57 && speed_kmh <= 62) {
			lastResistanceValue = findResistance(MAPPING_TABLE_60_KMH , power_rounded);
		}
		else if (speed_kmh > 62 && speed_kmh <= 67) {
			lastResistanceValue = findResistance(MAPPING_TABLE_65_KMH , power_rounded);
		}
		else if (speed_kmh > 67 && speed_kmh <= 72) {
			lastResistanceValue = findResistance(MAPPING_TABLE_70_KMH , power_rounded);
		}
		else if (speed_kmh > 72 && speed_kmh <= 77) {
			lastResistanceValue = findResistance(MAPPING_TABLE_75_KMH , power_rounded);
		}
		else if (speed_kmh > 77 && speed_kmh <= 82) {
			lastResistanceValue = findResistance(MAPPING_TABLE_80_KMH , power_rounded);
		}
		else if (speed_kmh > 82 && speed_kmh <= 87) {
			lastResistanceValue = findResistance(MAPPING_TABLE_85_KMH , power_rounded);
		}
		else if (speed_kmh > 87) {
			// Any speed above 87 km/h uses the 90 km/h table, because no faster table exists.
			lastResistanceValue = findResistance(MAPPING_TABLE_90_KMH , power_rounded);
		}

		// The log shows the chosen resistance together with the integer speed and power that
		// produced it.
		Log.d(TAG , "Calcolata resistenza: " + lastResistanceValue + " @ speed_kmh: " + speed_kmh + " & power: " + power_rounded);

		return (lastResistanceValue);
	}

	/**
	 * This returns the circumference in millimetres, derived from ROLLERS_DIAMETER.
	 */
	@Override
	public float getRollersCircum() {
		return (ROLLERS_CIRCUMFERENCE);
	}
}
