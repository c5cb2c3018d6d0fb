/*
 * Turns a speed and a power reading into an integer resistance value using a set of calibration
 * tables, one for each 5 km/h speed band. The compute method converts the speed to km/h, picks the
 * band's table and hands the table and the rounded power to the inherited findResistance. The
 * result is kept in a field and returned, so a call whose speed fits no band gives back the
 * previous result. The roller circumference is a fixed constant returned through getRollersCircum.
 */
package ch.bribedex.sphmtb.ant.util;

import ch.bribedex.sphmtb.Log;

/**
 * Holds the speed-banded tables and the last computed resistance, so one instance keeps state
 * across calls to compute.
 */
public class EliteRealPowerUtilsImpl extends EliteRealUtils {

    private static final String TAG = "SPH." + EliteRealPowerUtilsImpl.class.getSimpleName();

    /**
     * Each row pairs a rising first value with a second value that steps from 0 by twenties and
     * ends at 255. The tables are only read, by being passed to findResistance from compute.
     */
    private final int[][] MAPPING_TABLE_05_KMH = new int[][]{
            new int[]{21, 0},
            new int[]{28, 20},
            new int[]{40, 40},
            new int[]{53, 60},
            new int[]{66, 80},
            new int[]{78, 100},
            new int[]{92, 120},
            new int[]{103, 140},
            new int[]{112, 160},
            new int[]{125, 180},
            new int[]{137, 200},
            new int[]{150, 220},
            new int[]{165, 240},
            new int[]{177, 255},
    };

    /**
     * The first column grows with the band's speed: the first row here starts at 48 against 21 in
     * the 5 km/h table. The second column is the same as in that table.
     */
    private final int[][] MAPPING_TABLE_10_KMH = new int[][]{
            new int[]{48, 0},
            new int[]{80, 20},
            new int[]{105, 40},
            new int[]{144, 60},
            new int[]{168, 80},
            new int[]{194, 100},
            new int[]{220, 120},
            new int[]{252, 140},
            new int[]{285, 160},
            new int[]{317, 180},
            new int[]{342, 200},
            new int[]{370, 220},
            new int[]{405, 240},
            new int[]{432, 255},
    };

    private final int[][] MAPPING_TABLE_15_KMH = new int[][]{
            new int[]{64, 0},
            new int[]{99, 20},
            new int[]{142, 40},
            new int[]{195, 60},
            new int[]{227, 80},
            new int[]{260, 100},
            new int[]{293, 120},
            new int[]{336, 140},
            new int[]{373, 160},
            new int[]{411, 180},
            new int[]{447, 200},
            new int[]{488, 220},
            new int[]{523, 240},
            new int[]{551, 255},
    };

    private final int[][] MAPPING_TABLE_20_KMH = new int[][]{
            new int[]{79, 0},
            new int[]{118, 20},
            new int[]{178, 40},
            new int[]{245, 60},
            new int[]{285, 80},
            new int[]{326, 100},
            new int[]{366, 120},
            new int[]{419, 140},
            new int[]{461, 160},
            new int[]{505, 180},
            new int[]{551, 200},
            new int[]{605, 220},
            new int[]{641, 240},
            new int[]{670, 255},
    };

    /**
     * From this band upward the tables stop short of the 255 row, so the highest second value they
     * hold is below 255. Here it is 240.
     */
    private final int[][] MAPPING_TABLE_25_KMH = new int[][]{
            new int[]{96, 0},
            new int[]{137, 20},
            new int[]{222, 40},
            new int[]{299, 60},
            new int[]{347, 80},
            new int[]{406, 100},
            new int[]{460, 120},
            new int[]{526, 140},
            new int[]{580, 160},
            new int[]{633, 180},
            new int[]{691, 200},
            new int[]{753, 220},
            new int[]{808, 240},
    };

