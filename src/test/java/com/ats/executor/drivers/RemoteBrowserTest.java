/*
 * Checks how a browser provider is chosen and used. The tests cover a full sample suite run
 * against a stub grid, the precedence of the three places that can name a provider, and the
 * matching rules of BrowserCatalog. The first test points a temporary home's .atsProperties at the
 * grid stub, then reads the grid log and the HTML report.
 */
package com.ats.executor.drivers;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.Stubs;
import com.ats.driver.remote.BrowserCatalog;
import com.ats.driver.remote.RemoteBrowser;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.tools.logger.ExecutionLogger;
import com.sun.net.httpserver.HttpServer;

public class RemoteBrowserTest {

	@Test
	public void sampleSuiteRunsOnTheGridTheRunAsksFor() throws Exception {
		final Path folder = SampleProject.copy();
		final Path home = Files.createTempDirectory("ats-home-");
		final HttpServer server = SampleProject.serve();
		try (Stubs.Stub grid = Stubs.start("grid/grid_server.py")) {
			final Path suite = folder.resolve("src/exec/suite.xml");
			// The suite names a fixed page address, which is replaced by the port the page server
			// actually got.
			Files.writeString(suite, Files.readString(suite).replace("http://127.0.0.1:8765/", SampleProject.url(server)));
			// The provider is declared as LocalGrid while the run asks for localgrid, so the
			// lookup must not depend on case.
			Files.writeString(home.resolve(".atsProperties"), "<atsProperties><browserProviders><browserProvider name=\"LocalGrid\" type=\"grid\" url=\"http://127.0.0.1:"
					+ grid.port() + "\"><browser name=\"chrome\" version=\"latest\"/></browserProvider></browserProviders></atsProperties>");

			// one script of the sample fails on purpose
			assertEquals(Stubs.runSuite(folder, "suite", "-Duser.home=" + home, "-Dats-browser-provider=localgrid", "-Dats-report=2"), 1, Files.readString(folder.resolve("run.log")));
			// both scripts opened their session on the grid
			assertEquals(grid.log().toString().lines().filter(l -> l.matches("session \\w+ chrome .*")).count(), 2L, grid.log().toString());
			// the channel cell shows the provider, and the os of the session with the os version of the grid's node
			final String report = Files.readString(folder.resolve("target/ats-report.html"));
			assertTrue(report.contains("env-label\">LocalGrid<") && report.contains("class=\"linux-icon\" title=\"" + System.getProperty("os.version") + "\""));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void providerComesFromThePropertyThenTheSuiteThenTheChannelStart() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ActionTestScript script = new ActionTestScript(new ExecutionLogger(new PrintStream(out, true), "warning", ""));
		// Both the suite parameter and the system property are set, so c1 sees all three sources
		// and must pick the property.
		script.getTestParameters().put(RemoteBrowserResolver.SUITE_PARAM, "FromSuite");
		// Cleared in finally so the property cannot leak into c2 or into other tests of the same
		// JVM.
		System.setProperty(RemoteBrowserResolver.SYS_PROPERTY, "FromProperty");
		try {
			script.startChannel(new ActionStatus(), "c1", "nobrowser", List.of("browser-provider = FromChannel"));
		} finally {
			System.clearProperty(RemoteBrowserResolver.SYS_PROPERTY);
		}
		// With the property gone, c2 falls back to the suite parameter over its own channel
		// option.
		script.startChannel(new ActionStatus(), "c2", "nobrowser", List.of("browser-provider = FromChannel"));
		script.getTestParameters().remove(RemoteBrowserResolver.SUITE_PARAM);
		// The spaces around the option show that it is trimmed before use. With no suite parameter
		// left, the channel option decides.
		script.startChannel(new ActionStatus(), "c3", "nobrowser", List.of(" browser-provider = FromChannel "));
		// No source names a provider here, so this start gives no warning, which is why four
		// starts expect three warnings.
		script.startChannel(new ActionStatus(), "c4", "nobrowser", List.of());

		// an unknown provider runs locally (here: fails, no such browser), with one warning per start that names one
		final List<String> warnings = out.toString().lines().filter(l -> l.startsWith("[WARNING] ats-browser-provider")).toList();
		assertEquals(warnings.size(), 3, out.toString());
		assertTrue(warnings.get(0).contains("'FromProperty'"), warnings.get(0));
		assertTrue(warnings.get(1).contains("'FromSuite'"), warnings.get(1));
		assertTrue(warnings.get(2).contains("'FromChannel'"), warnings.get(2));
	}

	@Test
	public void catalogueMatchesVersionsByWholeSegmentsAndOsFamilies() {
		// Three entries: chrome 100.0.4896 on linux, chrome 99.0.1 on Windows 11, and
		// MicrosoftEdge 11 with an upper-case LINUX os.
		final List<RemoteBrowser> catalog = List.of(new RemoteBrowser("chrome", "100.0.4896", "linux"),
				new RemoteBrowser("chrome", "99.0.1", "Windows 11"), new RemoteBrowser("MicrosoftEdge", "11", "LINUX"));

		// 100 matches 100.0.4896 as a whole leading segment, and an empty os accepts any.
		assertTrue(BrowserCatalog.isAvailable(catalog, "chrome", "100", ""));
		assertTrue(BrowserCatalog.isAvailable(catalog, "chrome", "100.0.4896", "*"));
		// 10 is only a prefix of the segment 100, so it does not match.
		assertFalse(BrowserCatalog.isAvailable(catalog, "chrome", "10", ""));
		// win11 is taken as the same os family as Windows 11, whose entry is version 99.
		assertTrue(BrowserCatalog.isAvailable(catalog, "chrome", "99", "win11"));
		// The Windows 11 entry is version 99, so chrome 100 is not there.
		assertFalse(BrowserCatalog.isAvailable(catalog, "chrome", "100", "Windows 11"));
		assertFalse(BrowserCatalog.isAvailable(catalog, "firefox", "", ""));
		assertEquals(BrowserCatalog.highestVersion(catalog, "chrome"), "100.0.4896");
		// msedge finds the MicrosoftEdge entry.
		assertEquals(BrowserCatalog.highestVersion(catalog, "msedge"), "11");
		// A browser absent from the catalogue yields an empty string, not null.
		assertEquals(BrowserCatalog.highestVersion(catalog, "safari"), "");
	}
}
