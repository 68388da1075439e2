package com.ats.tools.report.models;

/**
 * One test of a suite.
 */
public class TestInfo {

	private String testName;

	/** Project of the test. */
	private TestInfo.ProjectInfo project;

	/** Verdict of the must-fail guard of the test, null when it has none. */
	private MustFailResult mustFail;

	/**
	 * Null for a test without a must-fail guard; check before reading the verdict.
	 */
	public MustFailResult getMustFail() {
		return mustFail;
	}

	/**
	 * Its projectId names the project of the test.
	 */
	public TestInfo.ProjectInfo getProject() {
		return project;
	}

	public String getTestName() {
		return testName;
	}

	/**
	 * The project a test belongs to.
	 */
	public static class ProjectInfo {

		private String projectId;

		public String getProjectId() {
			return projectId;
		}
	}
}