    private final int[][] MAPPING_TABLE_30_KMH = new int[][]{
            new int[]{112, 0},
            new int[]{156, 20},
            new int[]{265, 40},
            new int[]{352, 60},
            new int[]{409, 80},
            new int[]{486, 100},
            new int[]{553, 120},
            new int[]{632, 140},
            new int[]{699, 160},
            new int[]{761, 180},
            new int[]{830, 200},
            new int[]{900, 220},
            new int[]{975, 240},
    };

    /**
     * Higher-speed tables hold fewer rows. This one ends at 180, the 45 and 50 km/h tables at 120,
     * and the 85 and 90 km/h tables at 40.
     */
    private final int[][] MAPPING_TABLE_35_KMH = new int[][]{
            new int[]{132, 0},
            new int[]{182, 20},
            new int[]{298, 40},
            new int[]{403, 60},
            new int[]{490, 80},
            new int[]{583, 100},
            new int[]{669, 120},
            new int[]{762, 140},
            new int[]{847, 160},
            new int[]{933, 180},
    };

    private final int[][] MAPPING_TABLE_40_KMH = new int[][]{
            new int[]{151, 0},
            new int[]{208, 20},
            new int[]{331, 40},
            new int[]{454, 60},
            new int[]{570, 80},
            new int[]{680, 100},
            new int[]{785, 120},
            new int[]{892, 140},
            new int[]{995, 160},
            new int[]{1105, 180},
    };

    private final int[][] MAPPING_TABLE_45_KMH = new int[][]{
            new int[]{176, 0},
            new int[]{237, 20},
            new int[]{368, 40},
            new int[]{510, 60},
            new int[]{648, 80},
            new int[]{771, 100},
            new int[]{895, 120},

    };

    private final int[][] MAPPING_TABLE_50_KMH = new int[][]{
            new int[]{200, 0},
            new int[]{265, 20},
            new int[]{405, 40},
            new int[]{565, 60},
            new int[]{725, 80},
            new int[]{862, 100},
            new int[]{1005, 120},

    };

    private final int[][] MAPPING_TABLE_55_KMH = new int[][]{
            new int[]{223, 0},
            new int[]{293, 20},
            new int[]{443, 40},
            new int[]{620, 60},
            new int[]{803, 80},
            new int[]{961, 100},
    };

    private final int[][] MAPPING_TABLE_60_KMH = new int[][]{
            new int[]{245, 0},
            new int[]{320, 20},
            new int[]{480, 40},
            new int[]{675, 60},
            new int[]{880, 80},
            new int[]{1060, 100},
    };

    private final int[][] MAPPING_TABLE_65_KMH = new int[][]{
            new int[]{268, 0},
            new int[]{348, 20},
            new int[]{515, 40},
            new int[]{728, 60},
            new int[]{960, 80},
    };

    private final int[][] MAPPING_TABLE_70_KMH = new int[][]{
            new int[]{290, 0},
            new int[]{375, 20},
            new int[]{550, 40},
            new int[]{780, 60},
            new int[]{1040, 80},
    };

    private final int[][] MAPPING_TABLE_75_KMH = new int[][]{
            new int[]{313, 0},
            new int[]{403, 20},
            new int[]{588, 40},
            new int[]{840, 60},
    };

    private final int[][] MAPPING_TABLE_80_KMH = new int[][]{
            new int[]{335, 0},
            new int[]{430, 20},
            new int[]{625, 40},
            new int[]{900, 60},
    };

    private final int[][] MAPPING_TABLE_85_KMH = new int[][]{
            new int[]{355, 0},
            new int[]{460, 20},
            new int[]{670, 40},
    };

    private final int[][] MAPPING_TABLE_90_KMH = new int[][]{
            new int[]{375, 0},
            new int[]{490, 20},
            new int[]{715, 40},
    };

    /**
     * Starts at 0 and is overwritten only when compute's speed falls into a band. A negative
     * rounded speed matches no branch and leaves the old value in place.
     */
    private int lastResistanceValue = 0;

