package com.ats.tools.report.models;

import com.ats.tools.report.filters.ContentFilter;
import java.util.Set;

public record ReportContextExecution(HtmlReportProject project, ReportSettings reportSettings, ReportContextExecution.ExecutionStorage executionStorage, ReportContextExecution.ReportFileNames reportFileNames, ReportItem suiteItem, ContentFilter contentFilter) {

	public static class ExecutionStorage {

		public String getReportSplitTypeName() {
			throw new UnsupportedOperationException("not written yet");
		}

		public Set<String> getNetworkUsageCountries() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public record ReportFileNames(String mainHtmlReport, String validationHtmlReport, String summaryHtmlReport) {
	}
}
