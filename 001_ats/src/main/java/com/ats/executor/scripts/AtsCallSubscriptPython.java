package com.ats.executor.scripts;

public class AtsCallSubscriptPython extends AtsCallSubscriptScript {

	public AtsCallSubscriptPython() {
		throw new UnsupportedOperationException("not written yet");
	}
}
