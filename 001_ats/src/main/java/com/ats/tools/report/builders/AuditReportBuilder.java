package com.ats.tools.report.builders;

public class AuditReportBuilder {

	public static String buildSection() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String json() {
		throw new UnsupportedOperationException("not written yet");
	}
}
