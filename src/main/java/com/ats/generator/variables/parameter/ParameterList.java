package com.ats.generator.variables.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of one iteration of a called script.
 */
public class ParameterList {

	private final int iteration;
	private final List<Parameter> parameters = new ArrayList<>();

	public ParameterList(int iteration) {
		this.iteration = iteration;
	}

	public void addParameter(Parameter parameter) {
		parameters.add(parameter);
	}

	public int getIteration() {
		return iteration;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	/** The value of a parameter by its index or its name; null when there is none. */
	public String getValue(String indexOrName) {
		for (Parameter p : parameters) {
			// The first parameter matching by name or by index wins, so a column named "2" can
			// shadow index 2. A null key throws.
			if (indexOrName.equals(p.getName()) || indexOrName.equals(String.valueOf(p.getIndex()))) {
				return p.getValue();
			}
		}
		return null;
	}
}
