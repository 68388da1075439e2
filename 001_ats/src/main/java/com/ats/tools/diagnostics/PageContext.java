package com.ats.tools.diagnostics;

import org.openqa.selenium.WebDriver;

public class PageContext {

	public static PageContext.PageFacts capture(WebDriver driver) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * What a page showed at a given moment.
	 *
	 * @param url          address of the page
	 * @param title        title of the page
	 * @param httpStatus   HTTP status of the page, null when unknown
	 * @param bodyLength   length of the body text, in characters
	 * @param domNodeCount number of nodes in the DOM
	 * @param bodyExcerpt  an excerpt of the body text, null or blank when there is none
	 */
	public record PageFacts(String url, String title, Integer httpStatus, int bodyLength, int domNodeCount, String bodyExcerpt) {
	}
}
