package com.ats.driver;

import java.net.URL;
import java.time.Duration;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class AtsRemoteWebDriver extends RemoteWebDriver {

	public AtsRemoteWebDriver(URL remoteAddress, Capabilities capabilities) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AtsRemoteWebDriver(URL remoteAddress, Capabilities capabilities, Duration readTimeout) {
		throw new UnsupportedOperationException("not written yet");
	}
}
