package com.ats.tools.report.models;

import java.nio.file.Path;

/**
 * The reports asked for an execution.
 *
 * @param outputFolder      folder the reports are written to
 * @param jsonSuiteFile     JSON file listing the suites of the execution
 * @param devReport         detail level of the execution report, 0 when not asked
 * @param validationReport  true when the validation report is asked
 * @param hideDurations     true when the durations are hidden ({@code hide-duration} setting)
 * @param atsvHtmlReport    the {@code atsv-html} setting
 * @param generateXmlReport true unless the {@code clean-xml} setting asks to skip the XML report
 * @param splitReport       how the execution report is split
 * @param unknown9          ninth setting, always false at its only call (ExecutionListener); its
 *                          meaning is not known yet
 */
public record ReportSettings(Path outputFolder, Path jsonSuiteFile, int devReport, boolean validationReport, boolean hideDurations, boolean atsvHtmlReport, boolean generateXmlReport, ReportSettings.SplitReport splitReport, boolean unknown9) {

	/**
	 * How the execution report is split, with the number that the {@code ats-split-report}
	 * setting gives.
	 */
	public enum SplitReport {

		/** One execution report for all tests. */
		MAIN_REPORT(0),

		/** One report for the passed tests and one for the failed tests, no main report. */
		PASS_FAIL_REPORTS(1);

		/**
		 * The number of the setting; keep it unique, as fromString returns the first match.
		 */
		private final int value;

		SplitReport(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * @param value the number, as text, e.g. "1"
		 * @return the split with that number; {@link #MAIN_REPORT} for any other text
		 */
		public static ReportSettings.SplitReport fromString(String value) {
			// Matches on the number, not the name, so "PASS_FAIL_REPORTS" gives MAIN_REPORT.
			for (SplitReport split : values()) {
				// Trims the text, so " 1 " matches; a null value matches no split.
				if (String.valueOf(split.value).equals(value == null ? null : value.trim())) {
					return split;
				}
			}
			// Unknown, blank or null text falls back to the main report instead of failing.
			return MAIN_REPORT;
		}
	}
}
