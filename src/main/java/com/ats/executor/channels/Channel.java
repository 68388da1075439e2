package com.ats.executor.channels;

import com.ats.driver.AtsRemoteWebDriver;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.driver.remote.BrowserCatalog;
import com.ats.executor.drivers.DriverInfo;
import com.ats.executor.drivers.DriverInfoRemote;
import com.ats.executor.drivers.ElectronDriverInfo;
import com.ats.executor.drivers.ElectronDriverResolver;
import com.ats.executor.drivers.ElectronTrace;
import com.ats.executor.drivers.IDriverInfo;
import com.ats.executor.drivers.RemoteBrowserResolver;
import com.ats.executor.drivers.engines.IDriverEngine;
import com.ats.executor.drivers.engines.WebDriverEngine;
import com.ats.recorder.VisualAction;
import com.ats.script.actions.network.ActionNetwork;
import com.ats.tools.Utils;
import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.performance.proxy.recorder.BidiNetworkTrafficRecorder;
import com.ats.tools.performance.proxy.recorder.NetworkTrafficRecorder;
import com.ats.tools.performance.proxy.recorder.NoOpNetworkTrafficRecorder;
import com.ats.tools.security.BrowserCveChecker;
import com.ats.tools.security.BrowserCveRegistry;
import com.ats.tools.security.DriverRegistry;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.UnexpectedAlertBehaviour;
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

	/** Where the drivers of Electron applications are kept once downloaded. */
	private static final Path ELECTRON_DRIVERS = Path.of(System.getProperty("user.home"), ".ats", "drivers");
	private static final long ELECTRON_TIMEOUT = 20_000;

	private static final List<String> BROWSER_ARGUMENTS = List.of("--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
			"--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run");

	private final String name;
	private final ActionTestScript script;
	private DriverInfo driverInfo;
	private String appVersion;
	private BrowserCveChecker.Result cveResult;
	private String remotePlatform;
	private String remoteOsVersion;
	private IDriverEngine engine;
	private Path userDataDir;
	private Process applicationProcess;
	private final AtsProxy atsProxy = new AtsProxy();
	private VisualAction visualAction;

	protected Channel(String name, ActionTestScript script) {
		this.name = name;
		this.script = script;
	}

	/**
	 * Starts the browser of a new channel: on the grid or cloud provider the run asks for
	 * ({@link RemoteBrowserResolver}), else on this machine; a browser given by the path of an
	 * executable is an Electron application, driven through its DevTools port.
	 *
	 * @throws IllegalStateException when the browser cannot be started
	 */
	public Channel(ActionTestScript script, String name, String browser, List<String> options) {
		this(name, script);

		final String browserName = browser.trim().toLowerCase(Locale.ROOT);
		final File application = new File(browser.trim());
		// Anything other than chrome or chromium that names an executable file is taken as an
		// Electron application. The file keeps the case of the name as given.
		final boolean electron = !CHROMIUM_FAMILY.contains(browserName) && application.isFile() && application.canExecute();
		// An Electron application is never resolved remotely. Any answer that is not a
		// DriverInfoRemote starts the browser locally.
		final IDriverInfo remote = electron ? null : RemoteBrowserResolver.resolve(browserName, script);
		final AtsRemoteWebDriver remoteDriver;
		try {
			if (remote instanceof DriverInfoRemote remoteInfo) {
				remoteDriver = startRemote(remoteInfo, browserName, options);
			} else if (electron) {
				remoteDriver = startElectron(application, options);
			} else {
				remoteDriver = startLocal(browser, browserName, options);
			}
			engine = new WebDriverEngine(remoteDriver);
			appVersion = remoteDriver.getCapabilities().getBrowserVersion();
			// Each start method has set driverInfo before returning.
			DriverRegistry.register(driverInfo.getName(), appVersion);
			if (BrowserCveChecker.supports(driverInfo.getName())) {
				cveResult = BrowserCveChecker.check(driverInfo.getName(), appVersion);
				BrowserCveRegistry.register(cveResult);
			}
			// Unlike "headless", the net option is trimmed and compared ignoring case. Recording
			// starts only once the driver is up.
			if (options.stream().anyMatch(o -> ActionNetwork.SCRIPT_NETWORK_LABEL.equalsIgnoreCase(o.trim()))) {
				atsProxy.record(remoteDriver);
			}
		} catch (IOException | RuntimeException e) {
			// driverInfo is still null when startLocal fails before creating it, and then the
			// message is used unredacted.
			final String message = driverInfo != null ? driverInfo.redact(e.getMessage()) : e.getMessage();
			// Stops whatever was started so far: the driver, the application process and the
			// temporary profile.
			close();
			throw new IllegalStateException("unable to start " + browser + ": " + message, e);
		}
	}

	/** A browser of the Chromium family of this machine, with its driver. */
	private AtsRemoteWebDriver startLocal(String browser, String browserName, List<String> options) throws IOException {
		if (!CHROMIUM_FAMILY.contains(browserName)) {
			throw new IllegalStateException("browser not available on this machine: " + browser);
		}
		final String application = setting("ats." + browserName + ".path", BROWSER_EXECUTABLES);
		final String driver = setting("ats." + browserName + ".driver", DRIVER_EXECUTABLE);
		if (application == null || driver == null) {
			throw new IllegalStateException(browser + " or its driver not found (set ats." + browserName + ".path and ats." + browserName + ".driver)");
		}
		// Here "headless" must match exactly. A missing DISPLAY variable also makes the browser
		// headless.
		final boolean headless = options.contains("headless") || System.getenv("DISPLAY") == null;
		final ChromeOptions chromeOptions = chromeOptions(options, headless);
		chromeOptions.setBinary(application);
		// Each channel gets its own profile folder, which close() deletes.
		userDataDir = Files.createTempDirectory("ats-channel-");
		chromeOptions.addArguments("--user-data-dir=" + userDataDir);

		driverInfo = new DriverInfo(browserName, new File(driver), application, script);
		driverInfo.setHeadless(headless);
		return driverInfo.getAtsRemoteWebDriver(chromeOptions);
	}

	/** A browser of a grid or a cloud provider; a refused session tells the provider's reason. */
	private AtsRemoteWebDriver startRemote(DriverInfoRemote remote, String browserName, List<String> options) throws IOException {
		driverInfo = remote;
		// A remote Chromium is always headless. Other remote browsers get empty capabilities.
		final MutableCapabilities capabilities = CHROMIUM_FAMILY.contains(browserName) ? chromeOptions(options, true) : new MutableCapabilities();
		final AtsRemoteWebDriver remoteDriver;
		try {
			remoteDriver = remote.getAtsRemoteWebDriver(capabilities);
		} catch (RuntimeException e) {
			final String reason = remote.getSessionFailureReason(capabilities);
			// The provider's reason replaces the error when it gives one, and the original error
			// is kept as the cause.
			throw reason == null ? e : new IllegalStateException(reason, e);
		}
		remote.setSessionId(remoteDriver.getSessionId().toString());
		final BrowserCatalog.GridInfo grid = BrowserCatalog.gridInfo(remote.getProvider());
		// When no os was asked for, the platform reported by the session is used.
		remotePlatform = remote.getOs().isEmpty() ? String.valueOf(remoteDriver.getCapabilities().getPlatformName()) : remote.getOs();
		remoteOsVersion = grid.osVersion();
		if (!grid.seleniumVersion().isEmpty() || !grid.osVersion().isEmpty()) {
			script.getLogger().sendScriptInfo("ats-browser-provider", remote.getProviderName() + " node: selenium " + grid.seleniumVersion() + ", os " + grid.osVersion());
		}
		return remoteDriver;
	}

	/**
	 * An Electron application: started with a DevTools port that tells its Chromium version, then
	 * driven by the driver built for that version, found in the drivers folder or downloaded.
	 */
	private AtsRemoteWebDriver startElectron(File application, List<String> options) throws IOException {
		ElectronTrace.open(application.getAbsolutePath());
		try {
			final int port;
			// The socket only picks a free port. It is closed before the application starts so
			// that the application can bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			final List<String> command = new ArrayList<>(List.of(application.getAbsolutePath(), "--remote-debugging-port=" + port));
			// Only options starting with "--" reach the application.
			options.stream().filter(o -> o.startsWith("--")).forEach(command::add);
			ElectronTrace.step("application    -> " + String.join(" ", command));
			// Error output is merged into output that is discarded, so nothing has to read the
			// process streams.
			applicationProcess = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

			final String version = ElectronDriverResolver.readChromiumVersion(port, ELECTRON_TIMEOUT);
			// Without a DevTools answer within ELECTRON_TIMEOUT, the executable is not treated as
			// Electron.
			if (version == null) {
				throw new IllegalStateException("no DevTools answer on port " + port + ": not an Electron application");
			}
			ElectronTrace.step("chromium       -> " + version);
			// A missing page is only traced; the start goes on.
			if (!ElectronDriverResolver.waitForPage(port, ELECTRON_TIMEOUT)) {
				ElectronTrace.step("pages vides    -> " + ElectronDriverResolver.reveillerPagesVides(port));
			}
			ElectronTrace.step("cibles         -> " + ElectronDriverResolver.describeTargets(port));

			final StringBuilder problem = new StringBuilder();
			final ElectronDriverResolver.Resolved resolved = ElectronDriverResolver.resolveForVersion(version, ELECTRON_DRIVERS, problem);
			if (resolved == null) {
				throw new IllegalStateException(problem.toString());
			}
			ElectronTrace.step("pilote         -> " + resolved.driver() + (resolved.fromCache() ? " (cache)" : " (telecharge)"));
			script.getLogger().sendInfo("electron", "chromium " + version + ", driver " + resolved.driver() + (resolved.fromCache() ? " (cached)" : " (downloaded)"));

			driverInfo = new ElectronDriverInfo(application.getName(), resolved.driver(), version, script);
			final ChromeOptions chromeOptions = new ChromeOptions();
			// The driver attaches to the application already running on this port instead of
			// launching a browser.
			chromeOptions.setExperimentalOption("debuggerAddress", "127.0.0.1:" + port);
			final AtsRemoteWebDriver remoteDriver = driverInfo.getAtsRemoteWebDriver(chromeOptions);
			ElectronTrace.started("session " + remoteDriver.getSessionId());
			return remoteDriver;
		} catch (IOException | RuntimeException e) {
			ElectronTrace.failure("demarrage du canal", e);
			ElectronTrace.close("echec");
			throw e;
		}
	}

	/** The options of a browser of the Chromium family: arguments, headless mode, dialogs left to the prompt watcher. */
	private static ChromeOptions chromeOptions(List<String> options, boolean headless) {
		final ChromeOptions chromeOptions = new ChromeOptions();
		chromeOptions.addArguments(BROWSER_ARGUMENTS);
		// every console message of the pages is kept, for the console checks of check-security
		chromeOptions.setCapability("goog:loggingPrefs", java.util.Map.of("browser", "ALL"));
		if (headless) {
			chromeOptions.addArguments("--headless=new");
		}
		// User arguments come after the defaults and the headless flag.
		options.stream().filter(o -> o.startsWith("--")).forEach(chromeOptions::addArguments);
		// Asks for a BiDi connection, which BidiNetworkTrafficRecorder needs to record traffic.
		chromeOptions.setCapability("webSocketUrl", true);
		// IGNORE leaves dialogs open for the prompt watcher instead of letting the driver dismiss
		// them.
		chromeOptions.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
		return chromeOptions;
	}

	/** A system property, or else the first of the executables found in the PATH; null when none. */
	private static String setting(String property, String... executables) {
		final String value = System.getProperty(property);
		// A blank property falls back to the PATH search.
		if (value != null && !value.isBlank()) {
			return value;
		}
		final String path = System.getenv("PATH");
		if (path != null) {
			// Executable order comes before folder order: "chromium" anywhere in the PATH wins
			// over "google-chrome" found in an earlier folder.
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

	/** The version of the started browser or application. */
	public String getAppVersion() {
		return appVersion;
	}

	/** The os of a browser of a grid or cloud provider, the one asked else the one of its session; null on this machine. */
	public String getRemotePlatform() {
		return remotePlatform;
	}

	/** The os version of the grid node of a remote browser, empty when the grid does not tell it. */
	public String getRemoteOsVersion() {
		return remoteOsVersion;
	}

	/** The known CVEs of the started browser's version; null for an application the check does not know. */
	public BrowserCveChecker.Result getCveResult() {
		return cveResult;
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
			// The wrapper returns result, so "result = 1 + 1" gives 2. A script with its own
			// return leaves earlier with its own value.
			return engine.getAtsRemoteDriver().executeScript("var result=null;\n" + script + "\n;return result;", params);
		} catch (RuntimeException e) {
			status.setError(ActionStatus.JAVASCRIPT_ERROR, "javascript error: " + e.getMessage());
			return null;
		}
	}

	public ActionStatus newActionStatus() {
		// Without a script the status gets an empty test name.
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

	/** The last action the visual recording kept for this channel, null when none. */
	public void setVisualAction(VisualAction visualAction) {
		this.visualAction = visualAction;
	}

	/**
	 * Gives the recorded action of this channel a new result, after a heal for example; nothing while
	 * the running action is not recorded yet, its status then carrying the result into the record.
	 */
	public void updateVisualAction(int code, long duration) {
		if (visualAction != null) {
			visualAction.setError(code);
			visualAction.setDuration(duration);
		}
	}

	/** Ends the browser session and its driver. */
	public void close() {
		// Stops recording first. It runs even when the constructor failed, because the recorder is
		// then still the no-op one.
		atsProxy.getNetworkTrafficRecorder().stopRecording();
		try {
			if (engine instanceof WebDriverEngine web && web.getPromptWatcher() != null) {
				web.getPromptWatcher().close();
			}
			if (engine != null) {
				engine.getAtsRemoteDriver().quit();
			}
		} finally {
			if (driverInfo != null) {
				driverInfo.close();
			}
			if (applicationProcess != null) {
				applicationProcess.destroy();
				ElectronTrace.close("canal ferme");
			}
			if (userDataDir != null) {
				try {
					Utils.deleteRecursive(userDataDir.toFile());
				} catch (IOException e) {
					// A profile that cannot be deleted now is left for deletion when the JVM
					// exits.
					userDataDir.toFile().deleteOnExit();
				}
			}
		}
	}

	/** The network side of a channel: its traffic recorder, a real one when the channel records. */
	public static class AtsProxy {

		/**
		 * Stays the no-op recorder unless recording starts, so callers never get null and
		 * isActive() decides whether traffic is recorded.
		 */
		private NetworkTrafficRecorder recorder = new NoOpNetworkTrafficRecorder();

		public NetworkTrafficRecorder getNetworkTrafficRecorder() {
			return recorder;
		}

		/** Starts recording the traffic of the browser from its channel page on; a browser without BiDi is not recorded. */
		void record(WebDriver driver) {
			final BidiNetworkTrafficRecorder bidi = new BidiNetworkTrafficRecorder();
			try {
				bidi.startRecording(driver, List.of());
				// The recorder is replaced only after recording has started; on failure the
				// channel keeps the no-op one.
				recorder = bidi;
			} catch (RuntimeException e) {
				AtsLogger.printWarning("network", "traffic not recorded: " + e.getMessage());
			}
		}
	}
}
