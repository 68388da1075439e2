/*
 * Types a calculated text into the searched element, or into the focused element when no element
 * is searched. When a dialog box is found, the text is stored there as its pending answer instead.
 * The typed text is the decrypted form returned by uncrypt, while the status message keeps the
 * calculated text. When waitChar is positive, the text is sent one character at a time, with that
 * many milliseconds of pause after each.
 */
package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.CalculatedValue;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Types a text into an element, or into the focused element when none is given:
 * <code>text -&gt; hello [-&gt; element]</code>.
 */
public class ActionText extends ActionExecuteElement {

	public static final String SCRIPT_LABEL = "text";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private final CalculatedValue text;
	private final int waitChar;

	public ActionText(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, CalculatedValue text, int waitChar) {
		super(script, options, stopPolicy, maxTry, delay, element);
		this.text = text;
		this.waitChar = waitChar;
	}

	@Override
	public void terminateExecution(ActionTestScript ts) {
		if (status.isPassed() && getTestElement() != null && getTestElement().getDialog() != null) {
			// the answer of a prompt, given when the dialog box is accepted
			getTestElement().getDialog().setPendingText(text.getCalculated());
			status.setNoError(text.getCalculated());
		} else if (status.isPassed()) {
			// the clear value of a vault password is typed, never reported
			final String value = text.uncrypt(ts, text.getCalculated());
			try {
				// With no searched element, element stays null and the keys go through an Actions
				// chain to whatever has focus.
				final WebElement element = getSearchElement() != null ? getTestElement().getWebElement() : null;
				if (element != null) {
					// Clearing first leaves the field holding only the typed text.
					element.clear();
				}
				// split("") gives one string per character, so "abc" with waitChar 50 sends "a",
				// "b", "c" with 50 ms after each; an empty text gives a single empty string.
				for (String chunk : waitChar > 0 ? value.split("") : new String[] { value }) {
					if (element != null) {
						element.sendKeys(chunk);
					} else {
						new Actions(getCurrentChannel().getDriverEngine().getAtsRemoteDriver()).sendKeys(chunk).perform();
					}
					// The pause also follows the last character.
					if (waitChar > 0) {
						sleep(waitChar);
					}
				}
				status.setNoError(text.getCalculated());
			} catch (RuntimeException e) {
				status.setError(ActionStatus.OBJECT_NOT_INTERACTABLE, "cannot type the text: " + e.getMessage());
			}
		}
		super.terminateExecution(ts);
	}

	@Override
	public StringBuilder getJavaCode() {
		// waitChar is the last argument, after the text.
		return super.getJavaCode().append(", ").append(text.getJavaCode()).append(", ").append(waitChar).append(")");
	}

	@Override
	public ArrayList<String> getKeywords() {
		final ArrayList<String> keywords = super.getKeywords();
		keywords.add(text.getData());
		return keywords;
	}
}
