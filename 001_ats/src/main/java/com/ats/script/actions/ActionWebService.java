package com.ats.script.actions;

import com.ats.executor.ActionTestScript;
import com.ats.executor.drivers.engines.webservices.AtsWebService;

public class ActionWebService {

	public static AtsWebService load(ActionTestScript script, String name) {
		throw new UnsupportedOperationException("not written yet");
	}
}
