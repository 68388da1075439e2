package com.ats.generator.variables;

/** A named value of a web-service call: a header, a field sent in the URL, a SOAP body. */
public class ApiData {

	private final String name;
	/**
	 * The value keeps its functions; they are resolved when it is read.
	 */
	private final CalculatedValue value;

	public ApiData(String name, CalculatedValue value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public CalculatedValue getValue() {
		return value;
	}
}
