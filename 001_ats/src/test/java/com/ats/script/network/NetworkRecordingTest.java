package com.ats.script.network;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.generator.ATS;
import com.ats.script.Project;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public class NetworkRecordingTest {

	@Test
	public void declarationsAreCheckedOnTheRecordedTrafficOfANetChannel() throws Exception {
		final Path folder = SampleProject.copy();
		final Path resources = SampleProject.folder().resolve("../network");
		for (String script : List.of("NetJourney.ats", "NetStatus.ats")) {
			Files.copy(resources.resolve(script), folder.resolve("src/main/ats/main").resolve(script));
		}
		final HttpServer server = SampleProject.serve();
		try {
			final Path suite = folder.resolve("src/exec/network.xml");
			Files.writeString(suite, Files.readString(resources.resolve("network.xml")).replace("http://127.0.0.1:8765/", SampleProject.url(server)));
			final Project project = Project.getProjectData(folder.toFile(), null, null);
			assertEquals(ATS.run(project, ATS.compile(project, ATS.generate(project)), List.of(suite.toString())), 1);
		} finally {
			server.stop(0);
		}
		final String results = Files.readString(folder.resolve("target/testng-output/testng-results.xml"));
		// the journey took its variable from the JSON answer; its nofail check only warned
		assertTrue(results.matches("(?s).*<class name=\"main.NetJourney\">\\s*<test-method [^>]*status=\"PASS\".*"), results);
		// a status the page does not give stops the test at the line of the declaration
		assertTrue(results.contains("main.NetStatus line 7: check -> GET .*/data\\.json -> status = 404 -> status is 200, expected = 404"), results);

		final JsonObject log = JsonParser.parseString(Files.readString(folder.resolve("target/network-capture/network/main.NetJourney/main.NetJourney.har")))
				.getAsJsonObject().getAsJsonObject("log");
		assertEquals(log.get("version").getAsString(), "1.2");
		final JsonObject json = log.getAsJsonArray("entries").asList().stream().map(e -> e.getAsJsonObject())
				.filter(e -> e.getAsJsonObject("request").get("url").getAsString().endsWith("/data.json")).findFirst().orElseThrow();
		assertEquals(json.getAsJsonObject("response").get("status").getAsInt(), 200);
		assertTrue(json.get("pageref").getAsString().startsWith("action-"));
		assertTrue(json.getAsJsonObject("response").getAsJsonObject("content").get("text").getAsString().contains("alpha"));
		// the suite asks for reports: the timeline of the test is written and the report links to it
		assertTrue(Files.readString(folder.resolve("target/network/main.NetJourney_network.html")).contains("data.json"));
		assertTrue(Files.readString(folder.resolve("target/ats-report.html")).contains("href='network/main.NetJourney_network.html'"));
	}
}
