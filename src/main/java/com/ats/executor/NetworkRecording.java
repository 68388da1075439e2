package com.ats.executor;

import com.ats.AtsSingleton;
import com.ats.executor.channels.Channel;
import com.ats.recorder.VisualRecorder;
import com.ats.script.Script;
import com.ats.script.actions.Action;
import com.ats.script.network.NetworkAlert;
import com.ats.script.network.NetworkCheck;
import com.ats.script.network.NetworkCheckEvaluator;
import com.ats.script.network.NetworkDeclarationParser;
import com.ats.script.network.NetworkExchangeWatcher;
import com.ats.script.network.NetworkProperties;
import com.ats.script.network.NetworkVariable;
import com.ats.tools.Utils;
import com.ats.tools.performance.proxy.recorder.BidiNetworkTrafficRecorder;
import com.ats.tools.performance.proxy.recorder.NetworkTrafficRecorder;
import com.ats.tools.report.network.NetworkTimelineCollector;
import com.ats.tools.report.network.NetworkTimelineReport;
import com.ats.tools.report.network.models.NetworkEntry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The network side of a test: the <code>[ats-network]</code> declarations of its scripts, watched on
 * the recorder of each channel started with the <code>net</code> option, where each action is a page.
 * When such a channel ends, the <code>occurrences</code> are counted, the HAR file is written in the
 * capture folder of the project's target folder and, when reports are asked, the network timeline of
 * the test; the declarations, their verdicts and the values they took go to the report of the test.
 */
public class NetworkRecording implements NetworkExchangeWatcher.NetworkAssignmentHandler {

	/** How long the end of a channel waits for its requests in flight, in milliseconds. */
	private static final long IN_FLIGHT_WAIT = 3000;

	/** The countries the recorded exchanges of the run reached, for the overview of its reports. */
	private static final Set<String> COUNTRIES = ConcurrentHashMap.newKeySet();

	/** A declaration that the traffic broke, with the script and line where it is written. */
	public record Violation(String script, int line, String declaration, String failure, int stopPolicy) {

		public String message() {
			return script + " line " + line + ": " + declaration + " -> " + failure;
		}
	}

	/** Where a declaration is written. */
	private record Origin(Script script, int line) {
	}

	/** An action of the test, a page of the recording. */
	private static final class Page {
		private final String id;
		private final String type;
		private final int line;
		private final long start = System.currentTimeMillis();
		private long duration;
		private boolean passed = true;

		private Page(String id, String type, int line) {
			this.id = id;
			this.type = type;
			this.line = line;
		}
	}

	private final List<NetworkCheck> checks = new CopyOnWriteArrayList<>();
	private final List<NetworkVariable> bindings = new CopyOnWriteArrayList<>();
	private final List<NetworkAlert> alerts = new CopyOnWriteArrayList<>();
	private final Map<String, Origin> origins = new ConcurrentHashMap<>();
	private final NetworkExchangeWatcher watcher = new NetworkExchangeWatcher(checks, bindings, alerts, this);
	private final Queue<Violation> endViolations = new ConcurrentLinkedQueue<>();
	private final Set<String> reported = ConcurrentHashMap.newKeySet();
	private final Set<String> declared = ConcurrentHashMap.newKeySet();
	private final Set<NetworkTrafficRecorder> finished = Collections.newSetFromMap(new IdentityHashMap<>());
	private final List<Page> pages = new CopyOnWriteArrayList<>();
	/** The variables whose answers were awaited since the last action ended. */
	private final Set<String> awaited = ConcurrentHashMap.newKeySet();
	/** The zero of the timeline: the start of the test, set when TestNG starts it. */
	long start = System.currentTimeMillis();

