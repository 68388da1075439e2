package com.ats.tools.report.models;

import java.util.List;

public class HtmlReportProject {

	public String getLogo() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getWatermark() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getProjectId() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getProjectUuid() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getProjectName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getProjectVersion() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getProjectDescription() {
		throw new UnsupportedOperationException("not written yet");
	}

	public long getStarted() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getStartedFormatted() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Properties getProperties() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ReportSummary getReportSummary() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<Suite> getSuites() {
		throw new UnsupportedOperationException("not written yet");
	}
}
