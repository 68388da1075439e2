/*
 * Builds the report model from what a run recorded on disk. buildBasedOnSettings reads the
 * project, then the suites file with Gson, then the action XML of every test under each suite's
 * folder, and assembles an HtmlReportProject by filling a JsonObject and converting it with Gson,
 * so the property names written here must match the model's fields. The reader keeps each suite's
 * tests by suite name in start order, and getTests returns them. split derives a second reader
 * holding only the passed or failed tests, reusing this one's project data. While one build runs,
 * the .ats source of each script is read once and cached.
 */
package com.ats.tools.report.context.reader;

import com.ats.executor.NetworkRecording;
import com.ats.executor.visualcheck.VisualCheckResult;
import com.ats.recorder.VisualAction;
import com.ats.recorder.VisualRecorder;
import com.ats.script.Project;
import com.ats.script.ScriptHeader;
import com.ats.tools.Utils;
import com.ats.tools.report.AMF3StreamWriter;
import com.ats.tools.report.Constants;
import com.ats.tools.report.SuitesReport;
import com.ats.tools.report.SuitesReportItem;
import com.ats.tools.report.filters.ContentFilter;
import com.ats.tools.report.models.Action;
import com.ats.tools.report.models.ExecutionGroup;
import com.ats.tools.report.models.HtmlReportProject;
import com.ats.tools.report.models.Properties;
import com.ats.tools.report.models.ReportContextExecution;
import com.ats.tools.report.models.ReportDurationData;
import com.ats.tools.report.models.ReportItem;
import com.ats.tools.report.models.ReportSettings;
import com.ats.tools.report.models.ReportSummary;
import com.ats.tools.report.models.Suite;
import com.ats.tools.report.models.SuiteSummary;
import com.ats.tools.report.models.TestInfo;
import com.ats.tools.report.models.TestSummary;
import com.ats.tools.report.utils.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads what a run recorded into the model of the reports: the project from its properties, the
 * suites from the suites file of the run, and for each suite the tests recorded in its folder of the
 * output folder (their actions, and the screenshots of their visual recording when there is one),
 * with the summaries and durations they give.
 */
public class ReportContextExecutionReader {

	/**
	 * Shared by every conversion: each model object is built as a JsonObject and read back into
	 * its class through this instance.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * An inline SVG logo for the project JSON; the watermark beside it is left empty.
	 */
	private static final String DEFAULT_LOGO = "<svg width='48' height='48' viewBox='0 0 48 48'><rect width='48' height='48' rx='8' fill='#3498db'/>"
			+ "<text x='24' y='30' font-size='15' font-family='Arial' font-weight='bold' fill='#fff' text-anchor='middle'>ATS</text></svg>";

	/**
	 * One recorded action with what the report shows beside it.
	 *
	 * @param atsLine  line of the action in its .ats file, its rank when the file is not found
	 * @param mediaSrc its screenshot as a "data:" address, null when none
	 */
	public record ReportAction(Action action, int atsLine, long timeLine, long duration, String message, String mediaSrc) {
	}

	/**
	 * One recorded test, its actions in the order they started, the parameters of its suite, by
	 * channel that recorded its traffic, its network declarations, and what its AI visual check
	 * returned (null when it did not run).
	 */
	public record ReportTest(TestInfo info, TestSummary summary, List<ReportAction> actions, Map<String, String> parameters, Map<String, NetworkDeclarations> network,
			VisualCheckResult visual) {
	}

	/** The network declarations of a test as {@link VisualRecorder#network} recorded them for a channel. */
	public record NetworkDeclarations(List<String[]> rules, List<String[]> checks, List<String[]> variables) {
	}

	private final ReportContextExecution context;
	/**
	 * Suite name to its tests, in the order the suites file first lists each suite.
	 */
	private final Map<String, List<ReportTest>> tests;

	private ReportContextExecutionReader(ReportContextExecution context, Map<String, List<ReportTest>> tests) {
		this.context = context;
		this.tests = tests;
	}

	public ReportContextExecution getReportContextExecution() {
		return context;
	}

	/** The tests of a suite, in the order they started. */
	public List<ReportTest> getTests(Suite suite) {
		// A suite whose name was never read gets an empty list, never null.
		return tests.getOrDefault(suite.getName(), List.of());
	}

