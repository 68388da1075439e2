package com.ats;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;

import com.ats.tools.logger.levels.AtsLogger;
import com.sun.net.httpserver.HttpServer;

public class TrackerTest {

	@Test
	public void trackerIsToldOfExecutionAndSuitesOnlyWhenSet() throws IOException {
		// The server thread fills this list. The test reads it only after each tracker call has
		// returned.
		final List<String> requests = new ArrayList<>();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String token = exchange.getRequestHeaders().getFirst("authorization");
			requests.add(exchange.getRequestURI().getPath() + " " + token + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			final boolean known = "Bearer t0k".equals(token);
			// The id is the number of requests received so far. The execution is therefore "1" and
			// the suite "2", as the paths below show.
			final byte[] answer = (known ? "{\"id\":\"" + requests.size() + "\"}" : "{\"error\":\"bad token\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(known ? 200 : 401, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			// This address ends with a slash and the later ones do not. Both must give paths with
			// a single slash.
			final AtsSingleton.Tracker tracker = new AtsSingleton.Tracker("127.0.0.1:" + server.getAddress().getPort() + "/", "t0k");
			tracker.startExecution("com.example.sample", "uuid", "a,b");
			final String suite = tracker.startSuite("a");
			tracker.endSuite(suite);
			tracker.stopExecution();
			assertEquals(suite, "2");
			assertEquals(requests, List.of(
					"/api/executions Bearer t0k {\"project\":\"com.example.sample\",\"uuid\":\"uuid\",\"suites\":\"a,b\"}",
					"/api/executions/1/suites Bearer t0k {\"name\":\"a\"}",
					"/api/suites/2/end Bearer t0k {}",
					"/api/executions/1/end Bearer t0k {}"));

			// without a token the tracker stays idle
			final AtsSingleton.Tracker idle = new AtsSingleton.Tracker("127.0.0.1:" + server.getAddress().getPort(), null);
			idle.startExecution("p", "u", "s");
			assertEquals(idle.startSuite("a"), "");
			idle.stopExecution();
			// Still 4: the tracker without a token sent no request at all.
			assertEquals(requests.size(), 4);

			// a refused token is told like a tracker that is down
			final ByteArrayOutputStream log = new ByteArrayOutputStream();
			new AtsLogger(new PrintStream(log, true, StandardCharsets.UTF_8), "", "INFO", null);
			final AtsSingleton.Tracker refused = new AtsSingleton.Tracker("127.0.0.1:" + server.getAddress().getPort(), "wrong");
			refused.startExecution("p", "u", "s");
			new AtsLogger(System.out, "", "INFO", null);
			// After the 401 the execution has no id, so startSuite returns an empty id.
			assertEquals(refused.startSuite("a"), "");
			assertTrue(log.toString(StandardCharsets.UTF_8).contains("[ATS-WARNING] tracker -> http://127.0.0.1:" + server.getAddress().getPort()
					+ "/api/executions -> HTTP 401"), log.toString(StandardCharsets.UTF_8));
		} finally {
			// stop(0) closes the server at once, even if an assertion failed.
			server.stop(0);
		}
	}
}