	/**
	 * Reads a line of the <code>[ats-network]</code> section of a script, once however often the
	 * script runs.
	 *
	 * @return false when the line is no valid declaration
	 */
	public boolean declare(Script script, int line, String text) {
		// The key is the script class and the line, so a script class that runs again is not
		// parsed again. Its line is accepted as valid without being read.
		if (!declared.add(script.getClass().getName() + ":" + line)) {
			// Points the origins of a class's line at the newest instance, so that assign() sets
			// variables in the script that is running now.
			origins.replaceAll((k, o) -> o.script().getClass() == script.getClass() && o.line() == line ? new Origin(script, line) : o);
			return true;
		}
		if (NetworkDeclarationParser.isCheckLine(text)) {
			final NetworkCheck check = NetworkDeclarationParser.parseCheck(text);
			return check != null && keep(checks, check, check.getDeclaration(), script, line);
		}
		if (NetworkDeclarationParser.isSetVarLine(text)) {
			final NetworkVariable binding = NetworkDeclarationParser.parseSetVar(text);
			return binding != null && keep(bindings, binding, binding.getDeclaration(), script, line);
		}
		if (NetworkDeclarationParser.isAlertLine(text)) {
			final NetworkAlert alert = NetworkDeclarationParser.parseAlert(text);
			if (alert == null) {
				return false;
			}
			// a list named by a variable of the project, else the country codes themselves
			final String list = script.getProjectVariableValue(alert.getListName());
			// Splits on commas, semicolons and whitespace, so "FR, DE;US" gives FR, DE and US.
			alert.resolve(List.of((list != null && !list.isBlank() ? list : alert.getListName()).split("[,;\\s]+")));
			return keep(alerts, alert, alert.getDeclaration(), script, line);
		}
		return false;
	}

	private <T> boolean keep(List<T> list, T declaration, String text, Script script, int line) {
		list.add(declaration);
		// When two lines hold the same declaration text, the first line's origin is kept.
		// Violations and assignments of that text then point to it.
		origins.putIfAbsent(text, new Origin(script, line));
		return true;
	}

	/** The countries the recorded exchanges of the run reached. */
	public static Set<String> countries() {
		return COUNTRIES;
	}

	/** Watches the traffic of a channel that records it. */
	public void watch(Channel channel) {
		final NetworkTrafficRecorder recorder = channel.getAtsProxy().getNetworkTrafficRecorder();
		if (recorder.isActive()) {
			recorder.setExchangeListener(watcher);
		}
	}

	/**
	 * An action starts on a channel: its requests go to a page of their own.
	 *
	 * @return the id of the page, null when the channel does not record
	 */
	public String actionStarted(Channel channel, int line, Action action) {
		if (channel == null || !channel.getAtsProxy().getNetworkTrafficRecorder().isActive()) {
			return null;
		}
		// Ids follow the count of pages, so the third action gets "action-3". Pages are never
		// removed.
		final Page page = new Page("action-" + (pages.size() + 1), action.getClass().getSimpleName(), line);
		pages.add(page);
		channel.getAtsProxy().getNetworkTrafficRecorder().startNewPage(page.id, page.type + " (line " + line + ")");
		return page.id;
	}

	/** The action of a page ended: the exchanges already finished are appraised. */
	public void actionEnded(Channel channel, String pageId, ActionStatus status) {
		if (pageId == null) {
			return;
		}
		// Lets awaitVariable wait again for each variable during the next action.
		awaited.clear();
		pages.stream().filter(p -> p.id.equals(pageId)).forEach(p -> {
			p.duration = System.currentTimeMillis() - p.start;
			p.passed = status.isPassed();
		});
		if (channel.getAtsProxy().getNetworkTrafficRecorder() instanceof BidiNetworkTrafficRecorder recorder) {
			// Waits 0 ms, where finish waits IN_FLIGHT_WAIT, so ending an action does not hold on
			// requests in flight.
			recorder.awaitDeliveries(0);
		}
	}

	/**
	 * A variable that a <code>set-var</code> takes is read: the answers under way that its selector
	 * matches first reach the recorder, started or, when it reads the body, ended, within the in-flight
	 * delay, once an action.
	 */
	public void awaitVariable(Channel channel, String name) {
		// The name is marked as awaited only when the channel records, and the wait runs only for
		// a name's first read within an action.
		if (channel != null && channel.getAtsProxy().getNetworkTrafficRecorder() instanceof BidiNetworkTrafficRecorder recorder && recorder.isActive()
				&& awaited.add(name)) {
			// Every set-var that takes this variable is awaited, each for up to IN_FLIGHT_WAIT.
			bindings.stream().filter(b -> b.getVariableName().equals(name))
					.forEach(b -> recorder.awaitAnswers(IN_FLIGHT_WAIT, b::covers, NetworkProperties.needsBody(b.getExpression())));
		}
	}