	public static ReportContextExecutionReader buildBasedOnSettings(ReportSettings settings, ReportItem item) throws IOException {
		// The project folder is the parent of the output folder. The path is made absolute first,
		// so an output folder given as a single relative name still has a parent.
		final Path projectFolder = settings.outputFolder().toAbsolutePath().getParent();
		final Project project = Project.getProjectData(projectFolder.toFile(), null, null);
		// This cache is shared by all suites of this build, so a script used by several tests or
		// suites is read from disk once.
		final Map<String, ScriptSource> sources = new HashMap<>();

		final SuitesReport suitesReport;
		try (Reader reader = Files.newBufferedReader(settings.jsonSuiteFile())) {
			suitesReport = GSON.fromJson(reader, SuitesReport.class);
		}
		final Map<String, List<ReportTest>> tests = new LinkedHashMap<>();
		final List<Suite> suites = new ArrayList<>();
		for (SuitesReportItem suiteItem : suitesReport.suites) {
			// A suite listed twice in the suites file is read only once; its first entry sets its
			// place in the order.
			if (!tests.containsKey(suiteItem.getName())) {
				// A suite's tests are recorded in the output-folder subfolder that bears the
				// suite's name.
				final List<ReportTest> suiteTests = readTests(settings.outputFolder().resolve(suiteItem.getName()), project, sources);
				tests.put(suiteItem.getName(), suiteTests);
				suites.add(suite(suiteItem.getName(), suiteTests));
			}
		}

		// The execution starts at the earliest suite start above zero. A suite without tests has
		// start 0, so it is skipped. If no suite has a start, the current time is used.
		final long started = suites.stream().mapToLong(Suite::getStarted).filter(s -> s > 0).min().orElse(System.currentTimeMillis());
		final JsonObject json = new JsonObject();
		json.addProperty("logo", DEFAULT_LOGO);
		json.addProperty("watermark", "");
		json.addProperty("projectId", project.getDomain() + "." + project.getName());
		// A name-based UUID of the project's GAV, so the same project always gets the same UUID.
		json.addProperty("projectUuid", UUID.nameUUIDFromBytes(project.getGav().getBytes(StandardCharsets.UTF_8)).toString());
		json.addProperty("projectName", project.getName());
		json.addProperty("projectVersion", project.getVersion());
		json.addProperty("projectDescription", project.getDescription());
		json.addProperty("started", started);
		// Formatted in the JVM's default time zone.
		json.addProperty("startedFormatted", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(started)));
		json.add("properties", GSON.toJsonTree(new Properties(groups(project), List.of(), project.getVariables())));
		json.add("reportSummary", GSON.toJsonTree(summary(suites, tests, started)));
		json.add("suites", GSON.toJsonTree(suites));
		// Gson fills HtmlReportProject from the JSON above, so each property name must match one
		// of its fields.
		final HtmlReportProject reportProject = GSON.fromJson(json, HtmlReportProject.class);

