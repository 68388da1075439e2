/*
 * Runs a generated suite twice, with a channel that starts a Chromium binary as an app, to check
 * where its driver comes from. With a fresh home folder, the first run must download the driver
 * from the stub ATS server and the second must take it from the cache. The stub's log must then
 * show a single download request.
 */
package com.ats.executor.drivers;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.Stubs;
import com.ats.tools.Utils;
import com.sun.net.httpserver.HttpServer;

public class ElectronChannelTest {

	@Test
	public void electronApplicationGetsItsDriverDownloadedOnceThenFromTheCache() throws Exception {
		final Path folder = SampleProject.copy();
		final Path home = Files.createTempDirectory("ats-home-");
		final Path profile = Files.createTempDirectory("ats-electron-");
		final HttpServer server = SampleProject.serve();
		try (Stubs.Stub download = Stubs.start("atsserver/ats_server.py")) {
			// The home folder is new for this test. Its .atsProperties sends driver downloads to
			// the stub, and no cached driver exists before the first run.
			Files.writeString(home.resolve(".atsProperties"), "<atsProperties><atsServer>http://127.0.0.1:" + download.port() + "/</atsServer></atsProperties>");
			// Debian's Chromium stands in for the Electron application
			Files.writeString(folder.resolve("src/main/ats/main/Electron.ats"), """
					[ats-actions]
					channel-start -> app -> %s -> --headless=new -> --no-sandbox -> --user-data-dir=%s
					goto-url -> %s
					text -> electron -> INPUT [id = name]
					click -> BUTTON [id = go]
					assert-property -> text = added 2 -> P [id = message]
					channel-close
					""".formatted(System.getProperty("ats.chromium.path", "/usr/bin/chromium"), profile, SampleProject.url(server)));
			Files.writeString(folder.resolve("src/exec/electron.xml"),
					"<suite name=\"electron\"><test name=\"electron\"><classes><class name=\"main.Electron\"/></classes></test></suite>");

			// The order matters: the first run fills the cache in the temporary home that the
			// second run reads.
			for (String driver : new String[] { "(downloaded)", "(cached)" }) {
				// Exit code 0 means the script passed, and the run log serves as the failure
				// message.
				assertEquals(Stubs.runSuite(folder, "electron", "-Duser.home=" + home), 0, Files.readString(folder.resolve("run.log")));
				assertTrue(Files.readString(folder.resolve("run.log")).contains(driver), Files.readString(folder.resolve("run.log")));
			}
			assertEquals(download.log().toString().lines().filter(l -> l.startsWith("download: /releases/ats-drivers/linux/chrome/")).count(), 1L);
		} finally {
			// Stops the page server and removes the temporary home and profile even when an
			// assertion failed.
			server.stop(0);
			Utils.deleteRecursive(home.toFile());
			Utils.deleteRecursive(profile.toFile());
		}
	}
}
