package com.ats.tools.report.builders;

import com.ats.tools.report.utils.RichText;

/**
 * The searched element of an action as written in its script: its tag and criteria.
 */
public class SearchElementCriteriaBuilder {

	public static String buildSearchCriteria(String tag, String criterias) {
		final String tagText = "<span class='search-tag'>" + RichText.toText(tag) + "</span>";
		// A null or blank criteria string shows the tag alone, with no empty brackets.
		return "<div class='search-criteria'>" + (criterias == null || criterias.isBlank() ? tagText
				: tagText + " <span class='search-criterias'>[" + RichText.toText(criterias) + "]</span>") + "</div>";
	}
}
