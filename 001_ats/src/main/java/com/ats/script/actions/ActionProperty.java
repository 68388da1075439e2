package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.generator.variables.Variable;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import java.util.function.Predicate;

public class ActionProperty extends ActionExecuteElement {

	public static final Predicate<String> PREDICATE = null;

	public ActionProperty(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, String property, Variable variable) {
		throw new UnsupportedOperationException("not written yet");
	}
}
