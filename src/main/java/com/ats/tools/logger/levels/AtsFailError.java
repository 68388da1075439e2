package com.ats.tools.logger.levels;

/**
 * Raised when a test action fails.
 * <p>
 * An {@link Error}, not an exception: a caller that must go on after a failed action (the REPL,
 * for example) catches it by name.
 */
public class AtsFailError extends Error {

	private static final long serialVersionUID = 1L;

	/**
	 * A catch of Exception does not stop it; only a catch of this type, Error or Throwable does.
	 */
	public AtsFailError(String message) {
		super(message);
	}
}
