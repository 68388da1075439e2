/*
 * Checks the ProxyProbe tool in three runs against a local tinyproxy and the sample HTTP server.
 * Each probe starts a new JVM whose user.home is a fresh temporary folder, so the .atsProperties
 * written by home decides the route: no file for the direct run, then the live proxy port, then a
 * free port with nothing listening. Proxy variables are removed from the child's environment so
 * only those properties steer it. The proxy's log file shows that the proxied request went through
 * it, and the finally block stops both the server and the proxy.
 */
package com.ats.tools;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.sun.net.httpserver.HttpServer;

/** Needs Debian's tinyproxy (installed by .ci/run), started here on 127.0.0.1. */
public class ProxyProbeTest {

	/**
	 * Binding port 0 lets the system choose an unused port; the socket closes on return, so the
	 * port is free but not held.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A home folder whose .atsProperties names a proxy on this port, or none when the port is 0. */
	private static Path home(int proxyPort) throws IOException {
		final Path home = Files.createTempDirectory("ats-home-");
		// For port 0 no .atsProperties is written and the home folder stays empty.
		if (proxyPort > 0) {
			Files.writeString(home.resolve(".atsProperties"), "<atsProperties><proxy><type>manual</type><host>127.0.0.1</host><port>"
					+ proxyPort + "</port></proxy></atsProperties>");
		}
		return home;
	}

	private static String probe(Path home, String url, int exitCode) throws IOException, InterruptedException {
		final ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), ProxyProbe.class.getName(), url).redirectErrorStream(true);
		// Both the upper- and lower-case spelling of each variable are removed from the
		// environment the child inherits.
		for (String name : new String[] { "HTTPS_PROXY", "HTTP_PROXY", "ALL_PROXY", "NO_PROXY" }) {
			builder.environment().remove(name);
			builder.environment().remove(name.toLowerCase());
		}
		final Process process = builder.start();
		// Output, with standard error merged into it, is read to its end before waiting, so the
		// child cannot stall on a full pipe.
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(1, TimeUnit.MINUTES));
		// The probe's output is the assertion message, so a wrong exit code shows what it printed.
		assertEquals(process.exitValue(), exitCode, out);
		return out;
	}

	@Test
	public void probeShowsTheDirectOrTheProxyRouteAndWhetherItOpens() throws Exception {
		final Path folder = Files.createTempDirectory("ats-tinyproxy-");
		final int proxyPort = freePort();
		// The config uses the port found above, listens on and allows only loopback, and logs at
		// Info into the temporary folder so the test can read the request lines.
		Files.writeString(folder.resolve("tinyproxy.conf"), String.join("\n", "Port " + proxyPort, "Listen 127.0.0.1", "Timeout 30",
				"LogFile \"" + folder.resolve("tinyproxy.log") + "\"", "LogLevel Info", "Allow 127.0.0.1", ""));
		// -d keeps tinyproxy in the foreground, so this Process handle is the proxy itself and can
		// stop it later.
		final Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", folder.resolve("tinyproxy.conf").toString())
				.redirectErrorStream(true).redirectOutput(folder.resolve("out.txt").toFile()).start();
		final HttpServer server = SampleProject.serve();
		try {
			final String url = SampleProject.url(server);
			final String direct = probe(home(0), url, 0);
			// no <proxy> is the system one: the machine is asked
			assertTrue(direct.contains("java.net.useSystemProxies=true") && direct.contains("order      : [direct]") && direct.contains("[direct] 200"), direct);

			final String proxied = probe(home(proxyPort), url, 0);
			assertTrue(proxied.contains("<proxy> type=manual 127.0.0.1:" + proxyPort), proxied);
			assertTrue(proxied.contains("[127.0.0.1:" + proxyPort + "] 200") && proxied.contains("A path is open"), proxied);
			assertTrue(Files.readString(folder.resolve("tinyproxy.log")).contains("GET " + url), "the proxy carried the request");

			// A fresh free port has no listener and the host is in the reserved .invalid domain,
			// so no route can open and exit code 1 is expected.
			final String closed = probe(home(freePort()), "http://only-through-the-proxy.invalid/", 1);
			assertTrue(closed.contains("failed") && closed.contains("No path is open") && closed.contains("<proxy><type>manual</type>"), closed);
		} finally {
			server.stop(0);
			// destroy is followed by a bounded wait, so the test returns only once the proxy has
			// ended or ten seconds have passed.
			proxy.destroy();
			proxy.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
