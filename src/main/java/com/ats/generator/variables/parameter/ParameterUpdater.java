package com.ats.generator.variables.parameter;

import com.ats.generator.variables.CalculatedValue;

/**
 * A new value for a parameter of the script, given by a recall.
 */
public class ParameterUpdater {

	private final CalculatedValue value;

	public ParameterUpdater(CalculatedValue value) {
		this.value = value;
	}

	public CalculatedValue getValue() {
		return value;
	}

	public StringBuilder getJavaCode() {
		// This throws when the updater was built with a null value.
		return value.getJavaCode();
	}
}
