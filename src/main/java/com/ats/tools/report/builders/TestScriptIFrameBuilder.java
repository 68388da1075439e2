package com.ats.tools.report.builders;

import com.ats.tools.report.utils.RichText;

import java.util.Map;

/**
 * The summary block of one test in the summary report, from the data the reader gives the test:
 * one line per named value (description, author, failed action...).
 */
public class TestScriptIFrameBuilder {

	public static String buildReportSummary(Object data) {
		// Anything but a non-empty map gives an empty string, so no empty summary block is
		// written.
		if (!(data instanceof Map<?, ?> values) || values.isEmpty()) {
			return "";
		}
		final StringBuilder html = new StringBuilder("<div class='test-report-summary'>");
		// Lines follow the iteration order of the map; a null name or value shows as "null".
		values.forEach((name, value) -> html.append("<div class='trs-line'><span class='trs-name'>").append(RichText.toText(String.valueOf(name)))
				.append("</span> <span class='trs-value'>").append(RichText.toText(String.valueOf(value))).append("</span></div>"));
		return html.append("</div>").toString();
	}
}
