package com.ats.script.network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser of the network-traffic declaration lines:
 *
 * <pre>
 * check [nofail] -&gt; POST *.api.example -&gt; status =~ 2xx
 * check [testfail] -&gt; POST *.api.example -&gt; occurrences &lt; 5
 * set-var -&gt; acct &lt;- POST *.api.example -&gt; jsonpath:$.data[0].id
 * alert -&gt; POST *.api.example -&gt; country in list
 * alert [testfail] -&gt; * -&gt; country in danger-zone
 * </pre>
 *
 * <p>
 * The operator of a check is scanned so that <code>&lt;=</code> is never mistaken for the <code>&lt;</code> plain
 * comparison.
 */
public final class NetworkDeclarationParser {
	
	/** Label opening every check declaration. */
	public static final String CHECK_LABEL = NetworkCheck.LABEL;
	
	/** Label opening every variable binding declaration. */
	public static final String SET_VAR_LABEL = "set-var";
	
	/** Label opening every alert declaration. */
	public static final String ALERT_LABEL = NetworkAlert.LABEL;
	
	/**
	 * A check line: <code>check</code>, an optional <code>[nofail]</code>/<code>[testfail]</code> policy tag, then two
	 * segments separated by <code>-&gt;</code>: the request selector (possibly prefixed by the HTTP method the check is
	 * bound to) and the assertion part.
	 */
	private static final Pattern CHECK_LINE = Pattern.compile(
			"^" + NetworkDeclarationParser.CHECK_LABEL + "\\s*(?:\\[([^\\]]*)\\])?\\s*->(.*)$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * A variable binding line: <code>set-var -&gt;</code>, then <code>name &lt;- source -&gt; expression</code>: the
	 * source is a URL pattern, possibly prefixed by an HTTP method.
	 */
	private static final Pattern SET_VAR_LINE = Pattern.compile(
			"^" + NetworkDeclarationParser.SET_VAR_LABEL + " *->(.*)$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * An alert line: <code>alert</code>, an optional <code>[testfail]</code> policy tag, then
	 * <code>source -&gt; country in list</code>: the source is like a check selector, the assertion is the fixed
	 * <code>country in</code> pair followed by the checked list.
	 */
	private static final Pattern ALERT_LINE = Pattern.compile(
			"^" + NetworkDeclarationParser.ALERT_LABEL + "\\s*(?:\\[([^\\]]*)\\])?\\s*->(.*)$", Pattern.CASE_INSENSITIVE);
	
	/** The country assertion of an alert: <code>country in &lt;list&gt;</code>. */
	private static final Pattern COUNTRY_IN = Pattern.compile("^country\\s+in\\s+(\\S+)$", Pattern.CASE_INSENSITIVE);
	
	/** Method prefix of a request selector (<code>POST *.api.example</code>). */
	private static final Pattern METHOD_AND_URL = Pattern.compile("^(GET|POST|PUT|DELETE|PATCH|HEAD|OPTIONS)\\s+(.*)$", Pattern.CASE_INSENSITIVE);
	
	private NetworkDeclarationParser() {
	}
	
	/**
	 * @param data a line of a script action
	 * @return true if the line is a check declaration
	 */
	public static boolean isCheckLine(String data) {
		// The line is trimmed before matching; null is never a declaration.
		return data != null && NetworkDeclarationParser.CHECK_LINE.matcher(data.trim()).matches();
	}
	
	/**
	 * @param data a line of a script action
	 * @return true if the line is a variable binding declaration
	 */
	public static boolean isSetVarLine(String data) {
		// Only spaces, not tabs, may stand between set-var and ->.
		return data != null && NetworkDeclarationParser.SET_VAR_LINE.matcher(data.trim()).matches();
	}
	
	/**
	 * @param data a line of a script action
	 * @return true if the line is an alert declaration
	 */
	public static boolean isAlertLine(String data) {
		return data != null && NetworkDeclarationParser.ALERT_LINE.matcher(data.trim()).matches();
	}
	
	/**
	 * Parses a variable binding declaration line.
	 *
	 * @param data full declaration line
	 * @return the binding, or null when the line does not hold a valid declaration
	 */
	public static NetworkVariable parseSetVar(String data) {
		// Unlike isSetVarLine, a null line is not accepted here.
		Matcher matcher = NetworkDeclarationParser.SET_VAR_LINE.matcher(data.trim());
		if (!matcher.matches()) {
			return null;
		}
		// Anything after a second -> is dropped: "x <- .* -> a -> b" keeps only "a" as expression.
		String[] parts = matcher.group(1).split("->");
		if (parts.length < 2) {
			return null;
		}
		// Likewise anything after a second <- in the name part is dropped.
		String[] nameAndSource = parts[0].split("<-");
		if (nameAndSource.length < 2) {
			return null;
		}
		String variableName = nameAndSource[0].trim();
		String source = nameAndSource[1].trim();
		String method = null;
		String urlPattern = source;
		// Only the listed verbs followed by whitespace form a method prefix; "TRACE .*" stays a
		// whole URL pattern.
		Matcher methodAndUrl = NetworkDeclarationParser.METHOD_AND_URL.matcher(source);
		if (methodAndUrl.matches()) {
			method = methodAndUrl.group(1).toUpperCase();
			urlPattern = methodAndUrl.group(2).trim();
		}
		String expression = parts[1].trim();
		// An empty name, pattern or expression makes the whole line invalid.
		if (variableName.isEmpty() || urlPattern.isEmpty() || expression.isEmpty()) {
			return null;
		}
		NetworkVariable binding = new NetworkVariable(variableName, method, urlPattern, expression);
		// Keeps the written line so the report shows it instead of the rebuilt form.
		binding.setDeclaration(data.trim());
		return binding;
	}
	
	/**
	 * Parses an alert declaration line (example: <code>alert -&gt; * -&gt; country in danger-zone</code>); an alert is
	 * raised when a request selected by the URL pattern answers from one of the countries of the checked list.
	 *
	 * @param data full declaration line
	 * @return the alert, or null when the line does not hold a valid declaration
	 */
	public static NetworkAlert parseAlert(String data) {
		Matcher matcher = NetworkDeclarationParser.ALERT_LINE.matcher(data.trim());
		if (!matcher.matches()) {
			return null;
		}
		int stopPolicy = NetworkDeclarationParser.readAlertPolicy(matcher.group(1));
		String[] parts = matcher.group(2).split("->");
		if (parts.length < 2) {
			return null;
		}
		String source = parts[0].trim();
		String method = null;
		String urlPattern = source;
		Matcher methodAndUrl = NetworkDeclarationParser.METHOD_AND_URL.matcher(source);
		if (methodAndUrl.matches()) {
			method = methodAndUrl.group(1).toUpperCase();
			urlPattern = methodAndUrl.group(2).trim();
		}
		// The list name must be a single token, matched case-insensitively: "country in
		// danger-zone" gives danger-zone.
		Matcher assertion = NetworkDeclarationParser.COUNTRY_IN.matcher(parts[1].trim());
		if (!assertion.matches() || urlPattern.isEmpty()) {
			return null;
		}
		NetworkAlert alert = new NetworkAlert(method, urlPattern, stopPolicy, assertion.group(1));
		alert.setDeclaration(data.trim());
		return alert;
	}
	
	/**
	 * Reads an alert policy tag: only <code>testfail</code> changes the default nofail policy.
	 *
	 * @param tag content between the square brackets (may be null)
	 * @return the stop policy code
	 */
	private static int readAlertPolicy(String tag) {
		// An untagged alert is nofail (1), unlike an untagged check (0), so an alert never stops
		// playback.
		if (tag == null) {
			return 1;
		}
		String declared = tag.toLowerCase();
		// Matched as a substring, so any tag holding testfail counts; every other tag, [nofail]
		// included, gives 1.
		if (declared.contains(NetworkDeclaration.TESTFAIL)) {
			return 2;
		}
		return 1;
	}
	
	/**
	 * Parses a check declaration line.
	 *
	 * @param data full declaration line
	 * @return the check, or null when the line does not hold a valid declaration
	 */
	public static NetworkCheck parseCheck(String data) {
		Matcher matcher = NetworkDeclarationParser.CHECK_LINE.matcher(data.trim());
		if (!matcher.matches()) {
			return null;
		}
		int stopPolicy = NetworkDeclarationParser.readStopPolicy(matcher.group(1));
		String[] parts = matcher.group(2).split("->");
		if (parts.length < 2) {
			return null;
		}
		String source = parts[0].trim();
		String method = null;
		String urlPattern = source;
		Matcher methodAndUrl = NetworkDeclarationParser.METHOD_AND_URL.matcher(source);
		if (methodAndUrl.matches()) {
			method = methodAndUrl.group(1).toUpperCase();
			urlPattern = methodAndUrl.group(2).trim();
		}
		String assertion = parts[1].trim();
		// Lines with no operator after the first character are rejected.
		String operator = NetworkDeclarationParser.findOperator(assertion);
		if (operator == null) {
			return null;
		}
		// indexOf finds the same position findOperator chose: "status =~ 2xx" gives status, =~ and
		// 2xx.
		int index = assertion.indexOf(operator);
		String property = assertion.substring(0, index).trim();
		String expected = assertion.substring(index + operator.length()).trim();
		// The expected value may be empty, the property may not.
		if (property.isEmpty()) {
			return null;
		}
		NetworkCheck declaration = new NetworkCheck(method, urlPattern, stopPolicy, property, operator, expected);
		declaration.setDeclaration(data.trim());
		return declaration;
	}
	
	/**
	 * Reads a policy tag: without tag the default stopping policy applies.
	 *
	 * @param tag content between the square brackets (may be null)
	 * @return the stop policy code
	 */
	private static int readStopPolicy(String tag) {
		if (tag == null) {
			return 0;
		}
		String declared = tag.toLowerCase();
		// testfail is tested first, so a tag naming both policies gives 2.
		if (declared.contains(NetworkDeclaration.TESTFAIL)) {
			return 2;
		}
		if (declared.contains(NetworkDeclaration.NOFAIL)) {
			return 1;
		}
		// An unknown tag keeps the stopping policy.
		return 0;
	}
	
	/**
	 * Scans the operator of an assertion: the first occurrence wins, ties being solved by the longest candidate (so
	 * that <code>&lt;=</code> is not cut into a <code>&lt;</code> and a value).
	 *
	 * @param assertion assertion part of the declaration
	 * @return the operator symbol, or null when none was found
	 */
	private static String findOperator(String assertion) {
		// List order does not change the result: ties are settled by length, and two distinct
		// candidates of equal length cannot start at the same index.
		String[] candidates = { "=~", "<>", "<=", ">=", "==", "!=", "=", "<", ">" };
		int bestIndex = -1;
		String bestOperator = null;
		for (String candidate : candidates) {
			int index = assertion.indexOf(candidate);
			// index > 0 skips an operator at the very start, so a property must precede it. "a <=
			// 3": <= and < both at 2, the longer <= wins.
			if (index > 0 && (bestOperator == null || index < bestIndex || (index == bestIndex && candidate.length() > bestOperator.length()))) {
				bestIndex = index;
				bestOperator = candidate;
			}
		}
		return bestOperator;
	}
	
}
