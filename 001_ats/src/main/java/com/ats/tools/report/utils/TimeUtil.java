package com.ats.tools.report.utils;

public class TimeUtil {

	public static String formatExecutionTime(long millis) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String formatCompactMs(long millis) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static long roundUpToSecond(long millis) {
		throw new UnsupportedOperationException("not written yet");
	}
}
