package com.ats.tools.report.actions;

import java.io.IOException;
import java.io.OutputStream;

public class HtmlReportAction {

	public static String healBlock(String html, String kind) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void write(OutputStream out, String action, String mediaSrc) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String forValidation(String action) {
		throw new UnsupportedOperationException("not written yet");
	}
}
