package com.ats.executor;

public class EditorNotifier {

	public static void checkOutcome(String declaration, String state) {
		throw new UnsupportedOperationException("not written yet");
	}
}
