/*
 * Moves the mouse over the element found by the parent search and serves as the base for mouse
 * actions that replace perform. terminateExecution acts only on a passed status. A found dialog
 * box is accepted; otherwise perform works on the web element through a Selenium Actions chain on
 * the channel's driver. Failures become statuses, and the parent method ends the duration.
 */
package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.generator.objects.mouse.Mouse;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Moves the mouse over an element: <code>over -&gt; element</code>.
 */
public class ActionMouse extends ActionExecuteElement {

	protected final Mouse mouse;

	public ActionMouse(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, Mouse mouse) {
		super(script, options, stopPolicy, maxTry, delay, element);
		this.mouse = mouse;
	}

	@Override
	public void terminateExecution(ActionTestScript ts) {
		if (status.isPassed() && getTestElement() != null && getTestElement().getDialog() != null) {
			// a click on the dialog box accepts it, with the text typed for a prompt
			if (getTestElement().getDialog().answer(true)) {
				status.setNoError(mouse.getType());
			} else {
				status.setError(ActionStatus.OBJECT_NOT_INTERACTABLE, "the dialog box cannot be answered");
			}
		} else if (status.isPassed()) {
			try {
				final WebElement element = getTestElement().getWebElement();
				perform(new Actions(getCurrentChannel().getDriverEngine().getAtsRemoteDriver()), element);
				status.setNoError(mouse.getType());
			} catch (RuntimeException e) {
				// A message that starts with the covered prefix of ActionMouseKey gives
				// OBJECT_COVERED, with the message also passed as extra data; any other runtime
				// failure gives OBJECT_NOT_INTERACTABLE.
				if (e.getMessage() != null && e.getMessage().startsWith(ActionMouseKey.COVERED)) {
					status.setError(ActionStatus.OBJECT_COVERED, mouse.getType() + " failed: " + e.getMessage(), e.getMessage());
				} else {
					status.setError(ActionStatus.OBJECT_NOT_INTERACTABLE, mouse.getType() + " failed: " + e.getMessage());
				}
			}
		}
		// Reached on every path, including a failed search, so the duration always ends.
		super.terminateExecution(ts);
	}

	/** The mouse action on the element. */
	protected void perform(Actions actions, WebElement element) {
		actions.moveToElement(element).perform();
	}

	@Override
	public StringBuilder getJavaCode() {
		// The mouse code is the last argument, after the element written by the parent.
		return super.getJavaCode().append(", ").append(mouse.getJavaCode()).append(")");
	}
}
