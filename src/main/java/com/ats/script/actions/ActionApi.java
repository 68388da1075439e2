package com.ats.script.actions;

import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.ApiData;
import com.ats.generator.variables.CalculatedValue;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.Arrays;
import java.util.List;

/**
 * A call of a web service built by the web-service runner: for REST its verb, its URL (the
 * method) and the fields sent in the URL; for SOAP ("SOAP" type) its operation (the method) and
 * its body.
 */
public class ActionApi extends ActionExecute {

	private final String type;
	private final CalculatedValue method;
	private final List<ApiData> data;
	private final List<ApiData> headers;
	private String verb;

	public ActionApi(ActionTestScript script, ExecuteOptions options, String type, int port, boolean standalone, CalculatedValue method, List<ApiData> data, ApiData[] headers) {
		// The stop policy is always TEST_STOP_FAIL, whatever the options.
		super(script, options, TEST_STOP_FAIL);
		this.type = type;
		// The verb is the type until setVerb replaces it.
		this.verb = type;
		this.method = method;
		this.data = data;
		// No headers gives an empty, unmodifiable list. Otherwise the list is backed by the array,
		// so changes to the array show through.
		this.headers = headers == null ? List.of() : Arrays.asList(headers);
	}

	public void setVerb(String verb) {
		this.verb = verb;
	}

	public String getVerb() {
		return verb;
	}

	public String getType() {
		return type;
	}

	public CalculatedValue getMethod() {
		return method;
	}

	public List<ApiData> getData() {
		// Missing data is read as an empty list.
		return data == null ? List.of() : data;
	}

	public List<ApiData> getHeaders() {
		return headers;
	}
}
