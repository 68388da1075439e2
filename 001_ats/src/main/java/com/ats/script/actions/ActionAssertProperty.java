package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.generator.variables.CalculatedProperty;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import java.util.function.Predicate;

public class ActionAssertProperty extends ActionExecuteElement {

	public static final Predicate<String> PREDICATE = null;

	public ActionAssertProperty(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, CalculatedProperty property) {
		throw new UnsupportedOperationException("not written yet");
	}
}
