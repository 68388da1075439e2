package com.ats.generator.variables;

import com.ats.script.Script;

/**
 * A named value written <code>name = value</code>, as an element criterion or a property to check.
 */
public class CalculatedProperty {

	private final String name;
	private final CalculatedValue value;

	public CalculatedProperty(Script script, String data) {
		// Only the first '=' splits the text: "value = a=b" gives the name "value" and the value
		// "a=b". Without any '=', the whole text is the name and the value is empty.
		final int equal = data.indexOf('=');
		if (equal < 0) {
			this.name = data.trim();
			this.value = new CalculatedValue(script, "");
		} else {
			this.name = data.substring(0, equal).trim();
			this.value = new CalculatedValue(script, data.substring(equal + 1).trim());
		}
	}

	public CalculatedProperty(String name, String value) {
		this.name = name;
		// With no script, every function resolves to its default value.
		this.value = new CalculatedValue(null, value);
	}

	public String getName() {
		return name;
	}

	public CalculatedValue getValue() {
		return value;
	}

	/** The property as written in a script. */
	@Override
	public String toString() {
		return name + " = " + value.getData();
	}
}
