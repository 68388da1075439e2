package com.ats.tools.report.actions;

/**
 * Kinds of report actions that get a treatment of their own, by action type name.
 */
public enum ActionType {

	CALL_SCRIPT("ActionCallScript");

	private final String actionType;

	ActionType(String actionType) {
		this.actionType = actionType;
	}

	/**
	 * @param actionType simple class name of the action, e.g. "ActionCallScript"
	 * @return the kind of that action, null when it has no kind of its own
	 */
	public static ActionType of(String actionType) {
		for (ActionType type : values()) {
			// Exact, case-sensitive match on the simple class name.
			if (type.actionType.equals(actionType)) {
				return type;
			}
		}
		return null;
	}
}
