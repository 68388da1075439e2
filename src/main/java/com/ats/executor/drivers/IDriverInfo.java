package com.ats.executor.drivers;

import com.ats.driver.AtsRemoteWebDriver;
import com.ats.tools.logger.ExecutionLogger;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URI;
import java.time.Duration;

import org.openqa.selenium.Capabilities;

/**
 * What the executor needs from a driver. The default methods cover optional features, so an
 * implementation overrides only what it supports.
 */
public interface IDriverInfo {

	/**
	 * Builds the remote driver proxy for a capability set.
	 */
	public AtsRemoteWebDriver getAtsRemoteWebDriver(Capabilities cap) throws MalformedURLException;

	/**
	 * Same as {@link #getAtsRemoteWebDriver(Capabilities)} but allows to override the read timeout.
	 * The default implementation ignores the timeout.
	 */
	default public AtsRemoteWebDriver getAtsRemoteWebDriver(Capabilities cap, Duration readTimeout) throws MalformedURLException
	{
		// The read timeout is dropped here; an implementation that honours it must override this
		// method.
		return getAtsRemoteWebDriver(cap);
	}

	/**
	 * When the last getAtsRemoteWebDriver failed, returns a short human readable reason suitable to
	 * be surfaced to the user in the performed action status (no stack trace). Returns null when no
	 * specific reason is known.
	 */
	default public String getSessionFailureReason(Capabilities cap) {
		// Null means no reason is known, and callers must accept it.
		return null;
	}

	/**
	 * Removes sensitive data from a message. The default implementation returns it unchanged.
	 */
	default public String redact(String message) {
		// Identity by default, so text passes through unchanged unless an implementation redacts
		// it.
		return message;
	}

	public boolean isGrid();

	/**
	 * Returns the browser type.
	 *
	 * @return The browser type.
	 */
	public String getName();

	/**
	 * Returns the browser id.
	 *
	 * @return The browser id.
	 */
	public String getId();

	/**
	 * Returns the driver UUID.
	 *
	 * @return The browser uuid.
	 */
	public String getUuid();

	/**
	 * Returns the browser version used.
	 *
	 * @return The browser version.
	 */
	public String getDriverVersion();

	/**
	 * Returns if the browser is headless.
	 *
	 * @return The headless boolean value.
	 */
	public boolean isHeadless();

	/**
	 * Specify if driver must be started with headless option.
	 *
	 * @param headless The headless boolean value.
	 */
	public void setHeadless(boolean headless);

	/**
	 * Returns the driver session url.
	 *
	 * @return The driver session url.
	 */
	public StringBuilder getDriverSessionUrl();

	/**
	 * Sets the active session id.
	 *
	 * @param sessionId The active session id.
	 */
	public void setSessionId(String sessionId);

	/**
	 * Returns the active session id (null if session is closed).
	 *
	 * @return The active session id.
	 */
	public String getSessionId();

	/**
	 * Returns the screenshot url.
	 *
	 * @return The screenshot url.
	 */
	public String getScreenshotUrl();

	/**
	 * Returns the driver server uri.
	 *
	 * @return The driver server uri.
	 */
	public URI getDriverServerUri();

	/**
	 * Returns the driver loopback url.
	 *
	 * @return The driver loopback url.
	 */
	public URI getDriverLoopback();

	/**
	 * Returns the application path.
	 *
	 * @return The application path.
	 */
	public String getApplicationPath();

	/**
	 * Returns the hostname and port.
	 *
	 * @return The hostname and port.
	 */
	public StringBuilder getDriverHostAndPort();

	/**
	 * Returns if driver is alive (and can be used).
	 *
	 * @return The isAlive value.
	 */
	public boolean isAlive();

	/**
	 * When {@link #isAlive()} is false, returns a short, human readable reason describing why the
	 * driver is no longer usable. Null when no specific reason is known or when driver is alive.
	 */
	default public String getDeathReason() {
		// Null both while the driver is alive and when no reason is known, so a null result does
		// not prove the driver is alive.
		return null;
	}

	/**
	 * Closes browser.
	 */
	public void close();

	/**
	 * Quit browser.
	 */
	public void quit();

	/**
	 * Registers the browser process id. Default: no-op.
	 */
	default public void setBrowserProcessId(long pid) {
	}

	/**
	 * export browser info.
	 */
	public JsonObject toJson();

	/**
	 * Send logs browser info.
	 */
	public void sendLogsInfo(ExecutionLogger logger);

}
