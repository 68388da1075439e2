package com.ats.tools.diagnostics;

import org.openqa.selenium.WebDriver;

public class PageContext {

	public static PageContext.PageFacts capture(WebDriver driver) {
		throw new UnsupportedOperationException("not written yet");
	}

	public record PageFacts(String url, String title, Integer httpStatus, int bodyLength, int domNodeCount, String bodyExcerpt) {
	}
}