	/** @return the next violation not yet taken, null when none */
	public Violation takeViolation() {
		// Watcher violations are taken before those found at channel ends. Marking one as reported
		// keeps finish() from reporting it again.
		final NetworkExchangeWatcher.Observation observation = watcher.takePendingViolation();
		if (observation != null) {
			reported.add(observation.declaration());
			return violation(observation.declaration(), observation.failure(), observation.stopPolicy());
		}
		return endViolations.poll();
	}

	private Violation violation(String declaration, String failure, int stopPolicy) {
		final Origin origin = origins.get(declaration);
		return new Violation(origin != null ? origin.script().getClass().getName() : "", origin != null ? origin.line() : 0, declaration, failure, stopPolicy);
	}

	/**
	 * @param binding     the set-var declaration
	 * @param value       the value read from the exchange
	 * @param actionTitle the action that sent the request
	 */
	@Override
	public void assign(NetworkVariable binding, String value, String actionTitle) {
		final Origin origin = origins.get(binding.getDeclaration());
		if (origin != null) {
			// Without a known origin the value is dropped.
			origin.script().getVariable(binding.getVariableName(), true).setData(value);
		}
	}

	/**
	 * A recording channel of the test ends: its requests are awaited, the <code>occurrences</code>
	 * counted, the HAR file written and, when reports are asked, the network timeline.
	 */
	public void finish(ActionTestScript test, Channel channel) {
		// The identity set makes a second finish of the same recorder do nothing.
		if (!(channel.getAtsProxy().getNetworkTrafficRecorder() instanceof BidiNetworkTrafficRecorder recorder) || !recorder.isActive()
				|| !finished.add(recorder)) {
			return;
		}
		// These waits come before the country count and the evaluation, which read only what the
		// recorder holds by then.
		recorder.awaitEvents(IN_FLIGHT_WAIT);
		recorder.awaitDeliveries(IN_FLIGHT_WAIT);
		for (int i = 0; i < recorder.getRequestCount(); i++) {
			final String country = recorder.getRequestDetail(i).countryIso();
			if (country != null) {
				COUNTRIES.add(country);
			}
		}
		// Must run before the loop below, which reads the failure counts it sets.
		NetworkCheckEvaluator.evaluate(checks, recorder);
		for (NetworkCheck check : checks) {
			// reported is shared with takeViolation, so each declaration is reported once over the
			// whole test.
			if (check.getFailed() > 0 && reported.add(check.getDeclaration())) {
				// A nofail check never becomes a violation. Here only occurrences failures are
				// told to the editor.
				if (check.isNofail()) {
					// the watcher told the other failures as they came
					if (NetworkCheckEvaluator.OCCURRENCES.equalsIgnoreCase(check.getProperty())) {
						EditorNotifier.checkOutcome(check.getDeclaration(), "failed+ignored");
					}
				} else {
					endViolations.add(violation(check.getDeclaration(), check.getFirstFailure(), check.getStopPolicy()));
				}
			}
		}
		for (NetworkAlert alert : alerts) {
			if (alert.isFailure() && reported.add(alert.getDeclaration())) {
				// The message names the first hit, e.g. "reached CN".
				endViolations.add(violation(alert.getDeclaration(), "reached " + alert.getFirstHit(), alert.getStopPolicy()));
			}
		}

		// A suite without a name is written under "default".
		final String suite = test.getStatus().getSuiteName() != null ? test.getStatus().getSuiteName() : "default";
		final Path output = outputFolder(test);
		try {
			// For example, <target>/<capture folder>/default/MyTest/MyTest.har.
			final Path har = test.getProjectData().getTargetFolderPath().resolve(NetworkTrafficRecorder.TARGET_CAPTURE_FOLDER).resolve(suite)
					.resolve(test.getTestName()).resolve(test.getTestName() + ".har");
			recorder.writeHar(har);
			test.getLogger().sendInfo("network-capture", har.toString());
		} catch (Exception e) {
			test.getLogger().sendWarning("network-capture", "HAR file not written: " + e.getMessage());
		}
		if (reportsAsked(test)) {
			writeTimeline(test, recorder, suite, output);
		}
		if (test.getVisualRecorder() != null) {
			record(test.getVisualRecorder(), channel.getName());
		}
	}

