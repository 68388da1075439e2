package com.ats.tools.report.models;

import java.util.List;
import java.util.Map;

public class Suite {

	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getDescription() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setDescription(String description) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Map<String, String> getParameters() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setParameters(Map<String, String> parameters) {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getIncludedGroups() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getExcludedGroups() {
		throw new UnsupportedOperationException("not written yet");
	}

	public long getStarted() {
		throw new UnsupportedOperationException("not written yet");
	}

	public SuiteInfo getSuiteInfo() {
		throw new UnsupportedOperationException("not written yet");
	}

	public SuiteSummary getSuiteSummary() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<String> getTests() {
		throw new UnsupportedOperationException("not written yet");
	}
}
