package com.ats.tools.report.models;

import java.util.List;

/**
 * The project of an execution, with its summary and its suites.
 */
public class HtmlReportProject {

	/** Logo shown in the reports. */
	private String logo;

	/** Watermark of the reports, blank for none. */
	private String watermark;

	private String projectId;

	private String projectUuid;

	private String projectName;

	private String projectVersion;

	private String projectDescription;

	/** Start of the execution, in epoch milliseconds. */
	private long started;

	/** Start of the execution, as shown in the reports. */
	private String startedFormatted;

	private Properties properties;

	private ReportSummary reportSummary;

	private List<Suite> suites;

	/**
	 * Shown in every report of the project.
	 */
	public String getLogo() {
		return logo;
	}

	/**
	 * Blank means no watermark; test for blank before drawing one.
	 */
	public String getWatermark() {
		return watermark;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectUuid() {
		return projectUuid;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getProjectVersion() {
		return projectVersion;
	}

	public String getProjectDescription() {
		return projectDescription;
	}

	/**
	 * Epoch milliseconds; getStartedFormatted shows the same instant as text, so keep the two in
	 * step.
	 */
	public long getStarted() {
		return started;
	}

	public String getStartedFormatted() {
		return startedFormatted;
	}

	public Properties getProperties() {
		return properties;
	}

	public ReportSummary getReportSummary() {
		return reportSummary;
	}

	/**
	 * The held list, not a copy; changes made through it reach this project.
	 */
	public List<Suite> getSuites() {
		return suites;
	}
}
