package com.ats.executor.drivers.engines;

import com.ats.driver.AtsRemoteWebDriver;

/**
 * The engine of a channel that drives its application through a Selenium session.
 */
public class DriverEngine implements IDriverEngine {

	/**
	 * The session is set once, in the constructor, and is never replaced.
	 */
	private final AtsRemoteWebDriver driver;

	public DriverEngine(AtsRemoteWebDriver driver) {
		this.driver = driver;
	}

	public AtsRemoteWebDriver getAtsRemoteDriver() {
		return driver;
	}
}
