package com.ats.executor.drivers;

import com.ats.driver.AtsRemoteWebDriver;
import com.ats.driver.remote.BrowserCatalog;
import com.ats.driver.remote.BrowserProvider;
import com.ats.executor.ActionTestScript;
import com.ats.tools.logger.levels.AtsLogger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.safari.SafariOptions;

/**
 * Driver info for a Selenium grid or a cloud hub. The caps map holds extra capabilities, with the
 * real credentials inside the vendor options. It is merged over the caller's capabilities at each
 * session start, and only a masked copy of it is logged.
 */
public class DriverInfoRemote extends DriverInfo {

	private final Map<String, Object> caps = new HashMap<>();

	private final boolean cloud;
	private final String username;
	private final String accessKey;
	private final BrowserProvider provider;
	private final String os;

	public DriverInfoRemote(String name, BrowserProvider provider, String browserVersion, String os, ActionTestScript script) {
		super(name, provider.getUrl(), script);
		this.cloud = provider.isCloud();
		this.username = provider.getUsername();
		this.accessKey = provider.getAccessKey();
		this.provider = provider;
		this.os = os;

		setHeadless(true);  // no interface is ever displayed.

		try {
			setDriverServerUri(new URI(provider.getUrl()));
		} catch (URISyntaxException use) {
			// keep the raw url.
		}

		// Empty or "*" means any version: no browserVersion capability is sent, so the hub picks
		// one.
		if (browserVersion != null && !browserVersion.isEmpty() && !"*".equals(browserVersion)) {
			caps.put("browserVersion", browserVersion);
		}

		if (provider.isCloud()) {
			warnCloudUrl(provider);
			buildCloudCaps(provider, os);
		} else {
			String platform = gridPlatform(os);
			// An os outside the known categories sends no platformName at all.
			if (!platform.isEmpty()) {
				caps.put("platformName", platform);
			}
			// selenoid driver caps.
			caps.putIfAbsent("se:tags", "");
			caps.putIfAbsent("se:recordVideo", false);
			caps.putIfAbsent("se:screenResolution", "1920x1080");
			caps.putIfAbsent("se:name", script.getTestName());
		}

		Gson gson = new Gson();
		JsonObject logs = new JsonObject();
		// Only the masked copy goes to the log; caps itself keeps the real user name and key
		// needed to connect.
		logs.add("capabilities", gson.toJsonTree(redactedCaps()));
		logs.addProperty("provider", provider.getName());
		logs.addProperty("endpoint", provider.getUrl());

		script.getLogger().sendScriptInfo("start ats-remote driver", gson.toJson(logs));
	}

