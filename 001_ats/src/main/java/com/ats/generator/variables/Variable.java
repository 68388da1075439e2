package com.ats.generator.variables;

import java.util.Collection;

public class Variable {

	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Collection<String> getKeywords() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setData(String data) {
		throw new UnsupportedOperationException("not written yet");
	}
}
