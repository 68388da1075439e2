package com.ats.driver.remote;

/**
 * One browser configuration as discovered under a {@link BrowserProvider}:
 * browser name, version, and platform/OS (e.g. {@code "Windows 11"},
 * {@code "macOS"}). For a Selenium Grid the fields come from the node capabilities
 * ({@code /status}); for the cloud providers from their REST catalog endpoints.
 */
public record RemoteBrowser(String browserName, String browserVersion, String platformName) {}
