package com.ats.generator.variables;

public class ApiData {

	public ApiData(String name, CalculatedValue value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public CalculatedValue getValue() {
		throw new UnsupportedOperationException("not written yet");
	}
}
