package com.ats.tools.report.models;

import java.util.List;

/**
 * Result of one test.
 */
public class TestSummary {

	private String testName;

	private String suiteName;

	/** "0" for a failure, "2" for a pass-continue, any other value for a pass. */
	private String status;

	/** Time spent executing the test, in milliseconds, as text. */
	private String executionTime;

	/** Actions counted for the reports. */
	private int calculatedActionsCount;

	/** Error of a failed test, null when none. */
	private String error;

	/** Script where the error happened, null when none. */
	private String errorScriptName;

	/** Line where the error happened, null when none. */
	private String errorLine;

	/** Execution groups of the test. */
	private List<String> groups;

	/** Start of the test, in epoch milliseconds. */
	private long started;

	/** What the tracker holds about the test, as JSON. */
	private String trackerData;

	/** Data of the test summary frame of the report. */
	private Object data;

	public String getTestName() {
		return testName;
	}

	public String getSuiteName() {
		return suiteName;
	}

	/**
	 * Compared as text: "0" failure, "2" pass-continue; any other value, null included, reads as a
	 * pass.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Text; parse it before adding times together.
	 */
	public String getExecutionTime() {
		return executionTime;
	}

	public int getCalculatedActionsCount() {
		return calculatedActionsCount;
	}

	public String getError() {
		return error;
	}

	public String getErrorScriptName() {
		return errorScriptName;
	}

	/**
	 * Text, not a number.
	 */
	public String getErrorLine() {
		return errorLine;
	}

	public List<String> getGroups() {
		return groups;
	}

	public long getStarted() {
		return started;
	}

	/**
	 * JSON text; parse it before reading its fields.
	 */
	public String getTrackerData() {
		return trackerData;
	}

	/**
	 * Untyped; callers cast it to what the summary frame expects.
	 */
	public Object getData() {
		return data;
	}
}
