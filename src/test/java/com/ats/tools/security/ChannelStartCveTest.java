/*
 * Starts a real headless chrome channel through ActionTestScript. The test checks that the start
 * records the browser in DriverRegistry and its CVE matches in BrowserCveRegistry, both under the
 * version the running driver reports. Channels are closed in finally even when an assertion fails.
 */
package com.ats.tools.security;

import static org.testng.Assert.assertTrue;

import java.util.List;

import org.testng.annotations.Test;

import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.tools.logger.ExecutionLogger;

public class ChannelStartCveTest {

	@Test
	public void channelStartRegistersTheBrowserAndItsCves() {
		final ActionTestScript script = new ActionTestScript(new ExecutionLogger());
		final ActionStatus status = new ActionStatus();
		script.startChannel(status, "cve", "chrome", List.of("headless"));
		try {
			assertTrue(status.isPassed(), status.getMessage());
			// The version is read from the live driver's capabilities, so both registries must
			// hold the version that actually started.
			final String version = script.getCurrentChannel().getDriverEngine().getAtsRemoteDriver().getCapabilities().getBrowserVersion();
			assertTrue(DriverRegistry.entries().contains(new DriverRegistry.Entry("chrome", version)));
			assertTrue(BrowserCveRegistry.results().stream().anyMatch(r -> "chrome".equals(r.product()) && version.equals(r.version())));
		} finally {
			script.closeChannels();
		}
	}
}
