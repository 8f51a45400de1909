/*
 * Splits milliseconds into whole hours, minutes and seconds by integer division, dropping the
 * remainder; for example 3,725,999 ms is 3725 s, which gives "1:02:05".
 */
package com.torbeto.cakmad;

import java.util.Locale;

/**
 * Formats a play time in milliseconds for the control bar.
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * "m:ss" below an hour, "h:mm:ss" from one hour up; a negative time reads "0:00".
	 */
	public static String format(int millis) {
		if (millis < 0) {
			return "0:00";
		}

		int totalSeconds = millis / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;

		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device language.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}

		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
