package com.ats.tools.report.models;

public class AppDataJson {

	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getOs() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getApp() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getAppVersion() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getRemotePlatform() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getRemoteProviderType() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getRemoteProvider() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getRemoteOsVersion() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getActiveOptions() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getCveCheckJson() {
		throw new UnsupportedOperationException("not written yet");
	}
}
