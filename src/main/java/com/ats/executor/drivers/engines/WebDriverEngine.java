package com.ats.executor.drivers.engines;

import com.ats.driver.AtsRemoteWebDriver;

/**
 * The engine of a browser channel. It watches the JavaScript dialogs (alert, confirm, prompt) the
 * pages open, so that the actions on a <code>DIALOG</code> element answer them and read their text.
 */
public class WebDriverEngine extends DriverEngine {

	private final UserPromptWatcher promptWatcher;

	public WebDriverEngine(AtsRemoteWebDriver driver) {
		super(driver);
		// The watcher starts in the constructor, so it exists before any action runs on the
		// channel. It may be null.
		this.promptWatcher = UserPromptWatcher.start(driver);
	}

	/** The watcher of the dialogs, null when the browser does not speak BiDi. */
	public UserPromptWatcher getPromptWatcher() {
		return promptWatcher;
	}
}
