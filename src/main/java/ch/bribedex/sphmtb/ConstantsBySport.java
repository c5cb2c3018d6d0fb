/*
 * Holds sport-specific physical limits and defaults. The vertical acceleration limits are derived
 * from the slope limits and base accelerations when the class loads, so changing one of those also
 * changes them.
 */
package ch.bribedex.sphmtb;

public class ConstantsBySport {	
	// Horizontal acceleration, used to define a max speed.
	public static final double MAX_HORIZONTAL_ACCELERATION = 5;
		
	// Maximum speed (m/s)
	public static final double MAX_SPEED  = 27.8;

	public final static double SLOPE_MICROFILTER_VALUE = 0.01;

	// Minimum distance to calculate slope
	public static final int MIN_DISTANCE_FOR_SLOPE = 10;

	// Minimum and maximum slope values
	public static final double MAX_UPHILL_SLOPE_PERC = 0.30;
	/**
	 * The slope limits are rise-over-run ratios, as atan takes them. For the uphill limit,
	 * sin(atan(0.30)) = 0.30 / √1.09 ≈ 0.2873, and times MAX_HORIZONTAL_ACCELERATION (5) that
	 * gives about 1.437.
	 */
	public static final double MIN_UPHILL_SLOPE_PERC = 0.010;
	// Vmax (vertical acceleration), used to define a max climb speed.
	public static final double MAX_VERTICAL_UPHILL_ACCELERATION = MAX_HORIZONTAL_ACCELERATION * Math.sin(Math.atan(MAX_UPHILL_SLOPE_PERC));	
	// Maximum distances between points
	public static final int MAX_POINT_DISTANCE = 25;
	public static final int MAX_POINT_DISTANCE_BIG = 50;
	public static final int MAX_POINT_DISTANCE_VERYBIG = 100;
	// High density turns
	public static final int MAX_POINT_DISTANCE_SHORT = 15;
	
	/**
	 * The downhill slopes mirror the uphill ones with a minus sign, and the descent limit uses
	 * Constants.g rather than the horizontal acceleration: 9.8 × sin(atan(-0.30)) ≈ -2.816, so it
	 * comes out negative.
	 */
	public static final double MAX_DOWNHILL_SLOPE_PERC = -0.30;
	public static final double MIN_DOWNHILL_SLOPE_PERC = -0.010;
	// Vmax (vertical acceleration), used to define a max descent speed.
	public static final double MAX_VERTICAL_DOWNHILL_ACCELERATION = Constants.g * Math.sin(Math.atan(MAX_DOWNHILL_SLOPE_PERC));	
	// Default Rolling resistance
	public final static float DEFAULT_CR_VALUE = (float)0.022262;
	/**
	 * This equals Constants.SPORT_ID_MTB (3) but is its own literal, so changing one does not
	 * change the other.
	 */
	public static final int REST_SPORT_ID = 3; // MTB
	public final static float MAX_TARGET_THRESHOLD_DIFF = 10F;
	// Ka value for conversion
	public final static float DEFAULT_KA_VALUE = (float)(0.132165);
	// Default values
	public final static float DEFAULT_TOOL_WHEELCIRC_VALUE = 2104F;
	public final static float DEFAULT_TOOL_WEIGHT_VALUE = 10F;
	public static final boolean DEFAULT_SPEED_FROM_CADENCE_SENSOR_VALUE = false;
	// Tool
	public static final float MIN_USER_EQUIP_WEIGHT_METRIC   = 0F;
	public static final float MAX_USER_EQUIP_WEIGHT_METRIC = 20F;
	/**
	 * The imperial maximum is the metric 20 converted to pounds: 20 × 2.2046226 ≈ 44.092453.
	 */
	public static final float MAX_USER_EQUIP_WEIGHT_IMPERIAL = 44.092453F;
	public static final float MIN_USER_EQUIP_WEIGHT_IMPERIAL   = 0;
	// Power
	public static final float MIN_USER_POWER   = 0F;
	public static final float MAX_USER_POWER   = 1300F;
	// Elite
	public static final int MIN_ELITE_ROLLERS_DIAMETER_MM = 40;
	public static final int MAX_ELITE_ROLLERS_DIAMETER_MM = 85;
	public static final int ELITE_REAL_TURBO_MUIN = 1;
	public static final int ELITE_REAL_POWER = 2;
	public static final int ELITE_REAL_AXIOM = 3;
	public static final int ELITE_REAL_TOUR = 4;
	public static final int ELITE_REAL_EMOTION = 5;
	// Wheel diameter limits
	public static final int MAX_WHEEL_DIAMETER_MM = 800;
	public static final int MIN_WHEEL_DIAMETER_MM = 400;
}
