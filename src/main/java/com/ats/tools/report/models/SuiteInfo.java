package com.ats.tools.report.models;

import java.util.List;

/**
 * Results of the tests of one suite.
 */
public class SuiteInfo {

	/** One summary per test. */
	private List<TestSummary> summaries;

	/** One entry per script run. */
	private List<SuiteInfo.ScriptInfo> scripts;

	/** Status of the suite, a {@link com.ats.tools.report.Constants.Status} value. */
	private String status;

	/** Start of the suite, in epoch milliseconds. */
	private long started;

	/**
	 * One per test, while scripts hold one per script run, so the two lists may differ in length.
	 */
	public List<TestSummary> getSummaries() {
		return summaries;
	}

	public List<SuiteInfo.ScriptInfo> getScripts() {
		return scripts;
	}

	public String getStatus() {
		return status;
	}

	public long getStarted() {
		return started;
	}

	/**
	 * One script run of the suite.
	 */
	public static class ScriptInfo {

		private boolean passed;

		/**
		 * A plain boolean, so false unless set.
		 */
		public boolean isPassed() {
			return passed;
		}
	}
}
