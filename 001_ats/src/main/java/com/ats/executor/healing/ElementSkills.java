package com.ats.executor.healing;

public class ElementSkills {

	public static ElementSkills.Skill find(String script, int line) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean isKept(String script, int line, String element) {
		throw new UnsupportedOperationException("not written yet");
	}

	public record Skill(String saidBy, String on, String element, String selector) {
	}
}
