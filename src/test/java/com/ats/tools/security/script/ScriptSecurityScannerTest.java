/*
 * Runs ScriptSecurityScanner in a child JVM on the test's class path and judges it only by its
 * exit code and the HTML it writes. The expected codes are 1 when the sample's score misses a
 * threshold of 80, 0 offline at the default threshold, and 2 for a missing folder or no arguments.
 * The second test calls DependencyAuditor.matches directly for library versions on each side of
 * the CVE ranges.
 */
package com.ats.tools.security.script;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.tools.security.BrowserCveDatabase;

public class ScriptSecurityScannerTest {

	private static int scan(String... args) throws Exception {
		final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ScriptSecurityScanner.class.getName()));
		command.addAll(List.of(args));
		// All output is discarded, so a scan shows its result only through its exit code and
		// report file.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(process.waitFor(2, TimeUnit.MINUTES));
		return process.exitValue();
	}

	@Test
	public void scanOfTheSampleReportsSecretRuleAndDependencyFindings() throws Exception {
		final Path project = SampleProject.copy();
		// The report shows a score of 75, below the threshold of 80 given here, hence exit code 1.
		assertEquals(scan(project.toString(), "--threshold=80"), 1);
		final String html = Files.readString(project.resolve("target/script-security-report.html"), StandardCharsets.UTF_8);
		assertTrue(html.contains("secret-url-credentials") && html.contains("py-eval") && html.contains("dependency-vulnerable"), html);
		assertTrue(html.contains("CVE-2023-32681") && html.contains("src/main/python/requirements.txt"));
		assertTrue(html.contains("<div class=\"score-num\">75</div>"), "score");

		// the bundled snapshot answers offline too, and 75 passes the default threshold
		final Path out = project.resolve("offline.html");
		// --out writes the report to the given path instead of the default file under target.
		assertEquals(scan(project.toString(), "--offline", "--out=" + out), 0);
		assertTrue(Files.readString(out).contains("CVE-2023-32681"));
		// A project folder that does not exist and an empty argument list both give exit code 2.
		assertEquals(scan(project.resolve("missing").toString()), 2);
		assertEquals(scan(), 2);
	}

	private static List<String> ids(String library, String version) {
		// Sorting makes the comparison independent of the order in which matches returns its
		// entries.
		return DependencyAuditor.matches(library, version).stream().map(BrowserCveDatabase.CveEntry::id).sorted().toList();
	}

	@Test
	public void dependencyVersionsMatchWithinTheBoundsOfEachCve() {
		assertEquals(ids("requests", "2.2.1"), List.of("CVE-2018-18074"));
		// requests 2.3.0 falls in both ranges, while 2.2.1 and 2.20.0 fall in one each and 2.31.0
		// in neither.
		assertEquals(ids("requests", "2.3.0"), List.of("CVE-2018-18074", "CVE-2023-32681"));
		assertEquals(ids("requests", "2.20.0"), List.of("CVE-2023-32681"));
		assertEquals(ids("requests", "2.31.0"), List.of());
		assertEquals(ids("lodash", "4.17.11"), List.of("CVE-2019-10744", "CVE-2021-23337"));
		assertEquals(ids("lodash", "4.17.21"), List.of());
		assertEquals(ids("commons-text", "1.4"), List.of());
		// Commons_Text still matches the entry for commons-text, so library names are compared
		// after their case and separators are normalised.
		assertEquals(ids("Commons_Text", "1.9"), List.of("CVE-2022-42889"));
		assertEquals(ids("commons-text", "1.10.0"), List.of());
	}
}
