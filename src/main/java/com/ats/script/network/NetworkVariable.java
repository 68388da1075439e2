package com.ats.script.network;

/**
 * One registered {@code set-var} rule: match criteria plus a {@code <selector> -> <expression>}
 * clause ({@code set-var -> NAME <- <selector> -> <expression>}). Each captured value is stored
 * through {@link #take(String)}; a rule that never stored a value is reported by
 * {@link #isSuspicious()}.
 */
public class NetworkVariable extends NetworkDeclaration {

	/** instruction opcode — "set-var -> NAME <- sel -> expr". */
	public static final String LABEL = "set-var";

	/** target variable name token. */
	private String variableName;

	/** setter value expression run against the feeding row. */
	private String expression;

	/** the verbatim declaration; when null or empty it is rebuilt from the fields. */
	private String declaration;

	/** true once this rule stored a value at least once. */
	private boolean everFed = false;

	/** the last stored value. */
	private volatile String value;

	/**
	 * New rule.
	 *
	 * @param name       target variable name token
	 * @param methodGlob filter restricting the HTTP method
	 * @param urlGlob    pattern restricting the URL
	 * @param expression setter value expression, run against every feeding row
	 */
	public NetworkVariable(final String name, final String methodGlob, final String urlGlob, final String expression) {
		// Passes 1 as the third base-class argument; its meaning lives in NetworkDeclaration.
		super(methodGlob, urlGlob, 1);
		this.variableName = name;
		this.expression = expression;
	}

	/**
	 * @return the target variable name token
	 */
	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(final String variableName) {
		this.variableName = variableName;
	}

	/**
	 * @return the setter value expression (the clause after the selector)
	 */
	public String getExpression() {
		return expression;
	}

	public void setExpression(final String expression) {
		this.expression = expression;
	}

	/**
	 * @return the stored declaration, or one rebuilt from the current fields when none is set
	 */
	public String getDeclaration() {
		if ((declaration == null) || declaration.isEmpty()) {
			// Rebuilt form is "set-var -> NAME <- <selector> -> <expression>"; null fields print
			// as "null".
			return LABEL + " -> " + variableName + " <- " + getSelector() + " -> " + expression;
		}
		return declaration;
	}

	public void setDeclaration(final String declaration) {
		this.declaration = declaration;
	}

	/** @return true while no value was ever stored by this rule */
	public boolean isSuspicious() {
		// Stays true until the first non-null take; it never goes back to false.
		return !everFed;
	}

// SET -------------------------------------------------------------------------------------------------------------------------

	/** Stores a captured value.
	 * @param captured the expression result on the trigger row (null = keep current value) */
	public void take(final String captured) {
		// A null capture leaves both the stored value and the fed flag unchanged, so a miss never
		// erases an earlier capture.
		if (captured != null) {
			// value is volatile but everFed is not, so readers on other threads may see the value
			// before the flag.
			value = captured;
			everFed = true;
		}
	}

// GET -------------------------------------------------------------------------------------------------------------------------

	/**
	 * @return the last stored value, or null when nothing was ever stored
	 */
	public String getValue() {
		return value;
	}

	public boolean isEverFed() {
		return everFed;
	}
}
