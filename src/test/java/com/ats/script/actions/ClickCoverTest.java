/*
 * Serves a page where one button is partly covered by a div and another is wholly hidden behind
 * one. It then runs a generated script through a full suite. The first click must land and change
 * the text. The second click, marked nofail, must fail without failing the run, and both the log
 * and the HTML report must name the covering div.
 */
package com.ats.script.actions;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.Stubs;
import com.sun.net.httpserver.HttpServer;

public class ClickCoverTest {

	/**
	 * The cover spans 150 of the half button's 200 px from the same left edge, so 50 px on the
	 * right stay clickable. The wall spans 0–300 px across and 90–150 px down, which hides the
	 * whole of the button at 100–140 px.
	 */
	private static final String PAGE = """
			<html><body>
			<button id="half" style="position:absolute;left:10px;top:10px;width:200px;height:40px" onclick="document.getElementById('out').textContent='half'">half</button>
			<div id="cover" style="position:absolute;left:10px;top:10px;width:150px;height:40px;background:red"></div>
			<button id="hidden" style="position:absolute;left:10px;top:100px;width:200px;height:40px">hidden</button>
			<div id="wall" style="position:absolute;left:0;top:90px;width:300px;height:60px;background:blue"></div>
			<p id="out" style="margin-top:200px"></p>
			</body></html>""";

	@Test
	public void clickReachesAPartlyCoveredElementAndNamesTheCoverOfAHiddenOne() throws Exception {
		final Path folder = SampleProject.copy();
		// Port 0 lets the system pick a free port, which is read back into the script's URL.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			Files.writeString(folder.resolve("src/main/ats/main/Covered.ats"), """
					[ats-actions]
					channel-start -> covered -> chrome
					goto-url -> http://127.0.0.1:%d/
					click -> BUTTON [id = half]
					assert-property -> text = half -> P [id = out]
					click[nofail] -> BUTTON [id = hidden]
					channel-close
					""".formatted(server.getAddress().getPort()));
			Files.writeString(folder.resolve("src/exec/covered.xml"),
					"<suite name=\"covered\"><test name=\"covered\"><classes><class name=\"main.Covered\"/></classes></test></suite>");

			// The run must end with 0 despite the failed nofail click; the run log is the failure
			// message. The extra property asks for the HTML report checked below.
			assertEquals(Stubs.runSuite(folder, "covered", "-Dats-report=2"), 0, Files.readString(folder.resolve("run.log")));
			assertTrue(Files.readString(folder.resolve("run.log")).contains("element covered by DIV [id = wall]"), Files.readString(folder.resolve("run.log")));
			// the report names the cover of the failed click
			assertTrue(Files.readString(folder.resolve("target/ats-report.html")).matches("(?s).*ats-covered-block.*DIV \\[id = wall\\].*"));
		} finally {
			server.stop(0);
		}
	}
}
