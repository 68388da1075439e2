package com.ats.tools.report.models;

public class Image {

	public String getSrc() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getType() {
		throw new UnsupportedOperationException("not written yet");
	}
}
