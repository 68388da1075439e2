package com.ats.script.actions;

import com.ats.generator.variables.CalculatedValue;

public class ActionCallScript extends Action {

	public CalculatedValue getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public CalculatedValue getParameterFilePath() {
		throw new UnsupportedOperationException("not written yet");
	}
}
