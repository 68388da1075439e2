package com.ats.driver;

import org.openqa.selenium.ScriptTimeoutException;

/**
 * A script timeout raised because the page stayed silent longer than a limit.
 * <p>
 * Extending {@link ScriptTimeoutException} lets code that already catches
 * script timeouts handle it unchanged.
 */
public class PageFrozenException extends ScriptTimeoutException {

	private static final long serialVersionUID = 1L;

	/** Page time (ms) of the last activity seen before the freeze was detected. */
	private final long silentSince;

	/** The limit that was exceeded, in milliseconds. */
	private final long limit;

	public PageFrozenException(ScriptTimeoutException cause, long silentSince, long limit) {
		// The raw message of the cause is reused, so the text matches the original script timeout.
		super(cause.getRawMessage(), cause);
		this.silentSince = silentSince;
		this.limit = limit;
	}

	/** Page time (ms) of the last activity seen before the freeze was detected. */
	public long getSilentSince() {
		return silentSince;
	}

	/** The limit that was exceeded, in milliseconds. */
	public long getLimit() {
		return limit;
	}
}
