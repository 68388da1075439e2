package com.ats.tools.report.models;

import java.util.List;

public class TestSummary {

	public String getTestName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getSuiteName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getStatus() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getExecutionTime() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getCalculatedActionsCount() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getError() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getErrorScriptName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getErrorLine() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getGroups() {
		throw new UnsupportedOperationException("not written yet");
	}

	public long getStarted() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getTrackerData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Object getData() {
		throw new UnsupportedOperationException("not written yet");
	}
}
