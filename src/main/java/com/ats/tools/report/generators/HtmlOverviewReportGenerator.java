/*
 * Builds the execution overview page and a machine-readable JSON file from the report context of a
 * finished run. generateReport scans the project tree once: suite XML files under src/exec, .ats
 * scripts under src/main/ats, and the calledscripts.log in the report output folder. It then
 * passes the same inventory and per-subscript statistics to both the HTML builder, which fills
 * placeholders in a bundled template, and the JSON builder, which writes text into a StringBuilder
 * by hand. The HTML path can also ask an AI provider for a diagnostic on a daemon thread with a
 * fixed deadline, and can first fetch history from a tracker over HTTP. Coverage figures,
 * executed-name sets and risk signals are recomputed from the suite summaries in each section that
 * needs them, rather than shared.
 */
package com.ats.tools.report.generators;

import com.ats.AtsSingleton;
import com.ats.driver.ai.AiNeed;
import com.ats.driver.ai.AiProvider;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.ai.AiPurpose;
import com.ats.driver.ai.AiRequestResult;
import com.ats.driver.ai.AiUsage;
import com.ats.generator.ATS;
import com.ats.script.Project;
import com.ats.tools.Utils;
import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.report.builders.AuditReportBuilder;
import com.ats.tools.report.builders.HealingReportBuilder;
import com.ats.tools.report.builders.SystemSecurityReportBuilder;
import com.ats.tools.report.models.ExecutionGroup;
import com.ats.tools.report.models.HtmlReportProject;
import com.ats.tools.report.models.Properties;
import com.ats.tools.report.models.ReportContextExecution;
import com.ats.tools.report.models.ReportDurationData;
import com.ats.tools.report.models.ReportSummary;
import com.ats.tools.report.models.Suite;
import com.ats.tools.report.models.SuiteInfo;
import com.ats.tools.report.models.SuiteSummary;
import com.ats.tools.report.models.TestSummary;
import com.ats.tools.report.utils.ReportLabels;
import com.ats.tools.report.utils.RichText;
import com.ats.tools.report.utils.TimeUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HtmlOverviewReportGenerator implements ReportGenerator
{
	/**
	 * Both output files are written side by side into the report output folder, and each run
	 * overwrites the previous ones.
	 */
	private static final String OVERVIEW_FILE_NAME = "ats-overview.html";
	private static final String OVERVIEW_JSON_FILE_NAME = "ats-overview.json";
	/**
	 * The project folders are relative paths, so they resolve against the process working
	 * directory; running from anywhere but the project root makes the inventory and script scans
	 * report themselves unavailable.
	 */
	private static final Path SUITE_FOLDER = Paths.get("src/exec");
	private static final Path ATS_SCRIPTS_FOLDER = Paths.get("src/main/ats");
	/**
	 * These caps bound only the JSON lists. The full counts are still reported through the
	 * matching totals or truncation flags, so a consumer can tell when a list was cut.
	 */
	private static final int MAX_ERRORS = 50;
	private static final int MAX_NOT_EXECUTED_TESTS = 100;
	private static final int MAX_ORPHAN_LIST = 200;
	private static final Path ATS_DATA_FOLDER = Paths.get("src/assets/data");
	/**
	 * Captures the first non-blank token after an arrow that follows call-subscript, skipping an
	 * optional bracketed argument list; for example "call-subscript [a, b] -> auth.Login" captures
	 * auth.Login. The lazy match stops the brackets at the first closing bracket.
	 */
	private static final Pattern CALL_SUBSCRIPT_PATTERN = Pattern.compile("call-subscript\\s*(?:\\[.*?\\])?\\s*->\\s*(\\S+)");

	/**
	 * name is the suite file name without its .xml suffix; testNames holds the class name
	 * attributes in document order, with duplicates dropped.
	 */
	private record ProjectSuiteInfo(String name, Set<String> testNames) {}
	/**
	 * available is false when the suite folder is missing or the scan threw; every consumer checks
	 * it before reading the other two fields.
	 */
	private record ProjectInventory(List<ProjectSuiteInfo> allSuites, int totalScriptFiles, boolean available) {}

	/**
	 * Aggregated statistics for a subscript, parsed from calledscripts.log.
	 */
	private static class SubscriptStats {
		/**
		 * Counters are filled line by line by parseCalledScriptsLog; totalCalls includes failed
		 * calls and calls whose duration could not be parsed, which add zero ms.
		 */
		int totalCalls = 0;
		int failures = 0;
		long totalDurationMs = 0;
		long maxDurationMs = 0;
		/**
		 * Overwritten on every failing call, so it keeps the error of the last failing line in log
		 * order; that can be null when that line had no error column.
		 */
		String lastError = null;

		/**
		 * With no calls the rate is reported as 100 rather than dividing by zero; 4 calls with 1
		 * failure give (4 - 1) * 100 / 4 = 75.0.
		 */
		double passRate() { return totalCalls > 0 ? (totalCalls - failures) * 100.0 / totalCalls : 100.0; }
		/**
		 * Integer division truncates: 1000 ms over 3 calls gives 333.
		 */
		long avgDurationMs() { return totalCalls > 0 ? totalDurationMs / totalCalls : 0; }
		/**
		 * A single failing call is not enough: at least two calls with at least one failure are
		 * needed, so a one-off failure shows in the totals but not in the unstable list.
		 */
		boolean isUnstable() { return totalCalls >= 2 && failures > 0; }
	}

	/**
	 * Holds script usage analysis results from static code scanning.
	 * Used in the JSON report only — not rendered in the HTML report.
	 */
	private record ScriptUsageData(
			Set<String> allScriptNames,
			Set<String> scriptsInSuites,
			Set<String> calledAsSubscript,
			Set<String> referencedInData,
			Set<String> activeScripts,
			Set<String> potentiallyUnused,
			Map<String, Integer> callCounts,
			int dynamicCallCount,
			boolean available) {}

	/**
	 * Reads a classpath resource as UTF-8 and translates its label placeholders once. A missing
	 * resource makes getResourceAsStream return null and readAllBytes throw; that is wrapped in a
	 * RuntimeException. Because the only caller is a static field initializer, the failure
	 * surfaces when the class is initialised.
	 */
	private static String loadTemplate(String resourcePath) {
		try (InputStream is = HtmlOverviewReportGenerator.class.getResourceAsStream(resourcePath)) {
			return ReportLabels.translate(new String(is.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException("Failed to load template: " + resourcePath, e);
		}
	}

	/**
	 * Loaded and translated once per class load; every report starts from this shared string, and
	 * String.replace returns new strings, so the template itself is never modified.
	 */
	private static final String overviewTemplate = loadTemplate("/html/htmlreport/ats-overview.html");

	/**
	 * Single source of every run-specific value: project, summaries, report settings and execution
	 * storage.
	 */
	private final ReportContextExecution contextExecution;

	public HtmlOverviewReportGenerator(ReportContextExecution contextExecution) {
		this.contextExecution = contextExecution;
	}

	@Override
	public void generateReport() throws IOException {
		// Scanned once and shared by the HTML and JSON writers, so both files describe the same
		// inventory and the same subscript statistics.
		ProjectInventory inventory = scanProjectInventory();
		Map<String, SubscriptStats> subscriptStats = parseCalledScriptsLog();

		long htmlStart = System.currentTimeMillis();
		// Translated a second time because section builders inject ${lbl...} placeholders after
		// the template was translated at load time; without this pass the banner, inventory and AI
		// labels would stay as raw keys.
		String html = ReportLabels.translate(generateHtml(inventory, subscriptStats));
		String fileName = String.format("%s/%s", contextExecution.reportSettings().outputFolder().toString(), OVERVIEW_FILE_NAME);

		// A failure writing the HTML is only logged; it does not stop the JSON file from being
		// written below.
		try (FileWriter writer = new FileWriter(fileName)) {
			writer.write(html);
			AtsLogger.printLog("HTML overview report generated (" + TimeUtil.formatCompactMs(System.currentTimeMillis() - htmlStart) + ")", fileName);
		} catch (IOException e) {
			AtsLogger.printLog("an error occurred during HTML overview report processing");
		}

		// JSON output (always generated alongside HTML)
		String jsonFileName = String.format("%s/%s", contextExecution.reportSettings().outputFolder().toString(), OVERVIEW_JSON_FILE_NAME);
		long jsonStart = System.currentTimeMillis();
		// Written from the same inventory and stats as the HTML even if the HTML write failed.
		try (FileWriter writer = new FileWriter(jsonFileName)) {
			writer.write(generateJson(inventory, subscriptStats));
			AtsLogger.printLog("JSON overview report generated (" + TimeUtil.formatCompactMs(System.currentTimeMillis() - jsonStart) + ")", jsonFileName);
		} catch (IOException e) {
			AtsLogger.printLog("an error occurred during JSON overview report processing");
		}
	}

	private String generateHtml(ProjectInventory inventory, Map<String, SubscriptStats> subscriptStats) {
		// Fills every ${...} placeholder of the template in sequence. String.replace substitutes
		// all occurrences and throws on a null replacement, so project name, version and the
		// duration strings must be non-null; only the description gets a fallback to an empty
		// string.
		HtmlReportProject project = contextExecution.project();
		ReportSummary summary = project.getReportSummary();
		ReportDurationData durations = summary.stepsCalculatedDuration();
		String[] javaVersion = Utils.getJavaVersion();
		int totalTests = summary.executedTestsCount();
		int passed = summary.passedTestsCount();
		int failed = summary.failedTestsCount();
		// Filtered tests are whatever is neither passed nor failed, clamped at zero when the
		// counts overlap; for example 10 executed, 8 passed and 3 failed would give -1 and is
		// shown as 0.
		int filtered = totalTests - passed - failed;
		if (filtered < 0) filtered = 0;
		// All three percentages share the executed count as their denominator and fall back to 0
		// when nothing ran, so the bar widths in the template add up to 100 only when the three
		// counts partition the total.
		double passPercent = totalTests > 0 ? (passed * 100.0 / totalTests) : 0;
		double failPercent = totalTests > 0 ? (failed * 100.0 / totalTests) : 0;
		double filteredPercent = totalTests > 0 ? (filtered * 100.0 / totalTests) : 0;
		// Locale.US keeps a decimal point in every locale; 7 passed of 9 gives "77.8%".
		String passRate = String.format(Locale.US, "%.1f%%", passPercent);
		// The page verdict needs both no failed test and no failed suite, matching the "status"
		// field written in the JSON summary.
		boolean allPassed = failed == 0 && summary.failedSuitesCount() == 0;

		String result = overviewTemplate;
		result = result.replace("${atsProjectName}", project.getProjectName());
		result = result.replace("${atsProjectVersion}", project.getProjectVersion());
		result = result.replace("${atsProjectDescription}", project.getProjectDescription() != null ? project.getProjectDescription() : "");
		result = result.replace("${executionFreshness}", buildFreshness(project.getStarted()));
		result = result.replace("${createdAt}", project.getStartedFormatted());
		result = result.replace("${javaVersion}", String.join(" ", javaVersion));
		result = result.replace("${atsVersion}", ATS.getAtsVersion());
		result = result.replace("${executedSuitesCount}", String.valueOf(summary.executedSuitesCount()));
		result = result.replace("${executedTestsCount}", String.valueOf(totalTests));
		result = result.replace("${passedTestsCount}", String.valueOf(passed));
		result = result.replace("${failedTestsCount}", String.valueOf(failed));
		result = result.replace("${filteredTestsCount}", String.valueOf(filtered));
		result = result.replace("${passRate}", passRate);
		result = result.replace("${actionsCount}", String.valueOf(summary.calculatedActionsCount()));
		result = result.replace("${passPercent}", String.format(Locale.US, "%.1f", passPercent));
		result = result.replace("${failPercent}", String.format(Locale.US, "%.1f", failPercent));
		result = result.replace("${filteredPercent}", String.format(Locale.US, "%.1f", filteredPercent));
		result = result.replace("${totalDuration}", TimeUtil.formatExecutionTime(summary.totalDuration()));
		result = result.replace("${executionTime}", TimeUtil.formatExecutionTime(summary.executionTime()));
		result = result.replace("${functionalDuration}", durations.totalFunctionalDuration());
		result = result.replace("${technicalDuration}", durations.totalTechnicalDuration());
		result = result.replace("${statusBanner}", buildStatusBanner(allPassed, summary));
		// Receives only the names of subscripts seen at runtime; the inventory section uses them
		// to count scripts as executed even when they never appeared as a test.
		result = result.replace("${projectInventory}", buildProjectInventorySection(inventory, subscriptStats.keySet()));
		result = result.replace("${suiteDetails}", buildSuiteDetails(inventory));
		result = result.replace("${suiteRows}", buildSuiteRows());
		// AI and system security are the sections that can be slow, so they are wrapped to log
		// their own timing separately from the total.
		result = result.replace("${aiSection}", timedSection("AI overview section", () -> buildAiSection(inventory)));
		result = result.replace("${auditSection}", AuditReportBuilder.buildSection());
		result = result.replace("${systemSecuritySection}",
				timedSection("System security section", this::buildSystemSecuritySection));
		result = result.replace("${healingProposals}", HealingReportBuilder.buildSection());

		return result;
	}

	/** Runs an extra overview section and logs its duration when it exceeds 200 ms, so the
	 * "HTML overview report generated" figure does not hide the sections that slow the page down. */
	private static String timedSection(String label, Supplier<String> producer) {
		long t = System.currentTimeMillis();
		String out = producer.get();
		long elapsed = System.currentTimeMillis() - t;
		// The threshold is strictly greater than 200 ms, so fast sections add nothing to the log.
		if (elapsed > 200) {
			AtsLogger.printLog(label, TimeUtil.formatCompactMs(elapsed));
		}
		return out;
	}

	// ========================================================================
	// JSON Generation — machine-readable
	// ========================================================================

	private String generateJson(ProjectInventory inventory, Map<String, SubscriptStats> subscriptStats) {
		// Builds the JSON by hand: every string goes through jsonKv or escJson, and commas are
		// placed by explicit appends. Adding or removing a key means keeping the comma before or
		// after it balanced, or the file stops being valid JSON.
		HtmlReportProject project = contextExecution.project();
		ReportSummary summary = project.getReportSummary();
		ReportDurationData durations = summary.stepsCalculatedDuration();
		String[] javaVersion = Utils.getJavaVersion();
		// The static script usage scan runs only here, so the HTML page never pays for reading
		// every .ats and data file.
		ScriptUsageData scriptUsage = scanScriptUsage(inventory, subscriptStats.keySet());

		StringBuilder j = new StringBuilder();
		j.append("{");

		// project metadata
		j.append("\"project\":{");
		jsonKv(j, "name", project.getProjectName()); j.append(",");
		jsonKv(j, "version", project.getProjectVersion()); j.append(",");
		jsonKv(j, "description", project.getProjectDescription()); j.append(",");
		jsonKv(j, "id", project.getProjectId()); j.append(",");
		jsonKv(j, "uuid", project.getProjectUuid());
		j.append("},");

		// environment
		j.append("\"environment\":{");
		jsonKv(j, "java", String.join(" ", javaVersion)); j.append(",");
		jsonKv(j, "ats", ATS.getAtsVersion()); j.append(",");
		jsonKv(j, "started", project.getStartedFormatted()); j.append(",");
		j.append("\"startedEpoch\":").append(project.getStarted()); j.append(",");
		// Minutes since the run started, or -1 when the start time is unknown; the same value
		// drives the freshness level and the stale execution risk in aiContext.
		long minutesAgo = project.getStarted() > 0 ? ChronoUnit.MINUTES.between(Instant.ofEpochMilli(project.getStarted()), Instant.now()) : -1;
		j.append("\"freshnessMinutes\":").append(minutesAgo);

		// execution target
		j.append(",\"executionTarget\":{");
		// Describes the machine running the report generation, read from JVM properties and the
		// runtime; memoryMb is the JVM maximum heap, not physical memory.
		jsonKv(j, "os", System.getProperty("os.name", "unknown")); j.append(",");
		jsonKv(j, "osVersion", System.getProperty("os.version", "")); j.append(",");
		jsonKv(j, "arch", System.getProperty("os.arch", "")); j.append(",");
		j.append("\"cpus\":").append(Runtime.getRuntime().availableProcessors()); j.append(",");
		j.append("\"memoryMb\":").append(Runtime.getRuntime().maxMemory() / (1024 * 1024)); j.append(",");
		// A container is assumed when one of two container-related variables is set or the marker
		// file exists at the filesystem root; it is a heuristic and can miss or misreport.
		boolean inContainer = System.getenv("KUBERNETES_SERVICE_HOST") != null
				|| System.getenv("DOCKER_HOST") != null
				|| Files.exists(Path.of("/.dockerenv"));
		j.append("\"container\":").append(inContainer);
		j.append("}");

		// CI context
		j.append(",\"executionContext\":{");
		// Each CI variable list is checked in the order given and the first non-empty value wins;
		// when none is set the key is written as JSON null.
		String branch = firstNonBlank(
				System.getenv("CI_COMMIT_BRANCH"),
				System.getenv("CI_COMMIT_REF_NAME"),
				System.getenv("GITHUB_REF_NAME"),
				System.getenv("BRANCH_NAME"),
				System.getenv("BUILD_SOURCEBRANCH"));
		jsonKv(j, "branch", branch);
		String trigger = firstNonBlank(
				System.getenv("CI_PIPELINE_SOURCE"),
				System.getenv("GITHUB_EVENT_NAME"),
				System.getenv("BUILD_REASON"));
		j.append(",");
		jsonKv(j, "trigger", trigger);
		j.append(",");
		jsonKv(j, "ciPlatform", detectCiPlatform());
		String pipelineId = firstNonBlank(
				System.getenv("CI_PIPELINE_ID"),
				System.getenv("GITHUB_RUN_ID"),
				System.getenv("BUILD_BUILDID"));
		j.append(",");
		jsonKv(j, "pipelineId", pipelineId);
		// The environment name key appears only when its variable exists, so consumers must treat
		// it as optional.
		String envName = System.getenv("CI_ENVIRONMENT_NAME");
		if (envName != null) {
			j.append(",");
			jsonKv(j, "environment", envName);
		}
		// Closes executionContext and then the environment object: executionTarget and
		// executionContext are nested inside environment, not at the top level.
		j.append("}");
		j.append("},");

		// summary
		j.append("\"summary\":{");
		j.append("\"suites\":{\"total\":").append(summary.executedSuitesCount());
		j.append(",\"passed\":").append(summary.passedSuitesCount());
		j.append(",\"failed\":").append(summary.failedSuitesCount()).append("},");
		j.append("\"tests\":{\"total\":").append(summary.executedTestsCount());
		j.append(",\"passed\":").append(summary.passedTestsCount());
		j.append(",\"failed\":").append(summary.failedTestsCount()).append("},");
		j.append("\"actions\":{\"executed\":").append(summary.executedActionsCount());
		j.append(",\"calculated\":").append(summary.calculatedActionsCount()).append("},");
		// Same verdict rule as the HTML banner: pass only when no test and no suite failed.
		j.append("\"status\":").append(summary.failedTestsCount() == 0 && summary.failedSuitesCount() == 0 ? "\"pass\"" : "\"fail\"");
		j.append("},");

		// durations
		j.append("\"durations\":{");
		j.append("\"totalMs\":").append(summary.totalDuration());
		j.append(",\"executionMs\":").append(summary.executionTime());
		j.append(",\"techMs\":").append(summary.techDuration());
		j.append(",");
		jsonKv(j, "functional", durations.totalFunctionalDuration()); j.append(",");
		jsonKv(j, "technical", durations.totalTechnicalDuration()); j.append(",");
		jsonKv(j, "navigation", durations.navigationDuration()); j.append(",");
		jsonKv(j, "callScript", durations.callScriptDuration()); j.append(",");
		jsonKv(j, "userAction", durations.userActionDuration()); j.append(",");
		jsonKv(j, "assertion", durations.assertionDuration()); j.append(",");
		jsonKv(j, "others", durations.othersDuration()); j.append(",");
		jsonKv(j, "miscellaneous", durations.miscellaneousDuration());
		j.append("},");

		// groups inventory
		Properties props = project.getProperties();
		// The groups object is omitted entirely when there are no execution groups, so its
		// trailing comma is written only inside this branch.
		if (props != null && props.executionGroups() != null && !props.executionGroups().isEmpty()) {
			j.append("\"groups\":{");
			boolean first = true;
			for (Map.Entry<String, ExecutionGroup> e : props.executionGroups().entrySet()) {
				if (!first) j.append(",");
				first = false;
				ExecutionGroup g = e.getValue();
				j.append("\"").append(escJson(e.getKey())).append("\":{");
				jsonKv(j, "tag", g.tag()); j.append(",");
				jsonKv(j, "description", g.description());
				j.append("}");
			}
			j.append("},");
		}

		// suites with details
		j.append("\"suites\":[");
		boolean firstSuite = true;
		// Suites are written in the project's own order, unlike the HTML page, which sorts them by
		// start time.
		for (Suite suite : project.getSuites()) {
			if (!firstSuite) j.append(",");
			firstSuite = false;
			buildSuiteJson(j, suite, inventory);
		}
		j.append("],");

		// inventory
		j.append("\"inventory\":{");
		// When the inventory is unavailable the object holds only the available flag, and every
		// other key below is skipped.
		j.append("\"available\":").append(inventory.available());
		if (inventory.available()) {
			// Executed suites are matched to defined ones by exact name, that is the suite name
			// against the XML file name without extension.
			Set<String> executedSuiteNames = project.getSuites().stream().map(Suite::getName).collect(Collectors.toSet());
			Set<String> executedTestNames = new HashSet<>();
			for (Suite s : project.getSuites()) {
				if (s.getSuiteInfo() != null && s.getSuiteInfo().getSummaries() != null) {
					for (TestSummary t : s.getSuiteInfo().getSummaries()) executedTestNames.add(t.getTestName());
				}
			}
			// Compute discrepancy
			Set<String> allTestNames = new LinkedHashSet<>();
			for (ProjectSuiteInfo si : inventory.allSuites()) allTestNames.addAll(si.testNames());
			// Counts defined test names that also ran. A test that ran but is declared in no suite
			// file adds to neither side, so executedTests never exceeds totalTestsInSuites.
			int executedTestCount = (int) allTestNames.stream().filter(executedTestNames::contains).count();
			// Runtime subscripts from calledscripts.log count as executed scripts too, so script
			// coverage can be high even when few scripts are top-level tests.
			Set<String> allExecutedScripts = resolveExecutedScripts(executedTestNames, subscriptStats.keySet());
			int executedScriptsCount = allExecutedScripts.size();

			j.append(",\"totalSuites\":").append(inventory.allSuites().size());
			j.append(",\"totalTestsInSuites\":").append(allTestNames.size());
			j.append(",\"totalScripts\":").append(inventory.totalScriptFiles());
			j.append(",\"executedSuites\":").append(executedSuiteNames.size());
			j.append(",\"executedTests\":").append(executedTestCount);
			// Integer percentage, truncated: 7 executed scripts out of 30 files gives 23.
			int coverage = inventory.totalScriptFiles() > 0 ? (executedScriptsCount * 100 / inventory.totalScriptFiles()) : 0;
			j.append(",\"executionCoveragePercent\":").append(coverage);

			// Not executed suites
			j.append(",\"notExecutedSuites\":[");
			boolean firstNe = true;
			for (ProjectSuiteInfo si : inventory.allSuites()) {
				if (!executedSuiteNames.contains(si.name())) {
					if (!firstNe) j.append(",");
					firstNe = false;
					j.append("{"); jsonKv(j, "name", si.name()); j.append(",\"tests\":").append(si.testNames().size()); j.append("}");
				}
			}
			j.append("]");

			// Not executed tests
			List<String> notExecTests = allTestNames.stream().filter(t -> !executedTestNames.contains(t)).toList();
			if (!notExecTests.isEmpty()) {
				int netLimit = Math.min(notExecTests.size(), MAX_NOT_EXECUTED_TESTS);
				j.append(",\"notExecutedTests\":[");
				for (int i = 0; i < netLimit; i++) {
					if (i > 0) j.append(",");
					j.append("\"").append(escJson(notExecTests.get(i))).append("\"");
				}
				j.append("]");
				// When cut, the full count is added next to the flag so a reader still knows how
				// many are missing.
				if (notExecTests.size() > MAX_NOT_EXECUTED_TESTS) {
					j.append(",\"notExecutedTestsTruncated\":true");
					j.append(",\"totalNotExecutedTests\":").append(notExecTests.size());
				}
			}
		}
		j.append("},");

		// scriptUsage (static code scan — dead code detection)
		if (scriptUsage.available()) {
			j.append("\"scriptUsage\":{");
			j.append("\"totalScripts\":").append(scriptUsage.allScriptNames().size());
			j.append(",\"inSuites\":").append(scriptUsage.scriptsInSuites().size());
			j.append(",\"calledAsSubscript\":").append(scriptUsage.calledAsSubscript().size());
			j.append(",\"referencedInDataFiles\":").append(scriptUsage.referencedInData().size());
			j.append(",\"active\":").append(scriptUsage.activeScripts().size());
			j.append(",\"potentiallyUnused\":").append(scriptUsage.potentiallyUnused().size());
			j.append(",\"dynamicCalls\":").append(scriptUsage.dynamicCallCount());
			// A warning is added when any call target started with a dollar sign, because such
			// targets cannot be resolved statically and may hide real callers.
			if (scriptUsage.dynamicCallCount() > 0) {
				j.append(",");
				jsonKv(j, "_warning", "Some scripts may be called dynamically via $env/$var/$param or data files. potentiallyUnused is indicative, not definitive.");
			}

			// Most called scripts (top 15)
			List<Map.Entry<String, Integer>> topCalled = scriptUsage.callCounts().entrySet().stream()
					.sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
					.limit(15).toList();
			// Sorted by number of call sites, descending; sorting an ordered stream is stable, so
			// ties keep the first-seen order of callCounts.
			if (!topCalled.isEmpty()) {
				j.append(",\"mostCalled\":[");
				for (int i = 0; i < topCalled.size(); i++) {
					if (i > 0) j.append(",");
					j.append("{"); jsonKv(j, "name", topCalled.get(i).getKey());
					j.append(",\"callers\":").append(topCalled.get(i).getValue());
					j.append("}");
				}
				j.append("]");
			}

			// Full orphan list (capped at MAX_ORPHAN_LIST)
			if (!scriptUsage.potentiallyUnused().isEmpty()) {
				// Keeps the order of potentiallyUnused, which follows the script listing order;
				// unlike the test list, no total is written when it is cut.
				List<String> orphanList = new ArrayList<>(scriptUsage.potentiallyUnused());
				int orphanLimit = Math.min(orphanList.size(), MAX_ORPHAN_LIST);
				j.append(",\"potentiallyUnusedList\":[");
				for (int i = 0; i < orphanLimit; i++) {
					if (i > 0) j.append(",");
					j.append("\"").append(escJson(orphanList.get(i))).append("\"");
				}
				j.append("]");
				if (orphanList.size() > MAX_ORPHAN_LIST) {
					j.append(",\"potentiallyUnusedTruncated\":true");
				}
			}
			j.append("},");
		}

		// subscriptHealth (calledscripts.log aggregation — reliability tracking)
		if (!subscriptStats.isEmpty()) {
			j.append("\"subscriptHealth\":{");
			j.append("\"totalDistinctSubscripts\":").append(subscriptStats.size());
			// Totals cover every distinct subscript, not just those listed below.
			int totalCalls = subscriptStats.values().stream().mapToInt(s -> s.totalCalls).sum();
			int totalFailures = subscriptStats.values().stream().mapToInt(s -> s.failures).sum();
			j.append(",\"totalCalls\":").append(totalCalls);
			j.append(",\"totalFailures\":").append(totalFailures);

			// Unstable subscripts (at least 2 calls with a failure)
			List<Map.Entry<String, SubscriptStats>> unstable = subscriptStats.entrySet().stream()
					.filter(e -> e.getValue().isUnstable())
					.sorted((a, b) -> Integer.compare(b.getValue().failures, a.getValue().failures))
					.toList();
			// unstableCount is the full number, while the list holds at most 20 entries, the most
			// failing first.
			j.append(",\"unstableCount\":").append(unstable.size());
			if (!unstable.isEmpty()) {
				j.append(",\"unstable\":[");
				int limit = Math.min(unstable.size(), 20);
				for (int i = 0; i < limit; i++) {
					if (i > 0) j.append(",");
					Map.Entry<String, SubscriptStats> e = unstable.get(i);
					SubscriptStats s = e.getValue();
					j.append("{");
					jsonKv(j, "name", e.getKey()); j.append(",");
					j.append("\"calls\":").append(s.totalCalls); j.append(",");
					j.append("\"failures\":").append(s.failures); j.append(",");
					// Locale.US keeps the decimal point; a rate of 66.666 is written as 66.7.
					j.append("\"passRate\":").append(String.format(Locale.US, "%.1f", s.passRate())); j.append(",");
					j.append("\"avgMs\":").append(s.avgDurationMs()); j.append(",");
					j.append("\"maxMs\":").append(s.maxDurationMs);
					if (s.lastError != null) {
						j.append(",");
						jsonKv(j, "lastError", s.lastError);
					}
					j.append("}");
				}
				j.append("]");
			}

			// Top 5 most called subscripts
			List<Map.Entry<String, SubscriptStats>> topCalled = subscriptStats.entrySet().stream()
					.sorted((a, b) -> Integer.compare(b.getValue().totalCalls, a.getValue().totalCalls))
					.limit(5).toList();
			// The five most called subscripts; written even when fewer than five exist, since the
			// limit only caps the list.
			j.append(",\"mostCalled\":[");
			for (int i = 0; i < topCalled.size(); i++) {
				if (i > 0) j.append(",");
				Map.Entry<String, SubscriptStats> e = topCalled.get(i);
				SubscriptStats s = e.getValue();
				j.append("{");
				jsonKv(j, "name", e.getKey()); j.append(",");
				j.append("\"calls\":").append(s.totalCalls); j.append(",");
				j.append("\"passRate\":").append(String.format(Locale.US, "%.1f", s.passRate())); j.append(",");
				j.append("\"avgMs\":").append(s.avgDurationMs()); j.append(",");
				j.append("\"totalMs\":").append(s.totalDurationMs);
				j.append("}");
			}
			j.append("]");

			// Slowest subscripts (by avg duration)
			List<Map.Entry<String, SubscriptStats>> slowest = subscriptStats.entrySet().stream()
					.sorted((a, b) -> Long.compare(b.getValue().avgDurationMs(), a.getValue().avgDurationMs()))
					.limit(5).toList();
			// Ordered by the truncated average from avgDurationMs, so two subscripts averaging
			// 333.4 and 333.9 ms tie.
			j.append(",\"slowest\":[");
			for (int i = 0; i < slowest.size(); i++) {
				if (i > 0) j.append(",");
				Map.Entry<String, SubscriptStats> e = slowest.get(i);
				SubscriptStats s = e.getValue();
				j.append("{");
				jsonKv(j, "name", e.getKey()); j.append(",");
				j.append("\"avgMs\":").append(s.avgDurationMs()); j.append(",");
				j.append("\"maxMs\":").append(s.maxDurationMs); j.append(",");
				j.append("\"calls\":").append(s.totalCalls);
				j.append("}");
			}
			j.append("]");
			j.append("},");
		}

		// network countries and danger zone
		Set<String> countries = contextExecution.executionStorage().getNetworkUsageCountries();
		// Network countries and danger zone are both optional arrays, each followed by its own
		// comma, so they can be dropped without disturbing the keys around them.
		if (countries != null && !countries.isEmpty()) {
			j.append("\"networkCountries\":[");
			boolean firstC = true;
			for (String c : countries) {
				if (!firstC) j.append(",");
				firstC = false;
				j.append("\"").append(escJson(c)).append("\"");
			}
			j.append("],");
		}

		if (props != null && props.dangerZone() != null && !props.dangerZone().isEmpty()) {
			j.append("\"dangerZone\":[");
			boolean firstD = true;
			for (String dz : props.dangerZone()) {
				if (!firstD) j.append(",");
				firstD = false;
				j.append("\"").append(escJson(dz)).append("\"");
			}
			j.append("],");
		}

		// errors (capped at MAX_ERRORS)
		List<TestSummary> failedTests = project.getSuites().stream()
				.filter(s -> s.getSuiteInfo() != null && s.getSuiteInfo().getSummaries() != null)
				.flatMap(s -> s.getSuiteInfo().getSummaries().stream())
				.filter(t -> "0".equals(t.getStatus()))
				.toList();
		// The status string "0" marks a failed test throughout this class. The full failed list is
		// kept for aiContext, and only the first 50 entries are written here, with the real total
		// when cut.
		boolean errorsTruncated = failedTests.size() > MAX_ERRORS;
		int errorsToWrite = Math.min(failedTests.size(), MAX_ERRORS);
		j.append("\"errors\":[");
		for (int ei = 0; ei < errorsToWrite; ei++) {
			if (ei > 0) j.append(",");
			TestSummary t = failedTests.get(ei);
			j.append("{");
			jsonKv(j, "test", t.getTestName()); j.append(",");
			jsonKv(j, "suite", t.getSuiteName()); j.append(",");
			jsonKv(j, "error", t.getError()); j.append(",");
			jsonKv(j, "errorCategory", categorizeError(t.getError())); j.append(",");
			jsonKv(j, "errorScript", t.getErrorScriptName()); j.append(",");
			// The error line is written as a quoted string through jsonKv, not as a number.
			jsonKv(j, "errorLine", t.getErrorLine()); j.append(",");
			j.append("\"actions\":").append(t.getCalculatedActionsCount()); j.append(",");
			j.append("\"executionTimeMs\":").append(t.getExecutionTime());
			j.append("}");
		}
		j.append("]");
		if (errorsTruncated) {
			j.append(",\"errorsTruncated\":true,\"totalErrors\":").append(failedTests.size());
		}

		// audit trail
		j.append(",").append("\"audit\":").append(AuditReportBuilder.json());

		// aiContext — structured data block for AI diagnostic triage
		j.append(",");
		// Receives the full failed test list, not the capped one, so risk and suggestion counts
		// reflect every failure.
		buildAiContext(j, project, summary, inventory, failedTests, minutesAgo, subscriptStats, subscriptStats.keySet());
		j.append("}");
		return j.toString();
	}

	/**
	 * Builds the aiContext section — a structured, advisory data block designed for AI consumption.
	 * Contains pre-computed signals (risks, suggestions) so that an AI can immediately triage
	 * without exhaustive analysis.
	 */
	private void buildAiContext(StringBuilder j, HtmlReportProject project, ReportSummary summary,
			ProjectInventory inventory, List<TestSummary> failedTests, long minutesAgo,
			Map<String, SubscriptStats> subscriptStats, Set<String> runtimeCalledScripts) {
		// Derives advisory signals from data already written elsewhere in the file: rates,
		// freshness, coverage, documentation, performance, stability, trend, error categories,
		// risks and suggestions. Optional blocks (coverage, stability, trend, errorCategories)
		// start with their own comma, so they can be skipped without breaking the JSON.
		j.append("\"aiContext\":{");

		int totalTests = summary.executedTestsCount();
		// Falls back to 0 when no test ran; failedTests is then empty, so the failure risk that
		// uses this rate is not emitted.
		double passRate = totalTests > 0 ? (summary.passedTestsCount() * 100.0 / totalTests) : 0;

		// passRate
		j.append("\"passRate\":").append(String.format(Locale.US, "%.1f", passRate));

		// freshness classification (human-readable level)
		String freshness;
		// Bands in minutes: under 60 is live, under 1440 (one day) is today, under 10080 (seven
		// days) is this_week, and anything older is stale. For example, 90 minutes gives today.
		// Any negative value, including the -1 for an unknown start, gives unknown.
		if (minutesAgo < 0) freshness = "unknown";
		else if (minutesAgo < 60) freshness = "live";
		else if (minutesAgo < 1440) freshness = "today";
		else if (minutesAgo < 10080) freshness = "this_week";
		else freshness = "stale";
		j.append(",");
		jsonKv(j, "freshness", freshness);

		// coverage
		if (inventory.available()) {
			Set<String> executedTestNames = new HashSet<>();
			for (Suite s : project.getSuites()) {
				if (s.getSuiteInfo() != null && s.getSuiteInfo().getSummaries() != null) {
					for (TestSummary t : s.getSuiteInfo().getSummaries()) executedTestNames.add(t.getTestName());
				}
			}
			Set<String> executedSuiteNames = project.getSuites().stream().map(Suite::getName).collect(Collectors.toSet());
			// Executed suite count over defined suite count; 3 run out of 4 defined gives 75.0,
			// and no defined suites gives 0.
			double suiteCoverage = inventory.allSuites().isEmpty() ? 0 : executedSuiteNames.size() * 100.0 / inventory.allSuites().size();
			Set<String> allTests = new LinkedHashSet<>();
			for (ProjectSuiteInfo si : inventory.allSuites()) allTests.addAll(si.testNames());
			int matchedTests = (int) allTests.stream().filter(executedTestNames::contains).count();
			// Defined tests that ran over all defined tests; 45 of 60 gives 75.0.
			double testCoverage = allTests.isEmpty() ? 0 : matchedTests * 100.0 / allTests.size();
			Set<String> allExecutedScripts = resolveExecutedScripts(executedTestNames, runtimeCalledScripts);
			// Resolved executed scripts, runtime subscripts included, over .ats file count; this
			// is the same figure as executionCoveragePercent in the inventory block, but with one
			// decimal.
			double scriptCoverage = inventory.totalScriptFiles() > 0 ? allExecutedScripts.size() * 100.0 / inventory.totalScriptFiles() : 0;

			j.append(",\"coverage\":{");
			jsonKv(j, "_note", "execution coverage: percentage of defined items that were actually run in this execution, not functional coverage of the application");
			j.append(",\"suitesExecutedPercent\":").append(String.format(Locale.US, "%.1f", suiteCoverage));
			j.append(",\"testsExecutedPercent\":").append(String.format(Locale.US, "%.1f", testCoverage));
			j.append(",\"scriptsExecutedPercent\":").append(String.format(Locale.US, "%.1f", scriptCoverage));
			j.append("}");
		}

		// documentation quality
		int suitesWithDesc = 0;
		for (Suite s : project.getSuites()) {
			// A description made only of whitespace counts as missing.
			if (s.getDescription() != null && !s.getDescription().isBlank()) suitesWithDesc++;
		}
		int totalSuites = project.getSuites().size();
		boolean hasProjectDesc = project.getProjectDescription() != null && !project.getProjectDescription().isBlank();
		j.append(",\"documentation\":{");
		j.append("\"projectDescription\":").append(hasProjectDesc);
		j.append(",\"suitesDocumented\":").append(suitesWithDesc);
		j.append(",\"suitesTotal\":").append(totalSuites);
		// With no suites the rate is 0, which also triggers the poor documentation risk and the
		// documentation suggestion.
		double docRate = totalSuites > 0 ? (suitesWithDesc * 100.0 / totalSuites) : 0;
		j.append(",\"documentationRate\":").append(String.format(Locale.US, "%.1f", docRate));
		j.append("}");

		// performance patterns
		j.append(",\"performance\":{");
		// Slowest tests (top 5 by executionTime)
		List<TestSummary> allTests = project.getSuites().stream()
				.filter(s -> s.getSuiteInfo() != null && s.getSuiteInfo().getSummaries() != null)
				.flatMap(s -> s.getSuiteInfo().getSummaries().stream())
				.sorted((a, b) -> Long.compare(Long.parseLong(b.getExecutionTime()), Long.parseLong(a.getExecutionTime())))
				.toList();
		// Sorting parses executionTime with Long.parseLong, so every test summary must carry a
		// decimal millisecond string, or the exception escapes generateJson.
		j.append("\"slowestTests\":[");
		for (int i = 0; i < Math.min(5, allTests.size()); i++) {
			if (i > 0) j.append(",");
			TestSummary t = allTests.get(i);
			j.append("{"); jsonKv(j, "name", t.getTestName());
			j.append(",\"executionTimeMs\":").append(t.getExecutionTime());
			j.append(",\"actions\":").append(t.getCalculatedActionsCount());
			long execTime = Long.parseLong(t.getExecutionTime());
			// Milliseconds per action, rounded by the %.0f format: 12000 ms over 40 actions gives
			// 300, and a test with no actions gives 0.
			double avgPerAction = t.getCalculatedActionsCount() > 0 ? (double) execTime / t.getCalculatedActionsCount() : 0;
			j.append(",\"avgMsPerAction\":").append(String.format(Locale.US, "%.0f", avgPerAction));
			j.append("}");
		}
		j.append("],");
		// avgMsPerAction global
		long totalExecTime = summary.executionTime();
		// Run-wide average over calculated actions, with the same zero guard as the per-test
		// figure.
		double globalAvg = summary.calculatedActionsCount() > 0 ? (double) totalExecTime / summary.calculatedActionsCount() : 0;
		j.append("\"avgMsPerAction\":").append(String.format(Locale.US, "%.0f", globalAvg));
		j.append("}");

		// stability (flaky tests detection from tracker history)
		List<TestSummary> allTestsForStability = project.getSuites().stream()
				.filter(s -> s.getSuiteInfo() != null && s.getSuiteInfo().getSummaries() != null)
				.flatMap(s -> s.getSuiteInfo().getSummaries().stream())
				.toList();
		// Only tests whose tracker data holds a statuses array count as having history; the others
		// are left out of both counts.
		int testsWithHistory = 0;
		int flakyCount = 0;
		List<String> flakyTestNames = new ArrayList<>();
		for (TestSummary ts : allTestsForStability) {
			double[] stab = parseTrackerStability(ts.getTrackerData());
			if (stab != null) {
				testsWithHistory++;
				// Index 2 of the stability array is the flaky flag, set when the history mixes
				// passes and failures.
				if (stab[2] > 0) {
					flakyCount++;
					flakyTestNames.add(ts.getTestName());
				}
			}
		}
		// The stability block is omitted when no test has history, so consumers cannot tell "no
		// flaky tests" apart from "no data" unless the block is present.
		if (testsWithHistory > 0) {
			j.append(",\"stability\":{");
			j.append("\"testsWithHistory\":").append(testsWithHistory);
			j.append(",\"flakyTests\":").append(flakyCount);
			if (!flakyTestNames.isEmpty()) {
				j.append(",\"flakyTestNames\":[");
				int flakyLimit = Math.min(flakyTestNames.size(), 20);
				for (int fi = 0; fi < flakyLimit; fi++) {
					if (fi > 0) j.append(",");
					j.append("\"").append(escJson(flakyTestNames.get(fi))).append("\"");
				}
				j.append("]");
				if (flakyTestNames.size() > 20) {
					j.append(",\"flakyTestsTruncated\":true");
				}
			}
			j.append("}");
		}

		// trend (compare execution N vs N-1 from tracker data)
		int trendImproved = 0, trendDegraded = 0, trendStablePass = 0, trendStableFail = 0;
		// Compares each test's current status with the second-to-last tracker entry. Tests without
		// parseable history are skipped, so testsCompared can be smaller than the test count.
		for (TestSummary ts : allTestsForStability) {
			int prevStatus = parsePreviousTrackerStatus(ts.getTrackerData());
			if (prevStatus < 0) continue;
			// Anything but "0" counts as a current pass, while only the value 1 counts as a
			// previous pass, so unknown previous values are treated as failures.
			boolean currentPass = !"0".equals(ts.getStatus());
			boolean previousPass = prevStatus == 1;
			if (currentPass && !previousPass) trendImproved++;
			else if (!currentPass && previousPass) trendDegraded++;
			else if (currentPass) trendStablePass++;
			else trendStableFail++;
		}
		int trendTotal = trendImproved + trendDegraded + trendStablePass + trendStableFail;
		if (trendTotal > 0) {
			// Direction compares only improved against degraded; stable tests never move it, so 2
			// improved, 2 degraded and 50 stable failures reads as stable.
			String direction = trendImproved > trendDegraded ? "improving" : (trendDegraded > trendImproved ? "degrading" : "stable");
			j.append(",\"trend\":{");
			jsonKv(j, "direction", direction);
			j.append(",\"improved\":").append(trendImproved);
			j.append(",\"degraded\":").append(trendDegraded);
			j.append(",\"stablePass\":").append(trendStablePass);
			j.append(",\"stableFail\":").append(trendStableFail);
			j.append(",\"testsCompared\":").append(trendTotal);
			j.append("}");
		}

		// errorCategories (aggregated distribution)
		if (!failedTests.isEmpty()) {
			// A LinkedHashMap keeps the categories in the order they first appear among the failed
			// tests.
			Map<String, Integer> categoryCounts = new LinkedHashMap<>();
			for (TestSummary ft : failedTests) {
				String cat = categorizeError(ft.getError());
				categoryCounts.merge(cat, 1, Integer::sum);
			}
			j.append(",\"errorCategories\":{");
			boolean firstCat = true;
			for (Map.Entry<String, Integer> ce : categoryCounts.entrySet()) {
				if (!firstCat) j.append(",");
				firstCat = false;
				j.append("\"").append(escJson(ce.getKey())).append("\":").append(ce.getValue());
			}
			j.append("}");
		}

		// risks[] — computed signals for AI triage
		j.append(",\"risks\":[");
		// firstRisk tracks whether a comma is needed before the next risk object; the first risk
		// sets it without writing a comma.
		boolean firstRisk = true;

		// Risk: test failures
		if (!failedTests.isEmpty()) {
			j.append("{");
			jsonKv(j, "type", "failures"); j.append(",");
			// Severity by pass rate: under 50 is critical, under 80 is high, otherwise medium; 7
			// passed of 10 gives 70, so high.
			jsonKv(j, "severity", passRate < 50 ? "critical" : passRate < 80 ? "high" : "medium"); j.append(",");
			jsonKv(j, "message", failedTests.size() + " test(s) failed out of " + totalTests);
			j.append("}"); firstRisk = false;
		}

		// Risk: stale execution
		if (minutesAgo > 10080) { // > 7 days
			if (!firstRisk) j.append(",");
			j.append("{");
			jsonKv(j, "type", "stale_execution"); j.append(",");
			// Over 43200 minutes (30 days) is critical, otherwise high; days are truncated, so
			// 20000 minutes reads as 13 days. An unknown start time, stored as -1, never reaches
			// this branch.
			jsonKv(j, "severity", minutesAgo > 43200 ? "critical" : "high"); j.append(",");
			jsonKv(j, "message", "Last execution was " + (minutesAgo / 1440) + " days ago");
			j.append("}"); firstRisk = false;
		}

		// Risk: low coverage
		if (inventory.available()) {
			Set<String> executedSuiteNames = project.getSuites().stream().map(Suite::getName).collect(Collectors.toSet());
			long notRunSuites = inventory.allSuites().stream().filter(si -> !executedSuiteNames.contains(si.name())).count();
			if (notRunSuites > 0) {
				if (!firstRisk) j.append(",");
				j.append("{");
				jsonKv(j, "type", "low_coverage"); j.append(",");
				// More than half the defined suites unrun is high. The half is integer-divided, so
				// with 5 defined suites, 3 unrun is already high, because 3 > 2.
				jsonKv(j, "severity", notRunSuites > inventory.allSuites().size() / 2 ? "high" : "medium"); j.append(",");
				jsonKv(j, "message", notRunSuites + " suite(s) not executed out of " + inventory.allSuites().size());
				j.append("}"); firstRisk = false;
			}
		}

		// Risk: poor documentation
		if (docRate < 50) {
			if (!firstRisk) j.append(",");
			j.append("{");
			jsonKv(j, "type", "poor_documentation"); j.append(",");
			// High only when no suite is documented at all; with zero suites the message reads
			// 0/0.
			jsonKv(j, "severity", docRate == 0 ? "high" : "medium"); j.append(",");
			jsonKv(j, "message", "Only " + suitesWithDesc + "/" + totalSuites + " suites have descriptions");
			j.append("}"); firstRisk = false;
		}

		// Risk: flaky tests
		if (flakyCount > 0) {
			if (!firstRisk) j.append(",");
			j.append("{");
			jsonKv(j, "type", "flaky_tests"); j.append(",");
			// More than five flaky tests is high, five or fewer is medium.
			jsonKv(j, "severity", flakyCount > 5 ? "high" : "medium"); j.append(",");
			jsonKv(j, "message", flakyCount + " test(s) show inconsistent results across runs");
			j.append("}"); firstRisk = false;
		}

		// Risk: unstable subscripts (reliability signal from calledscripts.log)
		long unstableSubCount = subscriptStats.values().stream().filter(SubscriptStats::isUnstable).count();
		// Counts unstable subscripts with the same rule as the subscriptHealth block, so the two
		// figures agree.
		if (unstableSubCount > 0) {
			if (!firstRisk) j.append(",");
			j.append("{");
			jsonKv(j, "type", "unstable_subscripts"); j.append(",");
			// More than three unstable subscripts is high.
			jsonKv(j, "severity", unstableSubCount > 3 ? "high" : "medium"); j.append(",");
			jsonKv(j, "message", unstableSubCount + " subscript(s) have failures — check subscriptHealth for details");
			j.append("}"); firstRisk = false;
		}

		j.append("]");

		// suggestions[] — actionable recommendations
		j.append(",\"suggestions\":[");
		// firstSug plays the same comma role for suggestions as firstRisk does for risks.
		boolean firstSug = true;

		if (!failedTests.isEmpty()) {
			j.append("{");
			jsonKv(j, "category", "fix"); j.append(",");
			jsonKv(j, "priority", "high"); j.append(",");
			// A HashSet removes repeated script names, but the order in which they are joined into
			// the message is not defined.
			Set<String> errorScripts = failedTests.stream().map(TestSummary::getErrorScriptName).filter(s -> s != null && !s.isEmpty()).collect(Collectors.toSet());
			jsonKv(j, "action", "Fix " + failedTests.size() + " failing test(s)" + (errorScripts.isEmpty() ? "" : " — scripts involved: " + String.join(", ", errorScripts)));
			j.append("}"); firstSug = false;
		}

		if (inventory.available()) {
			Set<String> executedSuiteNames = project.getSuites().stream().map(Suite::getName).collect(Collectors.toSet());
			// Only unrun suites declaring five or more tests are suggested, each shown as
			// name(count).
			List<String> bigNotRunSuites = inventory.allSuites().stream()
					.filter(si -> !executedSuiteNames.contains(si.name()))
					.filter(si -> si.testNames().size() >= 5)
					.map(si -> si.name() + "(" + si.testNames().size() + ")")
					.toList();
			if (!bigNotRunSuites.isEmpty()) {
				if (!firstSug) j.append(",");
				j.append("{");
				jsonKv(j, "category", "coverage"); j.append(",");
				jsonKv(j, "priority", "medium"); j.append(",");
				jsonKv(j, "action", "Run untested suites with significant tests: " + String.join(", ", bigNotRunSuites));
				j.append("}"); firstSug = false;
			}
		}

		// Any suite without a description triggers this suggestion; priority is medium below 30
		// percent documented, otherwise low. With no suites the list of names is empty.
		if (docRate < 100) {
			if (!firstSug) j.append(",");
			j.append("{");
			jsonKv(j, "category", "documentation"); j.append(",");
			jsonKv(j, "priority", docRate < 30 ? "medium" : "low"); j.append(",");
			List<String> undocSuites = project.getSuites().stream()
					.filter(s -> s.getDescription() == null || s.getDescription().isBlank())
					.map(Suite::getName)
					.toList();
			jsonKv(j, "action", "Add descriptions to suites: " + String.join(", ", undocSuites));
			j.append("}"); firstSug = false;
		}

		// Written last, so it does not need to update firstSug.
		if (!hasProjectDesc) {
			if (!firstSug) j.append(",");
			j.append("{");
			jsonKv(j, "category", "documentation"); j.append(",");
			jsonKv(j, "priority", "low"); j.append(",");
			jsonKv(j, "action", "Add a project description in .atsProjectProperties");
			j.append("}");
		}

		j.append("]");
		j.append("}");
	}

	/**
	 * Writes one suite object. The status comes from the failed test count only, and the
	 * not-executed list compares the tests run here with the suite file of the same name.
	 */
	private void buildSuiteJson(StringBuilder j, Suite suite, ProjectInventory inventory) {
		SuiteSummary ss = suite.getSuiteSummary();
		j.append("{");
		jsonKv(j, "name", suite.getName()); j.append(",");
		jsonKv(j, "description", suite.getDescription()); j.append(",");
		jsonKv(j, "status", ss.failedTestsCount() == 0 ? "pass" : "fail"); j.append(",");
		j.append("\"tests\":{\"total\":").append(ss.totalTestsCount());
		j.append(",\"passed\":").append(ss.passedTestsCount());
		j.append(",\"failed\":").append(ss.failedTestsCount());
		j.append(",\"filtered\":").append(ss.filteredTestsCount()).append("}");
		j.append(",\"actions\":").append(ss.calculatedActionsCount());
		j.append(",\"executionTimeMs\":").append(ss.executionTime());
		j.append(",\"startedEpoch\":").append(suite.getStarted());

		// included/excluded groups
		List<String> included = suite.getIncludedGroups();
		if (included != null && !included.isEmpty()) {
			j.append(",\"includedGroups\":[");
			for (int i = 0; i < included.size(); i++) {
				if (i > 0) j.append(",");
				j.append("\"").append(escJson(included.get(i))).append("\"");
			}
			j.append("]");
		}
		List<String> excluded = suite.getExcludedGroups();
		if (excluded != null && !excluded.isEmpty()) {
			j.append(",\"excludedGroups\":[");
			for (int i = 0; i < excluded.size(); i++) {
				if (i > 0) j.append(",");
				j.append("\"").append(escJson(excluded.get(i))).append("\"");
			}
			j.append("]");
		}

		// parameters
		Map<String, String> params = suite.getParameters();
		if (params != null && !params.isEmpty()) {
			j.append(",\"parameters\":{");
			boolean firstP = true;
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (!firstP) j.append(",");
				firstP = false;
				j.append("\"").append(escJson(e.getKey())).append("\":\"").append(escJson(e.getValue())).append("\"");
			}
			j.append("}");
		}

		// test details
		if (suite.getSuiteInfo() != null && suite.getSuiteInfo().getSummaries() != null) {
			j.append(",\"testDetails\":[");
			boolean firstT = true;
			for (TestSummary test : suite.getSuiteInfo().getSummaries()) {
				if (!firstT) j.append(",");
				firstT = false;
				j.append("{");
				jsonKv(j, "name", test.getTestName()); j.append(",");
				// Same failure marker as everywhere else: the status string "0" means fail, and
				// anything else means pass.
				jsonKv(j, "status", "0".equals(test.getStatus()) ? "fail" : "pass"); j.append(",");
				j.append("\"actions\":").append(test.getCalculatedActionsCount()); j.append(",");
				j.append("\"executionTimeMs\":").append(test.getExecutionTime()); j.append(",");
				j.append("\"startedEpoch\":").append(test.getStarted());
				if (test.getGroups() != null && !test.getGroups().isEmpty()) {
					j.append(",\"groups\":[");
					boolean firstG = true;
					for (String g : test.getGroups()) {
						if (!firstG) j.append(",");
						firstG = false;
						j.append("\"").append(escJson(g)).append("\"");
					}
					j.append("]");
				}
				// Error fields are written only for failed tests, and null ones are skipped;
				// errorCategory is always written for a failed test, as "unknown" when the error
				// is null or empty.
				if ("0".equals(test.getStatus())) {
					if (test.getError() != null) { j.append(","); jsonKv(j, "error", test.getError()); }
					if (test.getErrorScriptName() != null) { j.append(","); jsonKv(j, "errorScript", test.getErrorScriptName()); }
					if (test.getErrorLine() != null) { j.append(","); jsonKv(j, "errorLine", test.getErrorLine()); }
					j.append(","); jsonKv(j, "errorCategory", categorizeError(test.getError()));
				}
				// Stability from tracker history
				double[] stability = parseTrackerStability(test.getTrackerData());
				// Stability is attached only when the tracker data holds a parseable statuses
				// array.
				if (stability != null) {
					j.append(",\"stability\":{");
					// The run count is stored as a double in the array and cast back to an int for
					// output.
					j.append("\"historyRuns\":").append((int) stability[1]); j.append(",");
					j.append("\"historyPassRate\":").append(String.format(Locale.US, "%.1f", stability[0])); j.append(",");
					j.append("\"isFlaky\":").append(stability[2] > 0);
					j.append("}");
				}
				j.append("}");
			}
			j.append("]");

			// Not executed tests in this suite
			if (inventory.available()) {
				// A suite with no XML file of the same name finds no inventory entry, and then no
				// notExecutedTests list is written.
				Set<String> executedTests = suite.getSuiteInfo().getSummaries().stream()
						.map(TestSummary::getTestName).collect(Collectors.toSet());
				ProjectSuiteInfo psi = inventory.allSuites().stream()
						.filter(s -> s.name().equals(suite.getName())).findFirst().orElse(null);
				if (psi != null) {
					List<String> notRun = psi.testNames().stream().filter(t -> !executedTests.contains(t)).toList();
					if (!notRun.isEmpty()) {
						int nrLimit = Math.min(notRun.size(), MAX_NOT_EXECUTED_TESTS);
						j.append(",\"notExecutedTests\":[");
						for (int i = 0; i < nrLimit; i++) {
							if (i > 0) j.append(",");
							j.append("\"").append(escJson(notRun.get(i))).append("\"");
						}
						j.append("]");
						if (notRun.size() > MAX_NOT_EXECUTED_TESTS) {
							j.append(",\"notExecutedTestsTruncated\":true");
						}
					}
				}
			}
		}
		j.append("}");
	}

	// JSON helpers
	private static void jsonKv(StringBuilder sb, String key, String value) {
		// The key is appended without escaping, so callers pass only fixed literal keys; values
		// are escaped.
		sb.append("\"").append(key).append("\":");
		// A null value becomes JSON null, unlike escJson, which turns null into an empty string.
		if (value == null) {
			sb.append("null");
		} else {
			sb.append("\"").append(escJson(value)).append("\"");
		}
	}

	private static String escJson(String s) {
		if (s == null) return "";
		// The backslash is escaped first, so the backslashes added by the later replacements are
		// not doubled; a value holding a tab becomes the two characters backslash and t.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	private static String firstNonBlank(String... values) {
		for (String v : values) {
			// Only emptiness is checked, so a value made of spaces still wins.
			if (v != null && !v.isEmpty()) return v;
		}
		return null;
	}

	private static String detectCiPlatform() {
		// The first marker variable found decides the platform, in the order listed; null means no
		// known CI platform was detected.
		if (System.getenv("GITLAB_CI") != null) return "gitlab";
		if (System.getenv("GITHUB_ACTIONS") != null) return "github";
		if (System.getenv("JENKINS_URL") != null) return "jenkins";
		if (System.getenv("TF_BUILD") != null) return "azure_devops";
		if (System.getenv("CIRCLECI") != null) return "circleci";
		if (System.getenv("BITBUCKET_PIPELINE_UUID") != null) return "bitbucket";
		return null;
	}

	private static String categorizeError(String error) {
		// Checks run in a fixed order and the first match wins, so order decides overlaps. "Data
		// file not found" is data_error because that check comes before the generic "not found".
		// "Timed out, element not visible" is element_not_found because that check precedes
		// timeout.
		if (error == null || error.isEmpty()) return "unknown";
		String lower = error.toLowerCase();
		if (lower.contains("data file") || lower.contains("file not found")) return "data_error";
		if (lower.contains("not found") || lower.contains("not visible") || lower.contains("not interactable")) return "element_not_found";
		if (lower.contains("timeout") || lower.contains("timed out")) return "timeout";
		if (lower.contains("assert") || lower.contains("compare") || lower.contains("attribute") ||
				lower.contains("occurrences") || lower.contains("check fail")) return "assertion_failed";
		if (lower.contains("url") || lower.contains("unreachable") || lower.contains("unknown host") ||
				lower.contains("network")) return "network_error";
		if (lower.contains("javascript") || lower.contains("subscript")) return "script_error";
		if (lower.contains("channel")) return "channel_error";
		if (lower.contains("driver") || lower.contains("webdriver")) return "driver_error";
		return "other";
	}

	/**
	 * Parses the status of the PREVIOUS execution (N-1) from tracker data JSON.
	 * trackerData format: {@code "statuses":[1,0,1,...,0,1]} (internal status: 1=pass, 0=fail)
	 * Returns the previous status value, or -1 if unparseable.
	 */
	static int parsePreviousTrackerStatus(String trackerData) {
		// Reads the first statuses key, takes the text between the next opening and closing
		// brackets, and returns the second-to-last entry. For example, [1,0,1] returns 0. A
		// missing key, empty array or non-integer entry returns -1.
		if (trackerData == null || trackerData.isEmpty()) return -1;
		try {
			int idx = trackerData.indexOf("\"statuses\"");
			if (idx < 0) return -1;
			int arrStart = trackerData.indexOf('[', idx);
			// The search for the closing bracket starts at the opening one; if no opening bracket
			// exists, indexOf from -1 searches the whole string, and the check below still rejects
			// the input.
			int arrEnd = trackerData.indexOf(']', arrStart);
			if (arrStart < 0 || arrEnd < 0) return -1;
			String arrContent = trackerData.substring(arrStart + 1, arrEnd).trim();
			if (arrContent.isEmpty()) return -1;
			// statuses array is ordered oldest → newest, current run is last
			String[] parts = arrContent.split(",");
			if (parts.length >= 2) {
				// A single entry is returned as is, so a test with one run compares against its
				// own current status.
				return Integer.parseInt(parts[parts.length - 2].trim());
			}
			// Only one entry: that status is returned
			return Integer.parseInt(parts[0].trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Parses tracker history JSON and returns stability info.
	 * trackerData contains {@code "statuses":[1,0,1,...]} where 1 = PASS, 0 = FAIL.
	 * Returns [passRate (0-100), totalHistoryRuns, isFlaky (0 or 1)] or null if unparseable.
	 */
	private static double[] parseTrackerStability(String trackerData) {
		// Same bracket extraction as parsePreviousTrackerStatus. Only the exact value "1" counts
		// as a pass and any other entry as a failure. For [1,0,1,1]: 3 passes out of 4 gives a
		// rate of 75.0, a total of 4, and flaky 1. An all-pass or all-fail history is not flaky.
		if (trackerData == null || trackerData.isEmpty()) return null;
		try {
			// Simple extraction: find "statuses":[...] without full JSON parser
			int idx = trackerData.indexOf("\"statuses\"");
			if (idx < 0) return null;
			int arrStart = trackerData.indexOf('[', idx);
			int arrEnd = trackerData.indexOf(']', arrStart);
			if (arrStart < 0 || arrEnd < 0) return null;
			String arrContent = trackerData.substring(arrStart + 1, arrEnd).trim();
			if (arrContent.isEmpty()) return null;
			String[] parts = arrContent.split(",");
			int total = parts.length;
			int passed = 0;
			for (String p : parts) {
				if ("1".equals(p.trim())) passed++;
			}
			double passRate = total > 0 ? (passed * 100.0 / total) : 0;
			boolean isFlaky = passed > 0 && passed < total;
			return new double[]{passRate, total, isFlaky ? 1.0 : 0.0};
		} catch (Exception e) {
			return null;
		}
	}

	private String buildStatusBanner(boolean allPassed, ReportSummary summary) {
		if (allPassed) {
			// The verdict labels stay as ${lbl...} placeholders and are resolved by the second
			// translate pass in generateReport.
			return "<div class=\"status-banner status-pass\"><span class=\"status-icon\">&#x2713;</span>${lbl.overview.verdict.passed} — ${lbl.overview.suites.allpassed}</div>";
		} else {
			return String.format("<div class=\"status-banner status-fail\"><span class=\"status-icon\">&#x2717;</span>${lbl.overview.verdict.failed} — %d suite(s), %d test(s)</div>",
					summary.failedSuitesCount(), summary.failedTestsCount());
		}
	}

	private String buildFreshness(long startedMillis) {
		// A start time of zero or less means unknown; a start slightly in the future, due to clock
		// skew, is clamped to 0 minutes.
		if (startedMillis <= 0) return "N/A";
		long minutesAgo = ChronoUnit.MINUTES.between(Instant.ofEpochMilli(startedMillis), Instant.now());
		if (minutesAgo < 0) minutesAgo = 0;

		String label;
		String cssClass;
		// Under an hour and under a day both count as fresh. For example, 150 minutes gives "2h
		// ago", 3000 minutes gives "2d ago" as recent, and 10080 minutes or more is stale.
		if (minutesAgo < 60) {
			label = minutesAgo + "min ago";
			cssClass = "freshness-fresh";
		} else if (minutesAgo < 24 * 60) {
			long hours = minutesAgo / 60;
			label = hours + "h ago";
			cssClass = "freshness-fresh";
		} else if (minutesAgo < 7 * 24 * 60) {
			long days = minutesAgo / (24 * 60);
			label = days + "d ago";
			cssClass = "freshness-recent";
		} else {
			long days = minutesAgo / (24 * 60);
			label = days + "d ago";
			cssClass = "freshness-stale";
		}
		return String.format("<span class=\"%s\">%s</span>", cssClass, label);
	}

	private ProjectInventory scanProjectInventory() {
		try {
			// The scan requires the suite folder; without it the inventory is unavailable and
			// every coverage section is skipped.
			if (!Files.isDirectory(SUITE_FOLDER)) {
				return new ProjectInventory(List.of(), 0, false);
			}
			List<ProjectSuiteInfo> allSuites = new ArrayList<>();
			List<Path> xmlFiles = Utils.listFilesWithExtension(SUITE_FOLDER, "xml");
			// One factory with external entity and DTD loading switched off, and a fresh builder
			// per file, so one parse error cannot affect the next file.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Suite files are only read for their class names: never resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			for (Path p : xmlFiles) {
				// Only a trailing .xml is removed; the remaining file name is the suite name
				// compared against executed suite names.
				String name = p.getFileName().toString().replaceFirst("\\.xml$", "");
				Set<String> testNames = new LinkedHashSet<>();
				try {
					DocumentBuilder builder = dbf.newDocumentBuilder();
					builder.setErrorHandler(Project.SILENT_XML_ERRORS);
					Document doc = builder.parse(p.toFile());
					// Every element named class anywhere in the file counts. DOM returns an empty
					// string for a missing name attribute, which the blank check skips.
					NodeList classes = doc.getElementsByTagName("class");
					for (int i = 0; i < classes.getLength(); i++) {
						String className = ((Element) classes.item(i)).getAttribute("name");
						if (className != null && !className.isBlank()) {
							testNames.add(className);
						}
					}
				} catch (Exception e) {
					// Non-parseable suite file: skip it, do not fail the whole inventory.
				}
				// A file that failed to parse is still recorded, as a suite with no tests, so it
				// counts as defined but not executed.
				allSuites.add(new ProjectSuiteInfo(name, testNames));
			}
			int totalScripts = 0;
			if (Files.isDirectory(ATS_SCRIPTS_FOLDER)) {
				// Counts .ats files only; a missing scripts folder leaves the total at 0 while the
				// suite inventory stays available.
				totalScripts = Utils.listFilesWithExtension(ATS_SCRIPTS_FOLDER, "ats").size();
			}
			return new ProjectInventory(allSuites, totalScripts, true);
		} catch (Exception e) {
			// Any failure, including a rejected parser feature, makes the whole inventory
			// unavailable rather than partially filled.
			AtsLogger.printLog("Failed to scan project inventory: " + e.getMessage());
			return new ProjectInventory(List.of(), 0, false);
		}
	}

	/**
	 * Scans all .ats scripts in the project to detect active vs potentially unused scripts.
	 * <p>
	 * Algorithm:
	 * 1. List all scripts in the ATS root folder (filename without .ats extension, path separators → dots)
	 * 2. Extract class names from suite XMLs, then resolve to scripts by stripping the package and project prefix
	 * 3. Parse all .ats files for call-subscript targets (call graph)
	 * 4. Scan data files for script name references
	 * 5. BFS from all roots (suite-referenced + data-referenced) through the call graph, then add runtime-called scripts
	 * 6. Everything not reached = potentially unused
	 */
	private ScriptUsageData scanScriptUsage(ProjectInventory inventory, Set<String> runtimeCalledScripts) {
		try {
			// The algorithm depends on the scripts folder; without it everything is empty and
			// available is false, so the JSON drops the scriptUsage block.
			if (!Files.isDirectory(ATS_SCRIPTS_FOLDER)) {
				return new ScriptUsageData(Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Map.of(), 0, false);
			}

			// 1. List all .ats scripts (filename without .ats extension, path separators → dots)
			List<Path> atsFiles = Utils.listFilesWithExtension(ATS_SCRIPTS_FOLDER, "ats");
			Map<String, Path> scriptsByName = new LinkedHashMap<>();
			Set<String> allScriptNames = new LinkedHashSet<>();
			for (Path p : atsFiles) {
				String relative = ATS_SCRIPTS_FOLDER.relativize(p).toString()
						.replace('\\', '/').replaceFirst("\\.ats$", "");
				// Script names use dots for folders, so auth/Login.ats becomes auth.Login;
				// backslashes are normalised first so Windows paths give the same names.
				String scriptName = relative.replace('/', '.');
				scriptsByName.put(scriptName.toLowerCase(), p);
				allScriptNames.add(scriptName);
			}

			// Resolve project prefix to map class names to scripts
			String prefix = "Tc"; // default prefix
			// The prefix comes from the first scriptPrefix element of the project properties,
			// trimmed; any failure or blank value keeps the default.
			try {
				Document projectDoc = Project.getProjectProperties();
				if (projectDoc != null) {
					NodeList prefixNodes = projectDoc.getElementsByTagName("scriptPrefix");
					if (prefixNodes.getLength() > 0) {
						String p = prefixNodes.item(0).getTextContent();
						if (p != null && !p.isBlank()) prefix = p.trim();
					}
				}
			} catch (Exception ignored) {
				// Project properties not available — use default
			}

			// 2. Extract scripts referenced in suite XMLs (test names are class names)
			Set<String> scriptsInSuites = new LinkedHashSet<>();
			for (ProjectSuiteInfo si : inventory.allSuites()) {
				for (String className : si.testNames()) {
					// Strip package + project prefix to find script name
					String shortName = className.contains(".")
							? className.substring(className.lastIndexOf('.') + 1)
							: className;
					// Suite classes carry a package and the project prefix; with prefix Tc, the
					// class com.app.TcLogin reduces to Login. The prefix check is case-sensitive.
					if (shortName.startsWith(prefix)) {
						shortName = shortName.substring(prefix.length());
					}
					// Match to a real script name
					String match = findScriptMatch(shortName, className, allScriptNames);
					// Class names matching no script are dropped, so they never seed the traversal
					// below.
					if (match != null) {
						scriptsInSuites.add(match);
					}
				}
			}

			// 3. Parse all .ats files for call-subscript targets (full call graph)
			Map<String, Set<String>> callGraph = new LinkedHashMap<>();
			Map<String, Integer> callCounts = new LinkedHashMap<>();
			int dynamicCallCount = 0;
			// Builds the call graph: each caller, named as in the listing, maps to the raw targets
			// it calls.
			for (Path atsFile : atsFiles) {
				String callerRelative = ATS_SCRIPTS_FOLDER.relativize(atsFile).toString()
						.replace('\\', '/').replaceFirst("\\.ats$", "").replace('/', '.');
				List<String> lines = Files.readAllLines(atsFile, StandardCharsets.UTF_8);
				for (String line : lines) {
					// Only the first match per line is used, so at most one call is counted per
					// line.
					Matcher matcher = CALL_SUBSCRIPT_PATTERN.matcher(line.trim());
					if (matcher.find()) {
						String target = matcher.group(1);
						// Targets starting with a dollar sign are counted as dynamic and get no
						// edge; targets containing "://" are skipped entirely, with neither edge
						// nor count.
						if (target.startsWith("$")) {
							dynamicCallCount++;
						} else if (!target.contains("://")) {
							callGraph.computeIfAbsent(callerRelative, k -> new LinkedHashSet<>()).add(target);
							// Counts matching lines, not distinct callers: a script called twice
							// from one file counts 2.
							callCounts.merge(target, 1, Integer::sum);
						}
					}
				}
			}

			// 4. Scan data files for script name references
			Set<String> referencedInData = new LinkedHashSet<>();
			if (Files.isDirectory(ATS_DATA_FOLDER)) {
				// Build lowercase → original name mapping once
				Map<String, String> lowerToScriptName = new HashMap<>(allScriptNames.size() * 2);
				for (String s : allScriptNames) {
					lowerToScriptName.put(s.toLowerCase(), s);
				}
				// Split on anything that is not part of a script-name character set
				Pattern tokenSplit = Pattern.compile("[^a-z0-9._-]+");
				// Data files are lowercased and split on any character outside letters, digits,
				// dot, underscore and dash, so "auth.login;x" yields auth.login and x. A token
				// must equal a full dotted script name to count.
				List<Path> dataFiles = new ArrayList<>();
				dataFiles.addAll(Utils.listFilesWithExtension(ATS_DATA_FOLDER, "csv"));
				dataFiles.addAll(Utils.listFilesWithExtension(ATS_DATA_FOLDER, "json"));
				for (Path dataFile : dataFiles) {
					String content = Files.readString(dataFile, StandardCharsets.UTF_8).toLowerCase();
					for (String token : tokenSplit.split(content)) {
						if (token.isEmpty()) continue;
						String hit = lowerToScriptName.get(token);
						if (hit != null) {
							referencedInData.add(hit);
						}
					}
				}
			}

			// 5. BFS from all roots (suite-referenced + data-referenced) through the call graph
			Set<String> activeScripts = new LinkedHashSet<>();

			// Seed roots
			Deque<String> queue = new ArrayDeque<>();
			// Both suite-referenced and data-referenced scripts are roots. activeScripts.add
			// returning false stops a script from being queued twice.
			for (String root : scriptsInSuites) {
				if (activeScripts.add(root)) queue.add(root);
			}
			for (String ds : referencedInData) {
				if (activeScripts.add(ds)) queue.add(ds);
			}

			// Breadth-first walk over the call graph. Raw targets are resolved with
			// findScriptMatch because calls may differ in case or omit the folder prefix. The
			// visited check on activeScripts also ends call cycles.
			while (!queue.isEmpty()) {
				String current = queue.poll();
				// Graph keys are derived from the same path rule as allScriptNames, so a resolved
				// script name finds its own outgoing calls.
				Set<String> callees = callGraph.get(current);
				if (callees != null) {
					for (String callee : callees) {
						String actual = findScriptMatch(callee, callee, allScriptNames);
						if (actual != null && activeScripts.add(actual)) {
							queue.add(actual);
						}
					}
				}
			}

			// 5b. Mark runtime-called scripts (from calledscripts.log)
			if (runtimeCalledScripts != null) {
				// Runtime-called scripts are marked active but not traversed, so scripts reachable
				// only through them stay potentially unused.
				for (String rts : runtimeCalledScripts) {
					String actual = findScriptMatch(rts, rts, allScriptNames);
					if (actual != null) {
						activeScripts.add(actual);
					}
				}
			}

			// 6. Calculate potentially unused scripts
			Set<String> potentiallyUnused = new LinkedHashSet<>();
			// Everything not reached is potentially unused; insertion order follows the script
			// listing.
			for (String s : allScriptNames) {
				if (!activeScripts.contains(s)) {
					potentiallyUnused.add(s);
				}
			}

			// Holds the raw call targets, not resolved script names, so its size can differ from
			// the number of distinct scripts called.
			Set<String> calledAsSubscript = new LinkedHashSet<>(callCounts.keySet());
			return new ScriptUsageData(allScriptNames, scriptsInSuites, calledAsSubscript, referencedInData,
					activeScripts, potentiallyUnused, callCounts, dynamicCallCount, true);

		} catch (Exception e) {
			// Any read error, such as an unreadable file, makes the whole usage scan unavailable.
			AtsLogger.printLog("Failed to scan script usage: " + e.getMessage());
			return new ScriptUsageData(Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Map.of(), 0, false);
		}
	}

	/**
	 * Resolves a script name against the set of known scripts.
	 * Tries: direct match, case-insensitive match, match by suffix (case-insensitive).
	 * @param shortName  short name without package (e.g. "Registration")
	 * @param fullName   full reference including package (e.g. "auth.Registration")
	 * @param allScripts all known script names (with dots as separators)
	 * @return matched script name, or null
	 */
	private static String findScriptMatch(String shortName, String fullName, Set<String> allScripts) {
		// Direct match
		if (allScripts.contains(fullName)) return fullName;
		// Exact matches come first; the loop then returns the first script in the set order whose
		// lowercase form equals either name or ends with a dot plus the short name. For example,
		// Login matches auth.Login, and if admin.Login also exists, whichever comes first in
		// iteration order wins. Each call scans the set linearly.
		if (allScripts.contains(shortName)) return shortName;
		// Case-insensitive match
		String lowerShort = shortName.toLowerCase();
		String lowerFull = fullName.toLowerCase();
		for (String s : allScripts) {
			String lower = s.toLowerCase();
			if (lower.equals(lowerFull) || lower.equals(lowerShort)
					|| lower.endsWith("." + lowerShort)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Resolves executed test names and subscripts to actual .ats script names.
	 * Uses case-insensitive matching against the project scripts directory.
	 * Includes runtime-called scripts from calledscripts.log.
	 */
	private Set<String> resolveExecutedScripts(Set<String> executedTestNames, Set<String> runtimeCalledScripts) {
		// Re-lists the scripts folder on every call; the JSON and HTML paths each call this
		// separately.
		Set<String> allScriptNames = listAtsScriptNames();
		Set<String> result = new HashSet<>();
		for (String test : executedTestNames) {
			// An exact hit skips the slower fuzzy search; unresolved test names are left out, so
			// the result counts only real script files.
			if (allScriptNames.contains(test)) {
				result.add(test);
			} else {
				String resolved = findScriptMatch(test, test, allScriptNames);
				if (resolved != null) {
					result.add(resolved);
				}
			}
		}
		// Add runtime-called scripts
		if (runtimeCalledScripts != null) {
			for (String rts : runtimeCalledScripts) {
				String resolved = findScriptMatch(rts, rts, allScriptNames);
				if (resolved != null) {
					result.add(resolved);
				}
			}
		}
		return result;
	}

	/**
	 * Lists all .ats script names using the same naming convention as scanScriptUsage():
	 * path separators converted to dots (e.g. "auth.registration.Login").
	 */
	private Set<String> listAtsScriptNames() {
		// Uses the same naming rule as scanScriptUsage, so names from both can be compared
		// directly; a listing error returns whatever was collected before it.
		Set<String> names = new LinkedHashSet<>();
		try {
			if (Files.isDirectory(ATS_SCRIPTS_FOLDER)) {
				for (Path p : Utils.listFilesWithExtension(ATS_SCRIPTS_FOLDER, "ats")) {
					String relative = ATS_SCRIPTS_FOLDER.relativize(p).toString()
							.replace('\\', '/').replaceFirst("\\.ats$", "");
					names.add(relative.replace('/', '.'));
				}
			}
		} catch (Exception ignored) {
			// Non-critical — return what was collected
		}
		return names;
	}

	/**
	 * Parses calledscripts.log from the report output folder.
	 * Format: scriptName \t (unused) \t duration \t status \t error
	 */
	private Map<String, SubscriptStats> parseCalledScriptsLog() {
		Map<String, SubscriptStats> stats = new LinkedHashMap<>();
		try {
			// The log is read from the report output folder; a missing file yields an empty map,
			// and every subscript section is then omitted.
			Path logFile = contextExecution.reportSettings().outputFolder().resolve("calledscripts.log");
			if (!Files.exists(logFile)) return stats;

			for (String line : Files.readAllLines(logFile, StandardCharsets.UTF_8)) {
				if (line.isBlank()) continue;
				// Tab-separated; lines with fewer than four columns are skipped. For example,
				// "auth.Login\tx\t1250ms\tPASS" gives a duration of 1250 and a pass. Any status
				// other than exactly PASS is a failure.
				String[] parts = line.split("\t");
				if (parts.length < 4) continue;

				String scriptName = parts[0].trim();
				String durationStr = parts[2].trim().replace("ms", "");
				boolean passed = "PASS".equals(parts[3].trim());
				// The error column is optional and only read when a fifth field exists.
				String error = parts.length >= 5 ? parts[4].trim() : null;

				long durationMs = 0;
				// An unparseable duration counts as 0 ms, but the call is still counted, which
				// lowers the average.
				try { durationMs = Long.parseLong(durationStr); } catch (NumberFormatException ignored) {}

				// Keyed by the raw name as written in the log; resolution to real scripts happens
				// later, in findScriptMatch.
				SubscriptStats s = stats.computeIfAbsent(scriptName, k -> new SubscriptStats());
				s.totalCalls++;
				s.totalDurationMs += durationMs;
				if (durationMs > s.maxDurationMs) s.maxDurationMs = durationMs;
				if (!passed) {
					s.failures++;
					s.lastError = error;
				}
			}
		} catch (Exception e) {
			AtsLogger.printLog("Failed to parse calledscripts.log: " + e.getMessage());
		}
		return stats;
	}

	private String buildProjectInventorySection(ProjectInventory inventory, Set<String> runtimeCalledScripts) {
		// Without an inventory the placeholder becomes empty and the page shows no inventory
		// cards.
		if (!inventory.available()) return "";

		Set<String> executedSuiteNames = contextExecution.project().getSuites().stream()
				.map(Suite::getName).collect(Collectors.toSet());
		Set<String> executedTestNames = new HashSet<>();
		for (Suite s : contextExecution.project().getSuites()) {
			if (s.getSuiteInfo() != null && s.getSuiteInfo().getSummaries() != null) {
				for (TestSummary t : s.getSuiteInfo().getSummaries()) {
					executedTestNames.add(t.getTestName());
				}
			}
		}
		Set<String> allExecutedScripts = resolveExecutedScripts(executedTestNames, runtimeCalledScripts);

		int totalSuites = inventory.allSuites().size();
		// Counts only defined suites whose name appears among the run's suites, so
		// notExecutedSuites cannot go negative.
		int executedSuites = (int) inventory.allSuites().stream()
				.filter(s -> executedSuiteNames.contains(s.name())).count();
		int notExecutedSuites = totalSuites - executedSuites;

		// Compute global test discrepancy (all suites)
		Set<String> allTestNames = new LinkedHashSet<>();
		for (ProjectSuiteInfo si : inventory.allSuites()) {
			allTestNames.addAll(si.testNames());
		}
		int totalTestsInSuites = allTestNames.size();
		int executedTestCount = (int) allTestNames.stream().filter(executedTestNames::contains).count();
		int notExecutedTestCount = totalTestsInSuites - executedTestCount;

		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"inventory-section\">");
		sb.append("<div class=\"section-title\">${lbl.overview.inventory}</div>");
		sb.append("<div class=\"inventory-row\">");

		// Suites card
		sb.append("<div class=\"inventory-card\">");
		sb.append("<div class=\"inventory-card-value\">").append(totalSuites).append("</div>");
		sb.append("<div class=\"inventory-card-label\">${lbl.overview.suites.defined}</div>");
		sb.append("<div class=\"inventory-card-detail\">");
		sb.append("<span class=\"inventory-ok\">").append(executedSuites).append(" ${lbl.overview.executed}</span>");
		if (notExecutedSuites > 0) {
			sb.append(" · <span class=\"inventory-warn\">").append(notExecutedSuites).append(" ${lbl.overview.notrun}</span>");
		}
		sb.append("</div></div>");

		// Tests card (global: all suites)
		int testExecPct = totalTestsInSuites > 0 ? (executedTestCount * 100 / totalTestsInSuites) : 0;
		// Integer percentage, truncated: 2 of 3 defined tests run gives 66.
		sb.append("<div class=\"inventory-card\">");
		sb.append("<div class=\"inventory-card-value\">").append(totalTestsInSuites).append("</div>");
		sb.append("<div class=\"inventory-card-label\">${lbl.overview.tests.insuites}</div>");
		sb.append("<div class=\"inventory-card-detail\">");
		sb.append("<span class=\"inventory-ok\">").append(executedTestCount).append(" ${lbl.overview.executed}</span>");
		sb.append(" · <span class=\"inventory-pct\">").append(testExecPct).append("% ${lbl.overview.executed}</span>");
		if (notExecutedTestCount > 0) {
			sb.append(" · <span class=\"inventory-warn\">").append(notExecutedTestCount).append(" ${lbl.overview.notrun}</span>");
		}
		sb.append("</div></div>");

		// Scripts card (global execution coverage)
		int executedScriptsCount = allExecutedScripts.size();
		sb.append("<div class=\"inventory-card\">");
		sb.append("<div class=\"inventory-card-value\">").append(inventory.totalScriptFiles()).append("</div>");
		sb.append("<div class=\"inventory-card-label\">${lbl.overview.scripts.ats}</div>");
		// Same truncated formula as the JSON coverage figure, so the page and the file show the
		// same number.
		int coverage = inventory.totalScriptFiles() > 0
				? (executedScriptsCount * 100 / inventory.totalScriptFiles()) : 0;
		sb.append("<div class=\"inventory-card-detail\">");
		sb.append("<span class=\"inventory-ok\">").append(executedScriptsCount).append(" ${lbl.overview.executed}</span>");
		sb.append(" · <span class=\"inventory-pct\">").append(coverage).append("% ${lbl.overview.coverage.short}</span>");
		sb.append("</div></div>");

		// Suite coverage visualization
		sb.append("<div class=\"inventory-card\" style=\"flex:2\">");
		sb.append("<div class=\"inventory-card-label\" style=\"margin-bottom:4px\">${lbl.overview.coverage}</div>");
		sb.append("<div class=\"inventory-suite-list\">");
		// One chip per defined suite, in file order, styled as executed or not-executed; the test
		// count appears both in the tooltip and the chip.
		for (ProjectSuiteInfo si : inventory.allSuites()) {
			boolean executed = executedSuiteNames.contains(si.name());
			String cls = executed ? "inventory-suite-chip executed" : "inventory-suite-chip not-executed";
			sb.append(String.format("<span class=\"%s\" title=\"%s — %d tests\">%s <span class=\"chip-count\">%d</span></span>",
					cls, si.name(), si.testNames().size(), si.name(), si.testNames().size()));
		}
		sb.append("</div></div>");

		sb.append("</div></div>");
		return sb.toString();
	}

	private String buildSuiteDetails(ProjectInventory inventory) {
		StringBuilder sb = new StringBuilder();
		// Sorting dereferences getSuiteInfo() without a null check, so every executed suite must
		// carry suite info here.
		sb.append(contextExecution.project().getSuites().stream()
				.sorted(Comparator.comparingLong(s -> s.getSuiteInfo().getStarted()))
				.map(s -> buildSuiteDetailCard(s, inventory))
				.collect(Collectors.joining()));
		if (inventory.available()) {
			Set<String> executedSuiteNames = contextExecution.project().getSuites().stream()
					.map(Suite::getName).collect(Collectors.toSet());
			// Adds at most five cards for unrun suites, those declaring the most tests first.
			inventory.allSuites().stream()
					.filter(si -> !executedSuiteNames.contains(si.name()))
					.sorted(Comparator.comparingInt((ProjectSuiteInfo si) -> si.testNames().size()).reversed())
					.limit(5)
					.forEach(si -> sb.append(buildNotExecutedSuiteCard(si)));
		}
		return sb.toString();
	}

	private String buildNotExecutedSuiteCard(ProjectSuiteInfo suiteInfo) {
		return String.format(
				"<div class=\"suite-detail-card suite-not-executed\">"
				+ "<div class=\"suite-detail-header\">"
				+ "<span class=\"suite-detail-name\">%s</span>"
				+ "<span style=\"font-size:9px;color:#64748b\">%d ${lbl.overview.tests}</span>"
				+ "<span class=\"suite-warn-badge\">${lbl.overview.notexecuted}</span>"
				+ "</div></div>",
				suiteInfo.name(), suiteInfo.testNames().size());
	}

	/**
	 * One card per executed suite: a header with the count of tests run against the count
	 * declared, an optional description, then groups and the parameter count.
	 */
	private String buildSuiteDetailCard(Suite suite, ProjectInventory inventory) {
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"suite-detail-card\">");

		// Header
		SuiteSummary ss = suite.getSuiteSummary();
		sb.append("<div class=\"suite-detail-header\">");
		sb.append("<span class=\"suite-detail-name\">").append(suite.getName()).append("</span>");
		String testCountLabel;
		if (inventory.available()) {
			ProjectSuiteInfo psi = inventory.allSuites().stream()
					.filter(s -> s.name().equals(suite.getName())).findFirst().orElse(null);
			// Falls back to the run's own test count when no suite file has the same name, which
			// shows as n/n.
			int totalInSuite = psi != null ? psi.testNames().size() : ss.totalTestsCount();
			testCountLabel = ss.totalTestsCount() + "/" + totalInSuite + " ${lbl.overview.tests} — "
					+ TimeUtil.formatExecutionTime(TimeUtil.roundUpToSecond(ss.executionTime()));
		} else {
			testCountLabel = ss.totalTestsCount() + " tests — "
					+ TimeUtil.formatExecutionTime(TimeUtil.roundUpToSecond(ss.executionTime()));
		}
		sb.append("<span style=\"font-size:9px;color:#64748b\">").append(testCountLabel).append("</span>");
		sb.append("</div>");

		// Description
		String desc = suite.getDescription();
		if (desc != null && !desc.isBlank()) {
			// The description goes through RichText, while group names are appended as they are.
			sb.append("<div class=\"suite-detail-desc\">").append(RichText.suiteDescription(desc)).append("</div>");
		}

		// Meta: groups + parameters count
		sb.append("<div class=\"suite-detail-meta\">");

		List<String> included = suite.getIncludedGroups();
		if (included != null && !included.isEmpty()) {
			sb.append("<div class=\"suite-detail-meta-item\"><span class=\"suite-detail-meta-label\">${lbl.overview.groups}</span> ");
			for (String g : included) {
				sb.append("<span class=\"suite-tag\">").append(g).append("</span>");
			}
			sb.append("</div>");
		}

		List<String> excluded = suite.getExcludedGroups();
		if (excluded != null && !excluded.isEmpty()) {
			sb.append("<div class=\"suite-detail-meta-item\"><span class=\"suite-detail-meta-label\">${lbl.overview.excluded}</span> ");
			for (String g : excluded) {
				sb.append("<span class=\"suite-tag excluded\">").append(g).append("</span>");
			}
			sb.append("</div>");
		}

		Map<String, String> params = suite.getParameters();
		if (params != null && !params.isEmpty()) {
			sb.append("<div class=\"suite-detail-meta-item\"><span class=\"suite-detail-meta-label\">${lbl.overview.params}</span> ")
					.append(params.size()).append("</div>");
		}

		sb.append("</div>");
		sb.append("</div>");
		return sb.toString();
	}

	private String buildSuiteRows() {
		// Same start-time ordering as the detail cards, so table rows and cards line up.
		return contextExecution.project().getSuites().stream()
				.sorted(Comparator.comparingLong(s -> s.getSuiteInfo().getStarted()))
				.map(this::buildSuiteRow)
				.collect(Collectors.joining());
	}

	private String buildSuiteRow(Suite suite) {
		SuiteSummary ss = suite.getSuiteSummary();
		int total = ss.totalTestsCount();
		int passed = ss.passedTestsCount();
		int failed = ss.failedTestsCount();
		int filtered = ss.filteredTestsCount();
		// The pass rate uses all tests in the suite, filtered ones included, as its denominator.
		double rate = total > 0 ? (passed * 100.0 / total) : 0;
		boolean suitePass = failed == 0;
		String duration = TimeUtil.formatExecutionTime(TimeUtil.roundUpToSecond(ss.executionTime()));
		// The bar is 60 px wide in total: 8 passed and 2 failed out of 10 give 48 px and 12 px.
		// Filtered tests leave the remaining width empty.
		double passBarWidth = total > 0 ? (passed * 60.0 / total) : 0;
		double failBarWidth = total > 0 ? (failed * 60.0 / total) : 0;
		String timelineHtml = buildTimelineBar(suite);

		// Locale.US keeps decimal points in the pixel widths and the rate, which the CSS and the
		// table expect.
		return String.format(Locale.US,
				"<tr><td><strong>%s</strong></td>"
				+ "<td class=\"num\">%d</td>"
				+ "<td class=\"num\" style=\"color:#16a34a\">%d</td>"
				+ "<td class=\"num\" style=\"color:#dc2626\">%d</td>"
				+ "<td class=\"num\">%d</td>"
				+ "<td class=\"num\">%d</td>"
				+ "<td class=\"num\">%s</td>"
				+ "<td><span class=\"suite-mini-bar\" style=\"width:%.0fpx; background:#8fb33a\"></span>"
				+ "<span class=\"suite-mini-bar\" style=\"width:%.0fpx; background:#c0392b\"></span>"
				+ "<span style=\"margin-left:4px\">%.1f%%</span></td>"
				+ "<td class=\"status-cell %s\">%s</td></tr>"
				+ "<tr><td colspan=\"9\" style=\"padding:2px 8px 6px\"><div class=\"timeline-bar\">%s</div></td></tr>",
				suite.getName(), total, passed, failed, filtered,
				ss.calculatedActionsCount(), duration,
				passBarWidth, failBarWidth, rate,
				suitePass ? "pass-badge" : "fail-badge", suitePass ? "&#x2713; PASS" : "&#x2717; FAIL",
				timelineHtml);
	}

	private String buildTimelineBar(Suite suite) {
		// Each test gets a segment sized by its share of the suite's summed execution time,
		// coloured by pass or fail.
		SuiteInfo suiteInfo = suite.getSuiteInfo();
		List<TestSummary> summaries = suiteInfo.getSummaries();
		if (summaries == null || summaries.isEmpty()) return "";

		// Execution times must be decimal strings. A zero total returns no bar, which avoids
		// dividing by zero below.
		long totalTime = summaries.stream().mapToLong(t -> Long.parseLong(t.getExecutionTime())).sum();
		if (totalTime <= 0) return "";

		StringBuilder segments = new StringBuilder();
		for (TestSummary test : summaries) {
			long time = Long.parseLong(test.getExecutionTime());
			// 3000 ms out of 12000 ms gives a segment 25.0% wide.
			double pct = (time * 100.0) / totalTime;
			String cssClass = "0".equals(test.getStatus()) ? "tl-fail" : "tl-pass";
			String testName = test.getTestName();
			int lastDot = testName.lastIndexOf('.');
			// The tooltip shows only the part after the last dot of the test name.
			String shortName = lastDot != -1 ? testName.substring(lastDot + 1) : testName;
			String formattedTime = TimeUtil.formatExecutionTime(time);
			segments.append(String.format(Locale.US,
					"<div class='%s' style='width:%.1f%%' title='%s — %s'></div>",
					cssClass, pct, shortName, formattedTime));
		}
		return segments.toString();
	}

	/** Maximum time the AI analysis may take before the overview is written without it. */
	static final long AI_ANALYSIS_MAX_MS = 60_000;

	private String buildAiSection(ProjectInventory inventory) {
		// Returns an HTML comment instead of a section in every skip, timeout or failure case, so
		// the placeholder is always filled and the page still renders.
		AiProviderManager aiManager = AtsSingleton.getInstance().getAts().getAiProviderManager();

		if (aiManager == null || !aiManager.isProjectConfigured()) {
			return "<!-- AI not configured for this project -->";
		}

		if (aiManager.isDisabled(AiNeed.ANALYSIS)) {
			AtsLogger.printLog("AI overview", "skipped: the analysis need is disabled in the project");
			return "<!-- AI analysis disabled in the project -->";
		}

		AiProvider provider = aiManager.firstFor(AiNeed.ANALYSIS);
		if (provider == null) {
			AtsLogger.printLog("AI overview", "skipped: no usable provider for the analysis");
			return "<!-- AI analysis skipped: no usable provider -->";
		}

		String trackerUrl = System.getProperty("tracker-url");
		String trackerToken = System.getProperty("tracker-token");
		// The tracker is used only when both the URL and the token system properties are
		// non-empty.
		boolean hasTracker = trackerUrl != null && !trackerUrl.isEmpty()
				&& trackerToken != null && !trackerToken.isEmpty();
		// The provider's language is written into the prompt so the answer comes back in that
		// language.
		String lang = provider.getLang();

		// Build prompt
		StringBuilder prompt = new StringBuilder();
		prompt.append("You are a software testing expert. Analyze these execution results and provide a structured HTML diagnostic.\n");
		prompt.append("Consider: durations, test count per suite, groups, parameters, execution freshness, ");
		prompt.append("suite/test documentation quality, detailed errors, action types, trends if history is available.\n");
		prompt.append("IMPORTANT: respond in ").append(lang).append(".\n\n");
		prompt.append("=== EXECUTION DATA ===\n");
		prompt.append(buildExecutionDataForAi(inventory));

		String trackerInfo = "";
		// The tracker fetch is synchronous and runs before the AI deadline starts; its own HTTP
		// timeouts bound it.
		if (hasTracker) {
			long trackerStart = System.currentTimeMillis();
			String trackerData = fetchTrackerStats(trackerUrl, trackerToken);
			AtsLogger.printLog("AI overview · tracker fetch",
					TimeUtil.formatCompactMs(System.currentTimeMillis() - trackerStart));
			if (trackerData != null && !trackerData.isEmpty()) {
				prompt.append("\n=== DONNÉES HISTORIQUES DU TRACKER ===\n");
				prompt.append(trackerData);
				trackerInfo = "<span style=\"color:#86efac\">&#x25CF;</span> Tracker connecté — données historiques incluses";
			}
		}

		// Without tracker data, the header shows the unavailable label, which the second translate
		// pass resolves.
		if (trackerInfo.isEmpty()) {
			trackerInfo = "<span style=\"color:#94a3b8\">&#x25CF;</span> ${lbl.overview.tracker.unavailable}";
		}

		// The requested structure uses the ai-* classes already styled by the template, so the
		// answer can be embedded as is.
		prompt.append("\n=== FORMAT REQUIS ===\n");
		prompt.append("Respond ONLY with raw HTML (no ```html, no markdown).\n");
		prompt.append("Expected structure:\n");
		prompt.append("<div class=\"ai-verdict ai-verdict-{ok|warning|critical}\">\n");
		prompt.append("    <div class=\"ai-verdict-icon\">{emoji}</div>\n");
		prompt.append("    <div class=\"ai-verdict-label\">{OK|Attention|Critique}</div>\n");
		prompt.append("</div>\n");
		prompt.append("<div class=\"ai-columns\">\n");
		prompt.append("    <div class=\"ai-col ai-col-vigilance\">\n");
		prompt.append("        <div class=\"ai-col-title\">Points de vigilance</div>\n");
		prompt.append("        <ul><li>...</li></ul>\n");
		prompt.append("    </div>\n");
		prompt.append("    <div class=\"ai-col ai-col-trends\">\n");
		prompt.append("        <div class=\"ai-col-title\">Tendances</div>\n");
		prompt.append("        <ul><li>...</li></ul>\n");
		prompt.append("    </div>\n");
		prompt.append("    <div class=\"ai-col ai-col-info\">\n");
		prompt.append("        <div class=\"ai-col-title\">Remarques</div>\n");
		prompt.append("        <ul><li>...</li></ul>\n");
		prompt.append("    </div>\n");
		prompt.append("</div>\n");
		prompt.append("3-5 points per column. Be precise, cite test names, numbers, percentages. No generalities.\n");
		prompt.append("The verdict label is ONE word (OK, Attention or Critique, in the answer language): the reasons belong in the columns.\n");
		prompt.append("Answer with the HTML fragment only: no <html>, <head>, <body>, <style> or <script>, no inline styles - the page already styles these classes.\n");

		String usage = "";
		long aiStart = System.currentTimeMillis();
		AtsLogger.printLog("AI overview · request sent to " + provider.getLabel(),
				"waiting up to " + (AI_ANALYSIS_MAX_MS / 1000) + " s");
		// A daemon thread cannot keep the JVM alive if the provider call hangs past the deadline.
		ExecutorService caller = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "ats-ai-overview");
			thread.setDaemon(true);
			return thread;
		});
		String aiResponse;
		try {
			String request = prompt.toString();
			// Hands the prompt to aiManager.firstSuccessful for the analysis need; the answer
			// carries the provider that actually produced it.
			Future<AiProviderManager.Answer<AiRequestResult>> pending =
					caller.submit(() -> aiManager.firstSuccessful(AiNeed.ANALYSIS, null,
							p -> p.sendRequest(request, null, null, null, null, null)));
			AiProviderManager.Answer<AiRequestResult> answer;
			try {
				// Waits at most AI_ANALYSIS_MAX_MS; a timeout ends here with a comment and no
				// section.
				answer = pending.get(AI_ANALYSIS_MAX_MS, TimeUnit.MILLISECONDS);
			} catch (TimeoutException timeout) {
				// Interrupts the worker thread so the abandoned request can stop early.
				pending.cancel(true);
				AtsLogger.printLog("AI analysis abandoned",
						"no answer from " + provider.getLabel() + " after "
								+ (AI_ANALYSIS_MAX_MS / 1000) + " s, overview written without it");
				return "<!-- AI analysis abandoned: no answer after " + (AI_ANALYSIS_MAX_MS / 1000) + " s -->";
			} catch (ExecutionException failed) {
				// Unwraps the worker's exception so the outer catch logs the provider's own
				// message rather than the ExecutionException wrapper.
				throw failed.getCause() instanceof Exception cause ? cause : new Exception(failed.getCause());
			}
			// Reassigned so the header and log show the provider that answered, which may differ
			// from the first one chosen above.
			provider = answer.provider();
			try {
				// Usage recording failures are ignored so they cannot drop an answer already
				// received.
				aiManager.recordUsage(provider, AiPurpose.ANALYSIS, answer.value().usage());
			} catch (Exception ignored) {
				// Recording must never break the report.
			}
			usage = tokensBadge(answer.value().usage());
			// Removes a code fence and any document wrapper before the answer is embedded in the
			// page.
			aiResponse = withoutCodeFence(answer.value().text());
		} catch (Exception e) {
			AtsLogger.printLog("AI analysis failed: " + e.getMessage());
			// The failure message goes into an HTML comment, so it is visible in the page source
			// but not on screen.
			return "<!-- AI analysis failed: " + e.getMessage() + " -->";
		} finally {
			// The call may still be running when the deadline hits: stop the caller with it,
			// not when the JVM exits.
			caller.shutdownNow();
		}

		AtsLogger.printLog("AI overview · " + provider.getLabel() + " request",
				TimeUtil.formatCompactMs(System.currentTimeMillis() - aiStart)
				+ " (model: " + provider.getReportedModel() + ", prompt: " + prompt.length() + " chars)");

		// The label placeholders in this block are resolved by the translate pass in
		// generateReport, not here.
		return "<div class=\"ai-section\">"
				+ "<div class=\"ai-header\">"
				+   "<div class=\"ai-header-left\">"
				+     "<span>&#x1F916; ${lbl.overview.ai.analysis}</span>"
				+     "<span class=\"ai-header-badge\">" + provider.getLabel() + " — " + provider.getReportedModel() + "</span>"
				+     usage
				+   "</div>"
				+   "<div class=\"ai-header-tracker\">" + trackerInfo + "</div>"
				+ "</div>"
				+ "<div class=\"ai-body\">" + aiResponse + "</div>"
				+ "<div class=\"ai-footer-note\">${lbl.overview.ai.note}</div>"
				+ "</div>";
	}

	/** Turns the request's cumulated usage into the header badge, grouping with locale-fixed
	 * digits so the figure reads the same whatever the language. */
	static String tokensBadge(AiUsage usage) {
		// Null or empty usage gives no badge at all.
		if (usage == null || usage.isEmpty()) {
			return "";
		}
		long in = usage.inputTokens();
		long out = usage.outputTokens();
		// The label receives three values: total tokens, input tokens and output tokens.
		return "<span class=\"ai-header-badge\">"
				+ ReportLabels.get("overview.ai.tokens",
						count(in + out), count(in), count(out))
				+ "</span>";
	}

	private static String count(long n) {
		// French grouping puts a space between thousands; the narrow and non-breaking spaces it
		// may use are turned into plain spaces, so 1234567 becomes "1 234 567".
		return String.format(Locale.FRANCE, "%,d", n)
				.replace('\u202F', ' ').replace('\u00A0', ' ');
	}

	/**
	 * Strips a markdown code fence (model output sometimes wraps the HTML despite the prompt)
	 * and keeps only the fragment, see {@link #fragment}.
	 */
	static String withoutCodeFence(String text) {
		// A null answer gives an empty string. For example, "```html\n<div>x</div>\n```" becomes
		// "<div>x</div>".
		if (text == null) return "";
		String html = text.trim();
		// Removes only an opening fence with an optional language word and a closing fence at the
		// very end; fences in the middle are kept.
		html = html.replaceFirst("^```[a-zA-Z]*\\s*", "");
		html = html.replaceFirst("\\s*```\\s*$", "");
		return fragment(html).trim();
	}

	/**
	 * The overview embeds the answer: a full document's own &lt;head&gt; (and the &lt;style&gt;
	 * it carries) would style the rest of the report. Keep the {@code <body>} content only.
	 */
	static String fragment(String html) {
		final int flags = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
		// Takes the body content up to </body>, or to the end of the text when the body is not
		// closed. The lazy match stops at the first closing tag.
		Matcher body = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		// Without a body tag the whole text is kept and only cleaned below.
		String out = body.find() ? body.group(1) : html;
		// Drop styles, scripts, head and stray document markup.
		out = Pattern.compile("<(style|script|head)[^>]*>.*?</\\1\\s*>", flags).matcher(out).replaceAll("");
		// After style, script and head blocks are removed, the doctype, html and body tags and
		// meta tags are stripped, leaving only the fragment markup.
		out = Pattern.compile("<!DOCTYPE[^>]*>|</?html[^>]*>|</?body[^>]*>|<meta[^>]*>", flags).matcher(out).replaceAll("");
		return out;
	}

	private String buildSystemSecuritySection() {
		return SystemSecurityReportBuilder.buildSection();
	}

	private String buildExecutionDataForAi(ProjectInventory inventory) {
		// Builds the plain-text data block of the AI prompt: run totals, each suite with its tests
		// and errors, documentation counts and, when available, the inventory gaps.
		HtmlReportProject project = contextExecution.project();
		ReportSummary summary = project.getReportSummary();
		StringBuilder sb = new StringBuilder();

		sb.append("Projet: ").append(project.getProjectName()).append(" v").append(project.getProjectVersion()).append("\n");
		String desc = project.getProjectDescription();
		if (desc != null && !desc.isBlank()) {
			sb.append("Description projet: ").append(desc).append("\n");
		}
		sb.append("Date: ").append(project.getStartedFormatted()).append("\n");
		if (project.getStarted() > 0) {
			// Freshness bands: under 60 minutes is shown in minutes, under a day in hours,
			// otherwise in whole days.
			long minutesAgo = ChronoUnit.MINUTES.between(Instant.ofEpochMilli(project.getStarted()), Instant.now());
			if (minutesAgo < 60) sb.append("Fraîcheur: ").append(minutesAgo).append(" min (très récent)\n");
			else if (minutesAgo < 1440) sb.append("Fraîcheur: ").append(minutesAgo / 60).append("h (récent)\n");
			else sb.append("Fraîcheur: ").append(minutesAgo / 1440).append(" jours (ancien)\n");
		}
		sb.append("Suites: ").append(summary.executedSuitesCount()).append(" (").append(summary.passedSuitesCount()).append(" pass, ").append(summary.failedSuitesCount()).append(" fail)\n");
		sb.append("Tests: ").append(summary.executedTestsCount()).append(" (").append(summary.passedTestsCount()).append(" pass, ").append(summary.failedTestsCount()).append(" fail)\n");
		sb.append("Actions: ").append(summary.calculatedActionsCount()).append("\n");
		sb.append("Durée totale: ").append(TimeUtil.formatExecutionTime(summary.totalDuration())).append("\n");
		sb.append("Durée exécution: ").append(TimeUtil.formatExecutionTime(summary.executionTime())).append("\n");
		sb.append("Durée fonctionnelle: ").append(summary.stepsCalculatedDuration().totalFunctionalDuration()).append("\n");
		sb.append("Durée technique: ").append(summary.stepsCalculatedDuration().totalTechnicalDuration()).append("\n\n");

		// Per-suite details with all config
		for (Suite suite : project.getSuites()) {
			SuiteSummary ss = suite.getSuiteSummary();
			sb.append("=== Suite '").append(suite.getName()).append("' ===\n");
			// Suite description
			String suiteDesc = suite.getDescription();
			if (suiteDesc != null && !suiteDesc.isBlank()) {
				sb.append("  Description: ").append(suiteDesc).append("\n");
			} else {
				sb.append("  Description: (aucune — suite non commentée)\n");
			}
			sb.append("  Tests: ").append(ss.totalTestsCount()).append(" (").append(ss.passedTestsCount()).append("P/").append(ss.failedTestsCount()).append("F), ").append(ss.calculatedActionsCount()).append(" actions, ").append(TimeUtil.formatExecutionTime(ss.executionTime())).append("\n");
			// Suite groups config
			List<String> included = suite.getIncludedGroups();
			if (included != null && !included.isEmpty()) {
				sb.append("  Groupes inclus: ").append(String.join(", ", included)).append("\n");
			}
			List<String> excluded = suite.getExcludedGroups();
			if (excluded != null && !excluded.isEmpty()) {
				sb.append("  Groupes exclus: ").append(String.join(", ", excluded)).append("\n");
			}
			// Parameters
			Map<String, String> params = suite.getParameters();
			if (params != null && !params.isEmpty()) {
				sb.append("  Paramètres (").append(params.size()).append("): ");
				// Lists the first ten parameters in map order and counts the rest; 13 parameters
				// end with ", ... (+3)".
				sb.append(params.entrySet().stream().limit(10).map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", ")));
				if (params.size() > 10) sb.append(", ... (+" + (params.size() - 10) + ")");
				sb.append("\n");
			}
			// Test details with actions and groups
			if (suite.getSuiteInfo() != null && suite.getSuiteInfo().getSummaries() != null) {
				for (TestSummary test : suite.getSuiteInfo().getSummaries()) {
					String status = "0".equals(test.getStatus()) ? "FAIL" : "PASS";
					sb.append("  - ").append(test.getTestName()).append(": ").append(status)
							.append(", ").append(test.getCalculatedActionsCount()).append(" actions")
							.append(", ").append(TimeUtil.formatExecutionTime(Long.parseLong(test.getExecutionTime())));
					// Error details, and the script and line when known, are included only for
					// failed tests with a non-empty error.
					if ("0".equals(test.getStatus()) && test.getError() != null && !test.getError().isEmpty()) {
						sb.append(", erreur: ").append(test.getError());
						if (test.getErrorScriptName() != null) {
							sb.append(" (dans ").append(test.getErrorScriptName());
							if (test.getErrorLine() != null) sb.append(" ligne ").append(test.getErrorLine());
							sb.append(")");
						}
					}
					if (test.getGroups() != null && !test.getGroups().isEmpty()) {
						sb.append(", groupes: ").append(String.join(",", test.getGroups()));
					}
					sb.append("\n");
				}
			}
			sb.append("\n");
		}

		// Documentation quality summary
		sb.append("=== QUALITÉ DE DOCUMENTATION ===\n");
		int suitesWithDesc = 0;
		int suitesTotal = project.getSuites().size();
		for (Suite s : project.getSuites()) {
			if (s.getDescription() != null && !s.getDescription().isBlank()) suitesWithDesc++;
		}
		sb.append("Suites commentées: ").append(suitesWithDesc).append("/").append(suitesTotal).append("\n");
		sb.append("Description projet: ").append(desc != null && !desc.isBlank() ? "oui" : "non").append("\n\n");

		// Project inventory
		if (inventory.available()) {
			sb.append("=== INVENTAIRE PROJET ===\n");
			sb.append("Suites définies: ").append(inventory.allSuites().size()).append("\n");
			sb.append("Scripts .ats total: ").append(inventory.totalScriptFiles()).append("\n");
			Set<String> executedSuiteNames = project.getSuites().stream()
					.map(Suite::getName).collect(Collectors.toSet());
			Set<String> executedTestNames = new HashSet<>();
			for (Suite s : project.getSuites()) {
				if (s.getSuiteInfo() != null && s.getSuiteInfo().getSummaries() != null) {
					for (TestSummary t : s.getSuiteInfo().getSummaries()) executedTestNames.add(t.getTestName());
				}
			}
			List<String> notExecutedSuites = inventory.allSuites().stream()
					.filter(si -> !executedSuiteNames.contains(si.name()))
					.map(si -> si.name() + " (" + si.testNames().size() + " tests)")
					.toList();
			if (!notExecutedSuites.isEmpty()) {
				sb.append("Suites NON exécutées: ").append(String.join(", ", notExecutedSuites)).append("\n");
			}
			Set<String> allTestNames = new LinkedHashSet<>();
			for (ProjectSuiteInfo si : inventory.allSuites()) allTestNames.addAll(si.testNames());
			List<String> notExecutedTests = allTestNames.stream().filter(t -> !executedTestNames.contains(t)).toList();
			if (!notExecutedTests.isEmpty()) {
				sb.append("Tests NON exécutés (").append(notExecutedTests.size()).append("): ");
				// At most 20 unrun test names are listed, followed by the count of the rest.
				sb.append(notExecutedTests.stream().limit(20).collect(Collectors.joining(", ")));
				if (notExecutedTests.size() > 20) sb.append(", ... (+" + (notExecutedTests.size() - 20) + ")");
				sb.append("\n");
			}
			// Integer percentage of distinct executed test names over the .ats file count; 12
			// tests over 40 scripts gives 30.
			int coverage = inventory.totalScriptFiles() > 0 ? (executedTestNames.size() * 100 / inventory.totalScriptFiles()) : 0;
			sb.append("Couverture d'exécution: ").append(coverage).append("%\n");
		}
		return sb.toString();
	}

	private String fetchTrackerStats(String trackerUrl, String trackerToken) {
		try {
			String baseUrl = trackerUrl.startsWith("http") ? trackerUrl : "http://" + trackerUrl;
			if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

			HttpClient client = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(10))
					.build();

			// The token is sent as a bearer header; the connection is limited to 10 s and the
			// whole request to 15 s.
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(baseUrl + "/api/stats"))
					.header("Authorization", "Bearer " + trackerToken)
					.timeout(Duration.ofSeconds(15))
					.GET()
					.build();

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			// Only status 200 returns a body; any other status falls through to null with nothing
			// logged.
			if (response.statusCode() == 200) {
				String body = response.body();
				// The body is cut to 4000 characters to keep the prompt bounded, with a marker
				// showing the cut.
				if (body.length() > 4000) body = body.substring(0, 4000) + "... (truncated)";
				return body;
			}
		} catch (Exception e) {
			// Network and parse errors are logged and give null, so the prompt is sent without
			// tracker data.
			AtsLogger.printLog("Failed to fetch tracker stats: " + e.getMessage());
		}
		return null;
	}
}
