package com.ats.tools.report;

import java.util.List;
import java.util.Locale;

/**
 * A companion copy of the execution report, written next to the main report.
 */
public enum ReportLens {

	/** Accessibility: the report followed by the RGAA / WCAG audit. */
	WCAG;

	public static List<ReportLens> asked() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The lens file name: the report file name without its ".html" end, then "-", the lens name in
	 * lower case and ".html". For example "ats-report.html" gives "ats-report-wcag.html".
	 */
	public String fileNameFrom(String reportFileName) {
		final String base = reportFileName.endsWith(".html")
				? reportFileName.substring(0, reportFileName.length() - ".html".length())
				: reportFileName;
		return base + "-" + name().toLowerCase(Locale.ROOT) + ".html";
	}

	public boolean isAsked() {
		throw new UnsupportedOperationException("not written yet");
	}
}
