package com.ats.script.actions;

import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.ApiData;
import com.ats.generator.variables.CalculatedValue;
import com.ats.script.actions.condition.ExecuteOptions;
import java.util.List;

public class ActionApi extends ActionExecute {

	public ActionApi(ActionTestScript script, ExecuteOptions options, String type, int port, boolean unknown5, CalculatedValue method, List<ApiData> data, ApiData[] headers) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setVerb(String verb) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getType() {
		throw new UnsupportedOperationException("not written yet");
	}

	public CalculatedValue getMethod() {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<ApiData> getHeaders() {
		throw new UnsupportedOperationException("not written yet");
	}
}
