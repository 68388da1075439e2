package com.ats.tools.diagnostics;

import java.util.Map;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * What a page shows at a given moment, read in the page itself: the facts a diagnosis starts from.
 */
public class PageContext {

	/** Length of the excerpt of the body text. */
	private static final int EXCERPT = 600;

	/* @formatter:off */
	private static final String FACTS_SCRIPT =
		"var nav=performance.getEntriesByType('navigation')[0];"
		+ "var text=document.body?(document.body.innerText||''):'';"
		+ "return {url:location.href,title:document.title,"
		+ "status:nav&&nav.responseStatus?nav.responseStatus:null,"
		+ "length:text.length,nodes:document.getElementsByTagName('*').length,"
		+ "excerpt:text.replace(/\\s+/g,' ').trim().substring(0," + EXCERPT + ")};";
	/* @formatter:on */

	/**
	 * @return the facts of the page the driver shows; a driver that cannot run a script gives its
	 *         address and title only
	 */
	public static PageContext.PageFacts capture(WebDriver driver) {
		if (driver instanceof JavascriptExecutor js) {
			try {
				// Selenium hands back the script's object as a Map, with its numbers as Long,
				// hence the Number checks.
				if (js.executeScript(FACTS_SCRIPT) instanceof Map<?, ?> m) {
					// A status of 0 or a missing navigation entry is falsy in the script, so it
					// comes back as null.
					return new PageFacts(String.valueOf(m.get("url")), String.valueOf(m.get("title")),
							m.get("status") instanceof Number n ? n.intValue() : null, number(m.get("length")),
							number(m.get("nodes")), (String) m.get("excerpt"));
				}
			} catch (RuntimeException e) {
				// the page could not run the script: the facts the driver knows
			}
		}
		// Reached when the driver runs no scripts, the script throws, or its result is not a Map.
		return new PageFacts(driver.getCurrentUrl(), driver.getTitle(), null, 0, 0, null);
	}

	private static int number(Object value) {
		// A missing or non-numeric value counts as 0.
		return value instanceof Number n ? n.intValue() : 0;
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
