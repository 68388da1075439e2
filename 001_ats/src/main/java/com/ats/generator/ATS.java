package com.ats.generator;

import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.remote.BrowserProviderManager;

public class ATS {

	public static String getAtsVersion() {
		throw new UnsupportedOperationException("not written yet");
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
