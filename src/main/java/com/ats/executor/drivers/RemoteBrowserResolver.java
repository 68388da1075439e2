package com.ats.executor.drivers;

import com.ats.AtsSingleton;
import com.ats.driver.remote.BrowserCatalog;
import com.ats.driver.remote.BrowserProvider;
import com.ats.driver.remote.BrowserProviderManager;
import com.ats.driver.remote.RemoteBrowser;
import com.ats.executor.ActionTestScript;

import java.util.List;

/**
 * Resolves the effective browser provider for a channel start request and builds a
 * {@link DriverInfoRemote} when one is in use.
 *
 * <p>Activation (first match wins):</p>
 * <ol>
 *   <li>system property {@code ats-browser-provider=<ProviderName>}</li>
 *   <li>env {@code ATS_BROWSER_PROVIDER}</li>
 *   <li>test parameter {@code ats.browser.provider=<ProviderName>}</li>
 *   <li>the script's channel start browser provider</li>
 * </ol>
 *
 * <p>The value is resolved by name against the project's {@code browserProviders}. An <b>unknown</b>
 * name (typo, or no providers declared at all) makes the channel run <b>locally</b>:
 * a warning is logged and {@code null} is returned, so the caller falls back to the regular
 * local driver. Every successful remote launch is also logged on the script logger.</p>
 */
public class RemoteBrowserResolver {

	/** System property used to select the provider at runtime. */
	public static final String SYS_PROPERTY = "ats-browser-provider";

	/** Environment variable equivalent of {@link #SYS_PROPERTY}. */
	public static final String ENV_VAR = "ATS_BROWSER_PROVIDER";

	/** Test parameter key used to select the provider from a suite. */
	public static final String SUITE_PARAM = "ats.browser.provider";

	/**
	 * Resolves the provider by name. Returns {@code null} when no provider is requested or when the
	 * requested name is unknown/empty (channel runs locally, a warning is logged on the console).
	 * A built {@link DriverInfoRemote} when the name resolves to a configured provider.
	 *
	 * @param driverName channel start browser type (CH, FF, ...)
	 * @param script script executor (logger + suite parameters)
	 * @return resolved remote driver, or null when the channel must run locally
	 */
	public static IDriverInfo resolve(String driverName, ActionTestScript script) {
		// The sources are read in a fixed order, and the first one that is not blank wins. A
		// whitespace-only system property counts as unset and falls through to the environment
		// variable.
		String providerName = System.getProperty(SYS_PROPERTY);

		if (isBlank(providerName)) {
			providerName = System.getenv(ENV_VAR);
		}

		if (isBlank(providerName)) {
			providerName = suiteParam(script);
		}

		if (isBlank(providerName)) {
			providerName = script != null ? script.getChannelStartBrowserProvider() : null;
		}

		if (isBlank(providerName)) {
			return null;
		}

		// The name is trimmed only after the blank checks, so " Grid " is looked up as "Grid".
		providerName = providerName.trim();

		BrowserProviderManager mgr = AtsSingleton.getInstance().getAts().getBrowserProviderManager();

		// A null or empty manager means the project declares no providers. The request then
		// reaches the warning at the end of the method and runs locally instead of failing.
		if (mgr != null && !mgr.isEmpty()) {
			BrowserProvider provider = mgr.findByName(providerName);

			if (provider == null) {
				warn(script, "provider '" + providerName + "' was requested but NOT found among the project's "
						+ "providers -> running LOCAL instead (typo in the name?)");

				return null;
			}

			BrowserProvider.BrowserConfig cfg = provider.getBrowserConfig(BrowserCatalog.normalizeBrowser(driverName));

			// A missing config, or a missing field in it, gives an empty os or version. An empty
			// version is then treated as "latest".
			String os = cfg != null && cfg.os() != null ? cfg.os().trim() : "";
			String version = cfg != null && cfg.version() != null ? cfg.version().trim() : "";

			if (isBlank(version)) {
				version = "latest";
			}

			// The same catalog is used for the availability check and for the highest-version
			// lookup below.
			List<RemoteBrowser> catalog = BrowserCatalog.fetch(provider);

			// keyword versions (latest, beta) are not checked against the catalog: only browser and os are
			String gateVersion = isKeyword(version) ? "" : version;

			if (!BrowserCatalog.isAvailable(catalog, driverName, gateVersion, os)) {
				warn(script, "browser '" + driverName + "' " + label(version, os)
						+ " is NOT available on provider '" + provider.getName()
						+ "' -> running LOCAL instead (check the provider's browser config)");

				return null;
			}

			// Non-cloud providers get no keyword: "latest" becomes the highest catalog version,
			// "beta" an empty version. Cloud providers get the value untouched.
			String driverVersion = version;

			// For example, a non-cloud provider asked for "beta" gets "". Asked for "latest", it
			// gets the catalog's highest version, such as "120", or "" when the catalog gives
			// none.
			if (isKeyword(version) && !provider.isCloud()) {
				driverVersion = "";

				if ("latest".equalsIgnoreCase(version)) {
					String highest = BrowserCatalog.highestVersion(catalog, driverName);

					if (!isBlank(highest)) {
						driverVersion = highest;
					}
				}
			}

			exec(script, "launching '" + driverName + "' on provider '" + provider.getName()
					+ "' (" + provider.getType() + ") " + label(version, os) + " -> " + provider.getUrl());

			return new DriverInfoRemote(driverName, provider, driverVersion, os, script);
		}

		// a provider was requested but none are declared in this project: warn, never fail
		warn(script, "provider '" + providerName + "' requested but NO browserProviders are declared "
				+ "in this project -> running LOCAL instead");

		return null;
	}

	private static String suiteParam(ActionTestScript script) {
		if (script != null && script.getTestParameters() != null) {
			return script.getTestParameters().get(SUITE_PARAM);
		}

		return null;
	}

	/**
	 * A whitespace-only string counts as blank, the same as null.
	 */
	static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	// "latest" and "beta" are version keywords
	static boolean isKeyword(String v) {
		// The match ignores case, so "Latest" and "BETA" are keywords. Null is not a keyword.
		return "latest".equalsIgnoreCase(v) || "beta".equalsIgnoreCase(v);
	}

	static String label(String version, String os) {
		// Blank parts are shown as "*". For example, label("latest", "") gives "(version latest,
		// os *)".
		return "(version " + (isBlank(version) ? "*" : version) + ", os " + (isBlank(os) ? "*" : os) + ")";
	}

	// launch information on the script logger
	private static void exec(ActionTestScript script, String msg) {
		// With no script or no logger, the message is dropped without an error.
		if (script != null && script.getLogger() != null) {
			script.getLogger().sendScriptInfo("ats-browser-provider", msg);
		}
	}

	// warning on the script logger
	private static void warn(ActionTestScript script, String msg) {
		if (script != null && script.getLogger() != null) {
			script.getLogger().sendWarning("ats-browser-provider", msg);
		}
	}

}
