/*
 * Covers the reporting chain from several sides. The first test runs the whole sample suite
 * against a local server with a higher report level and the validation report switched on. It then
 * checks the HTML, validation, summary, recording and overview files under target. Three tests
 * write actions.xml files by hand through recorded and action and feed them to
 * ReportContextExecutionReader and CampaignReportGenerator with different ReportSettings. One test
 * writes a VisualAction in AMF3 form and reads it back, and one checks which report level writes
 * an .atsv recording.
 */
package com.ats.tools.report;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.Map;

import org.testng.annotations.Test;

import com.ats.AtsSingleton;
import com.ats.SampleProject;
import com.ats.executor.ActionStatus;
import com.ats.generator.ATS;
import com.ats.recorder.VisualAction;
import com.ats.recorder.VisualRecorder;
import com.ats.script.Project;
import com.ats.script.actions.Action;
import com.ats.tools.report.context.reader.ReportContextExecutionReader;
import com.ats.tools.report.generators.CampaignReportGenerator;
import com.ats.tools.report.models.ReportItem;
import com.ats.tools.report.models.ReportSettings;
import com.ats.tools.report.models.ReportSummary;
import com.ats.tools.report.models.TestSummary;
import com.sun.net.httpserver.HttpServer;

public class HtmlReportTest {

	@Test
	public void runOfTheSampleSuiteWritesItsReports() throws Exception {
		final Path folder = SampleProject.copy();
		final Path properties = folder.resolve(".atsProjectProperties");
		// a group whose colour has no style of its own is drawn in the default style
		Files.writeString(properties, Files.readString(properties).replace("color=\"blue\"", "color=\"brown\"").replace("</atsProject>",
				"<report><property name=\"ats-report\" value=\"3\"/><property name=\"validation-report\" value=\"true\"/></report></atsProject>"));
		// Adding headless to the chrome channel of FullJourney makes the report show the
		// opt-headless option checked below.
		final Path journey = folder.resolve("src/main/ats/main/FullJourney.ats");
		Files.writeString(journey, Files.readString(journey).replace("chrome", "chrome -> headless"));
		final HttpServer server = SampleProject.serve();
		try {
			final Path suite = folder.resolve("src/exec/suite.xml");
			// The fixed address in the suite is replaced by the live server's, and replace puts
			// the ats.cve.check parameter before every test element.
			Files.writeString(suite, Files.readString(suite).replace("http://127.0.0.1:8765/", SampleProject.url(server))
					.replace("<test ", "<parameter name=\"ats.cve.check\" value=\"true\"/><test "));
			final Project project = Project.getProjectData(folder.toFile(), null, null);
			// The run's return value is not checked, since FailingJourney fails on purpose; the
			// assertions read the files the run leaves.
			ATS.run(project, ATS.compile(project, ATS.generate(project)), List.of(suite.toString()));
		} finally {
			server.stop(0);
		}
		final Path target = folder.resolve("target");
		final String report = Files.readString(target.resolve("ats-report.html"));
		assertTrue(report.contains("main.FullJourney") && report.contains("main.FailingJourney"), report);
		// the failed assertion is the 4th action of its script, on line 14 of its file
		assertTrue(report.contains("main.FailingJourney.ats:14</span> [-8] 2 element(s) found, expected = 5"), report);
		// each call's row comes before the actions it ran, which often started in the same millisecond
		final String rows = Pattern.compile("action-line'>([^<]+)<").matcher(report).results().map(r -> r.group(1)).collect(Collectors.joining(" "));
		final String row = "checks.CheckRow.ats:11 forms.FillForm.ats:16 forms.FillForm.ats:17 forms.FillForm.ats:18 forms.FillForm.ats:19 forms.FillForm.ats:20 checks.CheckRow.ats:12 ";
		assertTrue(rows.contains("main.FullJourney.ats:16 " + row + row + "main.FullJourney.ats:17 main.FullJourney.ats:19 " + row + "main.FullJourney.ats:20")
				&& rows.contains("main.FailingJourney.ats:13 forms.FillForm.ats:16"), rows);
		// Base64 PNG data means images are embedded in the report itself.
		assertTrue(report.contains("data:image/png;base64,"));
		// the channel cell shows the started browser's version, its options and its CVE count
		assertTrue(report.contains("opt-on opt-headless") && Pattern.compile("env-version\">\\d+\\.").matcher(report).find() && Pattern.compile("cve-db-info\">\\d+ match").matcher(report).find());
		// its "See full list" link opens the overview embedded in the report
		assertTrue(report.contains("<script id=\"ats-overview-full\""));
		assertTrue(Files.readString(target.resolve("ats-validation-report.html")).contains("main.FailingJourney.ats:14"));
		assertTrue(Files.readString(target.resolve("ats-summary-report.html")).contains("FailingJourney"));
		// Report level 3 makes the run write an .atsv recording for each test.
		assertTrue(Files.size(target.resolve("suite/main.FailingJourney.atsv")) > 0);
		// the overview counts the scripts of every folder of the project and the suite that ran
		assertTrue(Files.readString(target.resolve("ats-overview.json")).matches("(?s).*\"totalScripts\":5,\"executedSuites\":1,.*"));
	}

