/*
 * Abstract base for speed and power to resistance mappings, where subclasses supply compute and
 * the roller circumference. They share findResistance, which clamps the requested power into a
 * table's range and finds the closest row. It returns that row's resistance on an exact match, and
 * otherwise calls NumericUtils.getValueFromLineThrough on that row and its nearer neighbour.
 */
package ch.bribedex.sphmtb.ant.util;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.util.NumericUtils;

public abstract class EliteRealUtils {

	private static final String TAG = "SPH."
			+ EliteRealUtils.class.getSimpleName();

	public abstract int compute(float speed_ms, float power);

	public abstract float getRollersCircum();

	/**
	 * Needs a non-empty table whose column 0 ascends; an empty table throws
	 * ArrayIndexOutOfBoundsException at the first access.
	 */
	public int findResistance(int[][] speedPowerTable, int expectedPower) {
		// riporta la potenza entro i limiti della tabella
		int bestPower = expectedPower;
		// After clamping, an out-of-range power always lands exactly on the first or last row, so
		// the result is that row's resistance with no interpolation.
		if (expectedPower > speedPowerTable[speedPowerTable.length - 1][0]) {
			bestPower = speedPowerTable[speedPowerTable.length - 1][0];
			Log.d(TAG,
					"Ritocco la potenza da " + expectedPower + " W a "
							+ bestPower + " W perchè era troppo alta...");
		} else if (expectedPower < speedPowerTable[0][0]) {
			bestPower = speedPowerTable[0][0];
			Log.d(TAG, "Ritocco la potenza da " + expectedPower + " W a "
					+ bestPower + " W perchè era troppo bassa....");
		}

		// cerco il valore
		int indexBest = 0;
		int mindelta = Integer.MAX_VALUE;
		for (int i = 0; i < speedPowerTable.length; i++) {
			int deltaPowerCurrent = Math.abs(speedPowerTable[i][0]
					- bestPower);
			// se trovato il minore lo ricordo
			if (deltaPowerCurrent < mindelta) {
				indexBest = i;
				mindelta = deltaPowerCurrent;
				// esce subito se ha trovato un match perfetto
				if (mindelta == 0) {
					break;
				}
			}
		}
		// con un match perfetto la tabella fornisce direttamente la
		// resistenza, altrimenti si interpola tra i due punti piu' vicini
		int resFinal;

		if (mindelta == 0) {
			resFinal = speedPowerTable[indexBest][1];
		} else {
			int indexLeft;
			int indexRight;
			// A best row at either end has only one neighbour, so that neighbour is used without
			// comparison.
			if (indexBest == 0) {
				indexLeft = indexBest;
				indexRight = indexBest + 1;
			} else if (indexBest == speedPowerTable.length - 1) {
				indexLeft = indexBest - 1;
				indexRight = indexBest;
			} else {
				int indexLeftCandidate = indexBest - 1;
				int indexRightCandidate = indexBest + 1;
				int powerLeftCandidate = speedPowerTable[indexLeftCandidate][0];
				int powerRightCandidate = speedPowerTable[indexRightCandidate][0];
				int deltaLeftCandidate = Math
						.abs(bestPower - powerLeftCandidate);
				int deltaRightCandidate = Math.abs(bestPower
						- powerRightCandidate);
				// Ties go left. For 200 W in the 20 km/h table, the best row is 170 (delta 30),
				// and the neighbours are 122 (delta 78) and 234 (delta 34), so the pair used is
				// 170 and 234.
				if (deltaLeftCandidate <= deltaRightCandidate) {
					indexLeft = indexLeftCandidate;
					indexRight = indexBest;
				} else {
					indexLeft = indexBest;
					indexRight = indexRightCandidate;
				}
			}

			int powerLeftCorrected = speedPowerTable[indexLeft][0];
			int powerRightCorrected = speedPowerTable[indexRight][0];
			int resLeftCorrected = (speedPowerTable[indexLeft][1]);
			int resRightCorrected = (speedPowerTable[indexRight][1]);
			// Passes the two chosen (power, resistance) points and bestPower, then rounds the
			// result to an int.
			resFinal = Math.round(NumericUtils.getValueFromLineThrough(
					powerLeftCorrected, resLeftCorrected, powerRightCorrected,
					resRightCorrected, bestPower));
		}

		return resFinal;
	}

}
