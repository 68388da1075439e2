package com.ats.generator.variables;

import com.ats.crypto.Passwords;
import com.ats.executor.ActionTestScript;
import com.ats.script.Script;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A value as written in a script, with the functions it may hold: <code>$var(name)</code>,
 * <code>$param(index or name[, default])</code>, <code>$env(name[, default])</code> and
 * <code>$prj(name)</code>. The calculated value is resolved by the script each time it is read, so
 * it follows the variables as they change during a run. A password of the project's vault,
 * <code>$crypto(name)</code> or <code>$pass(name)</code>, is only made clear by {@link #uncrypt}.
 */
public class CalculatedValue {

	/**
	 * Names cannot contain parentheses; a call with nested parentheses is not matched and stays as
	 * written.
	 */
	private static final Pattern SECRET = Pattern.compile("\\$(?:crypto|pass)\\(([^()]*)\\)");
	private static final Pattern FUNCTION = Pattern.compile("\\$(var|param|env|prj)\\(([^()]*)\\)");

	private Script script;
	/**
	 * Never null: the constructor turns null into "".
	 */
	private String data = "";
	private String calculated;

	public CalculatedValue() {
	}

	public CalculatedValue(int value) {
		this.data = String.valueOf(value);
	}

	public CalculatedValue(Script script, String data) {
		this.script = script;
		this.data = data == null ? "" : data;
	}

	/** The text as written in the script. */
	public String getData() {
		return data;
	}

	/** The text with its functions resolved. */
	public String getCalculated() {
		// A value set with setCalculated, such as a clear password, takes precedence. Otherwise
		// the text is resolved again on every read.
		if (calculated != null) {
			return calculated;
		}
		return calculate(script, data);
	}

	public void setCalculated(String value) {
		this.calculated = value;
	}

	public StringBuilder getJavaCode() {
		return new StringBuilder("new CalculatedValue(this, ").append(Script.javaString(data)).append(")");
	}

	/** Replaces the calculated value by its clear text (see {@link #uncrypt(ActionTestScript, String)}) and returns it. */
	public String uncrypt(ActionTestScript script) {
		// From now on, the value no longer follows the variables.
		final String clear = uncrypt(script, getCalculated());
		setCalculated(clear);
		return clear;
	}

	/**
	 * The text with its <code>$crypto(name)</code> and <code>$pass(name)</code> replaced by the clear
	 * value of that password of the project's vault; an unknown password gives the empty text.
	 */
	public String uncrypt(ActionTestScript script, String value) {
		// A text without "$" holds no function; null is returned as it is.
		if (value == null || !value.contains("$")) {
			return value;
		}
		final Matcher m = SECRET.matcher(value);
		final StringBuilder sb = new StringBuilder();
		Passwords vault = null;
		while (m.find()) {
			// The vault is opened only when a secret is found, and at most once per call.
			if (vault == null) {
				vault = new Passwords(script.getProjectData().getAssetsFolderPath());
			}
			final String clear = vault.getPassword(m.group(1).trim());
			// quoteReplacement keeps any "$" or "\" in a password literal instead of treating it
			// as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(clear != null ? clear : ""));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Resolve the functions of a text against a script; a function the script cannot answer keeps
	 * its default value, or the empty text.
	 */
	public static String calculate(Script script, String text) {
		if (text == null || !text.contains("$")) {
			return text;
		}
		final Matcher m = FUNCTION.matcher(text);
		final StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// Only the first comma splits the arguments: "$param(1, a,b)" gives the name "1" and
			// the default "a,b".
			final String[] args = m.group(2).split(",", 2);
			final String name = args[0].trim();
			final String defaultValue = args.length > 1 ? args[1].trim() : "";
			String value = null;
			if (script != null) {
				value = switch (m.group(1)) {
				case "var" -> script.getVariableValue(name);
				case "param" -> script.getParameterValue(name, defaultValue);
				case "env" -> script.getEnvironmentValue(name, defaultValue);
				default -> script.getProjectVariableValue(name);
				};
			}
			// A null answer falls back to the default. The result is not scanned again, so a value
			// that itself holds "$var(...)" stays as text.
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : defaultValue));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
