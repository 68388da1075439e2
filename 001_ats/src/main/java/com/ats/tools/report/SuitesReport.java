package com.ats.tools.report;

import java.util.List;

public class SuitesReport {

	public List<SuitesReportItem> suites;

	public SuitesReport(SuitesReportItem item) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void add(SuitesReportItem item) {
		throw new UnsupportedOperationException("not written yet");
	}
}
