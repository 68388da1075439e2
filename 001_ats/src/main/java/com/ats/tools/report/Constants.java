package com.ats.tools.report;

import java.util.List;
import java.util.Map;

public class Constants {

	public static final List<String> EMPTY_SIGNS = null;

	public static final Map<String, Constants.ExecutionGroupStyle> EXECUTION_GROUPS_STYLE = null;

	public static final Constants.ExecutionGroupStyle DEFAULT_GROUP_STYLE = null;

	public record ExecutionGroupStyle(String backgroundColor, String textColor) {
	}

	public enum ReportDetailLevel {
		;

		public static Constants.ReportDetailLevel fromLevelValue(int level) {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getDescription() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public enum Status {
		PASS, FAIL;

		public String getValue() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class StatusIcons {

		public static final String PASS_TRANSPARENT_ICON = null;

		public static final String FAIL_TRANSPARENT_ICON = null;
	}

	public enum SummaryStatus {
		;

		public static Constants.SummaryStatus fromNumericValue(String value) {
			throw new UnsupportedOperationException("not written yet");
		}

		public String getSummaryReportIcon() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
