package com.ats.executor.drivers.engines.webservices;

import java.util.List;

public class WsGraphql {

	public static String operationKind(String body, String operationName) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static List<String> errors(String source) {
		throw new UnsupportedOperationException("not written yet");
	}
}
