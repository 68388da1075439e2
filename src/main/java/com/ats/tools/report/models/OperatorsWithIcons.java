package com.ats.tools.report.models;

import java.util.Map;

/**
 * The markup shown in the report for an operator, by operator name.
 */
public class OperatorsWithIcons {

	/**
	 * Map.of gives a map that cannot change; new operators are added here.
	 */
	private static final Map<String, String> ICONS = Map.of(
			"ARROW", "<div style=\"padding: 0 8px;\">&#8594;</div>");

	/**
	 * @param operator name of the operator, e.g. "ARROW"
	 * @return the markup of the operator, an empty string for an unknown one
	 */
	public static String getIconForOperator(String operator) {
		// Callers can append the result as is; an unknown operator adds nothing.
		return ICONS.getOrDefault(operator, "");
	}
}