	// use the vendor options of a cloud provider for credentials, os and resolution.
	private void buildCloudCaps(BrowserProvider provider, String os) {
		String cat = BrowserCatalog.osCategory(os);
		// safari always targets a mac, whatever os was requested.
		if ("safari".equals(name) && !"mac".equals(cat)) {
			cat = "mac";
		}
		// Provider types are compared ignoring case. Every type other than the three named here,
		// known or not, falls through to Sauce Labs options.
		if ("browserstack".equalsIgnoreCase(provider.getType())) {
			Map<String, Object> bstack = new HashMap<>();
			bstack.put("userName", provider.getUsername());
			bstack.put("accessKey", provider.getAccessKey());
			switch (cat) {
				case "win11" -> {
					bstack.put("os", "Windows");
					bstack.put("osVersion", "11");
				}
				case "win10" -> {
					bstack.put("os", "Windows");
					bstack.put("osVersion", "10");
				}
				case "mac" -> {
					bstack.put("os", "OS X");
					bstack.put("osVersion", "Sonoma");
				}
				default -> {
					// other: let the cloud pick its default os.
				}
			}
			bstack.put("resolution", "1920x1080");
			caps.put("bstack:options", bstack);

		} else if ("lambdatest".equalsIgnoreCase(provider.getType())) {
			Map<String, Object> lt = new HashMap<>();
			lt.put("username", provider.getUsername());
			lt.put("accessKey", provider.getAccessKey());
			lt.put("w3c", true);
			// LambdaTest on mac gets 1920x1440 directly; every other category gets 1920x1080.
			lt.put("resolution", "mac".equals(cat) ? "1920x1440" : "1920x1080");
			String platform = ltPlatform(cat);
			if (!platform.isEmpty()) {
				// For LambdaTest, platformName is set both inside LT:Options and at the top level.
				lt.put("platformName", platform);
				caps.put("platformName", platform);
			}
			caps.put("LT:Options", lt);

		} else if ("testingbot".equalsIgnoreCase(provider.getType())) {
			// testingbot: auth goes in 'tb:options' as 'key' (username) and 'secret' (accessKey),
			// screen resolution uses the 'screen-resolution' key.
			Map<String, Object> tb = new HashMap<>();
			tb.put("key", provider.getUsername());
			tb.put("secret", provider.getAccessKey());
			tb.put("screen-resolution", "1920x1080");
			caps.put("tb:options", tb);
			String platform = ltPlatform(cat);
			if (!platform.isEmpty()) {
				caps.put("platformName", platform);
			}

		} else {
			// default to sauce labs w3c 'sauce:options'.
			Map<String, Object> sauce = new HashMap<>();
			sauce.put("username", provider.getUsername());
			sauce.put("accessKey", provider.getAccessKey());
			// macos supports only a limited list of screen resolutions: send the requested
			// one when it is supported, otherwise warn and send the nearest larger one.
			sauce.put("screenResolution", "mac".equals(cat)
					? adaptResolution("1920x1080", SAUCE_MAC_RES, "Sauce Labs macOS") : "1920x1080");
			caps.put("sauce:options", sauce);
			String platform = saucePlatform(cat);
			if (!platform.isEmpty()) {
				caps.put("platformName", platform);
			}
		}
	}

	// sauce labs macOS screen resolutions: {width, height}.
	private static final int[][] SAUCE_MAC_RES = {
			{1024, 768}, {1152, 864}, {1280, 960}, {1376, 1032}, {1440, 900},
			{1600, 1200}, {1920, 1440}, {2048, 1536}};

	// return the resolution to send: requested if supported, else the nearest larger
	// supported one, warning under the remote-config marker when it was adapted.
	private String adaptResolution(String desired, int[][] supported, String providerLabel) {
		// Example with SAUCE_MAC_RES: 1920x1080 has no exact match. Of the sizes at least 1920
		// wide and 1080 high, 1920x1440 (2,764,800 px) is smaller than 2048x1536 (3,145,728 px),
		// so "1920x1440" is returned with a warning. An unparsable string is returned unchanged
		// and without a warning.
		int dw, dh;
		try {
			String[] p = desired.toLowerCase().split("x");
			dw = Integer.parseInt(p[0].trim());
			dh = Integer.parseInt(p[1].trim());
		} catch (Exception e) {
			return desired;
		}
		for (int[] r : supported) {
			if (r[0] == dw && r[1] == dh) {
				return desired;
			}
		}
		int[] best = null;
		for (int[] r : supported) {
			// Areas are compared as long so width times height cannot overflow int.
			if (r[0] >= dw && r[1] >= dh && (best == null || (long) r[0] * r[1] < (long) best[0] * best[1])) {
				best = r;
			}
		}
		if (best == null) { // nothing large enough: take the largest supported
			for (int[] r : supported) {
				if (best == null || (long) r[0] * r[1] > (long) best[0] * best[1]) {
					best = r;
				}
			}
		}
		String adapted = best[0] + "x" + best[1];
		warn("screen resolution " + desired + " is NOT supported on " + providerLabel
				+ " -> adapted to nearest supported " + adapted);
		return adapted;
	}

