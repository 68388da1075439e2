package com.ats.script.actions;

import com.ats.generator.variables.CalculatedValue;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import java.util.function.Predicate;

public class ActionGotoUrl extends ActionExecute {

	public static final Predicate<String> PREDICATE = null;

	public ActionGotoUrl(Script script, ExecuteOptions options, int stopPolicy, CalculatedValue url) {
		throw new UnsupportedOperationException("not written yet");
	}
}
