/*
 * Maps a rider's speed and power to a resistance level through lookup tables, one per 5 km/h band
 * from 5 to 85 km/h. compute converts metres per second to whole km/h, picks the table whose band
 * holds that speed, and passes the table and the rounded power to findResistance. The result is
 * stored in lastResistanceValue and returned, so a speed that matches no band returns the previous
 * value. getRollersCircum returns a fixed circumference derived from the roller diameter.
 */
package ch.bribedex.sphmtb.ant.util;

import ch.bribedex.sphmtb.Log;

public class EliteRealAxiomUtilsImpl extends EliteRealUtils {

	private static final String TAG = "SPH." + EliteRealAxiomUtilsImpl.class.getSimpleName();
	
	/**
	 * Each row pairs a power value with a resistance level, powers rising; the lower-speed tables
	 * cover levels 0 to 160 in steps of 20 and then 175.
	 */
	private final int[][] MAPPING_TABLE_05_KMH = {
			{15, 0},
			{16, 20},
			{17, 40},
			{19, 60},
			{23, 80},
			{26, 100},
			{32, 120},
			{37, 140},
			{43, 160},
			{47, 175}
	};
	
	private final int[][] MAPPING_TABLE_10_KMH = {
			{42, 0},
			{42, 20},
			{47, 40},
			{59, 60},
			{75, 80},
			{100, 100},
			{113, 120},
			{135, 140},
			{158, 160},
			{174, 175}
	};
	
	private final int[][] MAPPING_TABLE_15_KMH = {
			{68, 0},
			{72, 20},
			{89, 40},
			{109, 60},
			{143, 80},
			{184, 100},
			{220, 120},
			{259, 140},
			{297, 160},
			{325, 175}
	};
	
	private final int[][] MAPPING_TABLE_20_KMH = {
			{96, 0},
			{104, 20},
			{129, 40},
			{168, 60},
			{221, 80},
			{286, 100},
			{339, 120},
			{391, 140},
			{444, 160},
			{481, 175}
	};
	
	private final int[][] MAPPING_TABLE_25_KMH = {
			{126, 0},
			{141, 20},
			{177, 40},
			{234, 60},
			{309, 80},
			{395, 100},
			{471, 120},
			{541, 140},
			{605, 160},
			{652, 175}
	};
	
	private final int[][] MAPPING_TABLE_30_KMH = {
			{161, 0},
			{180, 20},
			{229, 40},
			{304, 60},
			{406, 80},
			{519, 100},
			{616, 120},
			{706, 140},
			{780, 160},
			{836, 175}
	};
	
	private final int[][] MAPPING_TABLE_35_KMH = {
			{196, 0},
			{219, 20},
			{284, 40},
			{379, 60},
			{508, 80},
			{655, 100},
			{780, 120},
			{890, 140},
			{972, 160},
			{1034, 175}
	};
	
	private final int[][] MAPPING_TABLE_40_KMH = {
			{234, 0},
			{264, 20},
			{341, 40},
			{464, 60},
			{626, 80},
			{802, 100},
			{957, 120},
			{1085, 140},
			{1190, 160},
			{1260, 175}
	};
	
	/**
	 * From 45 km/h up the tables stop at lower levels: 140 at 45, 120 at 50, 100 at 55, 80 from 60
	 * to 70 and 60 from 75 to 85.
	 */
	private final int[][] MAPPING_TABLE_45_KMH = {
			{274, 0},
			{315, 20},
			{401, 40},
			{555, 60},
			{752, 80},
			{963, 100},
			{1145, 120},
			{1295, 140}
		};
	
	private final int[][] MAPPING_TABLE_50_KMH = {
			{316, 0},
			{364, 20},
			{470, 40},
			{653, 60},
			{888, 80},
			{1125, 100},
			{1340, 120}
		};
	
	private final int[][] MAPPING_TABLE_55_KMH = {
			{360, 0},
			{418, 20},
			{540, 40},
			{757, 60},
			{1033, 80},
			{1305, 100}
		};
	
	private final int[][] MAPPING_TABLE_60_KMH = {
			{407, 0},
			{475, 20},
			{613, 40},
			{869, 60},
			{1185, 80}
		};
	
	private final int[][] MAPPING_TABLE_65_KMH = {
			{455, 0},
			{537, 20},
			{691, 40},
			{985, 60},
			{1339, 80}
		};
	
	private final int[][] MAPPING_TABLE_70_KMH = {
			{505, 0},
			{598, 20},
			{772, 40},
			{1095, 60},
			{1493, 80}
		};
	
