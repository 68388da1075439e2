package com.ats.tools.report.actions;

public enum ActionType {
	CALL_SCRIPT;

	public static ActionType of(String actionType) {
		throw new UnsupportedOperationException("not written yet");
	}
}
