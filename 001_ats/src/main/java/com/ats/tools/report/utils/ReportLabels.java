package com.ats.tools.report.utils;

public class ReportLabels {

	public static String get(String key, Object... args) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String translate(String text) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String lang() {
		throw new UnsupportedOperationException("not written yet");
	}
}