	@Test
	public void visualActionWithImagesComesBackFromItsAmf3Form() throws Exception {
		// The status names only a script and a line, with null as its first argument; no element
		// is set, and it comes back as null.
		final Action action = new Action();
		action.setStatus(new ActionStatus(null, "forms.FillForm", 3));
		// The second argument is the time line that getTimeLine returns after reading.
		final VisualAction written = new VisualAction(action, 1_765_000_000_123L);
		written.addImage(new byte[] { 1, 2, 3 });
		written.addImage(new byte[300]);

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same action is written twice, so the reader has to find where the first ends, images
		// included, and the second starts.
		try (AMF3Encoder encoder = new AMF3Encoder(out)) {
			encoder.write(written);
			encoder.write(written);
		}
		final List<Object> read = new ArrayList<>();
		try (AMF3StreamWriter reader = new AMF3StreamWriter(new ByteArrayInputStream(out.toByteArray()))) {
			// Each decoded object is handed to the callback in stream order.
			reader.readAndProcessStream(read::add);
		}
		assertEquals(read.size(), 2);
		// actions follow one another in the stream
		final VisualAction back = (VisualAction) read.get(1);
		assertEquals(back.getScript(), "forms.FillForm");
		assertEquals(back.getLine(), 3);
		assertEquals(back.getTimeLine(), Long.valueOf(1_765_000_000_123L));
		assertEquals(back.getImageType(), "png");
		assertNull(back.getElement());
		assertEquals(back.getImages().size(), 2);
		// TestNG's assertEquals on byte arrays compares their contents, not their identity.
		assertEquals(back.getImages().get(0), new byte[] { 1, 2, 3 });
		assertEquals(back.getImages().get(1).length, 300);
	}

	@Test
	public void readerCountsTheRecordedTestsAndSplitsThemIntoTwoReports() throws Exception {
		final Path target = SampleProject.copy().resolve("target");
		final Path suite = Files.createDirectories(target.resolve("sample"));
		// The suites file lists one suite named sample with reporting on; its folder under target
		// holds one _xml folder per test.
		Files.writeString(target.resolve("ats-suites.json"), "{\"suites\":[{\"name\":\"sample\",\"suitesFile\":\"x\",\"noSuiteLaunch\":false,\"reporting\":true}]}");
		// FullJourney passes with two actions and FailingJourney fails with one, which gives 2
		// executed, 1 passed, 1 failed and 3 actions below.
		recorded(suite, "main.FullJourney", true, 1000, action("main.FullJourney", 1, 1001, true) + action("main.FullJourney", 2, 1002, true));
		recorded(suite, "main.FailingJourney", false, 2000, action("main.FailingJourney", 3, 2001, false));

		// With PASS_FAIL_REPORTS the generator writes separate pass and fail files and no
		// ats-report.html.
		final ReportContextExecutionReader reader = ReportContextExecutionReader.buildBasedOnSettings(
				new ReportSettings(target, target.resolve("ats-suites.json"), 1, false, false, false, true, ReportSettings.SplitReport.PASS_FAIL_REPORTS, false), new ReportItem());
		final ReportSummary summary = reader.getReportContextExecution().project().getReportSummary();
		assertEquals(summary.executedTestsCount(), 2);
		assertEquals(summary.passedTestsCount(), 1);
		assertEquals(summary.failedTestsCount(), 1);
		assertEquals(summary.executedActionsCount(), 3);
		assertEquals(summary.failedSuitesCount(), 1);
		// The summaries list FailingJourney at index 1, after FullJourney.
		final TestSummary failed = reader.getReportContextExecution().project().getSuites().getFirst().getSuiteInfo().getSummaries().get(1);
		assertEquals(failed.getTestName(), "main.FailingJourney");
		// rank 3 of FailingJourney is its assertion, line 14 of the file
		assertEquals(failed.getErrorLine(), "14");
		// The error text is the message element that action writes for a failing action.
		assertEquals(failed.getError(), "not found");

		new CampaignReportGenerator(reader).generateSuitsHtmlReports();
		assertFalse(Files.exists(target.resolve("ats-report.html")));
		final String fail = Files.readString(target.resolve("ats-report-fail.html"));
		assertTrue(fail.contains("Execution report - failed tests") && fail.contains("main.FailingJourney-sample") && !fail.contains("main.FullJourney-sample"));
		assertTrue(Files.readString(target.resolve("ats-report-pass.html")).contains("<div>Tests: 1 executed, 1 Passed, 0 Failed</div>"));
	}

