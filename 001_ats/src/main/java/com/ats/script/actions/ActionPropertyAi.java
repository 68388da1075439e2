package com.ats.script.actions;

public class ActionPropertyAi {

	public static String consigneDeLangue(String languageName) {
		throw new UnsupportedOperationException("not written yet");
	}
}
