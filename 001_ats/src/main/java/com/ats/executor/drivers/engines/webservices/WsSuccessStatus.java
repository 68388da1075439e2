package com.ats.executor.drivers.engines.webservices;

public class WsSuccessStatus {

	public static String effective(String stepValue, String savedValue) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean matches(String expected, String code) {
		throw new UnsupportedOperationException("not written yet");
	}
}