	@Test
	public void theVisualCheckOfATestShowsInTheReportAndNotInItsValidationCopy() throws Exception {
		final Path target = SampleProject.copy().resolve("target");
		final Path suite = Files.createDirectories(target.resolve("sample"));
		Files.writeString(target.resolve("ats-suites.json"), "{\"suites\":[{\"name\":\"sample\",\"suitesFile\":\"x\",\"noSuiteLaunch\":false,\"reporting\":true}]}");
		recorded(suite, "main.FullJourney", true, 1000, action("main.FullJourney", 1, 1001, true));
		// The visual-check file sits beside the test's _xml folder and is named after the test.
		// Its alert's timeLine 1001 matches the test's one action, which gives the anchor id
		// ats-vc-main_FullJourney-1001, with the dot of the test name turned into an underscore.
		Files.writeString(suite.resolve("main.FullJourney_ai-visual.json"), "{\"test\":\"main.FullJourney\",\"screens\":1,\"alerts\":[{\"timeLine\":1001,"
				+ "\"line\":1,\"script\":\"main.FullJourney\",\"category\":\"text\",\"severity\":\"high\",\"message\":\"cut label\"}]}");
		// MAIN_REPORT keeps a single ats-report.html; a validation copy is also written, and it
		// must not contain the alert.
		new CampaignReportGenerator(ReportContextExecutionReader.buildBasedOnSettings(new ReportSettings(target, target.resolve("ats-suites.json"), 1, true, false, false, true,
				ReportSettings.SplitReport.MAIN_REPORT, false), new ReportItem())).generateSuitsHtmlReports();
		// the banner in the test's title, the alert on its action
		final String report = Files.readString(target.resolve("ats-report.html"));
		assertTrue(report.contains("1 visual alert(s) on 1 screen(s)") && report.contains("id='ats-vc-main_FullJourney-1001'"), report);
		assertFalse(Files.readString(target.resolve("ats-validation-report.html")).contains("cut label"));
	}

	@Test
	public void onlyTheScreenshotLevelRecordsTheScreens() throws Exception {
		final Path output = Files.createTempDirectory("ats-level-");
		// The output folder lives in a shared singleton, so it is saved here and restored in
		// finally for the tests that run after this one.
		final Path before = AtsSingleton.getInstance().getAtsOutputFolder();
		AtsSingleton.getInstance().setAtsOutputFolder(output);
		try {
			// Each recorder is finished at once with no actions; level 2 writes only actions.xml,
			// level 3 also the .atsv file.
			VisualRecorder.start("main.Detailed", "levels", Map.of("ats-report", "2")).finish(true);
			VisualRecorder.start("main.Screens", "levels", Map.of("ats-report", "3")).finish(true);
		} finally {
			AtsSingleton.getInstance().setAtsOutputFolder(before);
		}
		assertTrue(Files.isRegularFile(output.resolve("levels/main.Detailed_xml/actions.xml")));
		assertFalse(Files.exists(output.resolve("levels/main.Detailed.atsv")));
		assertTrue(Files.isRegularFile(output.resolve("levels/main.Screens.atsv")));
	}

	/**
	 * Writes one test's actions.xml under suite/<test>_xml with the given start time and pass flag
	 * and a fixed 500 ms duration.
	 */
	private static void recorded(Path suite, String test, boolean passed, long started, String actions) throws Exception {
		Files.writeString(Files.createDirectories(suite.resolve(test + "_xml")).resolve("actions.xml"), "<test name=\"" + test + "\" suite=\"sample\" started=\"" + started
				+ "\" duration=\"500\" passed=\"" + passed + "\"><actions>" + actions + "</actions></test>");
	}

	/**
	 * Builds one ActionAssertCount element lasting 10 ms: a passing one has error 0 and no
	 * message, a failing one error -8 and the message "not found".
	 */
	private static String action(String script, int line, long timeLine, boolean passed) {
		return "<action type=\"ActionAssertCount\"><script>" + script + "</script><line>" + line + "</line><timeLine>" + timeLine
				+ "</timeLine><duration>10</duration><passed>" + passed + "</passed><error>" + (passed ? "0" : "-8") + "</error>"
				+ (passed ? "" : "<message>not found</message>") + "</action>";
	}
}
