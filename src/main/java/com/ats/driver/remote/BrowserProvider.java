package com.ats.driver.remote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named Selenium environment setting holding one or many browser combos
 * (browser + OS + version) for a provider. The provider {@code type} is one of
 * {@code grid} (a Selenium Grid / Selenium Server hub), {@code browserstack},
 * {@code saucelabs}, {@code lambdatest} or {@code testingbot}.
 */
public class BrowserProvider {

    public static final String GRID = "grid";
    public static final String BROWSERSTACK = "browserstack";
    public static final String SAUCELABS = "saucelabs";
    public static final String LAMBDATEST = "lambdatest";
    public static final String TESTINGBOT = "testingbot";

    /** One configured browser combo: its OS and version. */
    public record BrowserConfig(String os, String version) {}

    private final String name;
    private final String type;
    private final String url;
    private final String username;
    private final String accessKey;
    /** canonicalBrowser id (chrome, firefox, ...) -> configured combo. */
    private final Map<String, BrowserConfig> browserConfigs;
    /** Cached browser catalog of this provider; transient, not serialized. */
    private transient List<RemoteBrowser> catalogCache;

    public BrowserProvider(String name, String type, String url, String username, String accessKey) {
        this(name, type, url, username, accessKey, new HashMap<>());
    }

    public BrowserProvider(String name, String type, String url, String username, String accessKey,
                           Map<String, BrowserConfig> browserConfigs) {
        this.name = name;
        // A null or empty type defaults to grid.
        this.type = type == null || type.isEmpty() ? GRID : type;
        // Null url and credentials become "", so getters never return null and callers test
        // isEmpty rather than null.
        this.url = url == null ? "" : url;
        this.username = username == null ? "" : username;
        this.accessKey = accessKey == null ? "" : accessKey;
        // The given map is stored as passed, not copied; the two-argument-less constructor gets
        // its own mutable empty map.
        this.browserConfigs = browserConfigs == null ? new HashMap<>() : browserConfigs;
    }

    public String getName() { return name; }

    public String getType() { return type; }

    public String getUrl() { return url; }

    public String getUsername() { return username; }

    public String getAccessKey() { return accessKey; }

    /** The configured combo for a canonical browser, or null if not configured. */
    public BrowserConfig getBrowserConfig(String canonicalBrowser) {
        // Keys are normalizeBrowser output, so callers must pass a canonical id such as "chrome",
        // not a raw name.
        return canonicalBrowser == null ? null : browserConfigs.get(canonicalBrowser);
    }

    /**
     * Null means not fetched yet; a non-null empty list means it was fetched and nothing was
     * found.
     */
    public List<RemoteBrowser> getCatalogCache() { return catalogCache; }

    public void setCatalogCache(List<RemoteBrowser> catalog) { this.catalogCache = catalog; }

    /** True when the provider points at a hosted cloud farm (not a self-hosted Grid). */
    public boolean isCloud() {
        return BROWSERSTACK.equalsIgnoreCase(type) || SAUCELABS.equalsIgnoreCase(type)
                || LAMBDATEST.equalsIgnoreCase(type) || TESTINGBOT.equalsIgnoreCase(type);
    }
}
