package com.ats.tools.report.models;

import java.util.List;
import java.util.Map;

/**
 * One suite of an execution.
 */
public class Suite {

	private String name;

	/** Description of the suite, may hold markup. */
	private String description;

	/** Parameters of the suite, by name. */
	private Map<String, String> parameters;

	/** Execution groups the suite runs. */
	private List<String> includedGroups;

	/** Execution groups the suite leaves out. */
	private List<String> excludedGroups;

	/** Start of the suite, in epoch milliseconds. */
	private long started;

	private SuiteInfo suiteInfo;

	private SuiteSummary suiteSummary;

	/** Names of the tests of the suite. */
	private List<String> tests;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Replaces the text shown; it may hold markup.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Keeps the map as given, so later changes by the caller show here.
	 */
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public List<String> getIncludedGroups() {
		return includedGroups;
	}

	public List<String> getExcludedGroups() {
		return excludedGroups;
	}

	/**
	 * Epoch milliseconds.
	 */
	public long getStarted() {
		return started;
	}

	public SuiteInfo getSuiteInfo() {
		return suiteInfo;
	}

	public SuiteSummary getSuiteSummary() {
		return suiteSummary;
	}

	/**
	 * Names only; the results are in the summaries of getSuiteInfo.
	 */
	public List<String> getTests() {
		return tests;
	}
}
