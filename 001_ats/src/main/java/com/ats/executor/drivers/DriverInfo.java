package com.ats.executor.drivers;

import com.ats.driver.AtsRemoteWebDriver;
import com.ats.executor.ActionTestScript;
import com.ats.tools.logger.ExecutionLogger;
import com.google.gson.JsonObject;
import java.net.MalformedURLException;
import java.net.URI;
import org.openqa.selenium.Capabilities;

public class DriverInfo implements IDriverInfo {

	protected String name;

	protected URI driverServerUri;

	public DriverInfo(String name, ActionTestScript script) {
		throw new UnsupportedOperationException("not written yet");
	}

	public DriverInfo(String name, String url, ActionTestScript script) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setDriverServerUri(URI uri) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AtsRemoteWebDriver getAtsRemoteWebDriver(Capabilities cap) throws MalformedURLException {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isGrid() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getId() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getUuid() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getDriverVersion() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isHeadless() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setHeadless(boolean headless) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StringBuilder getDriverSessionUrl() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setSessionId(String sessionId) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getSessionId() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getScreenshotUrl() {
		throw new UnsupportedOperationException("not written yet");
	}

	public URI getDriverServerUri() {
		throw new UnsupportedOperationException("not written yet");
	}

	public URI getDriverLoopback() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getApplicationPath() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StringBuilder getDriverHostAndPort() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isAlive() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void close() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void quit() {
		throw new UnsupportedOperationException("not written yet");
	}

	public JsonObject toJson() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendLogsInfo(ExecutionLogger logger) {
		throw new UnsupportedOperationException("not written yet");
	}
}
