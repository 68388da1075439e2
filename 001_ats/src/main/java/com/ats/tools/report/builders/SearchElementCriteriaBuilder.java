package com.ats.tools.report.builders;

public class SearchElementCriteriaBuilder {

	public static String buildSearchCriteria(String tag, String criterias) {
		throw new UnsupportedOperationException("not written yet");
	}
}
