package com.ats.script.actions;

import com.ats.generator.variables.CalculatedValue;
import com.ats.script.Script;
import java.util.function.Predicate;

public class ActionComment extends Action {

	public static final Predicate<String> PREDICATE = null;

	public ActionComment(Script script, String type, CalculatedValue text) {
		throw new UnsupportedOperationException("not written yet");
	}
}
