/*
 * Selects an option of the searched list element with Selenium's Select helper: by value, by
 * index, or by visible text for any other property name. A missing option or an index that is not
 * a number sets OBJECT_NOT_FOUND and raises optionMissing, which can be read after the run. Other
 * runtime failures set OBJECT_NOT_INTERACTABLE.
 */
package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.CalculatedProperty;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.function.Predicate;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.support.ui.Select;

/**
 * Chooses an option of a list: <code>select -&gt; text = Two -&gt; element</code>, the option given by
 * its <code>text</code>, its <code>value</code> or its <code>index</code>.
 */
public class ActionSelect extends ActionExecuteElement {

	public static final String SCRIPT_LABEL = "select";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private final CalculatedProperty option;
	/**
	 * Written only by terminateExecution, so it describes the last run alone.
	 */
	private boolean optionMissing;

	public ActionSelect(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, CalculatedProperty option) {
		super(script, options, stopPolicy, maxTry, delay, element);
		this.option = option;
	}

	/** The last execution found the list but not the option. */
	public boolean optionMissing() {
		return optionMissing;
	}

	@Override
	public void terminateExecution(ActionTestScript ts) {
		// Cleared before the status check, so a failed search also leaves it false.
		optionMissing = false;
		if (status.isPassed()) {
			final String value = option.getValue().getCalculated();
			try {
				final Select select = new Select(getTestElement().getWebElement());
				switch (option.getName()) {
				case "value" -> select.selectByValue(value);
				// The value is trimmed before parsing, so " 2" selects index 2, while "two" throws
				// NumberFormatException and counts as a missing option.
				case "index" -> select.selectByIndex(Integer.parseInt(value.trim()));
				default -> select.selectByVisibleText(value);
				}
				status.setNoError(value);
			} catch (NoSuchElementException | NumberFormatException e) {
				optionMissing = true;
				status.setError(ActionStatus.OBJECT_NOT_FOUND, "no option " + option + " in the list");
			} catch (RuntimeException e) {
				status.setError(ActionStatus.OBJECT_NOT_INTERACTABLE, "cannot select " + option + ": " + e.getMessage());
			}
		}
		super.terminateExecution(ts);
	}

	@Override
	public StringBuilder getJavaCode() {
		// The option is rebuilt in the generated code from its text form.
		return super.getJavaCode().append(", new CalculatedProperty(this, ").append(Script.javaString(option.toString())).append("))");
	}
}
