package com.ats.executor.healing;

public class ElementSkills {

	public static ElementSkills.Skill find(String script, int line) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean isKept(String script, int line, String element) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * What the team recorded about the element an action targets.
	 *
	 * @param saidBy   who recorded it
	 * @param on       when it was recorded
	 * @param element  the description of the element
	 * @param selector the selector in use when it was recorded
	 */
	public record Skill(String saidBy, String on, String element, String selector) {
	}
}
