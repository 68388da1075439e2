package com.ats.script.actions.condition;

import com.ats.generator.variables.CalculatedValue;
import com.ats.script.Script;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The condition of an action, written <code>if(left operator right)</code> in its options: the
 * action runs only when it is true. Operators: <code>=</code>, <code>&lt;&gt;</code>,
 * <code>&gt;</code>, <code>&lt;</code>, <code>&gt;=</code>, <code>&lt;=</code> and <code>=~</code>
 * (regular expression); numbers compare by value.
 */
public class ExecuteCondition implements IExecuteCondition {

	/**
	 * The left side is lazy, so the first operator splits: "a = b = c" gives left "a" and right "b
	 * = c". Two-character operators come before their one-character prefixes, so ">=" is not read
	 * as ">" followed by "= ...".
	 */
	private static final Pattern CONDITION = Pattern.compile("^(.*?)\\s*(=~|<>|!=|>=|<=|=|>|<)\\s*(.*)$");

	private final String text;
	private final CalculatedValue left;
	private final CalculatedValue right;
	private String operator;
	private boolean passed;
	private boolean escapeQuote = true;

	public ExecuteCondition(Script script, String text) {
		this.text = text;
		final Matcher m = CONDITION.matcher(text.trim());
		if (m.matches()) {
			left = new CalculatedValue(script, m.group(1).trim());
			operator = m.group(2);
			right = new CalculatedValue(script, m.group(3).trim());
		} else {
			// Without an operator, the whole text must equal "true": "if($flag)" passes only when
			// it calculates to "true", case included.
			left = new CalculatedValue(script, text.trim());
			operator = "=";
			right = new CalculatedValue(script, "true");
		}
	}

	public String getText() {
		return text;
	}

	/** Evaluates the condition with the current values of the script and keeps the result. */
	public boolean evaluate() {
		// Needed before the switch: an unconverted "!=" would fall into the default branch and be
		// evaluated as "<=".
		updateLegacy();
		// E.g. "\"abc\"" becomes abc; a lone quote character stays as it is.
		final String a = unquote(left.getCalculated());
		final String b = unquote(right.getCalculated());
		if ("=~".equals(operator)) {
			// find, not matches: "abc" =~ "b" passes. An invalid pattern throws
			// PatternSyntaxException out of this method.
			passed = Pattern.compile(b).matcher(a).find();
			return passed;
		}
		final int compared = compare(a, b);
		passed = switch (operator) {
		case "=" -> compared == 0;
		case "<>" -> compared != 0;
		case ">" -> compared > 0;
		case "<" -> compared < 0;
		case ">=" -> compared >= 0;
		default -> compared <= 0;
		};
		return passed;
	}

	private String unquote(String value) {
		if (escapeQuote && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	private static int compare(String a, String b) {
		try {
			// By value when both are numbers: "10" > "9" and "1.0" = "1". Otherwise the untrimmed
			// strings compare case-sensitively, where "10" < "9".
			return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/** The former "not equal" operator <code>!=</code> is read as <code>&lt;&gt;</code>. */
	@Override
	public void updateLegacy() {
		if ("!=".equals(operator)) {
			operator = "<>";
		}
	}

	@Override
	public StringBuilder getJavaCode() {
		return new StringBuilder("new ExecuteCondition(this, ").append(Script.javaString(text)).append(")");
	}

	@Override
	public JsonObject getLog(JsonObject log) {
		log.addProperty("condition", text);
		log.addProperty("passed", passed);
		return log;
	}

	@Override
	public boolean isPassed() {
		return passed;
	}

	@Override
	public void setPassed(boolean passed) {
		this.passed = passed;
	}

	@Override
	public boolean isEscapeQuote() {
		return escapeQuote;
	}

	@Override
	public void setEscapeQuote(boolean escapeQuote) {
		this.escapeQuote = escapeQuote;
	}
}
