package com.ats.tools.report.builders;

public class TestScriptIFrameBuilder {

	public static String buildReportSummary(Object data) {
		throw new UnsupportedOperationException("not written yet");
	}
}
