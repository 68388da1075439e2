package com.ats.tools.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The suites of a run, written to its suites file after each suite starts.
 */
public class SuitesReport {

	/**
	 * Suites in the order they were added.
	 */
	public List<SuitesReportItem> suites = new ArrayList<>();

	/**
	 * The report always starts with this first suite.
	 */
	public SuitesReport(SuitesReportItem item) {
		add(item);
	}

	public void add(SuitesReportItem item) {
		suites.add(item);
	}
}
