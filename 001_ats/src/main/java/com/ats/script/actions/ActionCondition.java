package com.ats.script.actions;

import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

public class ActionCondition extends Action {

	public ActionCondition(Script script, ExecuteOptions options) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StringBuilder getConditionJavaCode() {
		throw new UnsupportedOperationException("not written yet");
	}
}
