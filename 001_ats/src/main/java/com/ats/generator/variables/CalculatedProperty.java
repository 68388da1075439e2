package com.ats.generator.variables;

import com.ats.script.Script;

public class CalculatedProperty {

	public CalculatedProperty(Script script, String data) {
		throw new UnsupportedOperationException("not written yet");
	}

	public CalculatedProperty(String name, String value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public CalculatedValue getValue() {
		throw new UnsupportedOperationException("not written yet");
	}
}
