package com.ats.tools.report.models;

import com.ats.tools.report.SuitesReportItem;

/**
 * The suites launch the reports are built for.
 */
public class ReportItem {

	/** True when the tests were launched without a suite, from the command line. */
	private boolean noSuiteLaunch;

	public static ReportItem fromSuitesReportItem(SuitesReportItem item) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isNoSuiteLaunch() {
		return noSuiteLaunch;
	}

	public void setIsNoSuiteLaunch(boolean value) {
		this.noSuiteLaunch = value;
	}
}
