/*
 * Runs the RGAA and security audit actions on the sample page in a Chrome channel opened once
 * before the class. The tests then check scores, verdicts and how the results JSON feeds
 * AuditScores. The run helper executes an action and parses its results. The last test needs no
 * browser: it builds actions on a separate script and sets their issue, passed and open lists
 * directly to exercise threshold sources and coverage. The channels and the server are closed
 * after the class even when a test fails.
 */
package com.ats.script.actions;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import com.ats.SampleProject;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.script.actions.condition.ExecuteOptions;
import com.ats.tools.logger.ExecutionLogger;
import com.ats.tools.report.audit.AuditScores;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public class AuditActionsTest {

	/**
	 * Shared by the browser tests; every action in them runs on the channel started in openPage.
	 */
	private final ActionTestScript script = new ActionTestScript(new ExecutionLogger());
	private HttpServer server;

	@BeforeClass
	public void openPage() throws Exception {
		server = SampleProject.serve();
		final ActionStatus status = new ActionStatus();
		script.startChannel(status, "audit", "chrome", new ArrayList<>());
		// A failed channel start stops the class setup and reports the channel's message.
		assertTrue(status.isPassed(), status.getMessage());
		script.getCurrentChannel().getDriverEngine().getAtsRemoteDriver().get(SampleProject.url(server));
	}

	@AfterClass(alwaysRun = true)
	public void close() {
		script.closeChannels();
		server.stop(0);
	}

	private JsonObject run(ActionAssertUsingAI action) {
		action.execute(script, "audit.Audit", 2, 0);
		// The results JSON is read only after execute has filled it.
		return JsonParser.parseString(action.getResultsJson()).getAsJsonObject();
	}

	@Test
	public void rgaaScoresTheTestsOfItsProfiles() {
		final ActionAssertRgaa action = new ActionAssertRgaa(script, new ExecuteOptions("threshold = 50"), 1, "semantic, visual");
		final JsonObject json = run(action);
		// the page has a title, unique ids and readable text, but no language
		assertEquals(action.getScore(), 75);
		assertTrue(action.getStatus().isPassed(), action.getStatus().getMessage());
		// In these tests, issue lines start with "!" after the prefix, passed lines with "." and
		// open lines with "?", followed by tab-separated fields.
		assertTrue(json.getAsJsonArray("details").get(0).getAsString().startsWith("RGAA![A]\t8.3.1\t"), json.toString());

		// Registered under a test key, the JSON is counted again by AuditScores as non-conform,
		// conform and open tests.
		AuditScores.execution().add("rgaa-test", AuditScores.RGAA_ACTION, json.toString());
		assertEquals(AuditScores.execution().rgaa("rgaa-test").nonConform(), 1);
		// the contrast, measured by a heuristic, stays to be confirmed
		assertEquals(AuditScores.execution().rgaa("rgaa-test").conform(), 2);
		assertEquals(AuditScores.execution().rgaa("rgaa-test").open(), 1);
	}

	@Test
	public void securityScoresTheDomAndConsoleChecks() {
		final ActionAssertSecurity action = new ActionAssertSecurity(script, new ExecuteOptions("threshold = 60"), 1, "dom, console, http");
		final JsonObject json = run(action);
		assertTrue(action.getStatus().isPassed(), action.getStatus().getMessage());
		// inline handlers and no referrer policy; no network capture on this channel
		assertEquals(action.getIssues().size(), 2, action.getIssues().toString());
		assertEquals(action.getScore(), 66);
		// http is kept in the type list but marked disabled, because this channel captures no
		// network traffic.
		assertEquals(action.getTypesString(), "dom,console,http (disabled)");
		assertFalse(json.get("networkActive").getAsBoolean());
		assertEquals(json.get("thresholdSource").getAsString(), "action");

		AuditScores.execution().add("security-test", AuditScores.SECURITY_ACTION, json.toString());
		assertEquals(AuditScores.execution().securityBySite("security-test").get("127.0.0.1").findings().size(), 2);

		// With level A, only the A checks run; the weaknesses found on this page belong to another
		// level.
		final ActionAssertSecurity levelA = new ActionAssertSecurity(script, new ExecuteOptions("level = A"), 1, "dom");
		run(levelA);
		// the weaknesses found are of level AAA: at level A only the A checks run, and pass
		assertTrue(levelA.getStatus().isPassed(), levelA.getStatus().getMessage());
		assertTrue(levelA.getPassed().stream().allMatch(l -> l.startsWith("SEC.[A]")), levelA.getPassed().toString());
	}

	@Test
	public void thresholdsAndCoverageDecideTheVerdict() {
		// A script with no channel; its test parameters act as the suite settings read by the
		// actions.
		final ActionTestScript ts = new ActionTestScript(new ExecutionLogger());
		ts.getTestParameters().put("ats.security.threshold", "70");
		final ActionAssertSecurity suite = new ActionAssertSecurity(ts, new ExecuteOptions(), 1, "dom");
		// The fields are set directly so the verdict can be computed without running the action.
		suite.testScript = ts;
		suite.issues = List.of("SEC![A]\ta\tx");
		suite.passed = List.of("SEC.[A]\tb\ty", "SEC.[A]\tc\tz");
		// 66 % under the suite's 70
		assertEquals(suite.getAssertThreshold(), 70);
		// A score under the threshold gives -6.
		assertEquals(suite.verdictCode(), -6);
		// The threshold comes from the suite parameter because the action sets none.
		assertEquals(suite.source("threshold", "ats.security.threshold"), "suite");
		// the action's own threshold wins over the suite's
		final ActionAssertSecurity action = new ActionAssertSecurity(ts, new ExecuteOptions("threshold = 60"), 1, "dom");
		action.testScript = ts;
		action.issues = suite.issues;
		action.passed = suite.passed;
		// The same 2 passed out of 3 reaches the action's 60, so the verdict is 0.
		assertEquals(action.verdictCode(), 0);

		final ActionAssertRgaa rgaa = new ActionAssertRgaa(ts, new ExecuteOptions(), 1, "");
		rgaa.testScript = ts;
		rgaa.issues = List.of("RGAA![A]\t8.3.1\tm");
		rgaa.passed = List.of();
		rgaa.open = List.of("RGAA?[A]\t1.1.1\tm", "RGAA?[A]\t2.1.1\tm");
		// one concluded test out of three: not judged, whatever the score
		assertEquals(rgaa.getInsufficientCoverage(), new int[] { 1, 3 });
		assertEquals(rgaa.verdictCode(), 0);
		// With one open test left, coverage no longer blocks judgement, so the score decides and
		// gives -6.
		rgaa.open = List.of("RGAA?[A]\t1.1.1\tm");
		assertNull(rgaa.getInsufficientCoverage());
		assertEquals(rgaa.verdictCode(), -6);
	}
}