	// warns, without changing anything, when a cloud provider url is missing, does not
	// look like the provider's hub or does not use https.
	private void warnCloudUrl(BrowserProvider provider) {
		String type = provider.getType();
		String expectedDomain = null;

		if ("browserstack".equalsIgnoreCase(type)) {
			expectedDomain = "browserstack.com";
		} else if ("saucelabs".equalsIgnoreCase(type)) {
			expectedDomain = "saucelabs.com";
		} else if ("lambdatest".equalsIgnoreCase(type)) {
			expectedDomain = "lambdatest.com";
		} else if ("testingbot".equalsIgnoreCase(type)) {
			expectedDomain = "testingbot.com";
		}

		if (expectedDomain == null) {
			return; // type unknown: nothing to check against
		}

		String url = provider.getUrl() == null ? "" : provider.getUrl().trim();
		String lu = url.toLowerCase();
		String hint = "expected the " + type + " hub, e.g. https://hub." + expectedDomain + "/wd/hub";

		// Only the first failing check warns, in this order: empty url, then domain, then scheme.
		if (url.isEmpty()) {
			warn("cloud provider '" + provider.getName() + "' (" + type + ") has no URL configured (" + hint + ")");
		} else if (!lu.contains(expectedDomain)) {
			warn("cloud provider '" + provider.getName() + "' (" + type + ") URL '" + url + "' does not look like a " + type + " hub (" + hint + ")");
		} else if (!lu.startsWith("https://")) {
			warn("cloud provider '" + provider.getName() + "' (" + type + ") URL '" + url + "' should use https (" + hint + ")");
		}
	}

	private void warn(String message) {
		AtsLogger.printWarning(">>> REMOTE CONFIG <<<", message);
	}

