package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.generator.variables.CalculatedProperty;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import java.util.function.Predicate;

public class ActionSelect extends ActionExecuteElement {

	public static final Predicate<String> PREDICATE = null;

	public ActionSelect(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, CalculatedProperty option) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean optionMissing() {
		throw new UnsupportedOperationException("not written yet");
	}
}
