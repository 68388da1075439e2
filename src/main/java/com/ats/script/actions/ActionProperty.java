/*
 * Copies one attribute of the searched element into a script variable. Reading happens only when
 * the status passed after the parent search. A null attribute fails with ATTRIBUTE_NOT_SET and
 * leaves the variable unchanged. Otherwise the value becomes both the variable's data and the
 * status message.
 */
package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.Variable;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.function.Predicate;

/**
 * Reads a property of an element into a variable: <code>property-get -&gt; name =&gt; variable -&gt; element</code>.
 */
public class ActionProperty extends ActionExecuteElement {

	public static final String SCRIPT_LABEL = "property-get";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private final String property;
	private final Variable variable;

	public ActionProperty(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, String property, Variable variable) {
		super(script, options, stopPolicy, maxTry, delay, element);
		this.property = property;
		this.variable = variable;
	}

	@Override
	public void terminateExecution(ActionTestScript ts) {
		if (status.isPassed()) {
			final String value = getTestElement().getAttribute(status, property);
			if (value == null) {
				status.setError(ActionStatus.ATTRIBUTE_NOT_SET, "the element has no property '" + property + "'");
			} else {
				variable.setData(value);
				status.setNoError(value);
			}
		}
		super.terminateExecution(ts);
	}

	@Override
	public StringBuilder getJavaCode() {
		// The variable is written by its name rather than as a string literal, so the generated
		// code refers to the variable itself.
		return super.getJavaCode().append(", ").append(Script.javaString(property)).append(", ").append(variable.getName()).append(")");
	}
}
