package com.ats.tools.report.models;

public class OperatorsWithIcons {

	public static String getIconForOperator(String operator) {
		throw new UnsupportedOperationException("not written yet");
	}
}
