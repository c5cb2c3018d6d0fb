package ch.bribedex.sphmtb.util;

/**
 * Helpers for the alert tones.
 */
public final class AudioUtils {

	private AudioUtils() {
	}

	/**
	 * How far a value lies outside [min, max], relative to the bound it passed: 1 up to 10 %, 2 up
	 * to 20 %, 3 beyond. It is the tone level, i.e. the number of beeps.
	 */
	public static int computeThresholdError(float current, float min, float max) {
		float bound = current < min ? min : max;
		float deviation = Math.abs(current - bound) / Math.abs(bound);
		if (deviation <= 0.1f) {
			return 1;
		}
		return deviation <= 0.2f ? 2 : 3;
	}
}
