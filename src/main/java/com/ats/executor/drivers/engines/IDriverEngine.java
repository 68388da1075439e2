/*
 * Gives access to the Selenium driver behind a channel's engine.
 */
package com.ats.executor.drivers.engines;

import com.ats.driver.AtsRemoteWebDriver;

public interface IDriverEngine {

	AtsRemoteWebDriver getAtsRemoteDriver();
}
