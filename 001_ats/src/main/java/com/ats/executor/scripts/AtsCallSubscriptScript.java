package com.ats.executor.scripts;

import com.ats.executor.ActionTestScript;

public class AtsCallSubscriptScript extends ActionTestScript {

	public void setScripCode(String code) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setProjectFolder(String folder) {
		throw new UnsupportedOperationException("not written yet");
	}
}
