package com.ats.script.network;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.generator.ATS;
import com.ats.script.Project;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs network scripts on a recorded net channel, then checks the results, the HAR captures, the
 * timelines and the reports.
 */
public class NetworkRecordingTest {

	@Test
	public void declarationsAreCheckedOnTheRecordedTrafficOfANetChannel() throws Exception {
		final Path folder = SampleProject.copy();
		final Path resources = SampleProject.folder().resolve("../network");
		final HttpServer server = SampleProject.serve();
		// The scripts and the suite name port 8765; it is replaced by the port the server actually
		// got.
		for (String script : List.of("NetJourney.ats", "NetStatus.ats", "NetUnread.ats", "NetLate.ats", "NetHeld.ats")) {
			Files.writeString(folder.resolve("src/main/ats/main").resolve(script), Files.readString(resources.resolve(script)).replace("127.0.0.1:8765", "127.0.0.1:" + server.getAddress().getPort()));
		}
		// a page whose answer to its fetch starts, then never ends: its body is never read; its field shows later
		server.createContext("/unread/", exchange -> {
			final boolean page = exchange.getRequestURI().getPath().endsWith("/");
			// A length of 0 sends a chunked body of unknown length. The fetched "missing" gets 404
			// and a lone "{", and its exchange is never closed, so its body never ends.
			exchange.sendResponseHeaders(page ? 200 : 404, 0);
			exchange.getResponseBody().write((page ? "<script>fetch('missing').then(r => setTimeout(() => document.body.innerHTML = '<input id=name>', 500))</script>" : "{").getBytes());
			exchange.getResponseBody().flush();
			if (page) {
				exchange.close();
			}
		});
		// a page showing an answer from abroad (through this server as the browser's proxy) that ends a second later
		server.createContext("/late/", exchange -> {
			final boolean page = exchange.getRequestURI().getPath().endsWith("/");
			exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);
			// The fetched address is reached only through this server as the browser's proxy; the
			// report later counts it as reaching RU.
			exchange.getResponseBody().write((page ? "<p id='shown'></p><input id='name'><script>fetch('http://77.88.8.8/late/data').then(r => r.body.getReader().read())"
					+ ".then(c => shown.textContent = JSON.parse(new TextDecoder().decode(c.value)).items[1].name)</script>" : "{\"items\": [{}, {\"name\": \"plum\"}]}").getBytes());
			exchange.getResponseBody().flush();
			// The data answer is closed one second after its start, which gives the duration of at
			// least 700 ms checked below.
			CompletableFuture.delayedExecutor(page ? 0 : 1, TimeUnit.SECONDS).execute(exchange::close);
		});
		try {
			final Path suite = folder.resolve("src/exec/network.xml");
			Files.writeString(suite, Files.readString(resources.resolve("network.xml")).replace("http://127.0.0.1:8765/", SampleProject.url(server)));
			final Project project = Project.getProjectData(folder.toFile(), null, null);
			// Code 1 is expected: NetStatus and NetUnread fail on purpose.
			assertEquals(ATS.run(project, ATS.compile(project, ATS.generate(project)), List.of(suite.toString())), 1);
		} finally {
			server.stop(0);
		}
		final String results = Files.readString(folder.resolve("target/testng-output/testng-results.xml"));
		// the journey took its variable from the JSON answer; its nofail check only warned
		assertTrue(results.matches("(?s).*<class name=\"main.NetJourney\">\\s*<test-method [^>]*status=\"PASS\".*"), results);
		// a status the page does not give stops the test at the line of the declaration
		assertTrue(results.contains("main.NetStatus line 7: check -> GET .*/data\\.json -> status = 404 -> status is 200, expected = 404"), results);
		assertTrue(results.contains("main.NetUnread line 7: check -> GET .*/unread/missing -> status = 200 -> status is 404, expected = 200"), results);
		assertTrue(Files.readString(folder.resolve("target/network-capture/network/main.NetUnread/main.NetUnread.har")).contains("/unread/missing"));

		final JsonObject log = JsonParser.parseString(Files.readString(folder.resolve("target/network-capture/network/main.NetJourney/main.NetJourney.har")))
				.getAsJsonObject().getAsJsonObject("log");
		assertEquals(log.get("version").getAsString(), "1.2");
		// Takes the first entry ending in /data.json; orElseThrow fails the test if the capture
		// lacks it.
		final JsonObject json = log.getAsJsonArray("entries").asList().stream().map(e -> e.getAsJsonObject())
				.filter(e -> e.getAsJsonObject("request").get("url").getAsString().endsWith("/data.json")).findFirst().orElseThrow();
		assertEquals(json.getAsJsonObject("response").get("status").getAsInt(), 200);
		// pageref ties the request to the action that caused it.
		assertTrue(json.get("pageref").getAsString().startsWith("action-"));
		assertTrue(json.getAsJsonObject("response").getAsJsonObject("content").get("text").getAsString().contains("alpha"));
		// the suite asks for reports: the timeline of the test is written and the report links to it
		assertTrue(Files.readString(folder.resolve("target/network/main.NetJourney_network.html")).contains("data.json"));
		final String report = Files.readString(folder.resolve("target/ats-report.html"));
		assertTrue(report.contains("href='network/main.NetJourney_network.html'"));
		assertTrue(Files.readString(folder.resolve("target/ats-overview.json")).contains("\"networkCountries\":[\"RU\"]"));
		// under the channel's start: the verdict of each check and the value of each variable
		assertTrue(report.contains("item = alpha") && report.contains("status is 200, expected = 404"), report);
		// a value taken from an answer ending after the page showed it is typed; the alert names the country reached
		assertTrue(results.matches("(?s).*instance:main.NetLate@[^>]*name=\"testMain\"[^>]*status=\"PASS\".*"), results);
		assertTrue(report.contains("1 request(s) reached RU") && report.contains("ghost = (never set)"), report);
		// the duration of an answer runs to the end of its body, a second after its start
		assertTrue(JsonParser.parseString(Files.readString(folder.resolve("target/network-capture/network/main.NetLate/main.NetLate.har"))).getAsJsonObject()
				.getAsJsonObject("log").getAsJsonArray("entries").asList().stream().map(e -> e.getAsJsonObject())
				.anyMatch(e -> e.getAsJsonObject("request").get("url").getAsString().endsWith("/late/data") && e.get("time").getAsInt() >= 700));
		// a status is typed once its answer started; the body that never comes is awaited once
		assertTrue(results.matches("(?s).*instance:main.NetHeld@[^>]*name=\"testMain\"[^>]*status=\"PASS\".*"), results);
		final Matcher text = Pattern.compile("(?s)ActionText\">.*?<duration>(\\d+)<").matcher(Files.readString(folder.resolve("target/network/main.NetHeld_xml/actions.xml")));
		// Under 5000 ms: the text action does not wait again for the body that never comes.
		assertTrue(text.find() && Long.parseLong(text.group(1)) < 5000);
		// the timeline of a test counts from its start, not from the start of the suite
		final Matcher timeline = Pattern.compile("Duration</div>\\s*<div[^>]*>(\\d+) ms").matcher(Files.readString(folder.resolve("target/network/main.NetUnread_network.html")));
		final Matcher test = Pattern.compile("duration=\"(\\d+)\"").matcher(Files.readString(folder.resolve("target/network/main.NetUnread_xml/actions.xml")));
		// The timeline's duration cannot exceed the test's own duration unless it counted from the
		// start of the suite.
		assertTrue(timeline.find() && test.find() && Long.parseLong(timeline.group(1)) <= Long.parseLong(test.group(1)));
	}
}
