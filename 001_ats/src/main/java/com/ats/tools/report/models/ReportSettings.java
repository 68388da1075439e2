package com.ats.tools.report.models;

import java.nio.file.Path;

public record ReportSettings(Path outputFolder, Path jsonSuiteFile, int devReport, boolean validationReport, boolean hideDurations, boolean atsvHtmlReport, boolean generateXmlReport, ReportSettings.SplitReport splitReport, boolean unknown9) {

	public enum SplitReport {
		MAIN_REPORT, PASS_FAIL_REPORTS;

		public int getValue() {
			throw new UnsupportedOperationException("not written yet");
		}

		public static ReportSettings.SplitReport fromString(String value) {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
