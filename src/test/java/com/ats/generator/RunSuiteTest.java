package com.ats.generator;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.script.Project;
import com.sun.net.httpserver.HttpServer;

public class RunSuiteTest {

	@Test
	public void suiteOfTheSampleRunsItsScriptsInChromium() throws Exception {
		final Path folder = SampleProject.copy();
		final HttpServer server = SampleProject.serve();
		try {
			final Path suite = folder.resolve("src/exec/suite.xml");
			Files.writeString(suite, Files.readString(suite).replace("http://127.0.0.1:8765/", SampleProject.url(server)));
			// the rows come from a JSON file whose second object gives its keys in another order
			Files.writeString(folder.resolve("src/assets/data/rows.json"), "[{\"name\":\"Ann\",\"choice\":\"One\"},{\"choice\":\"Two\",\"name\":\"Bob\"}]");
			final Path journey = folder.resolve("src/main/ats/main/FullJourney.ats");
			Files.writeString(journey, Files.readString(journey).replace("rows.csv", "rows.json"));

			final Project project = Project.getProjectData(folder.toFile(), null, null);
			final Path classes = ATS.compile(project, ATS.generate(project));
			// one script of the sample fails on purpose
			assertEquals(ATS.run(project, classes, List.of(suite.toString())), 1);
		} finally {
			server.stop(0);
		}
		final String results = Files.readString(folder.resolve("target/testng-output/testng-results.xml"));
		assertTrue(results.contains("total=\"2\" passed=\"1\" failed=\"1\""), results);
		// the passing journey ran its called script once per row of its data file
		assertTrue(results.matches("(?s).*<class name=\"main.FullJourney\">\\s*<test-method [^>]*status=\"PASS\".*"), results);
		assertTrue(Files.readString(folder.resolve("target/ats-suites.json")).contains("\"name\":\"suite\""));
	}
}
