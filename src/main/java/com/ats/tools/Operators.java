package com.ats.tools;

import java.math.BigDecimal;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Compares an actual value with an expected one: <code>=</code> or <code>==</code>,
 * <code>&lt;&gt;</code> or <code>!=</code>, <code>&lt;</code>, <code>&lt;=</code>, <code>&gt;</code>,
 * <code>&gt;=</code> (numbers by value, other text in lexical order) and <code>=~</code>, a regular
 * expression matching the whole value, where in a value such as <code>2xx</code> each
 * <code>x</code> stands for a digit.
 */
public class Operators {

	private final String operator;
	private Pattern pattern;

	public Operators(String operator) {
		this.operator = operator == null ? "=" : operator.trim();
	}

	/** Compiles the expected value of a <code>=~</code> comparison; an invalid expression is matched as text. */
	public void updatePattern(String expected) {
		if (!"=~".equals(operator)) {
			return;
		}
		String regex = expected == null ? "" : expected.trim();
		// Only values made of digits and x, with at least one x, are rewritten: 2xx becomes 2\d\d
		// and matches 200.
		if (regex.matches("[0-9x]*x[0-9x]*")) {
			regex = regex.replace("x", "\\d");
		}
		try {
			pattern = Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			// A quoted expression matches only its own text: "a(" matches just "a(".
			pattern = Pattern.compile(Pattern.quote(regex));
		}
	}

	/** @return null when the actual value passes, else what was expected */
	public String check(String actual, String expected) {
		final String value = actual == null ? "" : actual.trim();
		final String wanted = expected == null ? "" : expected.trim();
		final boolean passed;
		if ("=~".equals(operator)) {
			// The pattern is compiled on the first check and kept, so later expected values are
			// ignored unless updatePattern is called.
			if (pattern == null) {
				updatePattern(wanted);
			}
			passed = pattern.matcher(value).matches();
		} else {
			final int compared = compare(value, wanted);
			passed = switch (operator) {
			case "=", "==" -> compared == 0;
			case "<>", "!=" -> compared != 0;
			case "<" -> compared < 0;
			case "<=" -> compared <= 0;
			case ">" -> compared > 0;
			case ">=" -> compared >= 0;
			default -> throw new IllegalArgumentException("unknown operator: " + operator);
			};
		}
		return passed ? null : "expected " + operator + " " + wanted;
	}

	private static int compare(String a, String b) {
		try {
			// compareTo ignores scale, so 1.0 equals 1; if either side is not a number, both are
			// compared as text.
			return new BigDecimal(a).compareTo(new BigDecimal(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}
}
