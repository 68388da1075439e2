package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.generator.variables.CalculatedValue;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import java.util.function.Predicate;

public class ActionText extends ActionExecuteElement {

	public static final Predicate<String> PREDICATE = null;

	public ActionText(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, CalculatedValue text, int waitChar) {
		throw new UnsupportedOperationException("not written yet");
	}
}
