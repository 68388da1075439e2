/*
 * Describes a driver server, either one at a given address or a Chrome driver service that the
 * executable constructor starts on a free local port and owns. getAtsRemoteWebDriver opens a
 * Selenium session at that address and records the session id. When the capabilities report it, it
 * also records the driver version. The session URL builders read that id, so they need a session
 * opened first. isAlive, close and quit act only on the owned service.
 */
package com.ats.executor.drivers;

import com.ats.driver.AtsRemoteWebDriver;
import com.ats.executor.ActionTestScript;
import com.ats.tools.logger.ExecutionLogger;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.chrome.ChromeDriverService;

/**
 * The driver server a channel talks to: a driver service started on this machine for a browser, or
 * the address of a server run elsewhere.
 */
public class DriverInfo implements IDriverInfo {

	protected String name;
	protected URI driverServerUri;

	/**
	 * Fixed per instance, so getId keeps two drivers of the same name apart.
	 */
	private final String uuid = UUID.randomUUID().toString();
	private boolean headless;
	private String driverVersion = "";
	private String sessionId;
	private String applicationPath;
	private ChromeDriverService service;

	/**
	 * The address stays null here, so the URL builders and getAtsRemoteWebDriver throw
	 * NullPointerException until setDriverServerUri runs.
	 */
	public DriverInfo(String name, ActionTestScript script) {
		this.name = name;
	}

	public DriverInfo(String name, String url, ActionTestScript script) {
		this(name, script);
		// A null url leaves the address unset; malformed text makes URI.create throw
		// IllegalArgumentException.
		if (url != null) {
			this.driverServerUri = URI.create(url);
		}
	}

	/**
	 * Starts a driver service of this machine for a browser of the Chromium family.
	 *
	 * @param driverExecutable the driver executable
	 * @param applicationPath the browser executable
	 */
	public DriverInfo(String name, File driverExecutable, String applicationPath, ActionTestScript script) {
		this(name, script);
		this.applicationPath = applicationPath;
		service = new ChromeDriverService.Builder().usingDriverExecutable(driverExecutable).usingAnyFreePort().build();
		try {
			service.start();
		} catch (IOException e) {
			// Wrapped unchecked so the constructor declares no IOException; no address is set.
			throw new IllegalStateException("unable to start " + driverExecutable + ": " + e.getMessage(), e);
		}
		// Only the service's port is kept; the host is always the loopback 127.0.0.1.
		setDriverServerUri(URI.create("http://127.0.0.1:" + service.getUrl().getPort()));
	}

	public void setDriverServerUri(URI uri) {
		this.driverServerUri = uri;
	}

	public AtsRemoteWebDriver getAtsRemoteWebDriver(Capabilities cap) throws MalformedURLException {
		final AtsRemoteWebDriver driver = new AtsRemoteWebDriver(driverServerUri.toURL(), cap);
		setSessionId(driver.getSessionId().toString());
		// Only Chrome-style capabilities set this; the first space-separated word is kept, and
		// other drivers leave the version "".
		if (driver.getCapabilities().getCapability("chrome") instanceof Map<?, ?> chrome && chrome.get("chromedriverVersion") != null) {
			driverVersion = chrome.get("chromedriverVersion").toString().split(" ")[0];
		}
		return driver;
	}

	public boolean isGrid() {
		return false;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return name + "-" + uuid;
	}

	public String getUuid() {
		return uuid;
	}

	public String getDriverVersion() {
		return driverVersion;
	}

	public boolean isHeadless() {
		return headless;
	}

	public void setHeadless(boolean headless) {
		this.headless = headless;
	}

	public StringBuilder getDriverSessionUrl() {
		// Ends with a slash so callers append a command, e.g. getScreenshotUrl gives
		// <uri>/session/<id>/screenshot; before a session the id reads "null".
		return new StringBuilder(driverServerUri.toString()).append("/session/").append(sessionId).append('/');
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getScreenshotUrl() {
		return getDriverSessionUrl().append("screenshot").toString();
	}

	public URI getDriverServerUri() {
		return driverServerUri;
	}

	/** A server of this machine needs no loopback forwarding. */
	public URI getDriverLoopback() {
		return null;
	}

	public String getApplicationPath() {
		return applicationPath;
	}

	public StringBuilder getDriverHostAndPort() {
		// getPort gives -1 when the address names no port.
		return new StringBuilder(driverServerUri.getHost()).append(':').append(driverServerUri.getPort());
	}

	public boolean isAlive() {
		// Without an owned service the remote server is not checked and counts as alive.
		return service == null || service.isRunning();
	}

	public void close() {
		if (service != null && service.isRunning()) {
			service.stop();
		}
	}

	public void quit() {
		close();
	}

	public JsonObject toJson() {
		final JsonObject json = new JsonObject();
		json.addProperty("name", name);
		json.addProperty("uuid", uuid);
		// String.valueOf writes "null" for an unset address instead of throwing.
		json.addProperty("driverUrl", String.valueOf(driverServerUri));
		json.addProperty("applicationPath", applicationPath);
		json.addProperty("headless", headless);
		return json;
	}

	public void sendLogsInfo(ExecutionLogger logger) {
		logger.sendScriptInfo("driver", toJson().toString());
	}
}
