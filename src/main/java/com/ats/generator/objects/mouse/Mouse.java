/*
 * Holds one mouse action type, names the four known types, and writes Java source that rebuilds
 * the same mouse.
 */
package com.ats.generator.objects.mouse;

import java.util.function.Predicate;

/**
 * A mouse action: <code>over</code>, <code>click</code>, <code>click-double</code> or
 * <code>click-right</code>.
 */
public class Mouse {

	public static final String OVER = "over";
	public static final String CLICK = "click";
	public static final String DOUBLE_CLICK = "click-double";
	public static final String RIGHT_CLICK = "click-right";

	public static Predicate<String> PREDICATE_OVER = p -> OVER.equals(p);
	/**
	 * Prefix test, so all three click constants pass, and so does any other word that starts with
	 * click.
	 */
	public static Predicate<String> PREDICATE_CLICK = p -> p.startsWith(CLICK);

	private final String type;

	public Mouse(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public StringBuilder getJavaCode() {
		return new StringBuilder("new Mouse(\"").append(type).append("\")");
	}
}
