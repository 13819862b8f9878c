package com.renvinor.jaelani;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss": unpadded minutes and two-digit seconds, with the rest of a second
	 * dropped. 0 gives "0:00", 65500 gives "1:05", an hour gives "60:00".
	 */
	public static String format(int millis) {
		int seconds = millis / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
