/*
 * Tests two tools over the sample project. The first adds a script with three faulty lines to a
 * copy of the project and runs ScriptCheck in a child JVM over every script with "*". It expects
 * exit code 1, one message per faulty line and OK lines for the untouched scripts. The second
 * calls CallTree.main twice in this JVM, once for a script and once for a data file, and captures
 * System.out until finally restores it.
 */
package com.ats.tools;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

import com.ats.SampleProject;

public class ScriptCheckAndCallTreeTest {

	@Test
	public void checkGivesTheAtsLineOfEachProblem() throws Exception {
		final Path project = SampleProject.copy();
		Files.createDirectories(project.resolve("src/main/ats/bad"));
		Files.writeString(project.resolve("src/main/ats/bad/Broken.ats"), String.join("\n",
				"[ats-actions]",
				"comment -> fine",
				"dance -> wildly",
				"",
				"callscript -> forms.Missing",
				"property-get -> value => 9lives -> INPUT [id = name]"));

		final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ScriptCheck.class.getName(), project.toString(), "*").redirectErrorStream(true).start();
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(2, TimeUnit.MINUTES));

		// Exit code 1 is expected because the faulty script is checked together with the sound
		// ones.
		assertEquals(process.exitValue(), 1, out);
		assertTrue(out.contains("forms.FillForm: OK (5 actions)"), out);
		assertTrue(out.contains("main.FullJourney: OK (11 actions)"), out);
		assertTrue(out.contains("line 3: not an ATS action, it is read as a comment and would be skipped: dance -> wildly"), out);
		assertTrue(out.contains("line 5: callscript target not found"), out);
		// The variable name 9lives starts with a digit, which is not a legal Java identifier, so
		// the generated code fails to compile.
		assertTrue(out.contains("line 6: the generated Java does not compile"), out);
	}

	@Test
	public void callTreeShowsCallersSuitesAndDataUsers() throws Exception {
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The stream flushes on each write and encodes UTF-8, so all that CallTree prints is in
		// the buffer and is decoded the same way below.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			CallTree.main(new String[] { SampleProject.folder().toString(), "forms.FillForm" });
			CallTree.main(new String[] { SampleProject.folder().toString(), "assets:///data/rows.csv" });
		} finally {
			System.setOut(stdout);
		}
		// Both calls wrote into one buffer, so the checks below do not tell which call printed
		// each line.
		final String out = buffer.toString(StandardCharsets.UTF_8);
		assertTrue(out.contains("Called by (3 scripts, 3 calls):"), out);
		assertTrue(out.contains("  checks.CheckRow line 11: callscript -> forms.FillForm -> $param(0) -> $param(1) => message"), out);
		assertTrue(out.contains("  main.FailingJourney, main.FullJourney"), out);
		assertTrue(out.contains("suite.xml: runs 2 tests calling it"), out);
		assertTrue(out.contains("  main.FullJourney line 16: callscript -> checks.CheckRow -> assets:///data/rows.csv"), out);
	}
}
