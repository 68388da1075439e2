package com.ats.element.test;

import com.ats.executor.ActionStatus;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * The elements found for a searched element: all those that match, and the one an action works on,
 * chosen by the index of the search.
 */
public class TestElement {

	private final List<WebElement> found;
	private final int index;

	public TestElement(List<WebElement> found, int index) {
		this.found = found;
		this.index = index;
	}

	/** How many elements match the search. */
	public int getCount() {
		return found.size();
	}

	/** The element an action works on, null when the search found too few elements. */
	public WebElement getWebElement() {
		return index < found.size() ? found.get(index) : null;
	}

	/**
	 * A property of the element: <code>text</code> is its visible text, <code>tag</code> its tag name,
	 * any other name a DOM property, else an attribute.
	 *
	 * @return the value, null when the element has no such property
	 */
	public String getAttribute(ActionStatus status, String name) {
		final WebElement element = getWebElement();
		if (element == null) {
			return null;
		}
		return switch (name) {
		case "text" -> element.getText();
		case "tag" -> element.getTagName();
		default -> {
			final String property = element.getDomProperty(name);
			yield property != null ? property : element.getDomAttribute(name);
		}
		};
	}
}
