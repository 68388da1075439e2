package com.ats.tools.report.builders;

import com.ats.tools.report.utils.ReportLabels;

import java.util.List;

/**
 * Builds the "Network checks and variables" section injected under a launch
 * action in the HTML report : the declared checks, with their verdict, and the
 * variables they extract.
 */
public final class NetworkDeclarationsBuilder {

	/** @brief Section markup ; the labels are translated lang tokens, the dynamic prints (check count, rows) are substituted with ${...}. */
	private static final String BLOCK = ReportLabels.translate("<div class='data no-min-height margin-top-10'>\n\t<div class='data-header-main network-declarations-background-color'>\n\t\t<div class='network-data-header-multiple-cell-cell'>\n\t\t\t<span class='network-check-icon'></span>\n\t\t\tNetwork checks and variables\n\t\t</div>\n\t\t<div class='data-header-multiple-cell-cell' style=\"justify-content: right;\">\n\t\t\t<div style=\"display: flex; align-items: center; margin-right: 15px;\">\n\t\t\t\t<div class=\"details-header-action-details-item-name\" style=\"font-size: 7px;\">${lbl.network.checks}</div>\n\t\t\t\t<div class=\"details-header-action-details-item-value\">${checkCount}</div>\n\t\t\t</div>\n\t\t</div>\n\t</div>\n\t<div class='data-body-main no-min-height'>\n\t\t<div style=\"display: flex; flex-direction: column; gap: 5px; padding: 8px 12px; width: 100%;\">${rows}</div>\n\t</div>\n</div>");

	/** @brief One line of the section (placeholders: color, badge, source, value). */
	private static final String ROW = "<div style=\"display: flex; align-items: baseline; gap: 10px;\">\n\t<span style=\"flex: 0 0 150px; text-align: center; border-radius: 3px; padding: 2px 0; font-size: 10px; font-weight: 700; color: #fff; background: %s;\">%s</span>\n\t<span style=\"flex: 1 1 auto; font-family: Consolas, monospace; font-size: 12px; color: #383F4F; word-wrap: anywhere;\">%s</span>\n\t<span style=\"flex: 0 0 42%%; font-size: 11px; color: #6A6F7A; word-wrap: anywhere;\">%s</span>\n</div>";

	/** @brief Verdict badge colours. */
	private static final String GREEN = "#2E7D32", RED = "#C62828", AMBER = "#B26A00", GREY = "#78838F", BLUE = "#1565C0", ALERT = "#B45309";

	/**
	 * Utility class: only the static build() is used.
	 */
	private NetworkDeclarationsBuilder() { }

	/**
	 * @param actionId the launch action whose declarations are reported.
	 * @return the HTML block, or "" when nothing is declared.
	 */
	public static String build(final String actionId, final List<String[]> checks, final List<String[]> variables) {
		// The section is omitted only when both lists are null or empty. Variables alone still
		// produce a block with a check count of 0.
		final boolean nothing = ((checks == null) || checks.isEmpty()) && ((variables == null) || variables.isEmpty());
		if (nothing) {
			return "";
		}

		final StringBuilder rows = new StringBuilder();
		// Variables first (they configure the extraction), then the checks with their verdict.
		if (variables != null) {
			for (final String[] v : variables) {
				// Each variable is {name, source, value}, shown as "name = value" with "from
				// source" in the detail column.
				rows.append(String.format(ROW, BLUE, "set-var", escape(v[0]) + " = " + escape(v[2]), "from " + escape(v[1])));
			}
		}
		if (checks != null) {
			for (final String[] c : checks) {
				// Each check is {state, source, cause, detail}. Only states other than "passed"
				// append the detail to the cause.
				final String state = c[0];
				final String color, badge;
				String cause = escape(c[2]);
				final String detail = escape(c[3]);
				if ("passed".equals(state)) {
					color = GREEN;
					badge = "passed";
				} else if ("failed+stop".equals(state)) {
					color = RED;
					badge = "failed &mdash; test stopped";
					cause = cause + " &mdash; " + detail;
				} else if ("failed+continue".equals(state)) {
					color = AMBER;
					badge = "failed &mdash; test failed";
					cause = cause + " &mdash; " + detail;
				} else if ("alert".equals(state)) {
					color = ALERT;
					badge = "AT-RISK COUNTRY";
					cause = cause + " &mdash; " + detail;
				} else if ("alert+failed".equals(state)) {
					color = ALERT;
					badge = "AT-RISK &mdash; test failed";
					cause = cause + " &mdash; " + detail;
				} else {
					color = GREY;
					badge = "failed &mdash; ignored";
					cause = cause + " &mdash; " + detail;
				}
				// The cause is escaped before the &mdash; separators are added, so those entities
				// stay as markup.
				rows.append(String.format(ROW, color, badge, escape(c[1]), cause));
			}
		}

		// BLOCK is already translated at class load. ${checkCount} and ${rows} are not label
		// tokens, so they survive that step for replacement here.
		String html = BLOCK;
		// Only checks are counted; variable rows are not included in the number.
		html = html.replace("${checkCount}", String.valueOf(checks == null ? 0 : checks.size()));
		html = html.replace("${rows}", rows.toString());
		return html;
	}

	/**
	 * Escapes HTML-sensitive characters for inline rendering.
	 *
	 * @param s raw text, may be null.
	 * @return escaped text, never null.
	 */
	private static String escape(final String s) {
		// '&' is replaced first, so the entities produced by the later replacements are not
		// escaped twice.
		return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
