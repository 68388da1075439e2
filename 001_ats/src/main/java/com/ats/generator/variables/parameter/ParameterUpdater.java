package com.ats.generator.variables.parameter;

import com.ats.generator.variables.CalculatedValue;

public class ParameterUpdater {

	public ParameterUpdater(CalculatedValue value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public CalculatedValue getValue() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StringBuilder getJavaCode() {
		throw new UnsupportedOperationException("not written yet");
	}
}
