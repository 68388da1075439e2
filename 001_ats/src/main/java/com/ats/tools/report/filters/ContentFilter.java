package com.ats.tools.report.filters;

public class ContentFilter {

	public String filter(String content) {
		throw new UnsupportedOperationException("not written yet");
	}
}
