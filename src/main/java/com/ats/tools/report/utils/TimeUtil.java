package com.ats.tools.report.utils;

/**
 * Durations as the reports show them.
 */
public class TimeUtil {

	/** A duration in hours, minutes and seconds, e.g. "1 hr 2 min 5 sec"; under a second, "850 ms". */
	public static String formatExecutionTime(long millis) {
		if (millis < 1000) {
			return Math.max(0, millis) + " ms";
		}
		final long seconds = millis / 1000;
		final StringBuilder text = new StringBuilder();
		if (seconds >= 3600) {
			text.append(seconds / 3600).append(" hr ");
		}
		if (seconds >= 60) {
			// Minutes wrap at 60 only because hours are shown first: 3725000 ms gives "1 hr 2 min
			// 5 sec".
			text.append(seconds / 60 % 60).append(" min ");
		}
		return text.append(seconds % 60).append(" sec").toString();
	}

	/** A short duration for the logs: "850 ms", or seconds with one decimal, "2.3 s". */
	public static String formatCompactMs(long millis) {
		return millis < 1000 ? millis + " ms" : String.format(java.util.Locale.US, "%.1f s", millis / 1000.0);
	}

	/** The duration rounded up to a whole second, 0 staying 0. */
	public static long roundUpToSecond(long millis) {
		// Adding 999 before the integer division rounds up: 1001 gives 2000, while 1000 stays
		// 1000.
		return (millis + 999) / 1000 * 1000;
	}
}
