package com.ats;

import static org.testng.Assert.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;

import com.sun.net.httpserver.HttpServer;

public class TrackerTest {

	@Test
	public void trackerIsToldOfExecutionAndSuitesOnlyWhenSet() throws IOException {
		final List<String> requests = new ArrayList<>();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("authorization") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			final byte[] answer = ("{\"id\":\"" + requests.size() + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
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
			assertEquals(requests.size(), 4);
		} finally {
			server.stop(0);
		}
	}
}
