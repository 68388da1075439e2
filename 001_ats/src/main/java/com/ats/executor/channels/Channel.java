package com.ats.executor.channels;

import com.ats.driver.AtsRemoteWebDriver;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.executor.drivers.DriverInfo;
import com.ats.executor.drivers.engines.IDriverEngine;
import com.ats.executor.drivers.engines.WebDriverEngine;
import com.ats.script.actions.network.ActionNetwork;
import com.ats.tools.Utils;
import com.ats.tools.performance.proxy.recorder.BidiNetworkTrafficRecorder;
import com.ats.tools.performance.proxy.recorder.NetworkTrafficRecorder;
import com.ats.tools.performance.proxy.recorder.NoOpNetworkTrafficRecorder;
import com.ats.tools.security.DriverRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * A channel: a browser session started by a script, under a name.
 * <p>
 * A browser of the Chromium family (<code>chrome</code>, <code>chromium</code>) is found on this
 * machine, never downloaded: its executable and its driver are given by the system properties
 * <code>ats.&lt;browser&gt;.path</code> and <code>ats.&lt;browser&gt;.driver</code>, or else looked up
 * in the PATH (<code>chromium</code>, <code>chromium-browser</code>, <code>google-chrome</code> and
 * <code>chromedriver</code>). The browser runs headless when the machine has no display or when the
 * option <code>headless</code> is given; options starting with "--" are browser arguments. With the
 * option <code>net</code> the traffic of the browser is recorded.
 */
public class Channel {

	private static final List<String> CHROMIUM_FAMILY = List.of("chrome", "chromium");
	private static final String[] BROWSER_EXECUTABLES = { "chromium", "chromium-browser", "google-chrome", "chrome" };
	private static final String DRIVER_EXECUTABLE = "chromedriver";

	private static final List<String> BROWSER_ARGUMENTS = List.of("--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
			"--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run");

	private final String name;
	private final ActionTestScript script;
	private DriverInfo driverInfo;
	private IDriverEngine engine;
	private Path userDataDir;
	private final AtsProxy atsProxy = new AtsProxy();

	protected Channel(String name, ActionTestScript script) {
		this.name = name;
		this.script = script;
	}

	/**
	 * Starts the browser of a new channel.
	 *
	 * @throws IllegalStateException when the browser cannot be started
	 */
	public Channel(ActionTestScript script, String name, String browser, List<String> options) {
		this(name, script);

		final String browserName = browser.trim().toLowerCase(Locale.ROOT);
		if (!CHROMIUM_FAMILY.contains(browserName)) {
			throw new IllegalStateException("browser not available on this machine: " + browser);
		}
		final String application = setting("ats." + browserName + ".path", BROWSER_EXECUTABLES);
		final String driver = setting("ats." + browserName + ".driver", DRIVER_EXECUTABLE);
		if (application == null || driver == null) {
			throw new IllegalStateException(browser + " or its driver not found (set ats." + browserName + ".path and ats." + browserName + ".driver)");
		}

		final ChromeOptions chromeOptions = new ChromeOptions();
		chromeOptions.setBinary(application);
		chromeOptions.addArguments(BROWSER_ARGUMENTS);
		final boolean headless = options.contains("headless") || System.getenv("DISPLAY") == null;
		if (headless) {
			chromeOptions.addArguments("--headless=new");
		}
		options.stream().filter(o -> o.startsWith("--")).forEach(chromeOptions::addArguments);
		final boolean net = options.stream().anyMatch(o -> ActionNetwork.SCRIPT_NETWORK_LABEL.equalsIgnoreCase(o.trim()));
		if (net) {
			chromeOptions.setCapability("webSocketUrl", true);
		}

		try {
			userDataDir = Files.createTempDirectory("ats-channel-");
			chromeOptions.addArguments("--user-data-dir=" + userDataDir);

			driverInfo = new DriverInfo(browserName, new File(driver), application, script);
			driverInfo.setHeadless(headless);
			final AtsRemoteWebDriver remoteDriver = driverInfo.getAtsRemoteWebDriver(chromeOptions);
			engine = new WebDriverEngine(remoteDriver);
			DriverRegistry.register(browserName, remoteDriver.getCapabilities().getBrowserVersion());
			if (net) {
				atsProxy.record(remoteDriver);
			}
		} catch (IOException | RuntimeException e) {
			close();
			throw new IllegalStateException("unable to start " + browser + ": " + e.getMessage(), e);
		}
	}

	/** A system property, or else the first of the executables found in the PATH; null when none. */
	private static String setting(String property, String... executables) {
		final String value = System.getProperty(property);
		if (value != null && !value.isBlank()) {
			return value;
		}
		final String path = System.getenv("PATH");
		if (path != null) {
			for (String executable : executables) {
				for (String folder : path.split(File.pathSeparator)) {
					final File file = new File(folder, executable);
					if (file.canExecute()) {
						return file.getAbsolutePath();
					}
				}
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getSource() {
		return engine.getAtsRemoteDriver().getPageSource();
	}

	public String getUrl() {
		return engine.getAtsRemoteDriver().getCurrentUrl();
	}

	/**
	 * Runs a JavaScript in the page; the script gives its answer in the variable <code>result</code>,
	 * or with <code>return</code>.
	 *
	 * @return the result, null when the script failed (the status then holds the error)
	 */
	public Object executeScript(ActionStatus status, String script, Object... params) {
		try {
			return engine.getAtsRemoteDriver().executeScript("var result=null;\n" + script + "\n;return result;", params);
		} catch (RuntimeException e) {
			status.setError(ActionStatus.JAVASCRIPT_ERROR, "javascript error: " + e.getMessage());
			return null;
		}
	}

	public ActionStatus newActionStatus() {
		return new ActionStatus(this, script != null ? script.getTestName() : "", 0);
	}

	public Channel.AtsProxy getAtsProxy() {
		return atsProxy;
	}

	public IDriverEngine getDriverEngine() {
		return engine;
	}

	public DriverInfo getDriverInfo() {
		return driverInfo;
	}

	public byte[] getPageScreenShot() {
		return engine.getAtsRemoteDriver().getScreenshotAs(OutputType.BYTES);
	}

	public void updateVisualAction(int code, long duration) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Ends the browser session and its driver. */
	public void close() {
		atsProxy.getNetworkTrafficRecorder().stopRecording();
		try {
			if (engine != null) {
				engine.getAtsRemoteDriver().quit();
			}
		} finally {
			if (driverInfo != null) {
				driverInfo.close();
			}
			if (userDataDir != null) {
				try {
					Utils.deleteRecursive(userDataDir.toFile());
				} catch (IOException e) {
					userDataDir.toFile().deleteOnExit();
				}
			}
		}
	}

	/** The network side of a channel: its traffic recorder, a real one when the channel records. */
	public static class AtsProxy {

		private NetworkTrafficRecorder recorder = new NoOpNetworkTrafficRecorder();

		public NetworkTrafficRecorder getNetworkTrafficRecorder() {
			return recorder;
		}

		/** Starts recording the traffic of the browser from its channel page on. */
		void record(WebDriver driver) {
			final BidiNetworkTrafficRecorder bidi = new BidiNetworkTrafficRecorder();
			bidi.startRecording(driver, List.of());
			recorder = bidi;
		}
	}
}
