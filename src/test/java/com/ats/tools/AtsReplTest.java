/*
 * Drives the REPL tool end to end. session starts a separate JVM running AtsRepl on the test's own
 * class path, writes the script lines to its standard input, then collects every output line
 * except READY. record picks one of those lines by its tab-separated kind and type and returns its
 * message field. The test uses these records to check each typed action against a page from the
 * sample project's local HTTP server, which is stopped in a finally block whatever the session
 * returns.
 */
package com.ats.tools;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.sun.net.httpserver.HttpServer;

public class AtsReplTest {

	/** Sends the lines to a new REPL process and returns the records it wrote, READY excepted. */
	private static List<String> session(String... lines) throws Exception {
		// Standard error is discarded, so only the records on standard output reach the reader;
		// the child runs the same java binary as the test.
		final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), AtsRepl.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Every line is sent and the stream closed before any output is read, so the child sees
		// end of input after the last line.
		try (PrintWriter in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line : lines) {
				in.println(line);
			}
		}
		final List<String> records = new ArrayList<>();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			// Reading until null waits for the child to close its output stream.
			for (String line; (line = out.readLine()) != null;) {
				if (!"READY".equals(line)) {
					records.add(line);
				}
			}
		}
		// The two-minute bound only starts once the output has ended.
		assertTrue(process.waitFor(2, TimeUnit.MINUTES));
		return records;
	}

	/** The message of the first record of this kind and type. */
	private static String record(List<String> records, String kind, String type) {
		// A record is split on tabs: the kind is field 0, the type field 2 and the message field
		// 3. A missing record fails with the whole list in the error.
		return records.stream().filter(r -> r.startsWith(kind + "\t") && r.split("\t")[2].equals(type)).findFirst()
				.orElseThrow(() -> new AssertionError(kind + " " + type + " not in " + records)).split("\t")[3];
	}

	@Test
	public void actionsTypedInTheReplRunInTheBrowser() throws Exception {
		final HttpServer server = SampleProject.serve();
		try {
			final List<String> records = session(
					"channel-start -> c1 -> chrome",
					"goto-url -> " + SampleProject.url(server),
					"find -> input",
					"text -> hello -> INPUT [id = name]",
					"select -> text = Two -> SELECT [id = choice]",
					"click -> BUTTON [id = go]",
					"assert-count -> 2+ -> LI",
					"property-get -> value => v -> INPUT [id = name]",
					"assert-property -> text = added 2 -> P [id = message]",
					"click[try = 2] -> BUTTON [id = missing]",
					"dance -> wildly",
					"screenshot",
					"channel-close",
					"exit");

			assertTrue(record(records, "I", "ActionChannelStart").startsWith("line 1: c1 ("));
			assertEquals(record(records, "I", "find"), "1 elements");
			assertTrue(records.contains("ELM\t0\ttag=input\tid=name\tname=name\ttype=text"));
			assertTrue(record(records, "I", "ActionSelect").contains("line 5: Two"));
			assertTrue(record(records, "I", "ActionAssertCount").contains("line 7: 2 "));
			assertTrue(record(records, "I", "ActionProperty").contains("line 8: hello"));
			assertTrue(record(records, "I", "ActionAssertProperty").contains("line 9: added 2"));
			// The click on a missing button comes back as an error record without ending the
			// session; the unknown action after it is reported by the parser.
			assertTrue(record(records, "E", "ActionMouseKey").contains("[-1] element not found: BUTTON [id = missing]"));
			assertEquals(record(records, "E", "parse"), "Unknown action: dance");
			// An IMG record carries a file path after its four-character prefix, which is cut off
			// here.
			final String image = records.stream().filter(r -> r.startsWith("IMG\t")).findFirst().orElseThrow().substring(4);
			assertTrue(Files.size(Path.of(image)) > 0);
			assertTrue(record(records, "I", "ActionChannelClose").contains("line 13: c1"));
		} finally {
			server.stop(0);
		}
	}
}
