package com.ats.executor.drivers.engines.webservices;

public class WsReturn {

	public WsReturn(String name, String kind, String path) {
		throw new UnsupportedOperationException("not written yet");
	}
}
