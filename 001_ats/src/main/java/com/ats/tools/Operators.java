package com.ats.tools;

public class Operators {

	public Operators(String operator) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updatePattern(String expected) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String check(String actual, String expected) {
		throw new UnsupportedOperationException("not written yet");
	}
}
