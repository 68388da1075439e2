package com.ats.executor.drivers.engines;

import com.ats.driver.AtsRemoteWebDriver;

/**
 * The engine of a browser channel.
 */
public class WebDriverEngine extends DriverEngine {

	public WebDriverEngine(AtsRemoteWebDriver driver) {
		super(driver);
	}
}