		// storage(null) means this is not a split report. The three report file names are fixed
		// here.
		return new ReportContextExecutionReader(new ReportContextExecution(reportProject, settings, storage(null),
				new ReportContextExecution.ReportFileNames("ats-report.html", "ats-validation-report.html", "ats-summary-report.html"), item,
				new ContentFilter(settings.hideDurations())), tests);
	}

	/**
	 * The reader of the split report of the tests that passed ("pass") or failed ("fail"): the suites
	 * with such tests, holding only them, written as an execution report of its own beside where the
	 * execution report goes.
	 */
	public ReportContextExecutionReader split(String name) {
		final Map<String, List<ReportTest>> kept = new LinkedHashMap<>();
		// For "fail", a test is kept when its status is "0". For any other name, "pass" included,
		// it is kept when its status is anything else.
		tests.forEach((suite, list) -> kept.put(suite, list.stream().filter(t -> "fail".equals(name) == Constants.Status.FAIL.getValue().equals(t.summary().getStatus())).toList()));
		// Suites left with no test are dropped, so they do not appear in the split report.
		kept.values().removeIf(List::isEmpty);
		final List<Suite> suites = kept.entrySet().stream().map(e -> suite(e.getKey(), e.getValue())).toList();
		// Starts from the current project serialized back to JSON, so the logo, properties and
		// start carry over; only the summary and the suites are replaced.
		final JsonObject json = GSON.toJsonTree(context.project()).getAsJsonObject();
		// The execution's own start stays the reference, so the split report's total duration is
		// measured from the start of the whole run, not from its first kept test.
		json.add("reportSummary", GSON.toJsonTree(summary(suites, kept, context.project().getStarted())));
		json.add("suites", GSON.toJsonTree(suites));
		final ReportSettings settings = context.reportSettings();
		// The settings are copied except the fourth argument, set to false, and the split mode,
		// set to MAIN_REPORT. The split name goes into the execution report file name, e.g.
		// "ats-report-fail.html", while the validation and summary names stay as they were.
		return new ReportContextExecutionReader(new ReportContextExecution(GSON.fromJson(json, HtmlReportProject.class),
				new ReportSettings(settings.outputFolder(), settings.jsonSuiteFile(), settings.devReport(), false, settings.hideDurations(), settings.atsvHtmlReport(),
						settings.generateXmlReport(), ReportSettings.SplitReport.MAIN_REPORT, settings.unknown9()), storage(name),
				new ReportContextExecution.ReportFileNames("ats-report-" + name + ".html", context.reportFileNames().validationHtmlReport(), context.reportFileNames().summaryHtmlReport()),
				context.suiteItem(), context.contentFilter()), kept);
	}

	/** What the run stored for the reports: the countries its recorded exchanges reached and the name of a split report. */
	private static ReportContextExecution.ExecutionStorage storage(String split) {
		final JsonObject json = new JsonObject();
		// null for the main report; Gson writes it as a JSON null.
		json.addProperty("reportSplitTypeName", split);
		// The countries are taken from NetworkRecording at the time this is called.
		json.add("networkUsageCountries", GSON.toJsonTree(NetworkRecording.countries()));
		return GSON.fromJson(json, ReportContextExecution.ExecutionStorage.class);
	}

	private static Map<String, ExecutionGroup> groups(Project project) {
		final Map<String, ExecutionGroup> groups = new LinkedHashMap<>();
		// Each group takes its tag, color and description attributes; a missing attribute gives
		// "".
		project.getGroups().forEach((name, attributes) -> groups.put(name, new ExecutionGroup(name, attribute(attributes, "tag"), attribute(attributes, "color"), attribute(attributes, "description"))));
		return groups;
	}

	private static String attribute(org.w3c.dom.NamedNodeMap attributes, String name) {
		final Node node = attributes.getNamedItem(name);
		return node == null ? "" : node.getNodeValue();
	}

	/** The tests recorded in the folder of a suite, in the order they started. */
	private static List<ReportTest> readTests(Path folder, Project project, Map<String, ScriptSource> sources) throws IOException {
		final List<ReportTest> tests = new ArrayList<>();
		// A suite without a folder yields no tests rather than an error.
		if (!Files.isDirectory(folder)) {
			return tests;
		}
		try (Stream<Path> files = Files.list(folder)) {
			// A test is a folder entry whose name ends with XML_FOLDER and that holds an
			// ACTIONS_FILE; an entry without that file is skipped.
			for (Path xml : files.filter(p -> p.getFileName().toString().endsWith(VisualRecorder.XML_FOLDER)).map(p -> p.resolve(VisualRecorder.ACTIONS_FILE)).filter(Files::isRegularFile).toList()) {
				tests.add(readTest(xml, project, sources));
			}
		} catch (Exception e) {
			// A failure in any one test, such as unreadable XML or a bad number, stops the whole
			// suite with an IOException that names its folder.
			throw new IOException("recorded actions not read in " + folder + ": " + e.getMessage(), e);
		}
		// Files.list gives no set order, hence the sort by test start.
		tests.sort(Comparator.comparingLong(t -> t.summary().getStarted()));
		return tests;
	}

	private static ReportTest readTest(Path xml, Project project, Map<String, ScriptSource> sources) throws Exception {
		final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()).getDocumentElement();
		final String testName = root.getAttribute("name");
		// The visual recording is looked for beside the test's XML folder, in the suite folder,
		// named after the test plus the ATSV ending.
		final Map<String, String> images = images(xml.getParent().resolveSibling(testName + VisualRecorder.ATSV));

		final List<ReportAction> actions = new ArrayList<>();
		// getElementsByTagName matches "action" elements at any depth under the root, not only
		// direct children.
		final NodeList list = root.getElementsByTagName("action");
		for (int i = 0; i < list.getLength(); i++) {
			final Element element = (Element) list.item(i);
			final String script = text(element, "script");
			// The recorded line is the action's rank in its script, with 0 as the default; atsLine
			// maps it to a file line below.
			final int line = Utils.string2Int(text(element, "line"), 0);
			// A missing timeLine element gives null, and Long.parseLong throws on it, which stops
			// the suite's reading.
			final long timeLine = Long.parseLong(text(element, "timeLine"));
			final JsonObject action = new JsonObject();
			action.addProperty("type", element.getAttribute("type"));
			action.addProperty("script", script);
			action.addProperty("line", line);
			// An action passes unless its "passed" text is exactly "false"; a missing element
			// counts as a pass.
			action.addProperty("passed", !"false".equals(text(element, "passed")));
			action.addProperty("error", text(element, "error"));
			action.addProperty("value", text(element, "value"));
			action.addProperty("data", text(element, "data"));
			// Only the channel name goes under "channel"; every attribute, and the text of the
			// "cve" child, goes under "appDataJson".
			final Element channel = child(element, "channel");
			if (channel != null) {
				final JsonObject info = new JsonObject();
				info.addProperty("name", channel.getAttribute("name"));
				action.add("channel", info);
				final JsonObject app = new JsonObject();
				app.addProperty("name", channel.getAttribute("name"));
				app.addProperty("app", channel.getAttribute("app"));
				app.addProperty("os", channel.getAttribute("os"));
				app.addProperty("appVersion", channel.getAttribute("appVersion"));
				app.addProperty("cveCheckJson", text(channel, "cve"));
				app.addProperty("activeOptions", channel.getAttribute("options"));
				app.addProperty("remotePlatform", channel.getAttribute("remotePlatform"));
				app.addProperty("remoteProviderType", channel.getAttribute("remoteProviderType"));
				app.addProperty("remoteProvider", channel.getAttribute("remoteProvider"));
				app.addProperty("remoteOsVersion", channel.getAttribute("remoteOsVersion"));
				action.add("appDataJson", app);
			}
			final Element searched = child(element, "element");
			if (searched != null) {
				final JsonObject actionElement = new JsonObject();
				actionElement.addProperty("tag", searched.getAttribute("tag"));
				actionElement.addProperty("criterias", searched.getAttribute("criterias"));
				actionElement.addProperty("foundElements", Utils.string2Int(searched.getAttribute("foundElements"), 0));
				// searchDuration must be a number; an absent attribute is "" and makes parseLong
				// throw.
				actionElement.addProperty("searchDuration", Long.parseLong(searched.getAttribute("searchDuration")));
				action.add("actionElement", actionElement);
			}
			final ScriptSource source = sources.computeIfAbsent(script, s -> ScriptSource.read(project, s));
			// The picture key uses the recorded rank, not the .ats line, the same key images()
			// builds. For example, script "main.Login", rank 3 and timeLine 1520 give
			// "main.Login#3#1520".
			actions.add(new ReportAction(GSON.fromJson(action, Action.class), source.atsLine(line), timeLine,
					Long.parseLong(text(element, "duration")), text(element, "message"), images.get(script + "#" + line + "#" + timeLine)));
		}
		// Actions are gathered in document order, then sorted by start time.
		actions.sort(Comparator.comparingLong(ReportAction::timeLine));

		// Only "true", in any case, passes; a missing attribute reads as "" and so as a failure,
		// unlike the action rule above.
		final boolean passed = Boolean.parseBoolean(root.getAttribute("passed"));
		final ScriptSource source = sources.computeIfAbsent(testName, s -> ScriptSource.read(project, s));
		// reduce keeps the last element, so the failure shown is the last failed action in time
		// order.
		final ReportAction failure = actions.stream().filter(a -> !a.action().isPassed()).reduce((first, next) -> next).orElse(null);
		final Map<String, String> data = new LinkedHashMap<>();
		// These entries become the named lines of the test's summary block, in this order.
		data.put("description", source.header().getDescription());
		data.put("author", source.header().getAuthor());
		if (failure != null) {
			// Reads as the script, its .ats line and the message, e.g. "main.Login.ats:12 Element
			// not found".
			data.put("failed action", failure.action().getScript() + ".ats:" + failure.atsLine() + " " + failure.message());
		}

		final JsonObject summary = new JsonObject();
		summary.addProperty("testName", testName);
		summary.addProperty("suiteName", root.getAttribute("suite"));
		summary.addProperty("status", passed ? Constants.Status.PASS.getValue() : Constants.Status.FAIL.getValue());
		// The duration is kept as text, but suite() and summary() parse it with Long.parseLong, so
		// it must be numeric.
		summary.addProperty("executionTime", root.getAttribute("duration"));
		// Actions whose type starts with "ActionComment" are not counted here; the executed count
		// in suite() includes them.
		summary.addProperty("calculatedActionsCount", (int) actions.stream().filter(a -> !a.action().getType().startsWith("ActionComment")).count());
		if (failure != null) {
			summary.addProperty("error", failure.message());
			summary.addProperty("errorScriptName", failure.action().getScript());
			summary.addProperty("errorLine", String.valueOf(failure.atsLine()));
		}
		summary.add("groups", GSON.toJsonTree(source.header().getGroups()));
		// A missing or non-numeric start attribute throws and stops the suite's reading.
		summary.addProperty("started", Long.parseLong(root.getAttribute("started")));
		summary.add("data", GSON.toJsonTree(data));
		final JsonObject info = new JsonObject();
		info.addProperty("testName", testName);
		final JsonObject projectInfo = new JsonObject();
		projectInfo.addProperty("projectId", project.getDomain() + "." + project.getName());
		info.add("project", projectInfo);

		final Map<String, String> parameters = new LinkedHashMap<>();
		final NodeList parameterList = root.getElementsByTagName("parameter");
		for (int i = 0; i < parameterList.getLength(); i++) {
			// Parameters are read at any depth. A repeated name keeps its first position but takes
			// the later value.
			parameters.put(((Element) parameterList.item(i)).getAttribute("name"), ((Element) parameterList.item(i)).getAttribute("value"));
		}
		final Map<String, NetworkDeclarations> network = new LinkedHashMap<>();
		final NodeList networkList = root.getElementsByTagName("network");
		for (int i = 0; i < networkList.getLength(); i++) {
			final Element element = (Element) networkList.item(i);
			// One entry per "channel" attribute, with a later network element for the same channel
			// replacing an earlier one. Rules have 2 values, checks 4 and variables 3.
			network.put(element.getAttribute("channel"), new NetworkDeclarations(rows(element, "rule", 2), rows(element, "check", 4), rows(element, "variable", 3)));
		}
		// The visual check result is loaded from the file that VisualCheckResult.fileFor names for
		// the test's XML folder.
		return new ReportTest(GSON.fromJson(info, TestInfo.class), GSON.fromJson(summary, TestSummary.class), actions, parameters, network,
				VisualCheckResult.load(VisualCheckResult.fileFor(xml.getParent())));
	}

	/** The rows of a kind of a network element, each one the values of its attributes v0, v1… */
	private static List<String[]> rows(Element network, String name, int size) {
		final List<String[]> rows = new ArrayList<>();
		final NodeList list = network.getElementsByTagName(name);
		for (int i = 0; i < list.getLength(); i++) {
			// Every row has the fixed size; an attribute that is absent reads as "" under DOM
			// rules, not null.
			final String[] row = new String[size];
			for (int j = 0; j < size; j++) {
				row[j] = ((Element) list.item(i)).getAttribute("v" + j);
			}
			rows.add(row);
		}
		return rows;
	}

	/** The last screenshot of each action of a visual recording, by script, line and start. */
	private static Map<String, String> images(Path atsv) throws IOException {
		final Map<String, String> images = new HashMap<>();
		// Without a recording, the map is empty and no action gets a picture.
		if (!Files.isRegularFile(atsv)) {
			return images;
		}
		try (InputStream in = new BufferedInputStream(Files.newInputStream(atsv)); AMF3StreamWriter reader = new AMF3StreamWriter(in)) {
			// The stream is handed value by value to the callback; only VisualAction values with
			// at least one image are kept.
			reader.readAndProcessStream(value -> {
				if (value instanceof VisualAction visual && !visual.getImages().isEmpty()) {
					// Only the last image of an action is kept, and a later action with the same
					// key replaces it. An image type of png gives "data:image/png;base64,…".
					images.put(visual.getScript() + "#" + visual.getLine() + "#" + visual.getTimeLine(),
							"data:image/" + visual.getImageType() + ";base64," + Base64.getEncoder().encodeToString(visual.getImages().getLast()));
				}
			});
		}
		return images;
	}

	private static Suite suite(String name, List<ReportTest> tests) {
		// Any status other than "0" counts as a pass.
		final int passed = (int) tests.stream().filter(t -> !Constants.Status.FAIL.getValue().equals(t.summary().getStatus())).count();
		final int calculated = tests.stream().mapToInt(t -> t.summary().getCalculatedActionsCount()).sum();
		final int executed = tests.stream().mapToInt(t -> t.actions().size()).sum();
		// The sum of the tests' own durations, not the wall-clock span of the suite.
		final long time = tests.stream().mapToLong(t -> Long.parseLong(t.summary().getExecutionTime())).sum();
		final boolean failed = passed < tests.size();

		final JsonObject info = new JsonObject();
		info.add("summaries", GSON.toJsonTree(tests.stream().map(ReportTest::summary).toList()));
		final JsonArray scripts = new JsonArray();
		tests.forEach(t -> {
			final JsonObject script = new JsonObject();
			script.addProperty("passed", !Constants.Status.FAIL.getValue().equals(t.summary().getStatus()));
			scripts.add(script);
		});
		info.add("scripts", scripts);
		info.addProperty("status", failed ? Constants.Status.FAIL.getValue() : Constants.Status.PASS.getValue());
		// The tests are sorted by start, so the first one gives the suite start; an empty suite
		// gets 0, which buildBasedOnSettings filters out.
		final long started = tests.isEmpty() ? 0 : tests.getFirst().summary().getStarted();
		info.addProperty("started", started);

		final JsonObject suite = new JsonObject();
		suite.addProperty("name", name);
		suite.addProperty("description", "");
		// The suite shows the parameters recorded by its first test.
		suite.add("parameters", GSON.toJsonTree(tests.isEmpty() ? Map.of() : tests.getFirst().parameters()));
		suite.add("includedGroups", new JsonArray());
		suite.add("excludedGroups", new JsonArray());
		suite.addProperty("started", started);
		suite.add("suiteInfo", info);
		suite.add("suiteSummary", GSON.toJsonTree(new SuiteSummary(tests.size(), passed, tests.size() - passed, 0, calculated, executed, time,
				failed ? Constants.SummaryStatus.FAIL : Constants.SummaryStatus.PASS, false)));
		suite.add("tests", GSON.toJsonTree(tests.stream().map(t -> t.info().getTestName()).toList()));
		return GSON.fromJson(suite, Suite.class);
	}

	/** The figures of the whole execution, with the durations of the actions by kind. */
	private static ReportSummary summary(List<Suite> suites, Map<String, List<ReportTest>> tests, long started) {
		// One total per kind, indexed by kind().
		final long[] durations = new long[6];
		long end = started;
		for (List<ReportTest> suiteTests : tests.values()) {
			for (ReportTest test : suiteTests) {
				// end is the latest test end. For example, a start of 1000 and a test starting at
				// 1500 that lasts 700 give an end of 2200 and a total duration of 1200.
				end = Math.max(end, test.summary().getStarted() + Long.parseLong(test.summary().getExecutionTime()));
				for (ReportAction action : test.actions()) {
					durations[kind(action.action().getType())] += action.duration();
				}
			}
		}
		// Suites are counted as passed by their suiteInfo status "1".
		final int passedSuites = (int) suites.stream().filter(s -> Constants.Status.PASS.getValue().equals(s.getSuiteInfo().getStatus())).count();
		final long executionTime = suites.stream().mapToLong(s -> s.getSuiteSummary().executionTime()).sum();
		// user actions, assertions and navigation are functional, technical and other actions are not; a called
		// script holds the durations of its own actions, so it is in neither total
		final long functional = durations[0] + durations[1] + durations[2];
		final long technical = durations[4] + durations[5];
		// Each total is formatted with TimeUtil for the durations block of the summary.
		return new ReportSummary(suites.size(), passedSuites, suites.size() - passedSuites,
				suites.stream().mapToInt(s -> s.getSuiteSummary().totalTestsCount()).sum(),
				suites.stream().mapToInt(s -> s.getSuiteSummary().passedTestsCount()).sum(),
				suites.stream().mapToInt(s -> s.getSuiteSummary().failedTestsCount()).sum(),
				suites.stream().mapToInt(s -> s.getSuiteSummary().executedActionsCount()).sum(),
				suites.stream().mapToInt(s -> s.getSuiteSummary().calculatedActionsCount()).sum(),
				end - started, executionTime, technical,
				new ReportDurationData(TimeUtil.formatExecutionTime(technical), TimeUtil.formatExecutionTime(functional), TimeUtil.formatExecutionTime(durations[0]),
						TimeUtil.formatExecutionTime(durations[1]), TimeUtil.formatExecutionTime(durations[4]), TimeUtil.formatExecutionTime(durations[5]),
						TimeUtil.formatExecutionTime(durations[2]), TimeUtil.formatExecutionTime(durations[3]), TimeUtil.formatExecutionTime(durations[5])));
	}

	/** 0 user action, 1 assertion, 2 navigation, 3 called script, 4 technical, 5 other. */
	private static int kind(String type) {
		// Checked before the switch, so every type starting with "ActionAssert" is an assertion,
		// including types the switch does not list.
		if (type.startsWith("ActionAssert")) {
			return 1;
		}
		return switch (type) {
		case "ActionText", "ActionMouse", "ActionMouseKey", "ActionSelect", "ActionMouseScroll", "ActionMouseSwipe", "ActionMouseDragDrop" -> 0;
		case "ActionGotoUrl", "ActionChannelStart", "ActionChannelClose", "ActionChannelSwitch", "ActionWindowSwitch" -> 2;
		case "ActionCallScript", "ActionRecallScript" -> 3;
		case "ActionProperty", "ActionPropertyAi", "ActionPropertyMedia", "ActionScripting", "ActionApi", "ActionWebService" -> 4;
		default -> 5;
		};
	}

	private static String text(Element parent, String name) {
		final Element child = child(parent, name);
		// null when the child is absent, unlike getAttribute, which gives "".
		return child == null ? null : child.getTextContent();
	}

	private static Element child(Element parent, String name) {
		// Only direct children are searched, and the first with the tag wins, so nested elements
		// of the same name are not picked up.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element element && name.equals(element.getTagName())) {
				return element;
			}
		}
		return null;
	}

	/**
	 * The header of a script and the line in its .ats file of each of its actions, read as the
	 * script model reads them: the actions are the non-blank lines of the [ats-actions] section.
	 */
	private record ScriptSource(ScriptHeader header, List<Integer> lines) {

		static ScriptSource read(Project project, String qualifiedName) {
			final int dot = qualifiedName.lastIndexOf('.');
			// The qualified name is split at its last dot: "main.Login" gives package "main" and
			// name "Login"; with no dot, the package is "".
			final ScriptHeader header = new ScriptHeader(dot < 0 ? "" : qualifiedName.substring(0, dot), qualifiedName.substring(dot + 1));
			final List<Integer> lines = new ArrayList<>();
			// Dots become folders under the source folder: "main.Login" gives main/Login.ats.
			final Path file = project.getAtsSourceFolder().resolve(qualifiedName.replace('.', '/') + ".ats");
			try {
				String section = "";
				final List<String> text = Files.readAllLines(file, StandardCharsets.UTF_8);
				for (int i = 0; i < text.size(); i++) {
					final String line = text.get(i).trim();
					if (line.startsWith("[ats-") && line.endsWith("]")) {
						// Section names are lower-cased, so "[ATS-Actions]" still matches
						// "[ats-actions]".
						section = line.toLowerCase();
					} else if (!line.isEmpty() && "[ats-header]".equals(section) && line.contains("->")) {
						// A header line is split at its first "->" into a key and a value, both
						// trimmed.
						header.set(line.substring(0, line.indexOf("->")).trim(), line.substring(line.indexOf("->") + 2).trim());
					} else if (!line.isEmpty() && "[ats-actions]".equals(section)) {
						// Stores the 1-based file line of each non-blank action line; its index in
						// the list is the action's rank.
						lines.add(i + 1);
					}
				}
			} catch (IOException e) {
				// a script not found in the project (a subscript of another language) keeps the ranks of its actions
			}
			return new ScriptSource(header, lines);
		}

		int atsLine(int rank) {
			// A rank outside the known lines is returned unchanged. With lines [12, 14, 15], rank
			// 1 gives 14 and rank 5 gives 5.
			return rank >= 0 && rank < lines.size() ? lines.get(rank) : rank;
		}
	}
}
