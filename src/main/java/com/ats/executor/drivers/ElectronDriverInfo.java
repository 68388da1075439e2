package com.ats.executor.drivers;

import com.ats.executor.ActionTestScript;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.openqa.selenium.chrome.ChromeDriverService;

/**
 * driver info of an electron app: no browser is involved, a chromedriver service is
 * run from a given executable.
 */
public class ElectronDriverInfo extends DriverInfo {

	private final ChromeDriverService service;
	private final String version;

	/**
	 * start the driver service from the given executable.
	 *
	 * the service is started once in the constructor and stopped by close() or quit().
	 *
	 * @param driverExecutable chromedriver executable.
	 * @param chromiumVersion  electron's embedded chromium version, reported as the driver version.
	 */
	public ElectronDriverInfo(String name, File driverExecutable, String chromiumVersion, ActionTestScript script) {
		super(name, script);

		this.version = chromiumVersion;

		ChromeDriverService.Builder atelier = new ChromeDriverService.Builder()
				.usingDriverExecutable(driverExecutable)
				.usingAnyFreePort();

		// verbose driver log only while tracing.
		if (ElectronTrace.isActive()) {
			atelier.withVerbose(true).withLogFile(ElectronTrace.getDriverLogFile());
		}

		service = atelier.build();

		ElectronTrace.step("service        -> demarrage de " + driverExecutable.getName()
				+ ", journal dans " + ElectronTrace.getDriverLogFile().getAbsolutePath());

		// A failed start closes the trace and throws, so no instance exists with a service that
		// did not start.
		try {
			service.start();

		} catch (Exception e) {
			ElectronTrace.failure("le service du pilote n'a pas demarre", e);
			ElectronTrace.close("service du pilote non demarre");
			throw new RuntimeException("unable to start electron driver: " + e.getMessage(), e);
		}

		// driver server uri on the loopback address, with the service port.
		setDriverServerUri(URI.create("http://127.0.0.1:" + service.getUrl().getPort()));

		ElectronTrace.step("service        -> demarre, adresse selenium "
				+ service.getUrl() + ", adresse retenue " + getDriverServerUri()
				+ ", vivant " + service.isRunning());
		ElectronTrace.step("service /status-> " + probeStatus(getDriverServerUri().getPort()));

		setHeadless(true); // electron never displays its window.
	}

	// query the driver /status endpoint for the trace.
	private static String probeStatus(int port) {
		// Connect and request timeouts are both 3 seconds. Any failure is returned as text, so the
		// probe never stops construction.
		try {
			HttpClient client = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(3)).build();

			HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/status"))
					.timeout(Duration.ofSeconds(3)).GET().build();

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			return "HTTP " + response.statusCode() + " " + response.body();

		} catch (Exception injoignable) {
			return "INJOIGNABLE : " + injoignable;
		}
	}

	@Override
	public boolean isGrid() {
		return false;
	}

	@Override
	public String getDriverVersion() {
		// Reports the chromium version given to the constructor, not chromedriver's own version.
		return version;
	}

	@Override
	public URI getDriverLoopback() {
		return null; // local service: no loopback forwarding.
	}

	@Override
	public void close() {
		stopService();
	}

	@Override
	public void quit () {
		stopService();
	}
	
	private void stopService() {
		try {
			// The isRunning check turns a second call, such as close() followed by quit(), into a
			// no-op. Stop failures are swallowed, so close and quit never throw.
			if (service != null && service.isRunning()) {
				service.stop();
			}
		} catch (Exception e) {
			// stopping failures are ignored.
		}
	}
}
