package com.ats.tools.report.builders;

import com.ats.executor.MustFail;
import com.ats.tools.report.models.MustFailResult;
import com.ats.tools.report.utils.ReportLabels;

import java.util.List;

/**
 * Builds the must-fail verdict block and recap table shown in the HTML test
 * report, plus the icon used in the action list.
 * <p>
 * The HTML fragments are substituted with {@code ${key}} tokens, and wording is
 * routed through {@link ReportLabels} ({@code mustfail.*}) so the report speaks a
 * single localizable vocabulary.
 * </p>
 */
public final class MustFailBuilder {

	/** @brief Accent colour for the must-fail verdict block. */
	public static final String COLOR = "#1D4ED8";

	/** @brief Verdict colour when the expectation was NOT met. */
	private static final String WRONG_COLOR = "#C62828";

	/** @brief Icon for the action in the action list (expectation reached). */
	public static final String REACHED_ICON = "result-mustfail-icon";

	/** @brief Icon for the action in the action list (expectation missed). */
	public static final String FAILED_ICON = "result-mustfail-failed-icon";

	/**
	 * Token order is free: no key is a prefix of another, because each one includes its closing
	 * brace.
	 */
	private static final String BLOCK = "<div class=\"test-info-row\" style=\"display: flex;\">\n\t<div class='test-details-table-with-header no-right-border' style=\"width: 100%;\">\n\t\t<div style=\"flex-grow: 100;\" class='test-details-table-with-header-item'>\n\t\t\t<div class='test-details-table-with-header-item-header left-right-top-border-radius' style=\"padding-left: 12px; gap: 8px; background-color: #DBEAFE; color: #1E3A8A;\">\n\t\t\t\t<span class='mustfail-icon' style=\"width: 20px; height: 20px; flex: 0 0 20px;\"></span>\n\t\t\t\t${lbl.mustfail.title}\n\t\t\t\t<span style=\"margin-left: auto; margin-right: 12px; border-radius: 3px; padding: 1px 8px; font-size: 11px; font-weight: 700; color: #fff; background: ${verdictColor};\">${verdict}</span>\n\t\t\t</div>\n\t\t\t<div class='test-details-table-with-header-item-value left-right-bottom-border-radius' style=\"padding: 8px 12px; align-items: stretch;\">\n\t\t\t\t<div style=\"display: flex; flex-direction: column; gap: 4px; width: 100%; font-size: 12px; color: #383F4F;\">\n\t\t\t\t\t<div><b>${lbl.mustfail.expected}</b> : ${expected}</div>\n\t\t\t\t\t<div><b>${lbl.mustfail.obtained}</b> : ${obtained}</div>\n\t\t\t\t</div>\n\t\t\t</div>\n\t\t</div>\n\t</div>\n</div>";
	private static final String RECAP = "<div class=\"mustfail-recap\">\n\t<div class=\"mustfail-recap-header\"><span class='mustfail-icon' style=\"width: 20px; height: 20px; flex: 0 0 20px;\"></span>${lbl.mustfail.recap} : ${reached} / ${total}</div>\n\t<table>\n\t\t<colgroup><col style=\"width: 40%;\"><col style=\"width: 22%;\"><col style=\"width: 24%;\"><col style=\"width: 14%;\"></colgroup>\n\t\t<tr><th>${lbl.mustfail.test}</th><th>${lbl.mustfail.expected}</th><th>${lbl.mustfail.obtained}</th><th>${lbl.mustfail.verdict}</th></tr>\n\t\t${rows}\n\t</table>\n</div>";
	/**
	 * Four cells in header order (test, expected, obtained, verdict). The fourth %s is the colour
	 * and the fifth is the verdict label.
	 */
	private static final String RECAP_ROW = "<tr><td>%s</td><td>%s</td><td>%s</td><td style=\"font-weight: 700; color: %s;\">%s</td></tr>";

	/**
	 * Utility class: only static builders, never instantiated.
	 */
	private MustFailBuilder() { }

	/**
	 * Builds the verdict block for a must-fail guard.
	 *
	 * @param r must-fail result, may be null.
	 * @return the HTML block, localized, or an empty string when there is no result.
	 */
	public static String build(final MustFailResult r) {
		// A null result yields no block, so callers can append the return value without checking
		// for null.
		if (r == null) {
			return "";
		}

		String html = BLOCK;
		// Values are substituted before translate(), so the ${lbl...} label tokens in BLOCK are
		// resolved in one pass at the end.
		html = html.replace("${verdictColor}", MustFailBuilder.verdictColor(r));
		html = html.replace("${verdict}", MustFailBuilder.verdictLabel(r));
		// The expected side always has a line and code; only the obtained side can be absent.
		html = html.replace("${expected}", MustFailBuilder.failure(r.line(), r.error()));
		html = html.replace("${obtained}", MustFailBuilder.obtained(r));
		// Translation runs last. A value substituted above that contained a ${lbl...} token would
		// be translated too.
		return ReportLabels.translate(html);
	}

