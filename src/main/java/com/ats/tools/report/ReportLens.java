package com.ats.tools.report;

import com.ats.tools.report.audit.AuditScores;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A companion copy of the execution report, written next to the main report.
 */
public enum ReportLens {

	/** Accessibility: the report followed by the RGAA / WCAG audit. */
	WCAG;

	/**
	 * The lenses the <code>ats-report-lens</code> setting (or the ATS_REPORT_LENS environment
	 * variable) names, separated by commas, e.g. "wcag"; unknown names are left out.
	 */
	public static List<ReportLens> asked() {
		// The system property wins over the environment variable; neither set gives no lens.
		final String names = System.getProperty("ats-report-lens", System.getenv().getOrDefault("ATS_REPORT_LENS", ""));
		final List<ReportLens> lenses = new ArrayList<>();
		// Names are trimmed and matched without case, and each lens is kept once: " WCAG,wcag,foo"
		// gives [WCAG].
		for (String name : names.split(",")) {
			for (ReportLens lens : values()) {
				if (lens.name().equalsIgnoreCase(name.trim()) && !lenses.contains(lens)) {
					lenses.add(lens);
				}
			}
		}
		return lenses;
	}

	/**
	 * The lens file name: the report file name without its ".html" end, then "-", the lens name in
	 * lower case and ".html". For example "ats-report.html" gives "ats-report-wcag.html".
	 */
	public String fileNameFrom(String reportFileName) {
		// A name without ".html" keeps all of it: "report" gives "report-wcag.html".
		final String base = reportFileName.endsWith(".html")
				? reportFileName.substring(0, reportFileName.length() - ".html".length())
				: reportFileName;
		return base + "-" + name().toLowerCase(Locale.ROOT) + ".html";
	}

	public boolean isAsked() {
		// Reads the settings again on each call.
		return asked().contains(this);
	}

	/** The lens copy keeps this action: the WCAG copy keeps every action but the security assertions. */
	public boolean keeps(String actionType) {
		return !AuditScores.SECURITY_ACTION.equals(actionType);
	}
}
