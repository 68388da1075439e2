package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.function.Predicate;

/**
 * Checks how many elements match a search: <code>assert-count -&gt; 2+ -&gt; element</code>, where
 * the number is followed by nothing (=), + (&gt;=), - (&lt;=) or ! (&lt;&gt;).
 */
public class ActionAssertCount extends ActionExecuteElement {

	public static final String SCRIPT_LABEL = "assert-count";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private final String operator;
	private final int value;

	public ActionAssertCount(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, String operator, int value) {
		super(script, options, stopPolicy, maxTry, delay, element);
		this.operator = operator;
		this.value = value;
	}

	public String getOperator() {
		return operator;
	}

	public int getValue() {
		return value;
	}

	/** Does a count of elements meet the operator and the expected value? */
	public static boolean check(int count, String operator, int value) {
		// Takes the symbol forms only. A '+', '!', empty or unknown operator falls into equality,
		// and a null one throws. For example, a count of 3 passes ">=" with 2 and fails "<>" with
		// 3.
		return switch (operator) {
		case ">=" -> count >= value;
		case "<=" -> count <= value;
		case "<>" -> count != value;
		default -> count == value;
		};
	}

	@Override
	protected boolean isFound(int count) {
		return check(count, operator, value);
	}

	@Override
	protected boolean requiresElement() {
		// Finding no element is not a failure by itself, so a count of 0 can meet "= 0".
		return false;
	}

	@Override
	public void terminateExecution(ActionTestScript ts) {
		// A status that already failed during the search keeps its own error.
		if (status.isPassed()) {
			final int count = getTestElement().getCount();
			if (check(count, operator, value)) {
				// The count becomes the value of the passed status, as text.
				status.setNoError(String.valueOf(count));
			} else {
				status.setError(ActionStatus.ELEMENT_COUNT_FAIL, count + " element(s) found, expected " + operator + " " + value, count);
			}
		}
		super.terminateExecution(ts);
	}

	@Override
	public StringBuilder getJavaCode() {
		return super.getJavaCode().append(", ").append(Script.javaString(operator)).append(", ").append(value).append(")");
	}
}