	/**
	 * Returns the icon to use for the action, depending on whether the
	 * expectation was reached or missed.
	 *
	 * @param r must-fail result.
	 * @return the CSS icon class name.
	 */
	public static String icon(final MustFailResult r) {
		// Only isReached() decides the icon. The verdict string has no effect here.
		return r.isReached() ? REACHED_ICON : FAILED_ICON;
	}

	/**
	 * Builds the recap table. Each row lists one must-fail verdict of the run:
	 * the test case, the expected failure, what was obtained and whether the
	 * expectation was reached.
	 *
	 * @param rows pre-built rows as {@code {html, tag}} pairs where tag is
	 * {@code "1"} for an expectation reached and {@code "0"} for an expectation
	 * missed.
	 * @return the recap HTML block, localized, or an empty string when there is
	 * no row.
	 */
	public static String recap(final List<String[]> rows) {
		// Null and empty lists both give no table, so a run without guards shows no recap.
		if ((rows == null) || rows.isEmpty()) {
			return "";
		}
		// Rows are appended in list order. A tag that is anything other than "1", including null,
		// counts as missed. For example, tags 1, 0, 1 render as "2 / 3".
		int reached = 0;
		final StringBuilder all = new StringBuilder();
		for (final String[] row : rows) {
			all.append(row[0]);
			if ("1".equals(row[1])) {
				reached++;
			}
		}

		String html = RECAP;
		html = html.replace("${reached}", String.valueOf(reached));
		// The total counts every row, reached or not.
		html = html.replace("${total}", String.valueOf(rows.size()));
		html = html.replace("${rows}", all.toString());
		return ReportLabels.translate(html);
	}

	/**
	 * Builds one recap-table row for a must-fail verdict.
	 *
	 * @param testName the test case the guard ran in.
	 * @param r must-fail result.
	 * @return a two-element {@code {html, tag}} pair, where tag is
	 * {@code "1"} for an expectation reached and {@code "0"} for an expectation
	 * missed.
	 */
	public static String[] recapRow(final String testName, final MustFailResult r) {
		// Only the test name comes from outside and is escaped. The other cells are built by this
		// class.
		final String html = String.format(RECAP_ROW,
			MustFailBuilder.escape(testName),
			MustFailBuilder.failure(r.line(), r.error()),
			MustFailBuilder.obtained(r),
			MustFailBuilder.verdictColor(r),
			MustFailBuilder.verdictLabel(r));
		// The tag must match what recap() counts: "1" exactly when reached.
		return new String[] { html, r.isReached() ? "1" : "0" };
	}

	/**
	 * Returns the verdict colour.
	 *
	 * @param r must-fail result.
	 * @return blue when reached, red when wrong.
	 */
	private static String verdictColor(final MustFailResult r) {
		return r.isReached() ? MustFailBuilder.COLOR : MustFailBuilder.WRONG_COLOR;
	}

	/**
	 * Returns the localized verdict label.
	 *
	 * @param r must-fail result.
	 * @return the localized verdict, or the "unknown" label when there is none.
	 */
	private static String verdictLabel(final MustFailResult r) {
		final String v = r.verdict();
		// The verdict is lower-cased to form the label key, so "REACHED" and "reached" both map to
		// the same key.
		return (v == null) ? ReportLabels.get("mustfail.unknown") : ReportLabels.get("mustfail." + v.toLowerCase());
	}

	/**
	 * Returns the localized "obtained" line.
	 *
	 * @param r must-fail result.
	 * @return the obtained failure, or a "none" sentinel when no step failed.
	 */
	private static String obtained(final MustFailResult r) {
		// Both line and error must be present. A partial value is shown as "none" rather than half
		// a failure.
		if ((r.obtainedLine() == null) || (r.obtainedError() == null)) {
			return ReportLabels.get("mustfail.none");
		}
		return MustFailBuilder.failure(r.obtainedLine(), r.obtainedError());
	}

	/**
	 * Formats an error as "action N · NAME (code)" in the localized "action"
	 * wording.
	 *
	 * @param line failing action line.
	 * @param error error code.
	 * @return the rendered failure string.
	 */
	private static String failure(final int line, final int error) {
		// For a code with a known name this renders "action 7 &middot; NAME (code)". Otherwise it
		// renders just "action 7 &middot; " followed by the number.
		final String name = MustFail.errorName(error);
		return ReportLabels.get("mustfail.action") + " " + line + " &middot; "
			+ ((name != null) ? name + " (" + error + ")" : String.valueOf(error));
	}

	/**
	 * Escapes HTML-sensitive characters for safe inline rendering.
	 *
	 * @param s raw text, may be null.
	 * @return escaped text, never null.
	 */
	private static String escape(final String s) {
		// '&' must be replaced first. Otherwise the '&' in "&lt;" would itself become "&amp;lt;".
		return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
