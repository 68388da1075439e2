package com.ats.script;

import com.ats.driver.ai.tools.RecentActionsBuffer;
import com.ats.generator.variables.Variable;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What a script read from a file and a script being run share: its variables and the way the
 * functions of its values are answered.
 */
public class Script {

	/**
	 * Public, static and not final: a change here applies to every script from then on.
	 */
	public static Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	private final List<Variable> variables = new ArrayList<>();
	private final RecentActionsBuffer recentActions = new RecentActionsBuffer();

	public List<Variable> getVariables() {
		return variables;
	}

	/**
	 * @param name the variable name
	 * @param create create the variable when the script has none of this name
	 * @return the variable, null when there is none and it is not created
	 */
	public Variable getVariable(String name, boolean create) {
		// Exact, case-sensitive names; the first variable of that name wins.
		for (Variable v : variables) {
			if (v.getName().equals(name)) {
				return v;
			}
		}
		if (!create) {
			return null;
		}
		// The new variable is kept, so the next lookup of this name finds it instead of creating
		// another.
		final Variable v = new Variable(name);
		variables.add(v);
		return v;
	}

	/** The value of <code>$var(name)</code>. */
	public String getVariableValue(String name) {
		final Variable v = getVariable(name, false);
		return v != null ? v.getData() : null;
	}

	/** The value of <code>$param(name)</code>; a script read from a file has no parameter. */
	public String getParameterValue(String name, String defaultValue) {
		return defaultValue;
	}

	/** The value of <code>$env(name)</code>: a system property, then an environment variable. */
	public String getEnvironmentValue(String name, String defaultValue) {
		// A system property hides an environment variable of the same name; an empty value is
		// still a value, so the default is not used.
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		return value != null ? value : defaultValue;
	}

	/** The value of <code>$prj(name)</code>, a variable of the project; null when unknown. */
	public String getProjectVariableValue(String name) {
		// Always null here, whatever the name.
		return null;
	}

	public RecentActionsBuffer getRecentActions() {
		return recentActions;
	}

	/** A text as a Java string literal, for the generated code. */
	public static String javaString(String text) {
		// A null text becomes the null literal, not the string "null".
		if (text == null) {
			return "null";
		}
		final StringBuilder sb = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			// Only these five characters are escaped, one at a time; others are copied as they
			// are. A quote becomes backslash-quote and a newline becomes backslash-n.
			switch (c) {
			case '"' -> sb.append("\\\"");
			case '\\' -> sb.append("\\\\");
			case '\n' -> sb.append("\\n");
			case '\r' -> sb.append("\\r");
			case '\t' -> sb.append("\\t");
			default -> sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
