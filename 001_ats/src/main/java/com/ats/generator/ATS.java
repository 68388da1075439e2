package com.ats.generator;

import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.remote.BrowserProviderManager;

public class ATS {

	/** The version of the build (pom.xml), when the classes are not read from a jar manifest that gives it. */
	private static final String BUILD_VERSION = "1.0.0-SNAPSHOT";

	/**
	 * @return the version of the toolkit: the Implementation-Version of its jar, else the version of the build
	 */
	public static String getAtsVersion() {
		final String version = ATS.class.getPackage().getImplementationVersion();
		return version != null ? version : BUILD_VERSION;
	}

	public static String getAtsServer() {
		throw new UnsupportedOperationException("not written yet");
	}

	public AiProviderManager getAiProviderManager() {
		throw new UnsupportedOperationException("not written yet");
	}

	public BrowserProviderManager getBrowserProviderManager() {
		throw new UnsupportedOperationException("not written yet");
	}
}
