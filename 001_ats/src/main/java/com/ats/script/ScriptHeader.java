package com.ats.script;

import java.util.List;

public class ScriptHeader {

	public List<String> getGroups() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getQualifiedName() {
		throw new UnsupportedOperationException("not written yet");
	}
}