	/**
	 * Records for the report, under the start of the channel, the declarations with the verdict of
	 * each one checked (states of {@link NetworkExchangeWatcher#stateOf}) and the values the
	 * <code>set-var</code> took, or that one never took any.
	 */
	private void record(VisualRecorder visual, String channel) {
		final List<String[]> rules = new ArrayList<>();
		final List<String[]> verdicts = new ArrayList<>();
		for (NetworkCheck check : checks) {
			rules.add(new String[] { "check", check.getDeclaration() });
			// A check that was never checked gets a rule row but no verdict.
			if (check.getChecked() > 0) {
				verdicts.add(new String[] { check.getFailed() > 0 ? NetworkExchangeWatcher.stateOf(check) : "passed", check.getDeclaration(),
						check.getFailed() > 0 ? "failed " + check.getFailed() + " of " + check.getChecked() + " time(s)" : "checked " + check.getChecked() + " time(s)",
						check.getFirstFailure() });
			}
		}
		bindings.forEach(b -> rules.add(new String[] { "set-var", b.getDeclaration() }));
		for (NetworkAlert alert : alerts) {
			rules.add(new String[] { "alert", alert.getDeclaration() });
			// A raised alert lists the countries contacted; otherwise it lists the countries it
			// declares.
			verdicts.add(new String[] { alert.isRaised() ? (alert.isFailure() ? "alert+failed" : "alert") : "passed", alert.getDeclaration(),
					alert.getRaised() + " request(s) reached " + String.join(",", alert.isRaised() ? alert.getContacted() : List.of(alert.getCountries())), alert.getFirstHit() });
		}
		// Copied into an ArrayList because the set-var that were never set are added next.
		final List<String[]> variables = new ArrayList<>(watcher.getAssignments().stream().map(a -> new String[] { a.variableName(), a.url(), a.value() }).toList());
		bindings.stream().filter(NetworkVariable::isSuspicious).forEach(b -> variables.add(new String[] { b.getVariableName(), b.getSelector(), "(never set)" }));
		visual.network(channel, rules, verdicts, variables);
	}

	private void writeTimeline(ActionTestScript test, NetworkTrafficRecorder recorder, String suite, Path output) {
		final List<NetworkTrafficRecorder.NetworkRequestSummary> summaries = recorder.getRequestSummaries();
		final NetworkTimelineCollector collector = new NetworkTimelineCollector(suite, test.getTestName());
		for (Page page : pages) {
			final List<NetworkEntry> entries = summaries.stream().filter(s -> page.id.equals(s.actionUuid()))
					.map(s -> new NetworkEntry(s.startedAt(), s.timeMs(), s.method(), s.url(), String.valueOf(s.status()))).toList();
			// Times are relative to the test start: a page started 1500 ms after it is at 1500.
			// The duration stays 0 when its action never ended.
			collector.add(new NetworkTimelineCollector.ActionTraffic(page.id, page.type, page.line, page.start - start, page.duration, page.passed, null, entries));
		}
		try {
			final NetworkTimelineReport.Page written = NetworkTimelineReport.write(output, collector, null, test.getProjectData().getName());
			if (written != null) {
				test.getLogger().sendInfo("network-timeline", written.file().toString());
			}
		} catch (Exception e) {
			test.getLogger().sendWarning("network-timeline", "network timeline not written: " + e.getMessage());
		}
	}

	/** The output folder of the run; the target folder of the project when the run has none. */
	private static Path outputFolder(ActionTestScript test) {
		final Path output = AtsSingleton.getInstance().getAtsOutputFolder();
		// Falls back to the project target folder when the run sets no output folder.
		return output != null ? output : test.getProjectData().getTargetFolderPath();
	}

	/** Reports are asked by the level <code>ats-report</code> of the command line, the environment or the suite. */
	private static boolean reportsAsked(ActionTestScript test) {
		// The system property takes precedence over ATS_REPORT. Missing or non-numeric values
		// count as 0, so reports need a level above 0.
		return Utils.string2Int(System.getProperty("ats-report", System.getenv("ATS_REPORT")), 0) > 0
				|| Utils.string2Int(test.getTestParameters().get("ats-report"), 0) > 0;
	}
}
