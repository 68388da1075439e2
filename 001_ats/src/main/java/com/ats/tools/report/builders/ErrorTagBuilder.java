package com.ats.tools.report.builders;

public class ErrorTagBuilder {

	public static String buildPropertyErrorTag(String error) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String buildDialogElementErrorTag(String error) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String buildSearchElementErrorTag(String error) {
		throw new UnsupportedOperationException("not written yet");
	}
}
