package com.ats.tools.report.models;

public class TestInfo {

	public MustFailResult getMustFail() {
		throw new UnsupportedOperationException("not written yet");
	}

	public TestInfo.ProjectInfo getProject() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getTestName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class ProjectInfo {

		public String getProjectId() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
