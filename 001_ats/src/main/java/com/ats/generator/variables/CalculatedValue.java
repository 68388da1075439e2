package com.ats.generator.variables;

import com.ats.executor.ActionTestScript;
import com.ats.script.Script;

public class CalculatedValue {

	public CalculatedValue() {
		throw new UnsupportedOperationException("not written yet");
	}

	public CalculatedValue(int value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public CalculatedValue(Script script, String data) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getCalculated() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setCalculated(String value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String uncrypt(ActionTestScript script) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String uncrypt(ActionTestScript script, String value) {
		throw new UnsupportedOperationException("not written yet");
	}
}
