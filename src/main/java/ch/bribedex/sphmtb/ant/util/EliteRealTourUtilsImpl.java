/*
 * Turns a speed and a power reading into a resistance value for a roller trainer by choosing one
 * of seventeen lookup tables, each tied to a speed band, and passing it with the rounded power to
 * the inherited findResistance. compute converts speed from m/s to whole km/h, picks the table
 * whose band covers it, stores the result in lastResistanceValue, logs it and returns it. Because
 * that field lives on the instance, a call whose speed fits no band returns the value from the
 * previous call. getRollersCircum reports a fixed roller circumference derived from a 30 cm
 * diameter.
 */
package ch.bribedex.sphmtb.ant.util;

import ch.bribedex.sphmtb.Log;

public class EliteRealTourUtilsImpl extends EliteRealUtils {

	private static final String TAG = "SPH." + EliteRealPowerUtilsImpl.class.getSimpleName();
	
	
	////////////////// MAPPING TABLE ///////////////////////
	
	private final int[][] MAPPING_TABLE_10_KMH = 
				{{28	,0},
				{30	,20},
				{34	,40},
				{41	,60},
				{49	,80},
				{58	,100},
				{68	,120},
				{78	,140},
				{87	,160},
				{94	,180},
				{101 ,200},
				{109 ,220},
				{112 ,240},
				{114 ,255}};

	/**
	 * In every speed table the first column rises row by row while the second climbs in steps of
	 * 20 from 0; the tables for 10 to 40 km/h have 14 rows and end at 255.
	 */
	private final int[][] MAPPING_TABLE_15_KMH = 
				{{49	,0},
				{54	,20},
				{62	,40},
				{78	,60},
				{93	,80},
				{114 ,100},
				{134 ,120},
				{155 ,140},
				{173 ,160},
				{189 ,180},
				{201 ,200},
				{214 ,220},
				{221 ,240},
				{223 ,255}};

	private final int[][] MAPPING_TABLE_20_KMH = 
				{{69	,0},
				{77	,20},
				{90	,40},
				{114 ,60},
				{137 ,80},
				{169 ,100},
				{199 ,120},
				{231 ,140},
				{259 ,160},
				{283 ,180},
				{301 ,200},
				{318 ,220},
				{329 ,240},
				{331 ,255}};

	private final int[][] MAPPING_TABLE_25_KMH = 
				{{91 ,0},
				{103 ,20},
				{124 ,40},
				{156 ,60},
				{190 ,80},
				{234 ,100},
				{275 ,120},
				{318 ,140},
				{355 ,160},
				{391 ,180},
				{417 ,200},
				{437 ,220},
				{449 ,240},
				{453 ,255}};

	private final int[][] MAPPING_TABLE_30_KMH = 
				{{112 ,0},
				{128 ,20},
				{158 ,40},
				{198 ,60},
				{243 ,80},
				{299 ,100},
				{351 ,120},
				{404 ,140},
				{451 ,160},
				{498 ,180},
				{532 ,200},
				{556 ,220},
				{569 ,240},
				{575 ,255}};

	private final int[][] MAPPING_TABLE_35_KMH = 
				{{138 ,0},
				{162 ,20},
				{195 ,40},
				{244 ,60},
				{302 ,80},
				{370 ,100},
				{433 ,120},
				{498 ,140},
				{555 ,160},
				{609 ,180},
				{651 ,200},
				{681 ,220},
				{702 ,240},
				{713 ,255}};

	private final int[][] MAPPING_TABLE_40_KMH = 
				{{164 ,0},
				{195 ,20},
				{231 ,40},
				{290 ,60},
				{360 ,80},
				{441 ,100},
				{515 ,120},
				{591 ,140},
				{659 ,160},
				{720 ,180},
				{770 ,200},
				{805 ,220},
				{835 ,240},
				{850 ,255}};

	/**
	 * From 45 km/h on, the tables get shorter and their last second-column value drops: 200 here
	 * and at 50, 140 at 55 and 60, 120 at 65 and 70, 100 at 75 and 80, and 80 at 85 and 90.
	 */
	private final int[][] MAPPING_TABLE_45_KMH = 
				{{195 ,0},
				{231 ,20},
				{274 ,40},
				{340 ,60},
				{420 ,80},
				{511 ,100},
				{595 ,120},
				{678 ,140},
				{757 ,160},
				{828 ,180},
				{888 ,200}};

	private final int[][] MAPPING_TABLE_50_KMH = 
				{{225 ,0},
				{266 ,20},
				{317 ,40},
				{390 ,60},
				{480 ,80},
				{580 ,100},
				{675 ,120},
				{765 ,140},
				{855 ,160},
				{935 ,180},
				{1005,200}};

	private final int[][] MAPPING_TABLE_55_KMH = 
				{{259 ,0},
				{306 ,20},
				{365 ,40},
				{445 ,60},
				{540 ,80},
				{650 ,100},
				{758 ,120},
				{855 ,140}};

	private final int[][] MAPPING_TABLE_60_KMH = 
				{{293 ,0},
				{345 ,20},
				{412 ,40},
				{500 ,60},
				{600 ,80},
				{720 ,100},
				{840 ,120},
				{945 ,140}};


	private final int[][] MAPPING_TABLE_65_KMH = 
				{{328 ,0},
				{385 ,20},
				{464 ,40},
				{558 ,60},
				{663 ,80},
				{788 ,100},
				{918 ,120}};

	private final int[][] MAPPING_TABLE_70_KMH = 
				{{363 ,0},
				{425 ,20},
				{515 ,40},
				{615 ,60},
				{725 ,80},
				{855 ,100},
				{995 ,120}};

