package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.CalculatedProperty;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.function.Predicate;

/**
 * Checks a property of an element: <code>assert-property -&gt; name = value -&gt; element</code>.
 */
public class ActionAssertProperty extends ActionExecuteElement {

	public static final String SCRIPT_LABEL = "assert-property";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private final CalculatedProperty property;

	public ActionAssertProperty(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, CalculatedProperty property) {
		super(script, options, stopPolicy, maxTry, delay, element);
		this.property = property;
	}

	@Override
	public void terminateExecution(ActionTestScript ts) {
		// Only checked when the element search passed; an earlier error is kept.
		if (status.isPassed()) {
			final String actual = getTestElement().getAttribute(status, property.getName());
			final String expected = property.getValue().getCalculated();
			// The comparison is exact and case-sensitive. A null actual value fails, and the
			// expected value must not be null.
			if (expected.equals(actual)) {
				status.setNoError(actual);
			} else {
				status.setError(ActionStatus.ATTRIBUTE_CHECK_FAIL, "property '" + property.getName() + "' is '" + actual + "', expected '" + expected + "'", actual);
			}
		}
		super.terminateExecution(ts);
	}

	@Override
	public StringBuilder getJavaCode() {
		// The generated code rebuilds the property from its text form.
		return super.getJavaCode().append(", new CalculatedProperty(this, ").append(Script.javaString(property.toString())).append("))");
	}
}
