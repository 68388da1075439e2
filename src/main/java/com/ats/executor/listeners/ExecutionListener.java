package com.ats.executor.listeners;

import com.ats.AtsSingleton;
import com.ats.ProjectDashboard;
import com.ats.generator.ATS;
import com.ats.script.Project;
import com.ats.tools.Utils;
import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.report.SuitesReport;
import com.ats.tools.report.SuitesReportItem;
import com.ats.tools.report.context.reader.ReportContextExecutionReader;
import com.ats.tools.report.generators.CampaignReportGenerator;
import com.ats.tools.report.models.ReportItem;
import com.ats.tools.report.models.ReportSettings;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.testng.IAlterSuiteListener;
import org.testng.IExecutionListener;
import org.testng.xml.SuiteXmlParser;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExecutionListener implements IAlterSuiteListener, IExecutionListener{

	private static final Gson gson = new Gson();
	private static final String ATS_REPORT_LEVEL_FROM_COMMANDLINE = "ats.report";
	private static final List<String> trueList = Arrays.asList("on", "true", "1", "yes", "y");
	private static SuitesReport suiteReport = null;
	private static SuitesReportItem suiteItem = null;
	// Track nested onExecutionStart/Finish pairs so callscript-driven nested
	// suite/test launches don't reset the root suite state or generate a report
	// prematurely.
	private static final AtomicInteger openRuns = new AtomicInteger(0);
	// Outer SuitesReportItem objects saved when a nested run starts, so they can
	// be restored as `suiteItem` once the nested run finishes.
	private static final java.util.Deque<SuitesReportItem> outerSuites = new java.util.ArrayDeque<>();

	private String projectId = null, projectUuId = null;

	// XmlSuite parameter feeding the shadow-clone resolution. Either an XML
	// attribute on the <suite> root node or a parameter:
	//   <suite name="CLONE" shadow-clone="ORIGIN">
	//   <!-- or -->
	//   <parameter name="ats.suite.clone-of" value="ORIGIN"/>
	private static final String CLONE_OF_PARAM = "ats.suite.clone-of";
	private static final String CLONE_OF_ATTR  = "shadow-clone";

	@Override
	public void alter(final List<XmlSuite> suites)
	{
		// Shadow-clone resolution runs BEFORE checkSuites so the project-id lookup
		// also sees the test classes copied from the origin suite.
		resolveShadowClones(suites);

		final StringJoiner sj = new StringJoiner(",");
		suites.forEach(s1 -> checkSuites(sj,s1));

		AtsSingleton.getTrackerInstance().startExecution(projectId, projectUuId, sj.toString());
	}

	// Walks the list of XmlSuite, finds every clone (`shadow-clone="ORIGIN"`
	// XML attribute or `ats.suite.clone-of` parameter) and reuses the origin
	// suite's <test> list as its own. The clone keeps its own name + the
	// origin's parameters (overridden by the clone's own parameters when
	// present). Clones whose origin can't be found produce a log line and are
	// left unchanged.
	private void resolveShadowClones(List<XmlSuite> suites) {
		final Map<String, XmlSuite> byName = new HashMap<>();
		for (XmlSuite s : suites) {
			byName.put(s.getName(), s);
		}
		for (XmlSuite clone : suites) {
			final String sourceName = cloneOfValue(clone);
			if (sourceName == null) continue;
			if (sourceName.equals(clone.getName())) {
				AtsLogger.printLog("[shadow-clone] suite '" + clone.getName() + "' references itself — ignoring");
				continue;
			}

			// Try the suites of this execution first, then fall back to parsing
			// the sibling XML file of the origin from disk.
			XmlSuite source = byName.get(sourceName);
			if (source == null) {
				source = loadSourceFromDisk(clone, sourceName);
			}
			if (source == null) {
				AtsLogger.printLog("[shadow-clone] source suite '" + sourceName + "' not found for clone '"
						+ clone.getName() + "'");
				continue;
			}
			// The source's own marker is checked as well, so A -> B -> C is not followed. A clone
			// can only copy from a suite that is not itself a clone.
			if (cloneOfValue(source) != null) {
				AtsLogger.printLog("[shadow-clone] source '" + sourceName
						+ "' is itself a clone — chaining not supported");
				continue;
			}
			// If the clone already declares its own tests we don't override them.
			if (clone.getTests() != null && !clone.getTests().isEmpty()) {
				AtsLogger.printLog("[shadow-clone] clone '" + clone.getName()
						+ "' already has its own tests — clone-of ignored");
				continue;
			}

			copyTestsFromSource(source, clone);
			AtsLogger.printLog(com.ats.tools.logger.prefix.Ansi.colorize(
					"[shadow-clone] '" + clone.getName() + "' inherits "
					+ clone.getTests().size() + " test(s) from '" + sourceName + "'",
					"94"));
		}
	}

	private static String cloneOfValue(XmlSuite suite) {
		// 1) XML attribute on <suite shadow-clone="ORIGIN">
		final String fromAttr = readShadowCloneAttribute(suite.getFileName());
		if (fromAttr != null && !fromAttr.isEmpty()) {
			return fromAttr;
		}
		// 2) Parameter via <parameter name="ats.suite.clone-of" value="ORIGIN"/>
		final Map<String, String> params = suite.getParameters();
		if (params != null) {
			final String v = params.get(CLONE_OF_PARAM);
			if (v != null && !v.trim().isEmpty()) {
				return v.trim();
			}
		}
		return null;
	}

	/**
	 * Reads the {@code shadow-clone} attribute directly from the suite root
	 * element of the XML file at {@code fileName}.
	 */
	private static String readShadowCloneAttribute(String fileName) {
		if (fileName == null || fileName.isEmpty()) return null;
		final File file = new File(fileName);
		if (!file.isFile()) return null;
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// DTDs and external entities are turned off, so reading one attribute never pulls in
			// other files or network resources.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final Document doc = dbf.newDocumentBuilder().parse(file);
			final Element root = doc.getDocumentElement();
			// A root element other than <suite> (case-insensitive) is treated as having no clone
			// attribute.
			if (root == null || !"suite".equalsIgnoreCase(root.getNodeName())) return null;
			final String v = root.getAttribute(CLONE_OF_ATTR);
			return v != null && !v.trim().isEmpty() ? v.trim() : null;
		} catch (Exception e) {
			// Silent: a file that can't be parsed simply has no attribute.
			return null;
		}
	}

	/**
	 * Looks for a sibling XML file {@code <sourceName>.xml} in the same
	 * directory as the clone's own XML, parses it with TestNG's own loader,
	 * and returns the resulting {@link XmlSuite}. Returns {@code null} when
	 * the source cannot be located or parsed.
	 */
	private static XmlSuite loadSourceFromDisk(XmlSuite clone, String sourceName) {
		final String cloneFile = clone.getFileName();
		if (cloneFile == null) return null;
		final File parent = new File(cloneFile).getParentFile();
		if (parent == null) return null;
		// The origin is found only as "<name>.xml" next to the clone's file. The suite name must
		// therefore match the file's base name, e.g. "ORIGIN" -> "ORIGIN.xml".
		final File sourceFile = new File(parent, sourceName + ".xml");
		if (!sourceFile.isFile()) return null;
		try (FileInputStream in = new FileInputStream(sourceFile)) {
			return new SuiteXmlParser().parse(sourceFile.getAbsolutePath(), in, true);
		} catch (Exception e) {
			AtsLogger.printLog("[shadow-clone] failed to parse source file " + sourceFile + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Populates {@code clone.getTests()} with fresh XmlTest instances built
	 * from the source's test structure (names + class lists). The clone's
	 * parameters are merged with the source's ones, the clone always wins
	 * on overrides.
	 */
	private static void copyTestsFromSource(XmlSuite source, XmlSuite clone) {
		// Pull source parameters into the clone (don't overwrite clone's own)
		final Map<String, String> mergedParams = new LinkedHashMap<>();
		if (source.getParameters() != null) {
			mergedParams.putAll(source.getParameters());
		}
		if (clone.getParameters() != null) {
			mergedParams.putAll(clone.getParameters());
		}
		// Clone-of marker shouldn't follow the copy.
		mergedParams.remove(CLONE_OF_PARAM);
		clone.setParameters(mergedParams);

		final List<XmlTest> copies = new ArrayList<>(source.getTests().size());
		for (XmlTest src : source.getTests()) {
			// Each test is rebuilt with the clone as its parent rather than shared, so it reports
			// under the clone's suite. Only names, class names and local parameters carry over.
			final XmlTest copy = new XmlTest(clone);
			copy.setName(src.getName());
			final List<XmlClass> classes = new ArrayList<>(src.getClasses().size());
			for (XmlClass c : src.getClasses()) {
				classes.add(new XmlClass(c.getName()));
			}
			copy.setClasses(classes);
			// Copy the source test's local parameters, if any.
			if (src.getLocalParameters() != null && !src.getLocalParameters().isEmpty()) {
				copy.setParameters(new LinkedHashMap<>(src.getLocalParameters()));
			}
			copies.add(copy);
		}
		clone.setTests(copies);
	}

	private void checkSuites(StringJoiner sj, XmlSuite s) {

		sj.add(s.getName());

		// The lookup runs only while no project id has been found. Later suites in the same alter
		// call are skipped, and projectUuId is read only in that same pass.
		if(projectId == null){
			for (XmlTest t : s.getTests()) {

				// The test name is tried as a class name first, then each of its classes. The
				// first static field found wins.
				Object o = getScriptData(t.getName(), "ATS_PROJECT_ID");
				if(o == null) {
					for (XmlClass c : t.getClasses()) {
						o = getScriptData(c.getName(), "ATS_PROJECT_ID");
						if(o != null) {
							break;
						}
					}
				}
				if(o != null) {
					projectId = o.toString();
				}

				o = getScriptData(t.getName(), "ATS_PROJECT_UUID");
				if(o == null) {
					for (XmlClass c : t.getClasses()) {
						o = getScriptData(c.getName(), "ATS_PROJECT_UUID");
						if(o != null) {
							break;
						}
					}
				}
				if(o != null) {
					projectUuId = o.toString();
				}
			}
		}
	}

	/**
	 * Reads a static field by reflection. It returns null when the class or field is missing or
	 * not accessible. A non-static field would fail on get(null).
	 */
	private Object getScriptData(String script, String dataId) {
		try {
			final Class<?> clazz = Class.forName(script);

			Field field = null;
			try {
				field = clazz.getDeclaredField(dataId);
			} catch (NoSuchFieldException | SecurityException e) {
				return null;
			}
			field.setAccessible(true);
			return field.get(null);

		} catch (IllegalAccessException | ClassNotFoundException e) {}

		return null;
	}

	private static void setSuitesFile(File value) {
		File outputDir = value.getParentFile();
		outputDir.mkdirs();
		AtsSingleton.getInstance().setJsonSuitesFilePath(value.getAbsolutePath());
		AtsSingleton.getInstance().setAtsOutputFolder(outputDir.toPath());
		// The project path is the parent of the output folder. This assumes the suites file sits
		// two levels below the project root.
		AtsSingleton.getInstance().setProjectPath(outputDir.getParentFile().getAbsolutePath());
	}

	public static void startSuite(SuitesReportItem suite) {

		suiteItem = suite;

		try {
			File jsonSuiteFile = AtsSingleton.getInstance().getJsonSuitesFile();
			// The first suite of a run creates the suites JSON file and fixes the output folders.
			// Later suites reload that file and append to it, so the file holds every suite of the
			// campaign.
			if(jsonSuiteFile == null) {
				jsonSuiteFile = suiteItem.getSuitesFile();

				setSuitesFile(jsonSuiteFile);

		        suiteReport = new SuitesReport(suiteItem);
			}else {
				JsonReader reader = new JsonReader(new FileReader(jsonSuiteFile));
				suiteReport = gson.fromJson(reader, SuitesReport.class);
				reader.close();

				suiteReport.add(suiteItem);
			}

			// The whole report is rewritten after each suite. I/O errors are only printed, so the
			// run continues with whatever is on disk.
			FileWriter writer = new FileWriter(jsonSuiteFile);
			gson.toJson(suiteReport, writer);
			writer.close();

		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	@Override
	public void onExecutionStart() {
		IExecutionListener.super.onExecutionStart();
		// read before any connection: a system proxy asks the machine before the JDK's proxy selector is made
		AtsSingleton.getInstance().getProxy();

		// Nested invocation (callscript current_suite / callscript/<file>.xml): the
		// suiteItem of the outer scope must survive.
		if (openRuns.getAndIncrement() > 0) {
			// Remember the outer item so onExecutionFinish can restore it as `suiteItem`
			// once the nested run is done (LIFO matches nested start/finish order).
			if (suiteItem != null) {
				outerSuites.push(suiteItem);
			}
			return;
		}

		System.out.println("-------------------------------------------------------");
		System.out.println("   ATS ver. " + ATS.getAtsVersion() + "   ( "+com.ats.tools.logger.prefix.Ansi.colorize("https://actiontestscript.org", "94")+" )");
		System.out.println("-------------------------------------------------------");

		final Project startProject = Project.getProjectData(new File(System.getProperty("user.dir")), null, null);
		com.ats.tools.report.ReportProfileResolver.apply(startProject);
		for (String line : com.ats.tools.report.ReportProfileResolver.said()) {
			System.out.println("   " + line);
		}

		// projectExecStart hook: runs ONCE at the very beginning of the whole
		// campaign (paired with projectExecEnd below). Logger is re-tuned to the
		// project's logsType before running the hook.
		if (startProject != null && startProject.getScriptExecStart() != null
				&& !startProject.getScriptExecStart().isBlank()) {
			java.nio.file.Path outFolder = AtsSingleton.getInstance().getAtsOutputFolder();
			AtsSingleton.getInstance().updateLogger(
					startProject.getLogsType(),
					outFolder != null ? outFolder : java.nio.file.Paths.get(""));
			com.ats.executor.ActionTestScript.runProjectExecutionScript(
					startProject.getScriptExecStart(), "start");
		}
	}

	@Override
	public void onExecutionFinish() {
		IExecutionListener.super.onExecutionFinish();

		// Always close the tracker session, also on nested callscript runs.
		AtsSingleton.getTrackerInstance().stopExecution();

		// Nested callscript run finished. The outer suiteReport and suiteItem are
		// still valid; just close out this scope's slot and return without any
		// suite/report work — the outer scope will run the full report generation
		// when its own onExecutionFinish fires.
		if (openRuns.decrementAndGet() > 0) {
			// Lifecycle log for the nested run that just finished.
			com.ats.tools.logger.levels.AtsLogger.printLog(
					"callscript as a suite complete",
					suiteItem != null ? suiteItem.getName() : "");
			// Restore the outer suite item. Pop matches the LIFO push from onExecutionStart.
			if (!outerSuites.isEmpty()) {
				suiteItem = outerSuites.pop();
			}
			return;
		}

		// Top-level finish: clear the counter so the next ATS run starts from a clean state.
		openRuns.set(0);

		// No test has been run with a suite, nothing to report and cleanly ends the execution.
		if(suiteItem == null) {

			AtsLogger.printLog(" ----------------------------------------------- ");
			AtsLogger.printLog("  suite doesn't exists or no tests in the suite  ");
			AtsLogger.printLog(" ----------------------------------------------- ");
			return;
		}

		if(suiteItem.isNoSuiteLaunch()) {
			AtsLogger.printLog(" ----------------------------------------------- ");
			AtsLogger.printLog("         ATS test execution complete             ");
			AtsLogger.printLog(" ----------------------------------------------- ");

		}else {
			AtsLogger.printLog(" ----------------------------------------------- ");
			AtsLogger.printLog("         ATS suite execution complete            ");
			AtsLogger.printLog(" ----------------------------------------------- ");
		}

		final Path outputFolderPath = AtsSingleton.getInstance().getAtsOutputFolder();

		// Apply the project report profile before reading the report options.
		com.ats.tools.report.ReportProfileResolver.apply(
			Project.getProjectData(new File(System.getProperty("user.dir")), null, null));

		// For the dev level, the ats-report property overrides the ATS_REPORT environment
		// variable. Unparsable values become 0.
		final String cmdATSReport = System.getProperty("ats-report");
		int devReport = 0;
		final String atsReportEnv = System.getenv("ATS_REPORT");
		if (atsReportEnv != null) {
			devReport = Utils.string2Int(atsReportEnv, 0);
		}
		if (cmdATSReport != null) {
			devReport = Utils.string2Int(cmdATSReport, 0);
		}

		final String cmdMGTReport = System.getProperty("mgt-report");
		int mgtReport = 0;
		if (cmdMGTReport != null) {
			mgtReport = Utils.string2Int(cmdMGTReport, 0);
		}

		final String cmdvalidReport = System.getProperty("validation-report");
		int validReport = 0;
		if (cmdvalidReport != null) {
			validReport = trueList.contains(cmdvalidReport.toLowerCase()) ? 1 : 0;
		}

		final boolean hideDurations = Boolean.parseBoolean(System.getProperty("hide-duration"));

		final boolean atsvHtmlReport = Boolean.parseBoolean(System.getProperty("atsv-html")) ||
				trueList.contains(StringUtils.defaultIfBlank(System.getenv("ATSV_HTML"), "").toLowerCase());

		// XML report is generated unless `clean-xml` or ATS_XML_CLEAN asks to skip it.
		final boolean generateXmlReport = !(
				Boolean.parseBoolean(System.getProperty("clean-xml")) ||
				trueList.contains(StringUtils.defaultIfBlank(System.getenv("ATS_XML_CLEAN"), "").toLowerCase()));

		// The system property wins over ATS_SPLIT_REPORT. If both are blank, MAIN_REPORT's value
		// is used.
		final String splitReportString = StringUtils.isNotBlank(System.getProperty("ats-split-report"))
				? System.getProperty("ats-split-report")
				: StringUtils.defaultIfBlank(System.getenv("ATS_SPLIT_REPORT"), Integer.toString(ReportSettings.SplitReport.MAIN_REPORT.getValue()));

		boolean reportingAsk = false;
		// Any suite that asks for reporting forces report generation, even when every level is 0.
		for(SuitesReportItem item : suiteReport.suites) {
			if(item.isReporting()) {
				reportingAsk = true;
			}
		}

		String atsReportLevelProperty = System.getProperty(ATS_REPORT_LEVEL_FROM_COMMANDLINE);
		// The "ats.report" property is used only when no positive dev level was set. It goes
		// through Integer.parseInt, unlike the other levels.
		if (StringUtils.isNoneEmpty(atsReportLevelProperty) && devReport <= 0) {
			devReport = Integer.parseInt(atsReportLevelProperty);
		}

		// projectExecEnd hook: runs ONCE at the very end of the campaign.
		// CONTEXT flag is "end" (vs "start"). Project data is read fresh.
		final Project endProject = Project.getProjectData(new File(System.getProperty("user.dir")), null, null);
		if (endProject != null) {
			com.ats.executor.ActionTestScript.runProjectExecutionScript(
					endProject.getScriptExecEnd(), "end");
		}

		// Wait (up to 30 minutes) for any still-in-flight visual check analyses
		// BEFORE building the report.
		com.ats.executor.visualcheck.VisualCheck.awaitAll(30 * 60 * 1000L);

		// Write the consolidated Action Design page if a visual check was asked this run.
		if (com.ats.executor.visualcheck.VisualCheck.isDesignAsked() && outputFolderPath != null) {
			com.ats.executor.visualcheck.DesignReport.write(outputFolderPath);
		}

		// The heal proposals and attempts of the run, for the reports and a later reading.
		if (outputFolderPath != null) {
			try {
				Files.createDirectories(outputFolderPath);
				com.ats.executor.healing.HealStore.save(outputFolderPath);
			} catch (IOException e) {
				AtsLogger.printWarning("heal results not saved", e.getMessage());
			}
		}

		// Project dashboard, opt-in via the `ats-dashboard` system property.
		// Launched on a background thread so report generation below doesn't
		// wait for it; joined just before returning.
		Thread dashboard = startDashboard(outputFolderPath);

		// Reports are built when any level is non-zero or a suite asked for reporting. With all
		// levels at 0 and no request, nothing is written.
		if(devReport + mgtReport + validReport != 0 || reportingAsk) {

			AtsLogger.printLog("generate ATS reports in output folder", outputFolderPath.toAbsolutePath().toString());

			final File jsonSuiteFile = AtsSingleton.getInstance().getJsonSuitesFile();
			if(jsonSuiteFile != null && jsonSuiteFile.exists()) {

				final long startTime = System.nanoTime();

				try {

					final ReportSettings reportSettings = new ReportSettings(outputFolderPath, jsonSuiteFile.toPath(), devReport, validReport == 1, hideDurations, atsvHtmlReport, generateXmlReport, ReportSettings.SplitReport.fromString(splitReportString), false);

					final ReportContextExecutionReader reader = ReportContextExecutionReader.buildBasedOnSettings(reportSettings, ReportItem.fromSuitesReportItem(suiteItem));
					
					final CampaignReportGenerator generator = new CampaignReportGenerator(reader);
					generator.generateSuitsHtmlReports();

				} catch (Exception e) {
					e.printStackTrace();
				}

				final Duration generationDuration = Duration.ofNanos(System.nanoTime() - startTime);
				// Example: 2,345 ms is logged as "2 second(s) 345 millisecond(s)".
				AtsLogger.printLog(String.format("reports generation terminated in %d second(s) %d millisecond(s)",
						generationDuration.toSeconds(), generationDuration.toMillisPart()));
			}
		}

		// The dashboard thread is joined after reports so both run in parallel. If interrupted,
		// the flag is restored instead of waiting.
		if (dashboard != null) {
			try {
				dashboard.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Starts ProjectDashboard generation on a background thread when
	 * {@code -Dats-dashboard=true} is set. Returns {@code null} when
	 * the dashboard is not requested — callers must null-check before joining.
	 */
	private static Thread startDashboard(final Path outputFolderPath) {
		// Only the exact value "true" (case-insensitive) enables the dashboard. A missing output
		// folder also disables it.
		if (outputFolderPath == null || !"true".equalsIgnoreCase(System.getProperty("ats-dashboard"))) {
			return null;
		}
		final Thread thread = new Thread(() -> {
			try {
				ProjectDashboard.generate(new File(System.getProperty("user.dir")), outputFolderPath);
			} catch (Exception e) {
				AtsLogger.printLog("project dashboard generation failed: " + e.getMessage());
			}
		}, "ats-dashboard");
		thread.start();
		return thread;
	}
}
