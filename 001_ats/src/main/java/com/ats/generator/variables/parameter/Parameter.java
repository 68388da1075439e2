package com.ats.generator.variables.parameter;

public class Parameter {

	public Parameter(int index, String value) {
		throw new UnsupportedOperationException("not written yet");
	}
}
