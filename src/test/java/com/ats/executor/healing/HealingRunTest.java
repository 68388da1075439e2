/*
 * Runs a whole ATS suite in a separate JVM against a local page server and a stub LLM, then reads
 * the TestNG results, the heal journal, the HTML report and the visual check output. Three scripts
 * share one template. Renamed loads a page whose button id has changed and must be healed. Removed
 * loads a page with no buttons. Off is the renamed case with healing switched off by its suite
 * parameter. The expected outcome is one pass, two failures and exactly one proposal.
 */
package com.ats.executor.healing;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.driver.ai.LlmStub;
import com.ats.generator.ATS;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public class HealingRunTest {

	private static final String SCRIPT = "[ats-header]\nid -> 30\n\n[ats-actions]\nchannel-start -> heal -> chrome\ngoto-url -> $env(baseUrl)%s\n"
			+ "text -> healed -> INPUT [id = name]\nclick -> BUTTON [id = go]\nassert-property -> text = added 2 -> P [id = message]\nchannel-close\n";

	/** The sample page with its button renamed ("/"), and without any of its buttons ("/gone.html"). */
	private static HttpServer serve(Path folder) throws Exception {
		final String page = Files.readString(folder.resolve("src/assets/site/index.html"));
		// Port 0 lets the system pick a free port, which is read back when the suite's baseUrl is
		// written.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every request re-derives the page from its path. The regex strips each button
			// element whose body holds no tag; any other path gets the page with id "go" renamed
			// to "go-button".
			final String html = exchange.getRequestURI().getPath().endsWith("gone.html") ? page.replaceAll("<button[^>]*>[^<]*</button>", "")
					: page.replace("id=\"go\"", "id=\"go-button\"");
			final byte[] body = html.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// The length is the byte count of the UTF-8 body, not the character count of the
			// string.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * With healing null the test carries no ats.healing parameter, so the project setting applies.
	 */
	private static String test(String name, String script, String healing) {
		return "<test name=\"" + name + "\">" + (healing == null ? "" : "<parameter name=\"ats.healing\" value=\"" + healing + "\"/>")
				+ "<classes><class name=\"heal." + script + "\"/></classes></test>";
	}

	@Test
	public void aRenamedElementIsHealedByTheProposalOfTheAi() throws Exception {
		final Path folder = SampleProject.copy();
		final Path properties = folder.resolve(".atsProjectProperties");
		final HttpServer server = serve(folder);
		try (LlmStub llm = new LlmStub()) {
			// Appends a provider block that points at the stub, with healing enabled for the whole
			// project.
			Files.writeString(properties, Files.readString(properties).replace("</atsProject>", "<aiproviders healing=\"true\">"
					+ "<provider name=\"openai_compatible\" label=\"stub\" model=\"stub-model\"><apiUrl>" + llm.url()
					+ "/v1</apiUrl><apiKey>local</apiKey></provider></aiproviders></atsProject>"));
			final Path scripts = Files.createDirectories(folder.resolve("src/main/ats/heal"));
			Files.writeString(scripts.resolve("Renamed.ats"), SCRIPT.formatted(""));
			Files.writeString(scripts.resolve("Removed.ats"), SCRIPT.formatted("gone.html"));
			// The same script as Renamed; only the suite parameter sets it apart.
			Files.writeString(scripts.resolve("Off.ats"), SCRIPT.formatted(""));
			final Path suite = folder.resolve("src/exec/heal.xml");
			Files.writeString(suite, "<suite name=\"heal\"><parameter name=\"baseUrl\" value=\"http://127.0.0.1:" + server.getAddress().getPort() + "/\"/>"
					+ test("healed", "Renamed", null) + test("off", "Off", "false") + test("removed", "Removed", null) + "</suite>");

			// the start of a run, as a command line, with the options of the visual check and the design report
			final Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
					"-Dats-report=3", "-Dats-ai-visual-check=true", "-Dats-design-report=true", ATS.class.getName(), folder.toString(), "heal")
					.redirectErrorStream(true).redirectOutput(folder.resolve("run.log").toFile()).start();
			// Exit code 1 is expected because two tests fail; the run log becomes the assertion
			// message.
			assertEquals(run.waitFor(), 1, Files.readString(folder.resolve("run.log")));
		} finally {
			server.stop(0);
		}
		final String results = Files.readString(folder.resolve("target/testng-output/testng-results.xml"));
		assertTrue(results.contains("total=\"3\" passed=\"1\" failed=\"2\""), results);
		// switched off by the suite, and nothing to heal onto: the action fails as it would without AI
		assertEquals(results.split("heal.(Off|Removed) line 3: \\[-1\\] element not found: BUTTON \\[id = go\\]", -1).length - 1, 4, results);

		final JsonObject heal = JsonParser.parseString(Files.readString(folder.resolve("target/ats-heal.json"))).getAsJsonObject();
		final JsonObject proposal = heal.getAsJsonArray("proposals").get(0).getAsJsonObject();
		assertEquals(heal.getAsJsonArray("proposals").size(), 1);
		// The selector is recorded as the stub returned it, without the spacing normalization that
		// parseSelectorProposal applies.
		assertEquals(proposal.get("proposedSelector").getAsString(), "BUTTON [id=go-button]");
		assertEquals(proposal.get("line").getAsInt(), 3);
		assertEquals(heal.getAsJsonArray("attempts").get(0).getAsJsonObject().get("scriptName").getAsString(), "heal.Removed");

		// the report marks the healed action; the visual check reviewed the screens of each test
		assertTrue(Files.readString(folder.resolve("target/ats-report.html")).contains("data-action-type='ActionMouseKey' data-healed='true'"));
		final JsonObject visual = JsonParser.parseString(Files.readString(folder.resolve("target/heal/heal.Renamed_ai-visual.json"))).getAsJsonObject();
		// Three screens were reviewed for the Renamed test.
		assertEquals(visual.get("screens").getAsInt(), 3);
		assertTrue(Files.exists(folder.resolve("target/ats-design-report.html")));
	}
}
