package com.ats.executor.drivers.engines.webservices;

import java.util.Map;

public class AuthPresets {

	public static AtsWebService.Auth find(String name) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static Map<String, AtsWebService.Auth> load() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String resolveSystemEnv(String value) {
		throw new UnsupportedOperationException("not written yet");
	}
}
