package com.ats.script.actions;

import com.ats.recorder.VisualAction;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

public class ActionExecute extends Action {

	public ActionExecute() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ActionExecute(Script script, ExecuteOptions options, int stopPolicy) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setStopPolicy(int stopPolicy) {
		throw new UnsupportedOperationException("not written yet");
	}

	public VisualAction getVisualAction() {
		throw new UnsupportedOperationException("not written yet");
	}
}
