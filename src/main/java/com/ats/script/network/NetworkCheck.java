package com.ats.script.network;

/**
 * <code>check -&gt; &lt;request selector&gt; -&gt; &lt;assertion&gt;</code> declaration evaluated on the recorded
 * exchanges matching the selector (example:
 * <code>check -&gt; * -&gt; status =~ 2xx</code>, <code>check -&gt; POST *.api.example -&gt; occurrences &lt; 5</code>).
 */
public class NetworkCheck extends NetworkDeclaration {
	
	/** Label opening the declaration. */
	public static final String LABEL = "check";
	
	/** Source line of the declaration (rebuilt when missing). */
	private String declaration;
	
	/** Checked property keyword. */
	private String property;
	
	/** Comparison operator. */
	private String operator;
	
	/** Expected value. */
	private String expected;
	
	/** Requests checked so far. */
	private int checked = 0;
	
	/** Requests failing the assertion so far. */
	private int failed = 0;
	
	/** Description of the first violation, shown in the report. */
	private String firstFailure;
	
	/**
	 * @param methodFilter HTTP method the declaration is bound to (null for any method)
	 * @param urlPattern   regular expression selecting the checked URLs (null matches all)
	 * @param stopPolicy   0 (stop), 1 (nofail) or 2 (testfail)
	 * @param property     checked property keyword
	 * @param operator     comparison operator name or symbol
	 * @param expected     expected value
	 */
	public NetworkCheck(String methodFilter, String urlPattern, int stopPolicy, String property, String operator, String expected) {
		super(methodFilter, urlPattern, stopPolicy);
		this.property = property;
		this.operator = operator;
		this.expected = expected;
	}
	
	/**
	 * @return the source line (rebuilt when missing)
	 */
	public String getDeclaration() {
		if (declaration == null || declaration.isEmpty()) {
			// Example: policy 1, POST, pattern .*, "status =~ 2xx" give "check [nofail] -> POST .*
			// -> status =~ 2xx".
			return LABEL + policyTag() + " -> " + getSelector() + " -> " + getAssertion();
		}
		return declaration;
	}
	
	/**
	 * @param declaration source line to display in the report
	 */
	public void setDeclaration(String declaration) {
		this.declaration = declaration;
	}
	
	/**
	 * @return the checked property keyword
	 */
	public String getProperty() {
		return property;
	}
	
	/**
	 * @param property checked property keyword
	 */
	public void setProperty(String property) {
		this.property = property;
	}
	
	/**
	 * @return the comparison operator name or symbol
	 */
	public String getOperator() {
		return operator;
	}
	
	/**
	 * @param operator comparison operator name or symbol
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	/**
	 * @return the expected value
	 */
	public String getExpected() {
		return expected;
	}
	
	/**
	 * @param expected expected value
	 */
	public void setExpected(String expected) {
		this.expected = expected;
	}
	
	/**
	 * @return the number of requests checked so far
	 */
	public int getChecked() {
		return checked;
	}
	
	/**
	 * @return the number of requests failing the assertion so far
	 */
	public int getFailed() {
		return failed;
	}
	
	/**
	 * @return the description of the first violation (null when never failed)
	 */
	public String getFirstFailure() {
		return firstFailure;
	}
	
	/**
	 * Counts a passing request.
	 */
	public void countPass() {
		checked++;
	}
	
	/**
	 * Counts a violating request, the first description being kept for the report.
	 *
	 * @param description short violation description (method, URL and message)
	 */
	public void countFailure(String description) {
		// A failure also counts as checked, so checked is never below failed and passes are
		// checked minus failed.
		checked++;
		failed++;
		// Only the first description is kept; later violations only raise the counter.
		if (firstFailure == null) {
			firstFailure = description;
		}
	}
	
	/**
	 * @return true when the declaration fails the step (not nofail and at least one violation)
	 */
	public boolean isFailure() {
		// Both stop (0) and testfail (2) fail the step; an alert fails only under testfail.
		return !isNofail() && failed > 0;
	}
	
	/**
	 * @return the canonical assertion part (property, operator and expected value)
	 */
	public String getAssertion() {
		// Parts that were never set show up as "null" in the rebuilt text.
		return property + " " + operator + " " + expected;
	}
	
}