	// asks the cloud hub why a session was refused by posting the same capabilities
	// again; a session accepted this time is closed at once. returns null when no
	// reason is found.
	@Override
	public String getSessionFailureReason(Capabilities cap) {
		// Only cloud hubs are asked; a grid or a null capability set gives null.
		if (!cloud || cap == null) {
			return null;
		}
		String base = hubBase();
		if (base.isEmpty()) {
			return null;
		}
		try {
			Map<String, Object> payload = new HashMap<>();
			// These are the same capabilities as the refused start, real credentials in the vendor
			// options included. wireValue turns enums and nested collections into plain values
			// Gson can serialise.
			payload.put("capabilities", Map.of("alwaysMatch", wireValue(buildCapabilities(cap).asMap())));

			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(base + "/session"))
					.header("Content-Type", "application/json")
					.timeout(java.time.Duration.ofSeconds(30))
					.POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(payload)))
					.build();
			HttpResponse<String> response = HttpClient.newHttpClient()
					.send(request, HttpResponse.BodyHandlers.ofString());

			// A null body is treated as empty, which lands in the no-json branch.
			String raw = response.body() == null ? "" : response.body().trim();
			// no json: report the raw answer instead of parsing it
			if (!raw.startsWith("{")) {
				warn("asked " + provider.getType() + " why the session was refused, and it answered HTTP "
						+ response.statusCode() + " with no json -> " + shorten(raw));
				return null;
			}

			JsonElement root = JsonParser.parseString(raw);
			if (!root.isJsonObject()) {
				return null;
			}
			JsonObject body = root.getAsJsonObject();
			JsonObject value = body.has("value") && body.get("value").isJsonObject()
					? body.getAsJsonObject("value") : null;

			String sessionId = firstFilled(text(body, "sessionId"), text(value, "sessionId"));
			// A session id at the top level or under value means the hub accepted this time. The
			// session is deleted so the diagnosis does not keep a cloud session open.
			if (!sessionId.isEmpty()) {
				closeSession(base, sessionId); // accepted: release it
				return null;
			}

			// the reason is in W3C value.message, value.error or a flat message
			String reason = firstFilled(text(value, "message"), text(value, "error"), text(body, "message"));
			if (reason.isEmpty()) {
				warn("asked " + provider.getType() + " why the session was refused, and its answer carries no reason -> "
						+ shorten(response.body()));
				return null;
			}
			return provider.getType() + " says: " + reason;

		} catch (Exception e) {
			warn("could not ask " + provider.getType() + " why the session was refused -> "
					+ e.getClass().getSimpleName() + ": " + shorten(e.getMessage()));
			return null;
		}
	}

	@Override
	public String redact(String message) {
		if (message == null) {
			return null;
		}
		String cleaned = message;
		// mask the access key and user name wherever they appear in the message.
		for (String secret : new String[] { accessKey, username }) {
			if (secret != null && !secret.isEmpty()) {
				cleaned = cleaned.replace(secret, "***");
			}
		}
		return cleaned;
	}

	// json output wants plain values: enums become their string form, maps and
	// iterables are copied recursively.
	static Object wireValue(Object value) {
		// Map keys become their String.valueOf form. Arrays are not Iterable and are returned as
		// they are.
		if (value instanceof Enum<?>) {
			return value.toString();
		} else if (value instanceof Map<?, ?> map) {
			Map<String, Object> copy = new HashMap<>();
			map.forEach((k, v) -> copy.put(String.valueOf(k), wireValue(v)));
			return copy;
		} else if (value instanceof Iterable<?> items) {
			List<Object> copy = new ArrayList<>();
			items.forEach(item -> copy.add(wireValue(item)));
			return copy;
		}
		return value;
	}

	private static String shorten(String body) {
		if (body == null) {
			return "(empty)";
		}
		String flat = body.replaceAll("\\s+", " ").trim();
		// Whitespace runs collapse to one space, then the text is cut at 300 characters; a
		// 450-character body gives its first 300 characters plus "...".
		return flat.length() > 300 ? flat.substring(0, 300) + "..." : flat;
	}

	// the hub endpoint on the driver server host, without a trailing slash.
	private String hubBase() {
		if (getDriverServerUri() == null) {
			return "";
		}
		// Resolving the absolute path "/wd/hub" replaces any path the configured url had and drops
		// its query.
		String url = getDriverServerUri().resolve("/wd/hub").toString();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	// close a session opened only to diagnose a refused start.
	private void closeSession(String base, String sessionId) {
		try {
			HttpClient.newHttpClient().send(HttpRequest.newBuilder()
							.uri(URI.create(base + "/session/" + sessionId))
							.timeout(java.time.Duration.ofSeconds(20))
							.DELETE()
							.build(),
					HttpResponse.BodyHandlers.discarding());
		} catch (Exception e) {
			warn("a session opened to diagnose a start failure could not be closed -> " + sessionId);
		}
	}

	static String text(JsonObject object, String member) {
		// A null object, a missing member, JSON null, an object or an array all give "".
		if (object == null || !object.has(member) || !object.get(member).isJsonPrimitive()) {
			return "";
		}
		return object.get(member).getAsString().trim();
	}

	static String firstFilled(String... values) {
		for (String value : values) {
			if (value != null && !value.isEmpty()) {
				return value;
			}
		}
		return "";
	}

	// coarse platform hint for a plain selenium grid node.
	static String gridPlatform(String os) {
		// Takes the raw os, unlike the two mappers below, which take an already computed category.
		return switch (BrowserCatalog.osCategory(os)) {
			case "win11", "win10" -> "windows";
			case "mac" -> "mac";
			case "linux" -> "linux";
			default -> "";
		};
	}

	// saucelabs platformname from the picked os.
	static String saucePlatform(String cat) {
		return switch (cat) {
			case "win11" -> "Windows 11";
			case "win10" -> "Windows 10";
			case "mac" -> "macOS";
			case "linux" -> "Linux";
			default -> "";
		};
	}

	// lambdatest platformname from the picked os.
	static String ltPlatform(String cat) {
		return switch (cat) {
			case "win11" -> "Windows 11";
			case "win10" -> "Windows 10";
			case "mac" -> "macOS";
			case "linux" -> "Linux";
			default -> "";
		};
	}

	// copy of the caps with every vendor 'options' map masked, so logs / reports never print
	// the username or accessKey, while the real values stay used for the actual connection.
	private Map<String, Object> redactedCaps() {
		// This is a shallow copy: vendor maps are replaced by new masked maps, never edited, so
		// caps keeps its real values.
		Map<String, Object> safe = new HashMap<>(caps);
		for (String vendor : new String[] { "bstack:options", "sauce:options", "LT:Options", "tb:options" }) {
			Object opts = safe.get(vendor);
			if (opts instanceof Map<?, ?> o) {
				Map<String, Object> masked = new HashMap<>();
				o.forEach((k, v) -> masked.put(String.valueOf(k),
						(String.valueOf(k).toLowerCase().contains("key") || String.valueOf(k).toLowerCase().contains("user")) ? "***" : v));
				safe.put(vendor, masked);
			}
		}
		return safe;
	}

	@Override
	public boolean isHeadless() {
		// setHeadless below ignores its argument, so this stays true whatever the constructor
		// passes.
		return true;
	}

	@Override
	public void setHeadless(boolean value) {
		// no interface is ever displayed.
	}

	@Override
	public boolean isGrid() {
		return true;
	}

	public String getProviderName() {
		return provider.getName();
	}

	public String getProviderType() {
		return provider.getType();
	}

	// the provider behind this session.
	public BrowserProvider getProvider() {
		return provider;
	}

	// the os asked of the provider, blank when any will do.
	public String getOs() {
		return os;
	}

	@Override
	public StringBuilder getDriverSessionUrl() {
		if (!cloud) {
			return super.getDriverSessionUrl();
		}
		// cloud: the session url carries the credentials.
		java.net.URI u = getDriverServerUri();
		StringBuilder sb = new StringBuilder(u.getScheme()).append("://");
		if (username != null && !username.isEmpty()) {
			sb.append(username).append(':').append(accessKey).append('@');
		}
		sb.append(u.getHost());
		if (u.getPort() > 0) {
			sb.append(':').append(u.getPort());
		}
		// keep the hub path without its trailing slash; a bare '/' is dropped.
		String basePath = u.getPath();
		if (basePath != null && basePath.length() > 1) {
			if (basePath.endsWith("/")) {
				basePath = basePath.substring(0, basePath.length() - 1);
			}
			sb.append(basePath);
		}
		return sb.append("/session/").append(getSessionId()).append('/');
	}

	@Override
	public AtsRemoteWebDriver getAtsRemoteWebDriver(Capabilities cap) throws MalformedURLException {
		// Same resolution as hubBase: any path on the configured url is replaced by /wd/hub.
		URL url = driverServerUri.resolve("/wd/hub").toURL();
		return new AtsRemoteWebDriver(url, buildCapabilities(cap));
	}

	@Override
	public AtsRemoteWebDriver getAtsRemoteWebDriver(Capabilities cap, Duration readTimeout) throws MalformedURLException {
		URL url = driverServerUri.resolve("/wd/hub").toURL();
		return new AtsRemoteWebDriver(url, buildCapabilities(cap), readTimeout);
	}

	/**
	 * Selenium's merge lets the argument's values win, so every caps entry and the browser name
	 * carried by the options override the same keys in cap.
	 */
	private Capabilities buildCapabilities(Capabilities cap) {

		if ("firefox".equals(name)) {

			FirefoxOptions options = new FirefoxOptions();
			caps.forEach((k, v) -> options.setCapability(k, v));

			return cap.merge(options);

		} else if ("msedge".equals(name)) {

			EdgeOptions options = new EdgeOptions();
			caps.forEach((k, v) -> options.setCapability(k, v));
			Capabilities merged = cap.merge(options);
			// browserstack gets 'edge' as browser name, other providers keep 'msedge'.
			if (provider != null && "browserstack".equalsIgnoreCase(provider.getType())) {
				// Merged last so "edge" wins over the name the Edge options carry.
				merged = merged.merge(new ImmutableCapabilities("browserName", "edge"));
			}
			return merged;

		} else if ("ie".equals(name)) {

			InternetExplorerOptions options = new InternetExplorerOptions();
			caps.forEach((k, v) -> options.setCapability(k, v));

			return cap.merge(options);

		} else if ("safari".equals(name)) {

			SafariOptions options = new SafariOptions();
			caps.forEach((k, v) -> options.setCapability(k, v));

			return cap.merge(options);

		} else {
			// chrome family.

			ChromeOptions options = new ChromeOptions();
			caps.forEach((k, v) -> options.setCapability(k, v));
			Capabilities merged = cap.merge(options);
			// opera and brave are sent with their own browser name.
			if ("opera".equals(name) || "brave".equals(name)) {
				// Opera and Brave start from ChromeOptions, so their own name is merged back over
				// the one ChromeOptions carries.
				merged = merged.merge(new ImmutableCapabilities("browserName", name));
			}
			return merged;
		}
	}
}
