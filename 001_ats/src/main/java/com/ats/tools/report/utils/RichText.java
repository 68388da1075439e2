package com.ats.tools.report.utils;

public class RichText {

	public static String suiteDescription(String description) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String toText(String text) {
		throw new UnsupportedOperationException("not written yet");
	}
}