    /**
     * Chooses a table from the speed and returns findResistance's answer for that table and the
     * rounded power. For example, 5 m/s becomes 18 km/h, which is above 17 and at most 22, so
     * MAPPING_TABLE_20_KMH is used.
     */
    @Override
    public int compute(float speed_ms, float power) {

        int speed_kmh;

        // Multiplying by the double literal 3.6 gives a double, so Math.round returns a long that
        // is cast to int. For example, 2.0 m/s gives 7.2 and rounds to 7, which still falls in the
        // first band.
        speed_kmh = (int) Math.round((speed_ms * 3.6));
        // Math.round on a float returns int directly, rounding halves upward, so 149.5 becomes
        // 150.
        int power_rounded = Math.round(power);

        // The first band is wider than the others and covers 0 to 7 km/h inclusive. Each later
        // band spans five whole km/h values, such as 8 to 12, with its table named after its
        // middle value.
        if ((speed_kmh >= 0) && (speed_kmh <= 7)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_05_KMH,power_rounded);
        } else if ((speed_kmh > 7) && (speed_kmh <= 12)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_10_KMH,power_rounded);
        } else if ((speed_kmh > 12) && (speed_kmh <= 17)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_15_KMH,power_rounded);
        } else if ((speed_kmh > 17) && (speed_kmh <= 22)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_20_KMH,power_rounded);
        } else if ((speed_kmh > 22) && (speed_kmh <= 27)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_25_KMH,power_rounded);
        } else if ((speed_kmh > 27) && (speed_kmh <= 32)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_30_KMH,power_rounded);
        } else if ((speed_kmh > 32) && (speed_kmh <= 37)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_35_KMH,power_rounded);
        } else if ((speed_kmh > 37) && (speed_kmh <= 42)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_40_KMH,power_rounded);
        } else if ((speed_kmh > 42) && (speed_kmh <= 47)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_45_KMH,power_rounded);
        } else if ((speed_kmh > 47) && (speed_kmh <= 52)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_50_KMH,power_rounded);
        } else if ((speed_kmh > 52) && (speed_kmh <= 57)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_55_KMH,power_rounded);
        } else if ((speed_kmh > 57) && (speed_kmh <= 62)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_60_KMH,power_rounded);
        } else if ((speed_kmh > 62) && (speed_kmh <= 67)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_65_KMH,power_rounded);
        } else if ((speed_kmh > 67) && (speed_kmh <= 72)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_70_KMH,power_rounded);
        } else if ((speed_kmh > 72) && (speed_kmh <= 77)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_75_KMH,power_rounded);
        } else if ((speed_kmh > 77) && (speed_kmh <= 82)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_80_KMH,power_rounded);
        } else if ((speed_kmh > 82) && (speed_kmh <= 87)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_85_KMH,power_rounded);
        } else if ((speed_kmh > 87)) {
            lastResistanceValue = findResistance(MAPPING_TABLE_90_KMH,power_rounded);
        }

        // Logs at debug level the resistance returned, together with the rounded speed and power
        // that produced it. On a negative speed this is the value left over from the previous
        // call.
        Log.d(TAG, "Calcolata resistenza: " + lastResistanceValue + " @ speed_kmh: " + speed_kmh + " & power: " + power_rounded);

        // Returns the stored field rather than a local value, so a call with a speed that fits no
        // band returns the previous call's result.
        return lastResistanceValue;
    }

    private final int ROLLERS_DIAMETER = 45;
    /**
     * Computed from the literal 45 times pi, which gives about 141.37. The value does not depend
     * on the ROLLERS_DIAMETER field.
     */
    private final float ROLLERS_CIRCUMFERENCE = (float) Math.PI * 45;

    /**
     * Gives callers the fixed circumference constant, the same value on every call.
     */
    @Override
    public float getRollersCircum() {
        return ROLLERS_CIRCUMFERENCE;
    }

}
