package com.ats.driver.ai;

/**
 * A failure of an AI provider: no answer, an answer that cannot be read, a missing key or an
 * ability the provider lacks.
 * <p>
 * Most failures are recoverable: another provider may still answer, so the callers move on to
 * the next one. A failure caused by an interruption is not: the thread was asked to stop, so no
 * other provider is tried.
 */
public class AiProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public AiProviderException(String message) {
		super(message);
	}

	public AiProviderException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * False when an {@link InterruptedException} is found among the causes, however deep it was
	 * wrapped; true otherwise, including when there is no cause.
	 */
	public boolean isRecoverable() {
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof InterruptedException) {
				return false;
			}
		}
		return true;
	}
}
