/*
 * Runs the web-service scripts of the test resources as a real suite against a WsTestServer.
 * project() lays the resource tree over a copy of the sample project and points its fixed service
 * address at the live server. The first test generates, compiles and runs the ws suite, then reads
 * the TestNG results and the server's request log. The second test runs one script through a local
 * tinyproxy that asks for basic auth.
 */
package com.ats.executor.drivers.engines.webservices;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.Stubs;
import com.ats.generator.ATS;
import com.ats.script.Project;

public class CallWsSuiteTest {

	/** A copy of the sample project with the web-service scripts, definitions and suite of the tests. */
	static Path project(String wsUrl) throws Exception {
		final Path folder = SampleProject.copy();
		// This is the parent of /ws/src, so relativized paths start with src/ and land in the same
		// place in the copy.
		final Path from = Paths.get(CallWsSuiteTest.class.getResource("/ws/src").toURI()).getParent();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : files.filter(Files::isRegularFile).toList()) {
				// Converted to a string because the resource path may belong to another file
				// system, and Path.resolve does not accept a Path of a different provider.
				final Path to = folder.resolve(from.relativize(p).toString());
				Files.createDirectories(to.getParent());
				Files.writeString(to, Files.readString(p).replace("http://127.0.0.1:8791", wsUrl));
			}
		}
		return folder;
	}

	@Test
	public void callWsRunsRestSoapAndGraphqlDefinitionsAndFailsWhereTheyShould() throws Exception {
		final Path folder;
		final List<String> requests;
		try (WsTestServer server = new WsTestServer()) {
			folder = project(server.url());
			final Project project = Project.getProjectData(folder.toFile(), null, null);
			// The exit status is 1 because half of the scripts fail on purpose.
			assertEquals(ATS.run(project, ATS.compile(project, ATS.generate(project)), List.of(folder.resolve("src/exec/ws.xml").toString())), 1);
			// Taken inside the try so the list can still be checked after the server has stopped.
			requests = server.requests;
		}
		final String results = Files.readString(folder.resolve("target/testng-output/testng-results.xml"));
		// Eight test methods run, four of which must pass: Rest, Soap, Graphql and Rows.
		assertTrue(results.contains("total=\"8\" passed=\"4\" failed=\"4\""), results);
		for (String passed : List.of("Rest", "Soap", "Graphql", "Rows")) {
			assertTrue(results.matches("(?s).*<class name=\"ws." + passed + "\">\\s*<test-method [^>]*status=\"PASS\".*"), passed);
		}
		// the values returned by a call are those the next ones send
		assertTrue(requests.contains("GET /compare?actual=alice&expected=alice"), requests.toString());
		assertEquals(requests.stream().filter(r -> r.equals("GET /compare?actual=5&expected=5")).count(), 2L, requests.toString());
		assertTrue(results.contains("[-7] gql/unknown -> graphql response carries 1 error -> Cannot query field"), results);
		assertTrue(results.contains("[-7] users/created -> web service response status 200 does not match the expected status 201"), results);
		// Port 1 has no listener, so the call fails to connect and is reported with code -16.
		assertTrue(results.contains("line 0: [-16] down -> GET http://127.0.0.1:1/nothing failed"), results);
		assertTrue(results.contains("line 1: [-16] web service 'nowhere/service' not found"), results);
		// once per row of the .api source: the red items, by score down
		assertEquals(requests.stream().filter(r -> r.startsWith("GET /echo?row=")).toList(),
				List.of("GET /echo?row=item-2&score=74", "GET /echo?row=item-4&score=48", "GET /echo?row=item-6&score=22"));
	}

	/** Needs Debian's tinyproxy: the manual proxy of the machine's settings carries the calls, with its login. */
	@Test
	public void callWsGoesThroughTheProxyOfTheMachineWithItsLogin() throws Exception {
		final int port;
		// Opening a server socket on port 0 and closing it again borrows a free port number for
		// tinyproxy.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		try (WsTestServer server = new WsTestServer()) {
			final Path folder = project(server.url());
			Files.writeString(folder.resolve("tinyproxy.conf"), String.join("\n", "Port " + port, "Listen 127.0.0.1", "LogFile \"" + folder.resolve("tinyproxy.log") + "\"",
					"LogLevel Info", "Allow 127.0.0.1", "BasicAuth px pw", ""));
			// The .atsProperties in the project folder is the one read, because the run below sets
			// user.home to that folder.
			Files.writeString(folder.resolve(".atsProperties"), "<atsProperties><proxy><type>manual</type><host>127.0.0.1</host><port>" + port
					+ "</port><user>px</user><password>pw</password></proxy></atsProperties>");
			Files.writeString(folder.resolve("src/exec/rest.xml"), "<suite name=\"rest\"><parameter name=\"wsUrl\" value=\"" + server.url()
					+ "\"/><test name=\"rest\"><classes><class name=\"ws.Rest\"/></classes></test></suite>");
			// -d keeps tinyproxy in the foreground, so destroying this process stops the proxy.
			final Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", folder.resolve("tinyproxy.conf").toString()).redirectErrorStream(true)
					.redirectOutput(folder.resolve("tinyproxy.out").toFile()).start();
			try {
				assertEquals(Stubs.runSuite(folder, "rest", "-Duser.home=" + folder), 0, Files.readString(folder.resolve("run.log")));
			} finally {
				proxy.destroy();
			}
			// A proxied request line carries the full URL, so finding it in the proxy log shows
			// the call went through the proxy.
			assertTrue(Files.readString(folder.resolve("tinyproxy.log")).contains("GET " + server.url() + "/echo?name=alice"), "the proxy carried the call");
		}
	}
}
