package com.ats.executor.drivers.engines.webservices;

/**
 * The status a web-service answer must have: codes separated by commas, an <code>x</code> standing
 * for any digit (<code>200, 201</code>, <code>2xx</code>); any 2xx when none is said.
 */
public class WsSuccessStatus {

	private static final String DEFAULT = "2xx";

	/** The status said at the step, else the one saved with the service, else any 2xx. */
	public static String effective(String stepValue, String savedValue) {
		// A non-blank step value wins over the saved one, even when both are set. Blank values
		// fall through.
		if (stepValue != null && !stepValue.isBlank()) {
			return stepValue.trim();
		}
		return savedValue == null || savedValue.isBlank() ? DEFAULT : savedValue.trim();
	}

	/** @return true when the code is one of the expected ones */
	public static boolean matches(String expected, String code) {
		final String codes = expected == null || expected.isBlank() ? DEFAULT : expected;
		// Codes may be separated by commas, semicolons, pipes or spaces, so "200; 201" and "200 |
		// 204" both give two codes.
		for (String one : codes.split("[,;|\\s]+")) {
			// Lengths must be equal, so "2xx" matches "204" but not "2040". The code must not be
			// null.
			if (one.length() == code.length() && !one.isEmpty() && sameDigits(one, code)) {
				return true;
			}
		}
		return false;
	}

	private static boolean sameDigits(String pattern, String code) {
		for (int i = 0; i < pattern.length(); i++) {
			final char c = pattern.charAt(i);
			// 'x' and 'X' both match any character at their position.
			if (c != 'x' && c != 'X' && c != code.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
