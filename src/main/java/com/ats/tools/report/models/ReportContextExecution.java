package com.ats.tools.report.models;

import com.ats.tools.report.filters.ContentFilter;
import java.util.Set;

/**
 * Everything the report generators read about one execution.
 *
 * @param project          the project, its summary and its suites
 * @param reportSettings   the reports asked
 * @param executionStorage what the execution stored for the reports
 * @param reportFileNames  names of the report files
 * @param suiteItem        the suites launch the reports are built for
 * @param contentFilter    filter applied to the report content before it is written
 */
public record ReportContextExecution(HtmlReportProject project, ReportSettings reportSettings, ReportContextExecution.ExecutionStorage executionStorage, ReportContextExecution.ReportFileNames reportFileNames, ReportItem suiteItem, ContentFilter contentFilter) {

	/**
	 * What the execution stored for the reports.
	 */
	public static class ExecutionStorage {

		/** "pass" or "fail" for a split report, anything else for the main report. */
		private String reportSplitTypeName;

		/** Countries the network traffic of the execution reached. */
		private Set<String> networkUsageCountries;

		/**
		 * Null counts as the main report too, since it is neither "pass" nor "fail".
		 */
		public String getReportSplitTypeName() {
			return reportSplitTypeName;
		}

		/**
		 * Compared with the danger-zone list of the project's properties to raise network alerts.
		 */
		public Set<String> getNetworkUsageCountries() {
			return networkUsageCountries;
		}
	}

	/**
	 * Names of the report files, in the output folder.
	 *
	 * @param mainHtmlReport       the execution report
	 * @param validationHtmlReport the validation report
	 * @param summaryHtmlReport    the summary report
	 */
	public record ReportFileNames(String mainHtmlReport, String validationHtmlReport, String summaryHtmlReport) {
	}
}
