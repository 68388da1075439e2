package com.ats;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.testng.annotations.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DashboardAndTreeTest {

	@Test
	public void dashboardShowsTheFiguresOfTheProject() throws Exception {
		final Path out = Files.createTempDirectory("ats-dashboard-");
		// The summary row shows the average actions per script, 31 / 5 = 6.2, so any change to
		// either count changes three cells.
		assertTrue(ProjectDashboard.generate(SampleProject.folder().toFile(), out));

		final String html = Files.readString(out.resolve(ProjectDashboard.DASHBOARD_FILE_NAME));
		assertTrue(html.contains("com.example:sample:1.0.0"));
		// 5 scripts, 31 actions, 9 calls, in the summary table
		assertTrue(html.contains("Total</td><td><strong>5</strong></td><td><strong>31</strong></td><td><strong>6.2</strong></td><td><strong>9</strong>"));
		assertTrue(html.contains("Alice Martin") && html.contains("Bob Stone"));
		// the three bare LI locators are fragile, not attributes: 8 of 11
		assertTrue(html.contains("72% by attribute"));
	}

	@Test
	public void dashboardFollowsTheLiveCallsBetweenScripts() throws Exception {
		final Path folder = SampleProject.copy();
		// APPEND keeps the suite's own call. The new lines add a commented-out call and a call to
		// a script the project lacks, and neither may count as coverage.
		Files.writeString(folder.resolve("src/main/ats/main/Subscripts.ats"), "// callscript -> main.FullJourney\ncallscript -> main.Missing\n", StandardOpenOption.APPEND);
		// The dashboard is written into the copy itself, because this test changes the project's
		// files.
		assertTrue(ProjectDashboard.generate(folder.toFile(), folder));
		// the suite covers its own script: not the disabled call, the java, js and py subscripts, nor a script the project lacks
		final String html = Files.readString(folder.resolve(ProjectDashboard.DASHBOARD_FILE_NAME));
		// One script out of the project's five is covered: 1 / 5 = 20%.
		assertTrue(html.contains("<tr><td>subscripts</td><td>1</td><td>1</td><td>20%</td>"));
	}

	@Test
	public void dashboardRefusesAFolderThatIsNoProject() throws Exception {
		final Path folder = Files.createTempDirectory("ats-none-");
		// A folder with no project gives false, and the next assertion checks that no dashboard
		// file is left behind.
		assertFalse(ProjectDashboard.generate(folder.toFile(), folder));
		assertFalse(Files.exists(folder.resolve(ProjectDashboard.DASHBOARD_FILE_NAME)));
	}

	@Test
	public void treeShowsTheCallsWithTheirFlagsAndData() throws Exception {
		// The tree is returned as a JSON string, and the assertions rely on the order of the roots
		// and of their calls.
		final JsonArray roots = JsonParser.parseString(ScriptTree.generate(SampleProject.folder().toFile())).getAsJsonArray();
		assertEquals(roots.size(), 3);
		final JsonObject full = roots.get(1).getAsJsonObject();
		assertEquals(full.get("n").getAsString(), "FullJourney");

		final JsonArray calls = full.getAsJsonArray("c");
		assertEquals(calls.size(), 4);
		final JsonObject withData = calls.get(1).getAsJsonObject();
		assertEquals(withData.get("df").getAsString(), "assets:///data/rows.csv");
		assertEquals(withData.get("rw").getAsInt(), 2);
		assertTrue(calls.get(2).getAsJsonObject().get("d").getAsBoolean());
		assertEquals(calls.get(3).getAsJsonObject().get("it").getAsString(), "$var(result) = added 2");

		final JsonArray callers = JsonParser.parseString(ScriptTree.listCallers(SampleProject.folder().toFile())).getAsJsonArray();
		assertEquals(callers.size(), 4);
		assertEquals(callers.get(2).getAsJsonObject().get("d").getAsInt(), 4);
	}

	@Test(expectedExceptions = IllegalArgumentException.class)
	public void treeRefusesAFolderThatIsNoProject() throws Exception {
		// The temporary folder is expected to hold no project, so generate must throw instead of
		// returning an empty tree.
		ScriptTree.generate(new File(System.getProperty("java.io.tmpdir")));
	}
}