	private final int[][] MAPPING_TABLE_75_KMH = {
			{556, 0},
			{665, 20},
			{858, 40},
			{1205, 60}
		};
	
	private final int[][] MAPPING_TABLE_80_KMH = {
			{612, 0},
			{735, 20},
			{948, 40},
			{1320, 60}
		};
	
	private final int[][] MAPPING_TABLE_85_KMH = {
			{668, 0},
			{808, 20},
			{1045, 40},
			{1433, 60}
		};
		
	/**
	 * Kept across calls; a negative speed matches no band and leaves this value unchanged.
	 */
	private int lastResistanceValue = 0;
	
	/** Diameter of the Rollers */
	private final int ROLLERS_DIAMETER = 40;
	/** Circumference of the Rollers */
	private final float ROLLERS_CIRCUMFERENCE = (float) (Math.PI * ROLLERS_DIAMETER);
	
	/**
	 * Default constructor
	 */
	public EliteRealAxiomUtilsImpl() { }
	
	@Override
	public int compute(float speed_ms, float power) {
		/*
		 * Step 1: get the speed as Km/h, "rounded"
		 * Step 2: select the right table to perform the mapping
		 * Step 3: search for "power" in the table and return the correspondent resistance level on the same line
		 */
		
		int speed_kmh = (int) Math.round(speed_ms * 3.6);
		// Example: 8.0 m/s times 3.6 is 28.8, rounded to 29 km/h, which falls in the 30 km/h
		// table; a power of 250.4 rounds to 250.
		int power_rounded = Math.round(power);		
		
		// Each band includes its upper bound: 7 km/h still uses the 5 km/h table and 8 uses the 10
		// km/h table; every speed above 82 uses the 85 km/h table.
		if (speed_kmh >= 0 && speed_kmh <= 7) {
			// use table 5 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_05_KMH, power_rounded);
		} else if (speed_kmh > 7 && speed_kmh <= 12) {
			// use table 10 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_10_KMH, power_rounded);
		} else if (speed_kmh > 12 && speed_kmh <= 17) {
			// use table 15 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_15_KMH, power_rounded);
		} else if (speed_kmh > 17 && speed_kmh <= 22) {
			// use table 20 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_20_KMH, power_rounded);
		} else if (speed_kmh > 22 && speed_kmh <= 27) {
			// use table 25 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_25_KMH, power_rounded);
		} else if (speed_kmh > 27 && speed_kmh <= 32) {
			// use table 30 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_30_KMH, power_rounded);
		} else if (speed_kmh > 32 && speed_kmh <= 37) {
			// use table 35 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_35_KMH, power_rounded);
		} else if (speed_kmh > 37 && speed_kmh <= 42) {
			// use table 40 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_40_KMH, power_rounded);
		} else if (speed_kmh > 42 && speed_kmh <= 47) {
			// use table 45 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_45_KMH, power_rounded);
		} else if (speed_kmh > 47 && speed_kmh <= 52) {
			// use table 50 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_50_KMH, power_rounded);
		} else if (speed_kmh > 52 && speed_kmh <= 57) {
			// use table 55 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_55_KMH, power_rounded);
		} else if (speed_kmh > 57 && speed_kmh <= 62) {
			// use table 60 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_60_KMH, power_rounded);
		} else if (speed_kmh > 62 && speed_kmh <= 67) {
			// use table 65 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_65_KMH, power_rounded);
		} else if (speed_kmh > 67 && speed_kmh <= 72) {
			// use table 70 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_70_KMH, power_rounded);
		} else if (speed_kmh > 72 && speed_kmh <= 77) {
			// use table 75 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_75_KMH, power_rounded);
		} else if (speed_kmh > 77 && speed_kmh <= 82) {
			// use table 80 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_80_KMH, power_rounded);
		} else if (speed_kmh > 82) {
			// use table 85 Km/h
			lastResistanceValue = findResistance(MAPPING_TABLE_85_KMH, power_rounded);
		}
		
		// Logs every computation at error level with the chosen resistance, speed and power.
		Log.e(TAG, "Calcolata resistenza: " + lastResistanceValue + " @ speed_kmh: " + speed_kmh + " & power: " + power_rounded);
		
		return lastResistanceValue;
	}

	@Override
	public float getRollersCircum() {
		// pi times 40 is about 125.66, in the same unit as the diameter.
		return ROLLERS_CIRCUMFERENCE;
	}

}
