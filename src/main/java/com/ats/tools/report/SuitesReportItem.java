package com.ats.tools.report;

import java.io.File;

/**
 * One suite of a run, as it is kept in the suites file of the run.
 */
public class SuitesReportItem {

	private final String name;
	private final String suitesFile;
	private final boolean noSuiteLaunch;
	private final boolean reporting;

	/**
	 * @param name the suite name
	 * @param suitesFile the JSON file of the suites of the run
	 * @param noSuiteLaunch the tests run without a suite file
	 * @param reporting the suite asks for the reports
	 */
	public SuitesReportItem(String name, File suitesFile, boolean noSuiteLaunch, boolean reporting) {
		this.name = name;
		// Kept as an absolute path, so a later change of working directory does not move the file.
		this.suitesFile = suitesFile.getAbsolutePath();
		this.noSuiteLaunch = noSuiteLaunch;
		this.reporting = reporting;
	}

	public File getSuitesFile() {
		// A new File on each call.
		return new File(suitesFile);
	}

	public boolean isNoSuiteLaunch() {
		return noSuiteLaunch;
	}

	public String getName() {
		return name;
	}

	public boolean isReporting() {
		return reporting;
	}
}
