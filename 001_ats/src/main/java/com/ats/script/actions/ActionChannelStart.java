package com.ats.script.actions;

import com.ats.generator.variables.CalculatedValue;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import java.util.ArrayList;
import java.util.function.Predicate;

public class ActionChannelStart extends ActionExecute {

	public static final Predicate<String> PREDICATE = null;

	public ActionChannelStart(Script script, ExecuteOptions options, String name, CalculatedValue browser, ArrayList<String> options2) {
		throw new UnsupportedOperationException("not written yet");
	}
}
