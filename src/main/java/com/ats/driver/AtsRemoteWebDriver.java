package com.ats.driver;

import java.net.URL;
import java.time.Duration;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.http.ClientConfig;

/**
 * The Selenium session of a channel, opened on a driver server (a local driver service or a grid).
 */
public class AtsRemoteWebDriver extends RemoteWebDriver {

	public AtsRemoteWebDriver(URL remoteAddress, Capabilities capabilities) {
		super(remoteAddress, capabilities);
	}

	public AtsRemoteWebDriver(URL remoteAddress, Capabilities capabilities, Duration readTimeout) {
		super(new HttpCommandExecutor(ClientConfig.defaultConfig().baseUrl(remoteAddress).readTimeout(readTimeout)), capabilities);
	}
}
