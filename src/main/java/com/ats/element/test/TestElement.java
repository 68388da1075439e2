package com.ats.element.test;

import com.ats.executor.ActionStatus;
import com.ats.executor.drivers.engines.UserPromptWatcher;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * The elements found for a searched element: all those that match, and the one an action works on,
 * chosen by the index of the search; or the dialog box (alert, confirm, prompt) open on the page.
 */
public class TestElement {

	private final List<WebElement> found;
	private final int index;
	private final UserPromptWatcher dialog;

	/**
	 * The rank is not checked here; one past the matches makes getWebElement return null.
	 */
	public TestElement(List<WebElement> found, int index) {
		this.found = found;
		this.index = index;
		this.dialog = null;
	}

	/** The dialog box open on the page, seen by the watcher of the channel. */
	public TestElement(UserPromptWatcher dialog) {
		this.found = List.of();
		this.index = 0;
		this.dialog = dialog;
	}

	/** The watcher of the dialog box this element is, null for an element of the page. */
	public UserPromptWatcher getDialog() {
		return dialog;
	}

	/** How many elements match the search. */
	public int getCount() {
		if (dialog != null) {
			// A dialog counts as one element only while its prompt is shown.
			return dialog.hasPrompt() ? 1 : 0;
		}
		return found.size();
	}

	/** The element an action works on, null when the search found too few elements. */
	public WebElement getWebElement() {
		return index < found.size() ? found.get(index) : null;
	}

	/**
	 * A property of the element: <code>text</code> is its visible text, <code>tag</code> its tag name,
	 * any other name a DOM property, else an attribute. A dialog box has only its <code>text</code>.
	 *
	 * @return the value, null when the element has no such property
	 */
	public String getAttribute(ActionStatus status, String name) {
		if (dialog != null) {
			return "text".equals(name) && dialog.hasPrompt() ? dialog.getText() : null;
		}
		final WebElement element = getWebElement();
		if (element == null) {
			return null;
		}
		return switch (name) {
		case "text" -> element.getText();
		case "tag" -> element.getTagName();
		default -> {
			// The live DOM property comes first, such as the value of an input as typed, and the
			// attribute only when the property is null.
			final String property = element.getDomProperty(name);
			yield property != null ? property : element.getDomAttribute(name);
		}
		};
	}
}
