/*
 * Tests the runner that executes the @test lines written in Java, JavaScript and Python
 * subscripts. The runner is run as a child process, with the sample's Java subscripts compiled
 * beforehand. The class also runs a full suite in which a script consumes the values the
 * subscripts return, and unit-tests the static helpers that compare values and split case lines.
 */
package com.ats.executor.scripts;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.generator.ATS;
import com.ats.script.Project;
import com.sun.net.httpserver.HttpServer;

public class SubscriptUnitTestsTest {

	/** Runs the unit tests of the subscripts of a project whose Java subscripts are compiled into classes. */
	private static String unitTests(Path project, Path classes, String... options) throws Exception {
		// The child JVM gets the test classpath plus the compiled subscript classes, with -prj
		// pointing at the project copy.
		final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path") + java.io.File.pathSeparator + classes, SubscriptUnitTests.class.getName(), "-prj", project.toString()));
		command.addAll(List.of(options));
		// Standard error is discarded and standard output is read to the end before waiting, so
		// the child cannot block on a full pipe.
		final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor returns false if the child is still running after two minutes, which fails the
		// test.
		assertTrue(process.waitFor(2, TimeUnit.MINUTES));
		// The exit code comes first on its own line, so callers check it with startsWith.
		return process.exitValue() + "\n" + out;
	}

	@Test
	public void subscriptsOfEachLanguageAreTested() throws Exception {
		final Path project = SampleProject.copy();
		final Path classes = Files.createTempDirectory("ats-subscripts-");
		// Every .java file under src/main/java is compiled into the temporary folder; run returns
		// 0 on success. Files.walk sits in try-with-resources so its directory handles are closed.
		try (Stream<Path> sources = Files.walk(project.resolve("src/main/java"))) {
			final List<String> args = new ArrayList<>(List.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path")));
			sources.filter(f -> f.toString().endsWith(".java")).forEach(f -> args.add(f.toString()));
			assertEquals(ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])), 0);
		}
		final Path report = project.resolve("target/unit");
		final Path json = project.resolve("target/unit.json");

		final String out = unitTests(project, classes, "-report", report.toString(), "-json", json.toString());
		// One case fails, so the runner exits with its failure code.
		assertTrue(out.startsWith(SubscriptUnitTests.EXIT_FAILED + "\n"), out);
		assertTrue(out.contains("PASSED\tjava://subscripts.Sum:9\t2.5, \"0.5\" => 3.0"), out);
		assertTrue(out.contains("PASSED\tjava://subscripts.Sum:10\tone, 1 => !error"), out);
		assertTrue(out.contains("PASSED\tjs://subscripts.concat:4\t\"x y\", z => x y-z"), out);
		assertTrue(out.contains("SKIPPED\tjs://subscripts.title:3"), out);
		assertTrue(out.contains("ERROR\tjs://subscripts.title:4\tSample form\tmalformed @test line"), out);
		assertTrue(out.contains("PASSED\tpy://subscripts.upper:4\t=> !error"), out);
		assertTrue(out.contains("FAILED\tpy://subscripts.upper:5\tabc => abc, 3\texpected [abc, 3], returned [ABC, 3]"), out);
		// 9 + 2 + 1 = 12. The "2 failed" of the summary covers the FAILED line and the
		// malformed-line ERROR, which the XML report splits into failures="1" and errors="1".
		assertTrue(out.contains("12 tests, 9 passed, 2 failed, 1 skipped, in 4 subscripts"), out);
		assertTrue(Files.readString(report.resolve("TEST-ats-subscripts.xml")).contains("tests=\"12\" failures=\"1\" errors=\"1\" skipped=\"1\""));
		assertTrue(Files.readString(json).contains("\"script\": \"py://subscripts.upper\""));

		// -only limits the run to one file: concat's three cases all pass, so the exit code is 0.
		final String only = unitTests(project, classes, "-only", project.resolve("src/main/javascript/subscripts/concat.js").toString());
		assertTrue(only.startsWith("0\n") && only.contains("3 tests, 3 passed, 0 failed, 0 skipped, in 1 subscripts"), only);
	}

	@Test(timeOut = 180_000)
	public void scriptGetsTheValuesReturnedByEachLanguage() throws Exception {
		final Path folder = SampleProject.copy();
		// the Python subscript writes more to its standard error than a pipe holds
		final Path upper = folder.resolve("src/main/python/subscripts/upper.py");
		// The noise is prepended so the rest of the subscript runs unchanged; the run must still
		// end within the 180-second timeout.
		Files.writeString(upper, "import sys\nsys.stderr.write('warning\\n' * 20000)\n" + Files.readString(upper));
		final HttpServer server = SampleProject.serve();
		try {
			final Path suite = folder.resolve("src/exec/subscripts.xml");
			// The suite's fixed address is replaced with the URL of the live server.
			Files.writeString(suite, Files.readString(suite).replace("http://127.0.0.1:8765/", SampleProject.url(server)));
			final Project project = Project.getProjectData(folder.toFile(), null, null);
			// Sum(2, 3) = 5, concat gives 5-x, upper gives 5-X and 3: the page must show "5-X has 3 letters"
			assertEquals(ATS.run(project, ATS.compile(project, ATS.generate(project)), List.of(suite.toString())), 0);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void valuesAreTheSameModuloTrailingZeros() {
		// Numeric values compare by value, so "3" equals "3.00"; other values compare as exact
		// strings.
		assertTrue(SubscriptUnitTests.sameValues(List.of("3", "abc"), List.of("3.00", "abc")));
		// Surrounding spaces and exponent notation are accepted: " 1e1" equals "10".
		assertTrue(SubscriptUnitTests.sameValues(List.of(" 1e1"), List.of("10")));
		assertFalse(SubscriptUnitTests.sameValues(List.of("3"), List.of("3.01")));
		assertFalse(SubscriptUnitTests.sameValues(List.of("ABC"), List.of("abc")));
		// Lists of different lengths differ, even when the extra value is empty.
		assertFalse(SubscriptUnitTests.sameValues(List.of("3"), List.of("3", "")));
	}

	@Test
	public void caseLinesSplitParametersAndResults() {
		// "code();" has no @test and yields no case. The prefixes " * ", "# " and "// " are all
		// accepted, and the case lines are numbered from 1.
		final List<SubscriptUnitTests.TestCase> cases = SubscriptUnitTests.readCases(String.join("\n",
				"code();",
				" * @test 1, \"a, b\", \"q\\\"x\" => r=>s, \"t => u\"",
				"# @test => !ERROR: refused",
				"// @test no arrow"));
		assertEquals(cases.size(), 3);
		assertEquals(cases.get(0).line, 2);
		// Commas inside quotes stay in the value, the quotes are removed, and \" becomes a plain
		// quote.
		assertEquals(cases.get(0).parameters, List.of("1", "a, b", "q\"x"));
		// Only the first arrow outside quotes separates parameters from results; "r=>s" stays one
		// value.
		assertEquals(cases.get(0).expected, List.of("r=>s", "t => u"));
		// "!ERROR" in upper case still marks an expected error, and nothing before the arrow gives
		// an empty parameter list.
		assertTrue(cases.get(1).errorExpected);
		assertEquals(cases.get(1).parameters, List.of());
		// A line with no arrow still yields a case.
		assertFalse(cases.get(2).text.contains("=>"));
	}
}
