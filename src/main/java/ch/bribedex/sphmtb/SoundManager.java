/*
 * Builds one 16-bit mono PCM buffer that holds all the beeps, each a sine burst followed by
 * silence, and plays it once through a static AudioTrack on a worker thread, so callers return at
 * once.
 */
package ch.bribedex.sphmtb;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Alert tones: playTone plays `level` short beeps of the given frequency on a thread of its own,
 * so callers never wait for the sound.
 */
public class SoundManager {
	private static final String TAG = "SPH." + SoundManager.class.getSimpleName();

	private static final int SAMPLE_RATE = 8000;
	private static final int BEEP_MS = 200;
	private static final int GAP_MS = 100;

	public void playTone(final int frequency, final int level) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A level of zero or below still gives one beep.
				play(frequency, Math.max(1, level));
			}
		}, TAG).start();
	}

	private void play(int frequency, int beeps) {
		int beepSamples = SAMPLE_RATE * BEEP_MS / 1000;
		// At 8000 Hz each beep slot is 2400 samples: 1600 of tone, then 800 left at zero as the
		// gap, so three beeps make 7200 samples.
		int stepSamples = SAMPLE_RATE * (BEEP_MS + GAP_MS) / 1000;
		short[] samples = new short[stepSamples * beeps];
		for (int beep = 0; beep < beeps; beep++) {
			for (int i = 0; i < beepSamples; i++) {
				samples[beep * stepSamples + i] = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * Short.MAX_VALUE / 2);
			}
		}
		AudioTrack track = null;
		try {
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, samples.length * 2, AudioTrack.MODE_STATIC);
			track.write(samples, 0, samples.length);
			track.play();
			// Sleeping for the buffer's length (900 ms for three beeps) keeps the track alive
			// while it plays, before the finally block releases it.
			Thread.sleep(samples.length * 1000L / SAMPLE_RATE);
		} catch (Exception e) {
			Log.e(TAG, "Tone not played: " + e.getMessage());
		} finally {
			if (track != null) {
				track.release();
			}
		}
	}
}
