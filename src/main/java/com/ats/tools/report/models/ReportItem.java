package com.ats.tools.report.models;

import com.ats.tools.report.SuitesReportItem;

/**
 * The suites launch the reports are built for.
 */
public class ReportItem {

	/** True when the tests were launched without a suite, from the command line. */
	private boolean noSuiteLaunch;

	/** The launch of a suite of the run: whether it ran without a suite file. */
	public static ReportItem fromSuitesReportItem(SuitesReportItem item) {
		// Only the no-suite flag is copied; a later change to the item is not seen here.
		final ReportItem reportItem = new ReportItem();
		reportItem.noSuiteLaunch = item.isNoSuiteLaunch();
		return reportItem;
	}

	public boolean isNoSuiteLaunch() {
		return noSuiteLaunch;
	}

	/**
	 * Lets a caller set the flag after the item is built.
	 */
	public void setIsNoSuiteLaunch(boolean value) {
		this.noSuiteLaunch = value;
	}
}
