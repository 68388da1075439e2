package com.ats.tools.report;

import java.util.List;
import java.util.Map;

/**
 * Values shared by the HTML reports: empty-value signs, execution-group colours, report levels,
 * statuses and their icon classes.
 */
public class Constants {

	/** Returned values that read as empty, besides null and blank ones. */
	public static final List<String> EMPTY_SIGNS = List.of("\"\"", "''", "null", "[]", "{}");

	/**
	 * Style of an execution-group tag, by the colour name the group declares. A tag is drawn with
	 * the background colour, and with the text colour for its border and text.
	 */
	public static final Map<String, Constants.ExecutionGroupStyle> EXECUTION_GROUPS_STYLE = Map.of(
			"red", new ExecutionGroupStyle("#FDECEC", "#C62828"),
			"orange", new ExecutionGroupStyle("#FFF3E0", "#E65100"),
			"yellow", new ExecutionGroupStyle("#FFF8E1", "#9A6700"),
			"green", new ExecutionGroupStyle("#E8F5E9", "#2E7D32"),
			"teal", new ExecutionGroupStyle("#E0F2F1", "#00695C"),
			"blue", new ExecutionGroupStyle("#E3F2FD", "#1565C0"),
			"purple", new ExecutionGroupStyle("#F3E5F5", "#6A1B9A"),
			"pink", new ExecutionGroupStyle("#FCE4EC", "#AD1457"),
			"gray", new ExecutionGroupStyle("#F1F3F5", "#495057"));

	/** Style of a group that is unknown, or whose colour is not in {@link #EXECUTION_GROUPS_STYLE}. */
	public static final Constants.ExecutionGroupStyle DEFAULT_GROUP_STYLE = EXECUTION_GROUPS_STYLE.get("gray");

	/**
	 * @param backgroundColor CSS colour of the tag background
	 * @param textColor       CSS colour of the tag border and text
	 */
	public record ExecutionGroupStyle(String backgroundColor, String textColor) {
	}

	/** Detail level of the execution report, as given by the {@code ats-report} setting. */
	public enum ReportDetailLevel {

		/**
		 * Levels must stay in ascending order: fromLevelValue returns the first one at or above
		 * the value asked.
		 */
		SIMPLE(1, "Simple"),

		DETAILED(2, "Detailed"),

		DETAILED_WITH_SCREENSHOTS(3, "Detailed with screenshots");

		private final int level;
		private final String description;

		ReportDetailLevel(int level, String description) {
			this.level = level;
			this.description = description;
		}

		/**
		 * A level below the first one (0 when only another report was asked) reads as the first
		 * one, and a level above the last one as the last one.
		 */
		public static Constants.ReportDetailLevel fromLevelValue(int level) {
			final ReportDetailLevel[] levels = values();
			for (ReportDetailLevel detail : levels) {
				// For example, 0 gives SIMPLE, 2 gives DETAILED and 3 gives
				// DETAILED_WITH_SCREENSHOTS.
				if (level <= detail.level) {
					return detail;
				}
			}
			// Reached only for a value above every level, e.g. 7.
			return levels[levels.length - 1];
		}

		public String getDescription() {
			return description;
		}
	}

	/** Status of a suite, with the same codes as the test statuses: "0" for a failure. */
	public enum Status {

		PASS("1"),

		FAIL("0");

		private final String value;

		Status(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** CSS classes of the suite status icon; the playlist template holds the pass one. */
	public static class StatusIcons {

		public static final String PASS_TRANSPARENT_ICON = "result-pass-transparent-icon";

		public static final String FAIL_TRANSPARENT_ICON = "result-fail-transparent-icon";
	}

	/** Status of a suite or a test in the summary report, with the CSS class of its icon. */
	public enum SummaryStatus {

		/**
		 * Lookup is by code, so the order of the constants does not matter.
		 */
		FAIL("0", "result-fail-icon"),

		PASS("1", "result-pass-icon"),

		/** Pass-continue. */
		PASS_CONTINUE("2", "result-pass-continue-icon");

		private final String numericValue;
		private final String summaryReportIcon;

		SummaryStatus(String numericValue, String summaryReportIcon) {
			this.numericValue = numericValue;
			this.summaryReportIcon = summaryReportIcon;
		}

		/** "0" is a failure and "2" a pass-continue; any other value, null included, is a pass. */
		public static Constants.SummaryStatus fromNumericValue(String value) {
			for (SummaryStatus status : values()) {
				// Called on the constant's code, so a null value matches nothing and falls to
				// PASS.
				if (status.numericValue.equals(value)) {
					return status;
				}
			}
			return PASS;
		}

		public String getSummaryReportIcon() {
			return summaryReportIcon;
		}
	}
}
