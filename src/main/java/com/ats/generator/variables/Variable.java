package com.ats.generator.variables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A script variable: a name and its current text value.
 */
public class Variable {

	private final String name;
	private String data = "";

	public Variable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		// A null value is stored as an empty string, so getData never returns null.
		this.data = data == null ? "" : data;
	}

	/** Words a search in the script can find this variable by. */
	public Collection<String> getKeywords() {
		final List<String> keywords = new ArrayList<>();
		// The name is the only keyword, in a new list on each call.
		keywords.add(name);
		return keywords;
	}
}