	private final int[][] MAPPING_TABLE_75_KMH = 
				{{401 ,0},
				{468 ,20},
				{565 ,40},
				{673 ,60},
				{793 ,80},
				{923 ,100}};

	private final int[][] MAPPING_TABLE_80_KMH = 
				{{438 ,0},
				{510 ,20},
				{615 ,40},
				{730 ,60},
				{860 ,80},
				{990 ,100}};

	private final int[][] MAPPING_TABLE_85_KMH = 
				{{478 ,0},
				{555 ,20},
				{670 ,40},
				{790 ,60},
				{928 ,80}};

	/**
	 * Also serves every speed above 87 km/h, so it has no upper speed limit.
	 */
	private final int[][] MAPPING_TABLE_90_KMH = 
				{{518 ,0},
				{600 ,20},
				{725 ,40},
				{850 ,60},
				{995 ,80}};

	
	
	//////////////////////////// FINE MAPPING TABLE //////////////////////////
	
	
	private int lastResistanceValue = 0;

	/**
	 * Roller diameter in centimetres; the circumference below is computed from it once per
	 * instance.
	 */
	private final int ROLLERS_DIAMETER = 30; // cm.
	/**
	 * π × 30 gives about 94.25 cm.
	 */
	private final float ROLLERS_CIRCUMFERENCE = (float)Math.PI * ROLLERS_DIAMETER;


	/* (non-Javadoc)
	 * @see ch.bribedex.sphmtb.ant.util.EliteRealUtils#compute(float, float)
	 */
	@Override
	public int compute(float speed_ms, float power){

		// Math.round on the double product returns a long, which is narrowed to int; for example 5
		// m/s × 3.6 = 18.0 gives 18 km/h.
		int speed_kmh = (int)Math.round(speed_ms*3.6); // m/s to km/h
		// findResistance receives this whole-number power; 149.5 W rounds to 150.
		int power_rounded = Math.round(power);

		// Each band is five km/h wide and centred on its table's speed, except this first one,
		// which covers 0 to 12; 18 km/h, for example, fails every test up to 17 and lands in the
		// 20 km/h table. A negative speed matches no branch, so lastResistanceValue is left as it
		// was.
		if(speed_kmh >= 0 && speed_kmh <= 12){
			lastResistanceValue = findResistance(MAPPING_TABLE_10_KMH, power_rounded);
		}
		else if(speed_kmh > 12 && speed_kmh <= 17){
			lastResistanceValue = findResistance(MAPPING_TABLE_15_KMH, power_rounded);
		}
		else if(speed_kmh > 17 && speed_kmh <= 22){
			lastResistanceValue = findResistance(MAPPING_TABLE_20_KMH, power_rounded);
		}
		else if(speed_kmh > 22 && speed_kmh <= 27){
			lastResistanceValue = findResistance(MAPPING_TABLE_25_KMH, power_rounded);
		}
		else if(speed_kmh > 27 && speed_kmh <= 32){
			lastResistanceValue = findResistance(MAPPING_TABLE_30_KMH, power_rounded);
		}
		else if(speed_kmh > 32 && speed_kmh <= 37){
			lastResistanceValue = findResistance(MAPPING_TABLE_35_KMH, power_rounded);
		}
		else if(speed_kmh > 37 && speed_kmh <= 42){
			lastResistanceValue = findResistance(MAPPING_TABLE_40_KMH, power_rounded);
		}
		else if(speed_kmh > 42 && speed_kmh <= 47){
			lastResistanceValue = findResistance(MAPPING_TABLE_45_KMH, power_rounded);
		}
		else if(speed_kmh > 47 && speed_kmh <= 52){
			lastResistanceValue = findResistance(MAPPING_TABLE_50_KMH, power_rounded);
		}
		else if(speed_kmh > 52 && speed_kmh <= 57){
			lastResistanceValue = findResistance(MAPPING_TABLE_55_KMH, power_rounded);
		}
		else if(speed_kmh > 57 && speed_kmh <= 62){
			lastResistanceValue = findResistance(MAPPING_TABLE_60_KMH, power_rounded);
		}
		else if(speed_kmh > 62 && speed_kmh <= 67){
			lastResistanceValue = findResistance(MAPPING_TABLE_65_KMH, power_rounded);
		}
		else if(speed_kmh > 67 && speed_kmh <= 72){
			lastResistanceValue = findResistance(MAPPING_TABLE_70_KMH, power_rounded);
		}
		else if(speed_kmh > 72 && speed_kmh <= 77){
			lastResistanceValue = findResistance(MAPPING_TABLE_75_KMH, power_rounded);
		}
		else if(speed_kmh > 77 && speed_kmh <= 82){
			lastResistanceValue = findResistance(MAPPING_TABLE_80_KMH, power_rounded);
		}
		else if(speed_kmh > 82 && speed_kmh <= 87){
			lastResistanceValue = findResistance(MAPPING_TABLE_85_KMH, power_rounded);
		}
		else if(speed_kmh > 87){
			lastResistanceValue = findResistance(MAPPING_TABLE_90_KMH, power_rounded);
		}

		// The log shows the rounded speed and power actually used for the lookup, not the raw
		// inputs.
		Log.d(TAG, "Calcolata resistenza: " + lastResistanceValue + " @ speed_kmh: "+ speed_kmh + " & power: " + power_rounded);
		// Returns the stored field, so the value reflects the previous call when no band matched.
		return lastResistanceValue;
	}



	/* (non-Javadoc)
	 * @see ch.bribedex.sphmtb.ant.util.EliteRealUtils#getRollersCircum()
	 */
	@Override
	public float getRollersCircum(){
		// The value is in centimetres, not metres.
		return ROLLERS_CIRCUMFERENCE; // cm
	}

}
