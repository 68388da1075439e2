package com.ats.generator.variables.parameter;

/**
 * A parameter given to a called script, read by <code>$param(index)</code> or, for a data file
 * column, by <code>$param(name)</code>.
 */
public class Parameter {

	private final int index;
	private final String name;
	private final String value;

	public Parameter(int index, String value) {
		this(index, null, value);
	}

	public Parameter(int index, String name, String value) {
		this.index = index;
		this.name = name;
		// A null value is kept as an empty string, so getValue never returns null.
		this.value = value == null ? "" : value;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
