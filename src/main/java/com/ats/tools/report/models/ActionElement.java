package com.ats.tools.report.models;

/**
 * The element an action searched for.
 */
public class ActionElement {

	/** Tag searched, "dialog" for a dialog box. */
	private String tag;

	/** Search criteria, as written in the script. */
	private String criterias;

	/** Number of elements found. */
	private int foundElements;

	/** Time the search took, in milliseconds. */
	private long searchDuration;

	/**
	 * Compare with "dialog" to tell a dialog box from other elements.
	 */
	public String getTag() {
		return tag;
	}

	public String getCriterias() {
		return criterias;
	}

	/**
	 * Zero when nothing matched.
	 */
	public int getFoundElements() {
		return foundElements;
	}

	public long getSearchDuration() {
		return searchDuration;
	}
}
