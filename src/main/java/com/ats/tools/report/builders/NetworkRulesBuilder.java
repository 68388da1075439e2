package com.ats.tools.report.builders;

import java.util.List;

/**
 * Builds the declared network checks &amp; variables block of the HTML report,
 * rendered as a code list with a coloured kind badge per rule.
 */
public final class NetworkRulesBuilder {

	/** @brief Block markup, substituted with ${...} tokens. */
	private static final String BLOCK = "<div class=\"test-info-row\" style=\"display: flex;\">\n\t<div class='test-details-table-with-header no-right-border' style=\"width: 100%;\">\n\t\t<div style=\"flex-grow: 100;\" class='test-details-table-with-header-item'>\n\t\t\t<div class='test-details-table-with-header-item-header left-right-top-border-radius' style=\"padding-left: 12px; gap: 8px; background-color: #E9EFF1;\">\n\t\t\t\t<span class='network-check-icon' style=\"width: 20px; height: 20px; flex: 0 0 20px;\"></span>\n\t\t\t\tNetwork checks and variables\n\t\t\t</div>\n\t\t\t<div class='test-details-table-with-header-item-value left-right-bottom-border-radius' style=\"padding: 8px 12px; align-items: stretch;\">\n\t\t\t\t<div style=\"display: flex; flex-direction: column; gap: 4px; width: 100%;\">${rules}</div>\n\t\t\t</div>\n\t\t</div>\n\t</div>\n</div>";
	/** @brief One rule row (placeholders: colour, kind label, rule text). */
	private static final String RULE = "<div style=\"display: flex; align-items: baseline; gap: 8px;\">\n\t<span style=\"flex: 0 0 58px; text-align: center; border-radius: 3px; padding: 1px 0; font-size: 10px; font-weight: 700; color: #fff; background: %s;\">%s</span>\n\t<span style=\"font-family: Consolas, monospace; font-size: 12px; color: #383F4F; word-wrap: anywhere;\">%s</span>\n</div>";
	/** @brief Rule colours : check = green, variable = blue, alert = amber. */
	private static final String CHECK_COLOR = "#2E7D32", VARIABLE_COLOR = "#1565C0", ALERT_COLOR = "#B45309";

	/** @brief Private constructor : utility class. */
	private NetworkRulesBuilder() { }

	/**
	 * @param rules the declared rules as {@code {kind, text}} pairs.
	 * @return the declared rules block, or empty when nothing is declared.
	 */
	public static String build(final List<String[]> rules) {
		// Null and empty lists both give no block.
		if ((rules == null) || rules.isEmpty()) {
			return "";
		}
		final StringBuilder lines = new StringBuilder();
		for (final String[] r : rules) {
			final String kind = r[0];
			// "set-var" is blue and "alert" is amber. Every other kind, including null, gets the
			// check colour.
			final String color = "set-var".equals(kind) ? NetworkRulesBuilder.VARIABLE_COLOR
				: "alert".equals(kind) ? NetworkRulesBuilder.ALERT_COLOR : NetworkRulesBuilder.CHECK_COLOR;
			// A null kind is labelled "check", matching its colour. Other kinds are shown as
			// given, escaped.
			lines.append(String.format(NetworkRulesBuilder.RULE, color, (kind == null) ? "check" : NetworkRulesBuilder.escape(kind), NetworkRulesBuilder.escape(r[1])));
		}
		// The block holds no label tokens, so no translation pass is needed.
		String html = NetworkRulesBuilder.BLOCK;
		html = html.replace("${rules}", lines.toString());
		return html;
	}

	/**
	 * Escapes HTML-sensitive characters for inline rendering.
	 *
	 * @param s raw text, may be null.
	 * @return escaped text, never null.
	 */
	private static String escape(final String s) {
		// Quotes are escaped as well, so the text is also usable inside attribute values.
		return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
