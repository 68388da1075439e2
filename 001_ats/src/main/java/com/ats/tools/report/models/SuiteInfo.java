package com.ats.tools.report.models;

import java.util.List;

public class SuiteInfo {

	public List<TestSummary> getSummaries() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<SuiteInfo.ScriptInfo> getScripts() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getStatus() {
		throw new UnsupportedOperationException("not written yet");
	}

	public long getStarted() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class ScriptInfo {

		public boolean isPassed() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
