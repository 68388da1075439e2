package com.ats.tools;

public class ResourceContent {

	public static String getHealingMatchJavaScript() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String getHtmlReportCss() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String getHtmlReportExecutionTemplate() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String getHtmlReportPlaylistTemplate() {
		throw new UnsupportedOperationException("not written yet");
	}
}
