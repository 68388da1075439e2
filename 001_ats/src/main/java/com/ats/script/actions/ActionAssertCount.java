package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import java.util.function.Predicate;

public class ActionAssertCount extends ActionExecuteElement {

	public static final Predicate<String> PREDICATE = null;

	public ActionAssertCount(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, String operator, int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getOperator() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getValue() {
		throw new UnsupportedOperationException("not written yet");
	}
}
