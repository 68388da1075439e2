package com.ats.script;

public class ProjectToken {

	public void fetchAccessToken() throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}
}
