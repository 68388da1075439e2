package com.ats.recorder;

public class VisualElement {

	public String getTag() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getCriterias() {
		throw new UnsupportedOperationException("not written yet");
	}
}
