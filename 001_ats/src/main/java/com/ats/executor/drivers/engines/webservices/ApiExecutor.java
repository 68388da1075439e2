package com.ats.executor.drivers.engines.webservices;

import com.ats.executor.ActionStatus;
import com.ats.script.ProjectToken;
import com.ats.script.actions.ActionApi;

public class ApiExecutor {

	public void setAuthentication(String scheme, String value) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setProjectToken(ProjectToken token) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void execute(ActionStatus status, ActionApi api) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getSource() {
		throw new UnsupportedOperationException("not written yet");
	}
}
