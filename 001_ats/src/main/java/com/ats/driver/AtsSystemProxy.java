package com.ats.driver;

import java.net.Proxy;

public class AtsSystemProxy {

	public String getType() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Proxy getHttpProxy() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getHost() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getPort() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getUser() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getPassword() {
		throw new UnsupportedOperationException("not written yet");
	}
}
