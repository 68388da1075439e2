package com.ats.recorder;

/**
 * The element an action searched, as the visual recording keeps it.
 */
public class VisualElement {

	private String tag;
	private String criterias;
	private int foundElements;

	/** An empty element, filled by the reader of a recording. */
	public VisualElement() {
	}

	/**
	 * Keeps the values as given: nothing here checks the count or requires tag and criterias to be
	 * set.
	 */
	public VisualElement(String tag, String criterias, int foundElements) {
		this.tag = tag;
		this.criterias = criterias;
		this.foundElements = foundElements;
	}

	public String getTag() {
		return tag;
	}

	public String getCriterias() {
		return criterias;
	}

	public int getFoundElements() {
		return foundElements;
	}
}
