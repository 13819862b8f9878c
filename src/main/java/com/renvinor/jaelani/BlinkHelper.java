package com.renvinor.jaelani;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop. The screens flip the
 * current-time label in the tick, so the label blinks while playback is paused.
 */
public class BlinkHelper {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public BlinkHelper(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/**
	 * Starts ticking. Calling it while running restarts the interval instead of adding a second
	 * chain of ticks.
	 */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	/**
	 * Stops ticking; does nothing when not running. The caller makes the label visible again.
	 */
	public void stop() {
		handler.removeCallbacks(loop);
	}
}
