package com.ats.element.test;

import com.ats.executor.ActionStatus;

public class TestElement {

	public String getAttribute(ActionStatus status, String name) {
		throw new UnsupportedOperationException("not written yet");
	}
}
