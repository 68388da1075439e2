package com.ats.tools.report.models;

public class ActionElement {

	public String getTag() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getCriterias() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getFoundElements() {
		throw new UnsupportedOperationException("not written yet");
	}

	public long getSearchDuration() {
		throw new UnsupportedOperationException("not written yet");
	}
}
