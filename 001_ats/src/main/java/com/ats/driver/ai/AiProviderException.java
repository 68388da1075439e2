package com.ats.driver.ai;

public class AiProviderException extends Exception {

	public AiProviderException(String message) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AiProviderException(String message, Throwable cause) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isRecoverable() {
		throw new UnsupportedOperationException("not written yet");
	}
}
