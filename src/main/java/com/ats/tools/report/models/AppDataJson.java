package com.ats.tools.report.models;

/**
 * The application a channel opened, and where it ran.
 */
public class AppDataJson {

	/** Name of the channel. */
	private String name;

	/** Operating system the application ran on. */
	private String os;

	private String app;

	private String appVersion;

	/** Remote platform, blank when the application ran locally. */
	private String remotePlatform;

	/** Kind of remote provider: grid, browserstack, saucelabs, lambdatest or testingbot. */
	private String remoteProviderType;

	private String remoteProvider;

	private String remoteOsVersion;

	/** Options of the channel, separated by commas. */
	private String activeOptions;

	/** Result of the vulnerability check of the application, as JSON. */
	private String cveCheckJson;

	public String getName() {
		return name;
	}

	public String getOs() {
		return os;
	}

	public String getApp() {
		return app;
	}

	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * Blank for a local run, so test for blank, not only for null.
	 */
	public String getRemotePlatform() {
		return remotePlatform;
	}

	public String getRemoteProviderType() {
		return remoteProviderType;
	}

	public String getRemoteProvider() {
		return remoteProvider;
	}

	public String getRemoteOsVersion() {
		return remoteOsVersion;
	}

	/**
	 * One string; split it on commas to get each option.
	 */
	public String getActiveOptions() {
		return activeOptions;
	}

	/**
	 * JSON held as text; parse it before reading its fields.
	 */
	public String getCveCheckJson() {
		return cveCheckJson;
	}
}
