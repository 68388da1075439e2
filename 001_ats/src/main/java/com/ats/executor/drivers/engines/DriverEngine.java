package com.ats.executor.drivers.engines;

import com.ats.driver.AtsRemoteWebDriver;

public class DriverEngine implements IDriverEngine {

	public AtsRemoteWebDriver getAtsRemoteDriver() {
		throw new UnsupportedOperationException("not written yet");
	}
}
