package com.ats.generator.variables.parameter;

public class ParameterList {

	public ParameterList(int iteration) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void addParameter(Parameter parameter) {
		throw new UnsupportedOperationException("not written yet");
	}
}
