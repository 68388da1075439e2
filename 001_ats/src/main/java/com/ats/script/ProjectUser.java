package com.ats.script;

public class ProjectUser {

	public boolean matches(String identity) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getEmail() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getPicBase64() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String[] getSystemNames() {
		throw new UnsupportedOperationException("not written yet");
	}
}
