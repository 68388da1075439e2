package com.ats.tools.report.models;

import com.ats.tools.report.SuitesReportItem;

public class ReportItem {

	public static ReportItem fromSuitesReportItem(SuitesReportItem item) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isNoSuiteLaunch() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setIsNoSuiteLaunch(boolean value) {
		throw new UnsupportedOperationException("not written yet");
	}
}
