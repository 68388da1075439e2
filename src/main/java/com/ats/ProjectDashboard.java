/*
 * Builds an HTML dashboard for an ATS project, or, through gatherData, a DashboardData object
 * holding part of the same figures. generate loads the scripts and the suite XML files, where
 * shadow-clone suites resolve to their source, builds a call graph from live callscript lines,
 * expands suite membership through it and computes Stats in collectStats. It then adds optional
 * sources: a tracker HTTP API named by system properties, a git log subprocess and the editor's
 * hist.log. generateHtml emits sections tagged with a "sec-" id and a data-theme. reorderSections
 * sorts them by SECTION_ORDER and filterExcludedSections prunes them before the file is written.
 */
package com.ats;

import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.ProjectUser;
import com.ats.tools.Utils;
import com.ats.tools.logger.ExecutionLogger;
import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.report.dashboard.DashboardData;
import com.ats.tools.report.dashboard.DashboardStyle;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Generates a project dashboard HTML file from script statistics, suites,
 * tracker data and git/editor history.
 */
public class ProjectDashboard {

    /**
     * File name of the generated page. generate resolves it inside the output folder, which
     * defaults to ats-output under the project's target folder.
     */
    public static final String DASHBOARD_FILE_NAME = "ats-project-dashboard.html";

	/**
	 * Time budget for the git log subprocess, read with Long.getLong from the system property
	 * ats.dashboard.git.timeout. It is 60 seconds when the property is absent or not a number.
	 * Past it, the watchdog in fetchGitStats kills git and the dashboard goes on with whatever
	 * history was read so far.
	 */
	private static final long GIT_LOG_TIMEOUT_SECONDS = Long.getLong("ats.dashboard.git.timeout", 60);

    /**
     * Convenience overload: a null output folder makes generate write into ats-output under the
     * project's target folder.
     */
    public static boolean generate(File projectFolder) {
        return generate(projectFolder, null);
    }

    /**
     * Start time in milliseconds, set at the top of generate and read only by phase. Because it is
     * static, it is shared by every caller, so each generate call restarts the clock for every log
     * line that follows.
     */
    private static long started;

    /**
     * Logs a pipeline step with the seconds elapsed since started. The millisecond difference is
     * divided by 1000.0, so 2350 ms of work prints as "2.35s".
     */
    private static void phase(String label) {
        AtsLogger.printLog("dashboard -> " + label + " (" + (System.currentTimeMillis() - started) / 1000.0 + "s)");
    }

    /**
     * Runs the whole pipeline and returns false only when the folder isn't a validated project or
     * the HTML can't be written; the tracker, git and editor history each degrade to an empty
     * result instead of failing. The steps are ordered by their inputs: the call graph must exist
     * before suites are expanded, and both suite name sets must exist before collectStats runs.
     */
    public static boolean generate(File projectFolder, Path outputFolder) {
        started = System.currentTimeMillis();
        phase("reading project " + projectFolder.getAbsolutePath());

        // Loads the project descriptor, with both extra arguments null as in gatherData;
        // isValidated decides whether any later step runs.
        Project project = Project.getProjectData(projectFolder, null, null);
        if (!project.isValidated()) {
            AtsLogger.printLog("invalid ATS project folder: " + projectFolder.getAbsolutePath());
            return false;
        }

        // Name and version are logged before any script is parsed, so a slow parse still shows
        // which project is being read.
        AtsLogger.printLog("loading project dashboard: " + project.getName() + " (" + project.getVersion() + ")");

        // silence parse logs
        ExecutionLogger previousLogger = AtsSingleton.getInstance().getLogger();
        // A fresh ExecutionLogger is installed only around loadScriptsInfo, so per-script parse
        // output doesn't reach the current logger. The previous logger is put back right after
        // parsing, before anything else is logged.
        AtsSingleton.getInstance().updateLogger(new ExecutionLogger());
        AtsScript[] scripts = project.loadScriptsInfo(false);
        AtsSingleton.getInstance().updateLogger(previousLogger);
        AtsLogger.printLog("found " + scripts.length + " scripts");

        // Suite name to test count, already sorted by count with the highest first. Shadow clones
        // with no tests of their own show their source's count. It feeds the "Suites" indicator
        // and the suites table.
        LinkedHashMap<String, Integer> suites = listSuites(project.getSuiteSourceFolder());
        AtsLogger.printLog("found " + suites.size() + " suites");

        // build call graph once, then the suite->scripts mapping (with nested script
        // calls expanded transitively for coverage) and the suite->scripts DIRECTLY listed
        phase("call graph and suite coverage");
        // Only scripts with at least one live call get an entry. A missing key therefore means
        // "calls nothing" for expandTransitive, computeDepth and the dependency graph. Keys and
        // values are qualified script names.
        Map<String, Set<String>> callGraph = new HashMap<>();
        for (AtsScript s : scripts) {
            Set<String> called = liveCalls(s, scripts);
            if (!called.isEmpty()) {
                callGraph.put(s.getQualifiedName(), called);
            }
        }

        // Suite name to the class names listed directly in its XML, with shadow clones taking
        // their source's set. Suites that end up with no classes are left out of this map
        // entirely.
        LinkedHashMap<String, Set<String>> suiteScriptsDirect = collectSuiteScriptsPerSuite(project.getSuiteSourceFolder());
        LinkedHashMap<String, Set<String>> suiteScriptsPerSuite = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : suiteScriptsDirect.entrySet()) {
            // Each suite's set grows to every script reachable through callscripts. If a suite
            // lists A, A calls B and B calls C, the expanded set is {A, B, C}.
            suiteScriptsPerSuite.put(entry.getKey(), expandTransitive(entry.getValue(), callGraph));
        }

        // Union over all suites of the expanded sets. A script in this set counts as covered by a
        // suite and is never reported as isolated.
        Set<String> suiteScriptNames = new HashSet<>();
        for (Set<String> s : suiteScriptsPerSuite.values()) {
            suiteScriptNames.addAll(s);
        }

        // Union of the directly listed scripts only. collectStats gives these the suite weight in
        // the documentation score; scripts reached only through calls get a lower weight.
        Set<String> directSuiteScriptNames = new HashSet<>();
        for (Set<String> s : suiteScriptsDirect.values()) {
            directSuiteScriptNames.addAll(s);
        }

        // collect stats
        phase("script statistics");
        // Every script-level metric is computed in this one call. Later steps only add editor
        // counts to its two month timelines.
        Stats stats = collectStats(scripts, project, suiteScriptNames, directSuiteScriptNames);

        // --- cross-suite overlap (same script in multiple suites) ---
        // shadow-clone suites are mutually identical by design -> expected, not reported.
        Set<String> shadowCloneSuites = listShadowCloneSuites(project.getSuiteSourceFolder());
        // The TreeMap keeps scripts alphabetical. Sorting an ordered stream is stable, so scripts
        // with the same number of suites stay alphabetical after the count sort below.
        Map<String, List<String>> scriptToSuites = new TreeMap<>();
        for (Map.Entry<String, Set<String>> entry : suiteScriptsDirect.entrySet()) {
            if (shadowCloneSuites.contains(entry.getKey())) {
                continue; // shadow clone -> same script set is by design
            }
            for (String sn : entry.getValue()) {
                // Shadow clones are skipped, because a clone and its source share the same class
                // set and would flag every one of their scripts as overlapping. A script listed in
                // two ordinary suites is still reported.
                scriptToSuites.computeIfAbsent(sn, k -> new ArrayList<>()).add(entry.getKey());
            }
        }
        // Rows are [script, "suiteA, suiteB"] for scripts listed directly in more than one suite,
        // with the most-shared scripts first. Transitive membership through callscripts is not
        // considered here.
        List<String[]> crossSuiteOverlap = new ArrayList<>();
        scriptToSuites.entrySet().stream()
                .filter(e -> e.getValue().size() > 1)
                .sorted((a, b) -> Integer.compare(b.getValue().size(), a.getValue().size()))
                .forEach(e -> crossSuiteOverlap.add(new String[]{ e.getKey(), String.join(", ", e.getValue()) }));

        // --- unused project variables (declared but never referenced in ANY .ats = detected by .contains) ---
        phase("unused project variables");
        // A variable counts as used when its name occurs anywhere as a plain substring of the
        // concatenated .ats sources. For example, "id" is taken as used if any script contains
        // "valid"; no script syntax is parsed.
        List<String> unusedVars = new ArrayList<>();
        // The scan only runs when the project declares variables and src/main/ats exists under the
        // project folder. Otherwise the list stays empty and the section is not rendered.
        if (!project.getVariables().isEmpty()) {
            Path atsSource = projectFolder.toPath().resolve("src").resolve("main").resolve("ats");
            if (Files.isDirectory(atsSource)) {
                StringBuilder allContent = new StringBuilder();
                try (Stream<Path> walk = Files.walk(atsSource)) {
                    walk.filter(p -> p.toString().endsWith(".ats"))
                        .forEach(p -> {
                            // Every .ats file is read whole into one shared buffer. A file that
                            // can't be read is skipped silently, so the variable references it
                            // holds are simply not seen.
                            try { allContent.append(Files.readString(p, StandardCharsets.UTF_8)); }
                            catch (IOException ignored) {}
                        });
                } catch (IOException ignored) {}
                String content = allContent.toString();
                // Each declared name is searched in the same combined text; the unused names keep
                // the variable map's key order.
                for (String varName : project.getVariables().keySet()) {
                    if (!content.contains(varName)) {
                        unusedVars.add(varName);
                    }
                }
            }
        }

        // --- all script names, matched against the tracker data ---
        Set<String> allScriptNames = new HashSet<>();
        // Qualified names of every loaded script. The tracker step uses them to list scripts that
        // have no tracker result at all.
        for (AtsScript s : scripts) {
            allScriptNames.add(s.getQualifiedName());
        }
        // --- tracker data ---
        phase("tracker statistics");
        // Returns an empty, unattempted TrackerStats unless both the tracker-url and tracker-token
        // system properties are set.
        TrackerStats trackerStats = fetchTrackerStats(allScriptNames);

        // --- suite parameters ---
        phase("suite parameters");
        // Suite name to its parameter name/value pairs, used only by the execution variables
        // accordion.
        LinkedHashMap<String, Map<String, String>> suiteParams = collectSuiteParameters(project.getSuiteSourceFolder());

        // --- git file modification history ---
        phase("git history");
        // Empty, with available false, when no .git is found above the project folder, when git
        // fails or times out, or when no commit falls in the window.
        GitStats gitStats = fetchGitStats(projectFolder);
        if (gitStats.available) {
            AtsLogger.printLog("git activity: " + gitStats.totalCommits + " commits, " + gitStats.commitsByAuthor.size() + " contributors");
        }

        // --- editor modification history ---
        phase("editor history");
        // Reads hist.log from the project's editor folder. available is false when the file is
        // missing or unreadable, or when no line could be parsed.
        EditorStats editorStats = fetchEditorStats(projectFolder);
        if (editorStats.available) {
            AtsLogger.printLog("editor history: " + editorStats.totalEvents + " events (" + editorStats.adds + " add, "
                    + editorStats.updates + " update, " + editorStats.deletes + " delete)");
            // merge editor data into stats timelines
            for (Map.Entry<String, Integer> e : editorStats.addTimeline.entrySet()) {
                // Editor ADD counts are added only to months already in the creation timeline,
                // which collectStats fills with exactly the last 24 months, so older ADD events
                // are dropped. Modification counts use merge instead and can add months outside
                // that window.
                stats.creationTimeline.computeIfPresent(e.getKey(), (k, v) -> v + e.getValue());
            }
            for (Map.Entry<String, Integer> e : editorStats.modifyTimeline.entrySet()) {
                stats.modificationTimeline.merge(e.getKey(), e.getValue(), Integer::sum);
            }
        }

        // generate HTML
        phase("html generation");
        // Sections are generated in code order, reordered by SECTION_ORDER, and only then filtered
        // by the project's enabled-section settings. Both passes find sections by the same "sec-"
        // id pattern, so a new section needs such an id to be sorted or disabled.
        String html = filterExcludedSections(reorderSections(generateHtml(project, stats, suites, suiteScriptNames, suiteScriptsPerSuite, suiteScriptsDirect, scripts, crossSuiteOverlap, unusedVars, callGraph, trackerStats, suiteParams, gitStats, editorStats)), project);

        // write file: into ats-output/ inside the target folder (or custom folder)
        if (outputFolder == null) {
            // Default target: ats-output under the project's target folder.
            outputFolder = project.getTargetFolderPath().resolve("ats-output");
        }
        Path outputPath = outputFolder.resolve(DASHBOARD_FILE_NAME);
        // Creates the folder chain when needed. The mkdirs result isn't checked, so a folder that
        // can't be created shows up as the write failure below.
        outputPath.getParent().toFile().mkdirs();

        phase("writing " + outputPath.toAbsolutePath());
        try {
            // Writes UTF-8 and replaces any dashboard already at that path.
            Files.writeString(outputPath, html, StandardCharsets.UTF_8);
            AtsLogger.printLog("dashboard generated: " + outputPath.toAbsolutePath());
        } catch (IOException e) {
            AtsLogger.printLog("failed to write dashboard: " + e.getMessage());
            return false;
        }

        return true;
    }

    // ---- public gatherData() ----

    /**
     * Gather all dashboard data from an ATS project folder without generating HTML.
     * Reuses the existing collectStats(), call graph, git/editor history logic.
     */
    public static DashboardData gatherData(File projectFolder) {
        // When the folder isn't a validated project, this object is returned with its default
        // values, so callers get an empty result rather than null.
        DashboardData data = new DashboardData();

        Project project = Project.getProjectData(projectFolder, null, null);
        if (!project.isValidated()) {
            AtsLogger.printLog("invalid ATS project folder: " + projectFolder.getAbsolutePath());
            return data;
        }

        // Silence parse logs
        ExecutionLogger previousLogger = AtsSingleton.getInstance().getLogger();
        // Same logger swap as generate: parse output is muted and the previous logger is restored
        // right after loading.
        AtsSingleton.getInstance().updateLogger(new ExecutionLogger());
        AtsScript[] scripts = project.loadScriptsInfo(false);
        AtsSingleton.getInstance().updateLogger(previousLogger);

        // Build call graph
        Map<String, Set<String>> callGraph = new HashMap<>();
        // Same call graph as generate; only scripts with at least one live call get an entry.
        for (AtsScript s : scripts) {
            Set<String> called = liveCalls(s, scripts);
            if (!called.isEmpty()) {
                callGraph.put(s.getQualifiedName(), called);
            }
        }

        LinkedHashMap<String, Set<String>> suiteScriptsDirect = collectSuiteScriptsPerSuite(project.getSuiteSourceFolder());
        LinkedHashMap<String, Set<String>> suiteScriptsPerSuite = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : suiteScriptsDirect.entrySet()) {
            // Suite sets are expanded transitively exactly as in generate, so the isolation
            // figures match the HTML dashboard.
            suiteScriptsPerSuite.put(entry.getKey(), expandTransitive(entry.getValue(), callGraph));
        }

        Set<String> suiteScriptNames = new HashSet<>();
        for (Set<String> s : suiteScriptsPerSuite.values()) {
            suiteScriptNames.addAll(s);
        }

        Set<String> directSuiteScriptNames = new HashSet<>();
        for (Set<String> s : suiteScriptsDirect.values()) {
            directSuiteScriptNames.addAll(s);
        }

        // Unlike generate, this path fetches no tracker data or suite parameters and merges no
        // editor counts into the Stats timelines.
        Stats stats = collectStats(scripts, project, suiteScriptNames, directSuiteScriptNames);

        // Git & editor history
        GitStats gitStats = fetchGitStats(projectFolder);
        EditorStats editorStats = fetchEditorStats(projectFolder);

        // Map Stats -> DashboardData
        data.setProjectName(project.getName());
        data.setProjectVersion(project.getVersion());
        data.setProjectDescription(project.getDescription());

        data.setTotalScripts(stats.totalScripts);
        data.setTotalActions(stats.totalActions);
        data.setTotalCallscripts(stats.totalCallscripts);
        data.setHealthScore(stats.healthScore);

        int isolatedCount = stats.isolatedScripts.size();
        data.setIsolatedScriptsCount(isolatedCount);
        // Referenced scripts are all scripts that aren't isolated, i.e. those in a suite's
        // transitive set or called by another script.
        data.setReferencedScriptsCount(stats.totalScripts - isolatedCount);

        // Average actions per script. A project without scripts gets 0.0 instead of a division by
        // zero.
        data.setAverageActions(stats.totalScripts > 0
            ? (double) stats.totalActions / stats.totalScripts : 0.0);

        // clone() hands over a copy of the five-bucket array, so later changes to stats don't
        // reach the returned object.
        data.setActionDistribution(stats.actionDistribution.clone());

        List<String[]> topScripts = new ArrayList<>();
        // collectStats already keeps at most 15 entries; the size check caps the list at 15 again.
        // Each row is [qualifiedName, actions as text].
        for (ScriptInfo si : stats.topScriptsByActions) {
            if (topScripts.size() >= 15) break;
            topScripts.add(new String[]{ si.qualifiedName, String.valueOf(si.actions) });
        }
        data.setTopScriptsByActions(topScripts);

        LinkedHashMap<String, Integer> authors = new LinkedHashMap<>();
        // Authors come in the order collectStats first met them in the scripts array, each with a
        // script count. The order is not by count.
        for (Map.Entry<String, AuthorInfo> e : stats.byAuthor.entrySet()) {
            authors.put(e.getKey(), e.getValue().scriptCount);
        }
        data.setAuthors(authors);

        data.setGitAvailable(gitStats.available);
        data.setGitTotalCommits(gitStats.totalCommits);
        // The maps are copied into new LinkedHashMaps, which keep their sorted iteration order.
        data.setCommitsByAuthor(new LinkedHashMap<>(gitStats.commitsByAuthor));
        data.setCommitTimeline(new LinkedHashMap<>(gitStats.commitTimeline));

        data.setEditorAvailable(editorStats.available);
        data.setEditorAdds(editorStats.adds);
        data.setEditorUpdates(editorStats.updates);
        data.setEditorDeletes(editorStats.deletes);
        data.setEditorTotalEvents(editorStats.totalEvents);
        data.setEditorAddTimeline(new LinkedHashMap<>(editorStats.addTimeline));

        // Heatmap lists are copied. Day labels line up index by index with the 24-slot hour
        // arrays.
        data.setHeatmapDays(new ArrayList<>(stats.heatmapDays));
        data.setHeatmapData(new ArrayList<>(stats.heatmapData));
        data.setHeatmapMax(stats.heatmapMax);

        data.setGitHeatmapDays(new ArrayList<>(gitStats.heatmapDays));
        data.setGitHeatmapData(new ArrayList<>(gitStats.heatmapData));
        data.setGitHeatmapMax(gitStats.heatmapMax);

        return data;
    }

    // ---- CLI entry point ----

    public static void main(String[] args) {
        // Creates a console logger writing to System.out at INFO level before anything is logged;
        // the instance itself isn't kept.
        new AtsLogger(System.out, "", "INFO", Paths.get(""));

        File projectFolder;
        // A missing or blank first argument means the current working directory.
        if (args.length > 0 && !args[0].isBlank()) {
            projectFolder = new File(args[0]);
        } else {
            projectFolder = new File(".");
        }

        // Exit status 1 signals an invalid project or a write failure; on success main returns
        // normally.
        if (!generate(projectFolder)) {
            System.exit(1);
        }
    }

    // ---- suite listing ----

    private static LinkedHashMap<String, Integer> listSuites(Path suiteFolder) {
        // Own test counts are collected first for every suite file, and each suite is resolved
        // through its shadow-clone chain afterwards. A clone can therefore point at a suite that
        // comes later in the folder listing.
        LinkedHashMap<String, Integer> ownCount = new LinkedHashMap<>();
        Map<String, String> shadowOf = new HashMap<>(); // suite -> shadow-clone target

        if (suiteFolder != null && Files.isDirectory(suiteFolder)) {
            for (Path p : Utils.listFilesWithExtension(suiteFolder, "xml")) {
                // Only a trailing ".xml" is stripped, so "smoke.xml" becomes the suite name
                // "smoke".
                String name = p.getFileName().toString().replaceFirst("\\.xml$", "");
                // A suite file that can't be parsed counts 0 tests.
                ownCount.put(name, countTestsInSuite(p));
                String src = readShadowClone(p);
                if (src != null) {
                    shadowOf.put(name, src);
                }
            }
        }

        LinkedHashMap<String, Integer> sorted = new LinkedHashMap<>();
        // Sorted by resolved count, highest first; the map stores the resolved count, not the
        // file's own. A clone B with no tests pointing at A with 5 tests is stored as 5.
        ownCount.keySet().stream()
                .sorted((a, b) -> Integer.compare(resolveShadowCount(b, ownCount, shadowOf), resolveShadowCount(a, ownCount, shadowOf)))
                .forEach(name -> sorted.put(name, resolveShadowCount(name, ownCount, shadowOf)));
        return sorted;
    }

    /**
     * Read the suite's {@code shadow-clone} attribute — the name of the
     * suite it duplicates. null when the file has no such attribute.
     */
    private static String readShadowClone(Path xmlFile) {
        // Parses the whole file just to read one root attribute. Any parse or I/O failure yields
        // null, the same as "not a shadow clone".
        try {
            Document doc = safeDocumentBuilder().parse(xmlFile.toFile());
            Element root = doc.getDocumentElement();
            if (root == null) {
                return null;
            }
            // DOM getAttribute returns an empty string for an absent attribute, and the blank
            // check treats that as no clone.
            String v = root.getAttribute("shadow-clone");
            if (v == null || v.isBlank()) {
                return null;
            }
            // Surrounding spaces are trimmed so the value can match a suite file name stem.
            return v.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shadow-clone map of a suite folder: duplicated suite name -> source suite
     * name.
     */
    private static Map<String, String> collectShadowClones(Path suiteFolder) {
        // Insertion order follows the folder listing. Each suite file is parsed again here,
        // independently of listSuites.
        Map<String, String> map = new LinkedHashMap<>();
        if (suiteFolder != null && Files.isDirectory(suiteFolder)) {
            for (Path p : Utils.listFilesWithExtension(suiteFolder, "xml")) {
                String src = readShadowClone(p);
                if (src != null) {
                    map.put(p.getFileName().toString().replaceFirst("\\.xml$", ""), src);
                }
            }
        }
        return map;
    }

    /** Names of the suites that are shadow clones of another suite. */
    private static Set<String> listShadowCloneSuites(Path suiteFolder) {
        // Only the clone names are kept; the source each clone points to is dropped.
        return new HashSet<>(collectShadowClones(suiteFolder).keySet());
    }

    /**
     * Tests count of a suite, following shadow-clone chains: a suite with no own
     * tests (typical shadow clone) resolves to the source suite count. Cycle-safe.
     */
    static int resolveShadowCount(String name, Map<String, Integer> ownCount, Map<String, String> shadowOf) {
        // Walks from a clone to its source only while the current suite has no own tests, has a
        // source and hasn't been visited. With C (0 tests) pointing to B (0) pointing to A (7),
        // the result is 7. A suite with tests of its own returns them even when it declares a
        // source. With A and B pointing at each other and both at 0, the walk stops when A comes
        // round again and returns 0. An unknown source name resolves to 0.
        Set<String> seen = new HashSet<>();
        String cur = name;
        while (ownCount.getOrDefault(cur, 0) == 0 && shadowOf.containsKey(cur) && seen.add(cur)) {
            cur = shadowOf.get(cur);
        }
        return ownCount.getOrDefault(cur, 0);
    }

    /**
     * Turns off loading of external DTDs and of both kinds of external entities, so suite files
     * are parsed without fetching anything they reference. setFeature throws
     * ParserConfigurationException when the parser doesn't know a feature, and every caller
     * catches that as a failed parse.
     */
    static DocumentBuilder safeDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return dbf.newDocumentBuilder();
    }

    static int countTestsInSuite(Path xmlFile) {
        try {
            DocumentBuilder builder = safeDocumentBuilder();
            Document doc = builder.parse(xmlFile.toFile());
            // Counts every <test> element in the document regardless of nesting; any failure
            // counts as 0.
            return doc.getElementsByTagName("test").getLength();
        } catch (Exception e) {
            return 0;
        }
    }

    // ── Shadow parent ──

    /** Suite name to the script classes it runs; a suite without own classes takes its shadow source's. */
    private static LinkedHashMap<String,Set<String>> collectSuiteScriptsPerSuite(Path suiteFolder) {
        // The first pass collects each suite file's own class names and its shadow-clone source
        // when declared. The second pass resolves clones, so the order of files doesn't matter.
        LinkedHashMap<String,Set<String>> own = new LinkedHashMap<>();
        Map<String,String> shadowOf = new HashMap<>();
        if (suiteFolder != null && Files.isDirectory(suiteFolder)) {
            for (Path p : Utils.listFilesWithExtension(suiteFolder, "xml")) {
                String suiteName = p.getFileName().toString().replaceFirst("\\.xml$", "");
                Set<String> names = new HashSet<>();
                try {
                    Document doc = safeDocumentBuilder().parse(p.toFile());
                    NodeList classes = doc.getElementsByTagName("class");
                    for (int i = 0; i < classes.getLength(); i++) {
                        // getAttribute gives an empty string for a class without a name, which the
                        // blank check skips. Duplicate names collapse in the set.
                        String name = ((Element) classes.item(i)).getAttribute("name");
                        if (name != null && !name.isBlank()) names.add(name);
                    }
                } catch (Exception e) {
                    // unreadable suite file: kept with no classes
                }
                // An unreadable file is kept with an empty set. Its shadow-clone attribute can't
                // be read either, so it drops out in the second pass.
                own.put(suiteName, names);
                String src = readShadowClone(p);
                if (src != null) shadowOf.put(suiteName, src);
            }
        }
        LinkedHashMap<String,Set<String>> result = new LinkedHashMap<>();
        for (String suiteName : own.keySet()) {
            // A clone and its source resolve to the same Set instance from own, so both map to one
            // shared object in the result.
            Set<String> set = resolveShadowScripts(suiteName, own, shadowOf);
            // Suites whose resolved set is empty are left out, so they appear neither in coverage
            // nor in the overlap report.
            if (!set.isEmpty()) result.put(suiteName, set);
        }
        return result;
    }

    /** Follows the shadow chain until a suite with own scripts is found; cycles stop the walk. */
    static Set<String> resolveShadowScripts(String name, Map<String,Set<String>> own, Map<String,String> shadowOf) {
        // Same walk as resolveShadowCount, with an empty own-class set as the signal to follow the
        // source. It stops at a suite with classes, a suite without a source, or a repeated suite.
        // An unknown source yields an empty set.
        Set<String> seen = new HashSet<>();
        String cur = name;
        while (own.getOrDefault(cur, Collections.emptySet()).isEmpty() && shadowOf.containsKey(cur)
                && seen.add(cur)) {
            cur = shadowOf.get(cur);
        }
        return own.getOrDefault(cur, Collections.emptySet());
    }

	// ---- Suite parameters collector ----

	private static LinkedHashMap<String, Map<String, String>> collectSuiteParameters(Path suiteFolder) {
		// Unlike the suite-script map, every suite file gets an entry here, even one with no
		// parameters or one that failed to parse. The execution variables table therefore lists
		// every suite.
		LinkedHashMap<String, Map<String, String>> result = new LinkedHashMap<>();
		if (suiteFolder == null || !Files.isDirectory(suiteFolder)) return result;

		for (Path p : Utils.listFilesWithExtension(suiteFolder, "xml")) {
			String suiteName = p.getFileName().toString().replaceFirst("\\.xml$", "");
			Map<String, String> params = new LinkedHashMap<>();
			try {
				Document doc = safeDocumentBuilder().parse(p.toFile());
				NodeList paramNodes = doc.getElementsByTagName("parameter");
				for (int i = 0; i < paramNodes.getLength(); i++) {
					Element el = (Element) paramNodes.item(i);
					String name = el.getAttribute("name");
					String value = el.getAttribute("value");
					// Parameters without a name are skipped. A repeated name keeps its first
					// position in the map but takes the later value.
					if (name != null && !name.isEmpty()) {
						// getAttribute returns "" for a missing value, so a parameter without a
						// value is stored with an empty string.
						params.put(name, value != null ? value : "");
					}
				}
			} catch (Exception e) {
				// skip unreadable XML
			}
			result.put(suiteName, params);
		}
		return result;
	}

	// ---- Stats collection ----

	private static Stats collectStats(AtsScript[] scripts, Project project, Set<String> suiteScriptNames,
			Set<String> directSuiteScriptNames) {
		// A first pass over the scripts fills totals and per-script buckets. Separate passes then
		// compute rankings, the heatmap, isolation, documentation weights, timelines and
		// contributors. The health score reads the results of those passes and has to stay last.
		Stats stats = new Stats();
		stats.totalScripts = scripts.length;

		for (AtsScript script : scripts) {
			int actions = script.getActionsCount();
			int calls = script.getCallscripts();

			stats.totalActions += actions;
			stats.totalCallscripts += calls;

			// Error/warning tracking
			if (script.getError() != null && !script.getError().isBlank()) {
				// A script counts as in error when getError returns non-blank text. The number of
				// such scripts lowers the "No errors" health criterion and feeds the errors quest.
				stats.errors.add(new ScriptError(script.getQualifiedName(), script.getError()));
			}

			// No description
			if (script.getDescription() == null || script.getDescription().isBlank()) {
				// Counted for the "Document scripts" quest. The documentation score further down
				// uses its own description test.
				stats.noDescription++;
			}

			// Action distribution
			if (actions == 0) {
				// Buckets are 0 actions, 1–10, 11–50, 51–100 and over 100. A script with 50
				// actions lands in index 2; one with 51 lands in index 3.
				stats.actionDistribution[0]++;
			} else if (actions <= 10) {
				stats.actionDistribution[1]++;
			} else if (actions <= 50) {
				stats.actionDistribution[2]++;
			} else if (actions <= 100) {
				stats.actionDistribution[3]++;
			} else {
				stats.actionDistribution[4]++;
			}

			// Action type distribution
			int[] typeCounts = script.getActionTypeCounts();
			// Only the first six type slots are copied from the script. Slot 6 is kept for
			// documentation steps, which are filled just below.
			for (int t = 0; t < Math.min(typeCounts.length, 6); t++) {
				stats.actionTypeDistribution[t] += typeCounts[t];
			}
			// Move comment steps and summaries from index 5 to index 6
			int docActions = script.getCommentStepCount() + script.getCommentSummaryCount();
			// The subtraction assumes comment steps and summaries were counted in slot 5. The move
			// keeps the type total unchanged: 12 in slot 5 with 4 comment entries becomes 8 in
			// slot 5 and 4 in slot 6.
			stats.actionTypeDistribution[5] -= docActions;
			stats.actionTypeDistribution[6] += docActions;

			// Per package
			String pkg = script.getPackageName() != null && !script.getPackageName().isEmpty()
					? script.getPackageName()
					: "(default)";
			// Per package: [script count, action count]. Scripts without a package are grouped
			// under "(default)", and the TreeMap keeps packages alphabetical.
			stats.byPackage.computeIfAbsent(pkg, k -> new int[2]);
			stats.byPackage.get(pkg)[0]++;
			stats.byPackage.get(pkg)[1] += actions;

			// Per group (by script group field)
			List<String> groups = script.getGroups();
			if (groups != null) {
				for (String g : groups) {
					if (g != null && !g.isBlank()) {
						// Group names are trimmed. A script listing the same group twice adds 2 to
						// that group's count.
						stats.byGroup.merge(g.trim(), 1, Integer::sum);
					}
				}
			}

			// Per creator
			String author = script.getAuthor() != null && !script.getAuthor().isBlank() ? script.getAuthor()
					: "(unknown)";
			// Scripts without an author are grouped under "(unknown)".
			AuthorInfo ai = stats.byAuthor.computeIfAbsent(author, k -> new AuthorInfo());
			ai.scriptCount++;
			// The picture lookup is retried on each later script of the same author until one
			// returns non-null, since a null result leaves the field empty.
			if (ai.picBase64 == null) {
				ai.picBase64 = getUserPicBase64(project, author);
			}

			// Recent modifications + byModifier aggregation
			Date modAt = script.getModifiedAt();
			// A null or epoch-zero date means "no modification date". Such scripts are left out of
			// recent modifications and modifier counts.
			if (modAt != null && modAt.getTime() > 0) {
				// modInfo is [display name, base64 picture or null], taken from the
				// colon-separated modifier string.
				String[] modInfo = parseModifiedBy(script.getModifiedBy(), project);
				stats.recentModifications
						.add(new ScriptModification(script.getName(), pkg, modInfo[0], modAt, modInfo[1]));
				// Modifiers are keyed by display name and a blank name is skipped. The first
				// non-null picture found for a modifier is kept.
				if (!modInfo[0].isBlank()) {
					AuthorInfo mi = stats.byModifier.computeIfAbsent(modInfo[0], k -> new AuthorInfo());
					mi.scriptCount++;
					if (mi.picBase64 == null)
						mi.picBase64 = modInfo[1];
				}
			}
		}

		// Sort recent and keep top 20
		stats.recentModifications.sort(Comparator.naturalOrder());
		// ScriptModification sorts newest first, so cutting the list at 20 keeps the 20 most
		// recent changes.
		if (stats.recentModifications.size() > 20) {
			stats.recentModifications.subList(20, stats.recentModifications.size()).clear();
		}

		// Top 15 scripts by actions
		Arrays.stream(scripts).filter(s -> s.getActionsCount() > 0)
				.sorted((a, b) -> Integer.compare(b.getActionsCount(), a.getActionsCount())).limit(15)
				.forEach(s -> stats.topScriptsByActions
						.add(new ScriptInfo(s.getQualifiedName(), s.getActionsCount())));

		// Activity heatmap: modifications per day and hour
		SimpleDateFormat dayKeyFmt = new SimpleDateFormat("yyyy-MM-dd");
		// Days and hours are bucketed in the JVM's default time zone, and the weekday abbreviation
		// follows the default locale.
		SimpleDateFormat dayOfWeekFmt = new SimpleDateFormat("EEE");
		SimpleDateFormat dayLabelFmt = new SimpleDateFormat("MM-dd");
		Calendar cal = Calendar.getInstance();
		TreeMap<String, int[]> dayHourCounts = new TreeMap<>();

		for (AtsScript s : scripts) {
			Date d = s.getModifiedAt();
			if (d != null && d.getTime() > 0) {
				String dayKey = dayKeyFmt.format(d);
				// One 24-slot array per calendar day, indexed by hour of day (0–23).
				int[] hours = dayHourCounts.computeIfAbsent(dayKey, k -> new int[24]);
				cal.setTime(d);
				hours[cal.get(Calendar.HOUR_OF_DAY)]++;
			}
		}

		// Keep last 10 days
		while (dayHourCounts.size() > 10) {
			// The yyyy-MM-dd keys sort chronologically, so dropping first entries keeps the 10
			// most recent days that had any modification. These are not necessarily the last 10
			// calendar days.
			dayHourCounts.pollFirstEntry();
		}

		int hMax = 0;
		for (Map.Entry<String, int[]> e : dayHourCounts.entrySet()) {
			// Transform day key to EEE MM-dd
			try {
				// The key is parsed back to build a weekday plus month-day label; a parse failure
				// keeps the raw key.
				Date d = dayKeyFmt.parse(e.getKey());
				stats.heatmapDays.add(dayOfWeekFmt.format(d) + " " + dayLabelFmt.format(d));
			} catch (Exception ex) {
				stats.heatmapDays.add(e.getKey());
			}
			stats.heatmapData.add(e.getValue());
			for (int v : e.getValue()) {
				if (v > hMax)
					hMax = v;
			}
		}
		// Highest single hour count across the kept days. The renderer scales cell levels against
		// it.
		stats.heatmapMax = hMax;

		// Suspicious scripts: created and never modified (within one minute)
		long ONE_MINUTE = 60_000;
		// A script whose creation and modification dates are less than 60 000 ms apart counts as
		// never modified. The 15 with the oldest creation date are kept, oldest first.
		Arrays.stream(scripts)
				.filter(s -> s.getCreatedAt() != null && s.getModifiedAt() != null
						&& Math.abs(s.getCreatedAt().getTime() - s.getModifiedAt().getTime()) < ONE_MINUTE)
				.sorted((a, b) -> a.getCreatedAt().compareTo(b.getCreatedAt())) // older first
				.limit(15).forEach(s -> stats.staleScripts.add(new StaleScript(s.getQualifiedName(), s.getCreatedAt())));

		// Isolated scripts: not called by anyone AND not in any suite
		Set<String> calledNames = new HashSet<>();
		// Most called sub-scripts: how many parents call each sub-script
		Map<String, Integer> subscriptCallerCount = new TreeMap<>();
		// liveCalls returns a set per caller, so a subscript's count is the number of distinct
		// scripts that call it, not the number of call lines.
		for (AtsScript s : scripts) {
			for (String called : liveCalls(s, scripts)) {
				calledNames.add(called);
				subscriptCallerCount.merge(called, 1, Integer::sum);
			}
		}

		// Isolated means outside every suite's transitive set and not called by any script. The
		// list is sorted alphabetically by qualified name.
		Arrays.stream(scripts).filter(s -> {
			String qn = s.getQualifiedName();
			return !suiteScriptNames.contains(qn) && !calledNames.contains(qn);
		}).sorted((a, b) -> a.getQualifiedName().compareTo(b.getQualifiedName()))
				.forEach(s -> stats.isolatedScripts.add(s.getQualifiedName()));

		// Isolated scripts KPIs
		Set<String> isolatedSet = new HashSet<>(stats.isolatedScripts);
		// Sums the actions and callscripts of isolated scripts. The summary table subtracts these
		// from the totals to get the referenced row.
		for (AtsScript s : scripts) {
			if (isolatedSet.contains(s.getQualifiedName())) {
				stats.isolatedActions += s.getActionsCount();
				stats.isolatedCallscripts += s.getCallscripts();
			}
		}

		// Documentation score engine: weighted Suite > Isolated > Sub-script.
		// Per scope a [0..1] completeness value combines the description (+0.5) with the
		// comment steps (+0.25) and the comment summaries (+0.25); each is weighted by a
		// multiplier expressing the importance of that documentation scope.
		final double SUITE_WEIGHT = 10.0, ISOLATED_WEIGHT = 3.0, SUBSCRIPT_WEIGHT = 1.0;
		// Each script falls into exactly one scope, checked in order: listed directly in a suite
		// (×10), isolated (×3), otherwise subscript (×1). A suite script with only a description
		// adds 5 of 10, and a fully documented subscript adds 1 of 1. Together they give 6/11,
		// shown as 54%.
		for (AtsScript s : scripts) {
			String qn = s.getQualifiedName();
			boolean hasDesc = s.getDescription() != null && !s.getDescription().isBlank();
			double docScore = 0.0;
			if (hasDesc)
				docScore += 0.5;
			if (s.getCommentStepCount() > 0)
				docScore += 0.25;
			if (s.getCommentSummaryCount() > 0)
				docScore += 0.25;
			// A script that a suite lists and that another script also calls still gets the suite
			// weight, because this test comes first.
			if (directSuiteScriptNames.contains(qn)) {
				stats.docSuiteTotal++;
				stats.docWeightTotal += SUITE_WEIGHT;
				stats.docWeightDocumented += SUITE_WEIGHT * docScore;
				if (hasDesc)
					stats.docSuiteWithDesc++;
			} else if (isolatedSet.contains(qn)) {
				stats.docIsolatedTotal++;
				stats.docWeightTotal += ISOLATED_WEIGHT;
				stats.docWeightDocumented += ISOLATED_WEIGHT * docScore;
				if (hasDesc)
					stats.docIsolatedWithDesc++;
			} else {
				stats.docSubscriptTotal++;
				stats.docWeightTotal += SUBSCRIPT_WEIGHT;
				stats.docWeightDocumented += SUBSCRIPT_WEIGHT * docScore;
				if (hasDesc)
					stats.docSubscriptWithDesc++;
			}
		}

		// Top most called sub-scripts (top 15)
		subscriptCallerCount.entrySet().stream().sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.limit(15).forEach(e -> stats.topCalledSubscripts.put(e.getKey(), e.getValue()));

		// Top 15 scripts by callscripts count
		Arrays.stream(scripts).filter(s -> s.getCallscripts() > 0)
				.sorted((a, b) -> Integer.compare(b.getCallscripts(), a.getCallscripts())).limit(15)
				.forEach(s -> stats.topScriptsByCallscripts
						.add(new ScriptInfo(s.getQualifiedName(), s.getCallscripts())));

		// Top 15 scripts by size (bytes)
		Arrays.stream(scripts).filter(s -> s.getSize() > 0).sorted((a, b) -> Long.compare(b.getSize(), a.getSize()))
				.limit(15).forEach(s -> stats.topScriptsBySize.add(new ScriptInfo(s.getQualifiedName(), (int) s.getSize())));

		// Monthly creation/modification timeline (last 24 months)
		SimpleDateFormat monthFmt = new SimpleDateFormat("yyyy-MM");
		// Month keys are yyyy-MM in the default time zone, so string order equals time order.
		TreeMap<String, Integer> creationMonths = new TreeMap<>();
		TreeMap<String, Integer> modificationMonths = new TreeMap<>();
		for (AtsScript s : scripts) {
			Date created = s.getCreatedAt();
			if (created != null && created.getTime() > 0) {
				// Epoch-zero creation dates are ignored, like missing ones.
				creationMonths.merge(monthFmt.format(created), 1, Integer::sum);
			}
			Date modified = s.getModifiedAt();
			if (modified != null && modified.getTime() > 0) {
				modificationMonths.merge(monthFmt.format(modified), 1, Integer::sum);
			}
		}
		// Keep last 24 months and fill gaps
		Calendar mCal = Calendar.getInstance();
		// Pinning the day to 1 before stepping keeps every step on a month start, so going back 23
		// months and forward again lands exactly on each month.
		mCal.set(Calendar.DAY_OF_MONTH, 1);
		String lastMonth = monthFmt.format(mCal.getTime());
		mCal.add(Calendar.MONTH, -23);
		monthFmt.format(mCal.getTime());
		List<String> months = new ArrayList<>();
		// Lists each month from the window start up to, but not including, the current month,
		// which is appended after the loop. For a current month M the keys run from M−23 to M, 24
		// in all.
		while (!monthFmt.format(mCal.getTime()).equals(lastMonth)) {
			months.add(monthFmt.format(mCal.getTime()));
			mCal.add(Calendar.MONTH, 1);
		}
		months.add(lastMonth);
		// Every month of the window gets an entry, 0 when nothing happened. Counts for months
		// outside the window are not kept.
		for (String m : months) {
			stats.creationTimeline.put(m, creationMonths.getOrDefault(m, 0));
			stats.modificationTimeline.put(m, modificationMonths.getOrDefault(m, 0));
		}

		// Suite coverage
		for (AtsScript s : scripts) {
			// Counts scripts in the transitive suite set. This feeds the "In suites" health
			// criterion and the suite coverage hint.
			if (suiteScriptNames.contains(s.getQualifiedName())) {
				stats.suiteCoveredScripts++;
			}
		}

		// Script age distribution
		long now = System.currentTimeMillis();
		// Ages use 30-day months. A script created 45 days ago has ageMonths 1 and lands in the
		// 1–6 months bucket; under 30 days is bucket 0, and 24 such months or more is bucket 4.
		long ONE_MONTH_MS = 30L * 24 * 60 * 60 * 1000;
		for (AtsScript s : scripts) {
			Date created = s.getCreatedAt();
			if (created != null && created.getTime() > 0) {
				long ageMonths = (now - created.getTime()) / ONE_MONTH_MS;
				if (ageMonths < 1)
					stats.ageDistribution[0]++;
				else if (ageMonths < 6)
					stats.ageDistribution[1]++;
				else if (ageMonths < 12)
					stats.ageDistribution[2]++;
				else if (ageMonths < 24)
					stats.ageDistribution[3]++;
				else
					stats.ageDistribution[4]++;
			}
		}

		// Last activity date per contributor
		for (AtsScript s : scripts) {
			Date modAt = s.getModifiedAt();
			if (modAt != null && modAt.getTime() > 0) {
				String[] modInfo = parseModifiedBy(s.getModifiedBy(), project);
				String contributor = modInfo[0].trim();
				if (!contributor.isEmpty()) {
					// merge keeps the later of the two dates, so each contributor maps to their
					// most recent modification.
					stats.contributorLastActive.merge(contributor, modAt, (a, b) -> a.after(b) ? a : b);
				}
			}
		}

		// Single-contributor scripts per author (no modifier, or modifier is the author)
		for (AtsScript s : scripts) {
			// A script has a single contributor when it has an author and either no modifier or a
			// modifier equal to the author, ignoring case. The modifier is the last
			// colon-separated part of getModifiedBy, so "a:b:c" is compared as "c".
			String author = s.getAuthor() != null ? s.getAuthor().trim() : "";
			String[] modInfo = parseModifiedBy(s.getModifiedBy(), project);
			String modifier = modInfo[0].trim();
			if (!author.isEmpty() && (modifier.isEmpty() || author.equalsIgnoreCase(modifier))) {
				stats.singleContributorTotal++;
				stats.singleContributorByAuthor.merge(author, 1, Integer::sum);
			}
		}

		// Most complex scripts: composite score weighting actions (40), callscripts (30) and size (30)
		// relative to their maxima
		int maxAct = Math.max(1, Arrays.stream(scripts).mapToInt(AtsScript::getActionsCount).max().orElse(0));
		int maxCall = Math.max(1, Arrays.stream(scripts).mapToInt(AtsScript::getCallscripts).max().orElse(0));
		long maxSz = Math.max(1, Arrays.stream(scripts).mapToLong(AtsScript::getSize).max().orElse(0));
		// Each factor is scaled by the project maximum, floored at 1 so there is no division by
		// zero. With maxima of 200 actions, 10 calls and 50 000 bytes, a script with 100 actions,
		// 5 calls and 25 000 bytes scores 20 + 15 + 15 = 50 out of 100. Each term is
		// integer-divided separately, and scripts without actions are excluded.
		Arrays.stream(scripts).filter(s -> s.getActionsCount() > 0).sorted((a, b) -> {
			int scoreA = a.getActionsCount() * 40 / maxAct + a.getCallscripts() * 30 / maxCall
					+ (int)(a.getSize() * 30 / maxSz);
			int scoreB = b.getActionsCount() * 40 / maxAct + b.getCallscripts() * 30 / maxCall
					+ (int)(b.getSize() * 30 / maxSz);
			return Integer.compare(scoreB, scoreA);
		}).limit(15).forEach(s -> {
			int score = s.getActionsCount() * 40 / maxAct + s.getCallscripts() * 30 / maxCall
					+ (int)(s.getSize() * 30 / maxSz);
			stats.topComplexScripts.add(new ScriptInfo(s.getQualifiedName(), score));
		});

		// Deepest call chains (longest sub-script call chains, memoized DFS)
		Map<String, Set<String>> callGraph = new HashMap<>();
		// The call graph is built again here from liveCalls, with the same content as the one
		// generate builds.
		for (AtsScript s : scripts) {
			Set<String> called = liveCalls(s, scripts);
			if (!called.isEmpty()) {
				callGraph.put(s.getQualifiedName(), called);
			}
		}
		// The cache is shared by every root, so each script's subtree is explored once. visiting
		// is fresh for each root and only breaks cycles.
		Map<String, Integer> depthCache = new HashMap<>();
		for (AtsScript s : scripts) {
			// Depth counts call levels: A → B → C gives C 0, B 1 and A 2. Scripts that call
			// nothing have depth 0 and are not listed.
			int depth = computeDepth(s.getQualifiedName(), callGraph, depthCache, new HashSet<>());
			if (depth > 0) {
				stats.deepestChainScripts.add(new ScriptInfo(s.getQualifiedName(), depth));
			}
		}
		// ScriptInfo.actions holds the depth here. After sorting deepest first, the list is cut to
		// 15 and its first entry gives maxDepth.
		stats.deepestChainScripts.sort((a, b) -> Integer.compare(b.actions, a.actions));
		if (stats.deepestChainScripts.size() > 15)
			stats.deepestChainScripts.subList(15, stats.deepestChainScripts.size()).clear();
		// maxDepth stays 0 when no script calls another.
		stats.maxDepth = stats.deepestChainScripts.isEmpty() ? 0 : stats.deepestChainScripts.get(0).actions;

		// Assertion density per script: % of actions that are assertions
		Arrays.stream(scripts)
				.filter(s -> s.getActionsCount() > 0)
				.forEach(s -> {
					// Slot 3 is read from the script's own type counts, the slot the renderer
					// labels "Assertion". A shorter array counts 0 assertions.
					int[] typeCounts1 = s.getActionTypeCounts();
					int asserts = typeCounts1.length > 3 ? typeCounts1[3] : 0;
					int total1 = s.getActionsCount();
					// Integer percent: 3 assertions in 40 actions gives 7.
					int pct = total1 > 0 ? (asserts * 100 / total1) : 0;
					// Rows are strings [name, assertions, actions, percent]. The renderers parse
					// them back into numbers.
					stats.assertionDensity.add(new String[]{ s.getQualifiedName(), String.valueOf(asserts), String.valueOf(total1), String.valueOf(pct) });
				});
		// Lowest density first. Equal percentages keep script order because List.sort is stable.
		stats.assertionDensity.sort((a, b) -> Integer.compare(Integer.parseInt(a[3]), Integer.parseInt(b[3])));

		// Health score (0-100): 6 criteria averaged equally
		int total = stats.totalScripts;
		// Six integer percentages are averaged with integer division: 60, 80, 100, 50, 70 and 40
		// give 400 / 6 = 66. A project without scripts keeps the score at 0. generateHtml
		// recomputes the same six values for its detail bars, so both places must change together.
		if (total > 0) {
			// Documentation uses the weighted score from the loop above, not the plain count of
			// scripts with a description.
			int pctDocumented = stats.docWeightTotal > 0
					? (int) (stats.docWeightDocumented * 100.0 / stats.docWeightTotal) : 0;
			int pctReferenced = (total - stats.isolatedScripts.size()) * 100 / total;
			int pctNoError = (total - stats.errors.size()) * 100 / total;
			int pctInSuite = (stats.suiteCoveredScripts) * 100 / total;
			// Share of scripts not counted as single-contributor, so a project where every script
			// was written and last touched by one person scores 0 here.
			int pctMultiContrib = (total - stats.singleContributorTotal) * 100 / total;
			// Actionability: % of actions in the type indices 0, 2, 3 and 6
			int totalActions = Arrays.stream(stats.actionTypeDistribution).sum();
			// Functional slots are 0, 2, 3 and 6, labelled navigation, user action, assertion and
			// documentation by the renderer, measured against all seven slots.
			int functionalActions = stats.actionTypeDistribution[0] + stats.actionTypeDistribution[2]
					+ stats.actionTypeDistribution[3] + stats.actionTypeDistribution[6];
			int pctFunctional = totalActions > 0 ? functionalActions * 100 / totalActions : 0;
			// The six criteria weigh the same, so a rise of 6 points in one criterion moves the
			// score by 1.
			stats.healthScore = (pctDocumented + pctReferenced + pctNoError + pctInSuite + pctMultiContrib + pctFunctional) / 6;
		}

		return stats;
	}

	// ---- Transitive expansion and depth ----

	/** The project's scripts a script calls by its live callscript lines: no disabled line, no java://, js:// or py:// subscript, no name the project lacks. */
	static Set<String> liveCalls(AtsScript s, AtsScript[] scripts) {
		// getCalledScriptNames and getCalledScriptDisabled are read as parallel lists, where index
		// i describes the same callscript line in both. Each name is checked against every
		// script's qualified name, so the cost grows with calls × scripts.
		Set<String> called = new HashSet<>();
		for (int i = 0; i < s.getCalledScriptNames().size(); i++) {
			String name = s.getCalledScriptNames().get(i);
			// A name that matches no script in the project is dropped, as is any disabled line; a
			// script called twice appears once.
			if (!s.getCalledScriptDisabled().get(i) && Arrays.stream(scripts).anyMatch(p -> p.getQualifiedName().equals(name))) {
				called.add(name);
			}
		}
		return called;
	}

	static Set<String> expandTransitive(Set<String> direct, Map<String, Set<String>> callGraph) {
		// Breadth-first walk. A callee is queued only when it is first added, so cycles end. The
		// direct scripts stay in the result even when they call nothing.
		Set<String> result = new HashSet<>(direct);
		ArrayDeque<String> queue = new ArrayDeque<>(direct);
		while (!queue.isEmpty()) {
			String current = queue.poll();
			Set<String> callees = callGraph.get(current);
			if (callees != null) {
				for (String callee : callees) {
					// A name that isn't a key of the call graph adds no callees.
					if (result.add(callee)) {
						queue.add(callee);
					}
				}
			}
		}
		return result;
	}

	static int computeDepth(String name, Map<String, Set<String>> graph, Map<String, Integer> cache, Set<String> visiting) {
		// Cached values return before the cycle check, so shared subtrees cost nothing after their
		// first visit.
		if (cache.containsKey(name)) return cache.get(name);
		// A name already on the current path counts as depth 0 and is not cached. With A → B → A
		// entered at A, B sees A on the path and gets 1, and A gets 2. The values cached inside a
		// cycle depend on which member is entered first.
		if (visiting.contains(name)) return 0; // cycle protection
		Set<String> callees = graph.get(name);
		if (callees == null || callees.isEmpty()) {
			cache.put(name, 0);
			return 0;
		}
		visiting.add(name);
		int max = 0;
		for (String c : callees) {
			// A script's depth is one more than its deepest callee.
			max = Math.max(max, 1 + computeDepth(c, graph, cache, visiting));
		}
		visiting.remove(name);
		// The result is cached only after every callee is done and the name has left the path.
		cache.put(name, max);
		return max;
	}

    /** Splits a "a:b:name" modifier into its display name and the first picture found, last part first. */
    static String[] parseModifiedBy(String raw, Project project) {
        // Blank input gives ["", null]. Otherwise the display name is the last colon-separated
        // part. The picture is the first one found scanning the parts from last to first: for
        // "a:b:c", c is tried, then b, then a.
        if (raw == null || raw.isBlank()) return new String[]{"", null};
        String[] parts = raw.split(":");
        // String.split drops trailing empty parts, so "a:b:" yields the display name "b".
        String displayName = parts[parts.length - 1];
        String pic = null;
        for (int i = parts.length - 1; i >= 0; i--) {
            pic = getUserPicBase64(project, parts[i]);
            if (pic != null) break;
        }
        return new String[]{displayName, pic};
    }

    static String truncatePackage(String pkg, int maxDepth) {
        // Keeps the first maxDepth dot-separated parts: "com.app.ui.login" with depth 2 gives
        // "com.app". Null or empty names and names no deeper than maxDepth come back unchanged.
        // The page's JavaScript truncPkg does the same thing in the browser.
        if (pkg == null || pkg.isEmpty()) return pkg;
        String[] parts = pkg.split("\\.");
        if (parts.length <= maxDepth) return pkg;
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1; i < maxDepth; i++) sb.append('.').append(parts[i]);
        return sb.toString();
    }

    /**
     * Looks up the project's picture bytes for a user name and returns them Base64-encoded. The
     * result is null for a blank name, a missing or empty picture, or any exception from the
     * lookup.
     */
    static String getUserPicBase64(Project project, String userName) {
        if (userName == null || userName.isBlank()) return null;
        try {
            byte[] pic = project.getUserPicString(userName);
            return (pic != null && pic.length > 0) ? Base64.getEncoder().encodeToString(pic) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ── Action insights ──

    private static ActionInsights collectActionInsights(AtsScript[] scripts) {
        // Aggregates locator kinds, API actions and browser starts over all scripts. Slots 0–3 of
        // getLocatorCounts are read as attribute, XPath, image and position.
        ActionInsights ai = new ActionInsights();
        Map<String,Integer> browserTmp = new HashMap<>();
        for (AtsScript s : scripts) {
            // The locator array is read without a length check, so it needs at least four slots.
            int[] lc = s.getLocatorCounts();
            ai.locAttribute += lc[0];
            ai.locXpath += lc[1];
            ai.locImage += lc[2];
            ai.locPosition += lc[3];
            ai.locTotal += lc[0] + lc[1] + lc[2] + lc[3];
            ai.apiActions += s.getApiActionsCount();
            // A script counts as an API script when it has at least one API action.
            if (s.getApiActionsCount() > 0) ai.apiScripts++;
            for (Map.Entry<String,Integer> e : s.getBrowsers().entrySet()) {
                // Browser start counts are summed per browser name across all scripts.
                browserTmp.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            int fragile = s.getFragileLocatorCount();
            // Rows are [script, fragile count, element count] as strings. Only scripts with at
            // least one fragile locator are listed.
            if (fragile > 0) {
                ai.fragileScripts.add(new String[]{s.getQualifiedName(), String.valueOf(fragile),
                        String.valueOf(s.getElementCount())});
            }
        }
        // Entries are copied into the LinkedHashMap in descending order, so its first value is the
        // maximum the renderer scales against.
        browserTmp.entrySet().stream()
                .sorted((x, y) -> Integer.compare(y.getValue(), x.getValue()))
                .forEach(e -> ai.browsers.put(e.getKey(), e.getValue()));
        // Most fragile first, parsing the count back from its string.
        ai.fragileScripts.sort((x, y) -> Integer.compare(Integer.parseInt(y[1]), Integer.parseInt(x[1])));
        return ai;
    }

	/** Locates the project's git repository (the Agilitest project folder may be a subfolder of it) and
	 *  analyzes the commit history: daily heat-map, top authors, recent commits. Read-only, best-effort. */
	private static GitStats fetchGitStats(File projectFolder) {
		// Returns an empty GitStats, with available false, whenever something goes wrong. After
		// the repository is found, the outer catch swallows every exception.
		GitStats gs = new GitStats();
		File dir = projectFolder.getAbsoluteFile(), gitDir = null;
		// Walks up from the project folder to the first ancestor with a .git entry. exists()
		// accepts a .git file as well as a directory.
		while (dir != null) { if (new File(dir, ".git").exists()) { gitDir = dir; break; } dir = dir.getParentFile(); }
		if (gitDir == null) return gs;
		try {
			// Each commit starts with a tab-separated line: the literal COMMIT, the abbreviated
			// hash, author name, author email, strict ISO author date and subject. The --numstat
			// lines for that commit follow it. Only the last 730 days are read, and merge commits
			// are skipped.
			ProcessBuilder pb = new ProcessBuilder("git", "log",
				"--format=COMMIT%x09%h%x09%aN%x09%aE%x09%aI%x09%s", "--since=730 days ago",
				"--no-merges", "--numstat");
			// git runs in the repository root. stderr is merged into stdout, so one reader drains
			// both streams.
			pb.directory(gitDir); pb.redirectErrorStream(true);
			// Never let git open an interactive prompt: a credential helper waiting for a password
			// blocks this read forever and would hang the dashboard.
			pb.environment().put("GIT_TERMINAL_PROMPT", "0");
			// GIT_ASKPASS names the program git runs to ask for a credential. echo returns at
			// once, so no credential request waits for input.
			pb.environment().put("GIT_ASKPASS", "echo");
			pb.environment().put("GCM_INTERACTIVE", "never");
			Process proc = pb.start();
			// A plain proc.waitFor() reads nothing of the stream: if git produces more log than the
			// pipe buffer holds before we get there, both sides wait on each other forever. The
			// watchdog destroys the process past its budget, which closes its stream and lets the
			// read below finish.
			Thread echeance = new Thread(() -> {
				try {
					if (!proc.waitFor(GIT_LOG_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
						AtsLogger.printLog("dashboard -> git log is taking more than " + GIT_LOG_TIMEOUT_SECONDS
								+ "s, git history left out of the dashboard");
						proc.destroyForcibly();
					}
				} catch (InterruptedException interrupted) {
					// On interrupt the flag is restored and the thread ends without touching git.
					Thread.currentThread().interrupt();
				}
			}, "dashboard-git-log-timeout");
			// Daemon thread, so a watchdog that is still waiting never keeps the JVM alive.
			echeance.setDaemon(true);
			echeance.start();
			List<GitCommit> allCommits = new ArrayList<>();
			GitCommit current = null;
			try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("COMMIT\t")) {
						// The limit of 6 keeps tabs inside the subject as part of the message. A
						// header with fewer fields is dropped, and the numstat lines that follow
						// it are credited to the previous commit.
						String[] parts = line.split("\t", 6);
						if (parts.length >= 6) { current = new GitCommit(parts[1], parts[2], parts[3], parts[4], parts[5]); allCommits.add(current); }
						continue;
					}
					// Lines before the first header are ignored, as are the blank lines between
					// commits.
					if (current != null && !line.isBlank()) {
						current.filesChanged++;
						// numstat lines are "added\tdeleted\tfile" — surface real change volume
						String[] ns = line.split("\t", 3);
						// A numstat line "12\t3\tpath" adds 15 to lines and 1 to filesChanged;
						// splitting into at most 3 parts keeps tabs in the path.
						if (ns.length >= 2) {
							// binary entries report "-" → NumberFormatException keeps it 0 (counted as a file only)
							try { current.lines += Integer.parseInt(ns[0].trim()); } catch (NumberFormatException ignored) { }
							try { current.lines += Integer.parseInt(ns[1].trim()); } catch (NumberFormatException ignored) { }
						}
					}
				}
			}
			// Stops the watchdog once the stream has ended; it exits through its
			// InterruptedException handler. If git then hasn't exited within 10 seconds, it is
			// killed and everything read is discarded.
			echeance.interrupt();
			// At this point git wrote its entire output, so its end is near; the watchdog is no
			// longer useful for the rest of the method.
			if (!proc.waitFor(10, TimeUnit.SECONDS)) { proc.destroyForcibly(); return gs; }
			// An empty log, for example no commit in 730 days, leaves available false.
			if (allCommits.isEmpty()) return gs;
			gs.available = true;
			gs.totalCommits = allCommits.size();
			// git log lists newest first, so the first 30 entries are the most recent commits.
			for (int i = 0; i < Math.min(30, allCommits.size()); i++) gs.recentCommits.add(allCommits.get(i));

			// top authors
			Map<String,Integer> authorCounts = new LinkedHashMap<>();
			// Commits are counted by author name for the contributors table, while the activity
			// maps below key by email.
			for (GitCommit c : allCommits) authorCounts.merge(c.author, 1, Integer::sum);
			// Highest count first. Equal counts keep first-seen order, so the author of the more
			// recent commit comes first, because the source is a LinkedHashMap and the stream sort
			// is stable.
			authorCounts.entrySet().stream().sorted((a,b) -> Integer.compare(b.getValue(), a.getValue()))
				.forEach(e -> gs.commitsByAuthor.put(e.getKey(), e.getValue()));

			// monthly commit timeline — full window (ascending yyyy-MM order)
			TreeMap<String,Integer> monthCounts = new TreeMap<>();
			for (GitCommit c : allCommits) {
				// The first seven characters of the ISO date give the month in the author's own
				// offset, not in the dashboard machine's time zone.
				if (c.dateIso.length() >= 7) {
					String month = c.dateIso.substring(0, 7);
					monthCounts.merge(month, 1, Integer::sum);
				}
			}
			gs.commitTimeline.putAll(monthCounts);

			// per-author activity: totals + distinct-author coverage over last 7 / 30 days
			SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd");
			// A week is 604 800 000 ms and a month is 30 days.
			long nowMs = System.currentTimeMillis(), weekMs = 7L*86400000, monthMs = 30L*86400000;
			Map<String,AuthorActivity> act = new HashMap<>();
			for (GitCommit c : allCommits) {
				// Email identifies an author when present, so one person committing under two
				// names is counted once. The name is the fallback key.
				String key = (c.email != null && !c.email.isBlank()) ? c.email : c.author;
				AuthorActivity aa = act.computeIfAbsent(key, k -> new AuthorActivity());
				// The display name is the one on the first commit seen for that key, which is the
				// newest.
				if (aa.name == null) aa.name = c.author;
				aa.total++;
				aa.lines += c.lines;
				if (c.dateIso.length() >= 10) {
					// Only the date part is parsed, as local midnight in the default time zone. A
					// commit from 3 days ago is therefore measured from that day's midnight, i.e.
					// 3 days plus the time already elapsed today.
					try { long ms = dayFmt.parse(c.dateIso.substring(0, 10)).getTime();
						if (nowMs - ms <= weekMs) aa.week++;
						if (nowMs - ms <= monthMs) aa.month++;
						// Tracks each author's newest commit for the "last active" tooltip.
						if (ms > aa.lastMillis) { aa.lastMillis = ms; aa.lastIso = c.dateIso.substring(0, 10); }
					} catch (Exception ignored) { }
				}
			}
			// most commits in the last 30 days first, then by total commits
			act.entrySet().stream().sorted((a,b) -> {
				// Sorted by commits in the last 30 days, then by total commits. The source is a
				// HashMap, so authors tied on both come out in no fixed order.
				int cmp = Integer.compare(b.getValue().month, a.getValue().month);
				return cmp != 0 ? cmp : Integer.compare(b.getValue().total, a.getValue().total);
			}).forEach(e -> gs.authorActivity.put(e.getKey(), e.getValue()));
			// Distinct authors with at least one commit in the last 7 days; the next line does the
			// same for 30 days.
			gs.activeWeek = (int) act.values().stream().filter(a -> a.week > 0).count();
			gs.activeMonth = (int) act.values().stream().filter(a -> a.month > 0).count();

			// daily activity: last 10 active days, per-author counts per day
			TreeMap<String,Map<String,Integer>> perDay = new TreeMap<>();
			// Builds day → (author key → commits that day); the TreeMap keeps days in
			// chronological order.
			for (GitCommit c : allCommits) {
				if (c.dateIso.length() >= 10) {
					String key = (c.email != null && !c.email.isBlank()) ? c.email : c.author;
					perDay.computeIfAbsent(c.dateIso.substring(0,10), k -> new HashMap<>()).merge(key, 1, Integer::sum);
				}
			}
			List<String> allDays = new ArrayList<>(perDay.keySet());
			// The 10 most recent days that had commits, which may span far more than 10 calendar
			// days. A young repository may have fewer.
			List<String> last10 = allDays.subList(Math.max(0, allDays.size() - 10), allDays.size());
			int nDays = last10.size();
			SimpleDateFormat dIn = new SimpleDateFormat("yyyy-MM-dd"), dOut = new SimpleDateFormat("MM-dd");
			// Column headers as month-day; a day that fails to parse is shown raw.
			for (String d : last10) try { gs.activityDays.add(dOut.format(dIn.parse(d))); } catch (Exception e) { gs.activityDays.add(d); }
			Map<String,int[]> dailyTmp = new HashMap<>();
			Map<String,Integer> windowTotal = new HashMap<>();
			for (int di = 0; di < nDays; di++)
				for (Map.Entry<String,Integer> e : perDay.get(last10.get(di)).entrySet()) {
					// One array per author, sized to the window. It holds a count at each day
					// index where the author committed and 0 elsewhere. Authors without commits in
					// the window get no row.
					dailyTmp.computeIfAbsent(e.getKey(), k -> new int[nDays])[di] = e.getValue();
					windowTotal.merge(e.getKey(), e.getValue(), Integer::sum);
					// Largest number of commits by one author on one day, used to scale the cell
					// levels.
					if (e.getValue() > gs.authorDailyMax) gs.authorDailyMax = e.getValue();
				}
			// Rows are ordered by commits inside the window, most first.
			windowTotal.entrySet().stream().sorted((a,b) -> Integer.compare(b.getValue(), a.getValue()))
				.forEach(e -> gs.authorDaily.put(e.getKey(), dailyTmp.get(e.getKey())));

			// Build heatmap data: group commits by day and hour
			SimpleDateFormat hmDayKey = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat hmDayOfWeek = new SimpleDateFormat("EEE");
			SimpleDateFormat hmDayLabel = new SimpleDateFormat("MM-dd");
			Calendar cal = Calendar.getInstance();
			TreeMap<String, int[]> dayHourCounts = new TreeMap<>();
			for (GitCommit c : allCommits) {
				try {
					String dateStr = c.dateIso;
					String dayPart = dateStr.substring(0, 10);
					// The hour is characters 11–12 of the ISO date, i.e. the author's local hour.
					// A date too short or malformed for that is skipped.
					int hour = Integer.parseInt(dateStr.substring(11, 13));
					int[] hours = dayHourCounts.computeIfAbsent(dayPart, k -> new int[24]);
					hours[hour]++;
				} catch (Exception ignored) { }
			}
			// keep only the 10 most recent active days
			while (dayHourCounts.size() > 10) dayHourCounts.pollFirstEntry();
			// Only the 10 most recent days with commits remain, as in the script-based heatmap.
			int hMax = 0;
			for (var e : dayHourCounts.entrySet()) {
				// Weekday labels follow the default locale.
				try { Date d = hmDayKey.parse(e.getKey());
					gs.heatmapDays.add(hmDayOfWeek.format(d) + " " + hmDayLabel.format(d));
				} catch (Exception ex) { gs.heatmapDays.add(e.getKey()); }
				gs.heatmapData.add(e.getValue());
				for (int v : e.getValue()) if (v > hMax) hMax = v;
			}
			gs.heatmapMax = hMax;
		} catch (Exception ignored) { }
		return gs;
	}

	/** Parses the editor history log (.agilitest/hist.log) into aggregate stats. Read-only. */
	private static EditorStats fetchEditorStats(File projectFolder) {
		// The whole history file is read into memory. Any exception, such as a read error or a bad
		// hour field, ends parsing through the outer catch, and the result is returned with
		// available still false.
		EditorStats es = new EditorStats();
		// The file is hist.log inside the project's hidden editor folder.
		File histFile = new File(projectFolder, ".agilitest" + File.separator + "hist.log");
		if (!histFile.isFile()) return es;
		try {
			// Lines are decoded as UTF-8.
			List<String> lines = Files.readAllLines(histFile.toPath(), StandardCharsets.UTF_8);
			java.util.TreeMap<String,Integer> addMonths = new java.util.TreeMap<>();
			java.util.TreeMap<String,Integer> modifyMonths = new java.util.TreeMap<>();

			java.util.TreeMap<String,int[]> dayHourCounts = new java.util.TreeMap<>(); // yyyy-MM-dd → 24h
			for (String line : lines) {
				if (line.isBlank()) continue;
				// format: "yyyy-MM-dd HH:mm:ss.mmm  | EVENT | qualifiedName"
				String[] parts = line.split("\\s*\\|\\s*", 3);
				// Lines are split on "|" with surrounding spaces into at most three parts, so a
				// script name containing "|" stays whole. Lines with fewer than three parts are
				// skipped and not counted as events.
				if (parts.length < 3) continue;
				String dateStr = parts[0].trim();
				String action  = parts[1].trim();
				String script  = parts[2].trim();
				// Every line that parsed into three parts counts as an event.
				es.totalEvents++;
				// Only ADD, UPDATE and DELETE, in exact case, have their own counters. Below,
				// every non-ADD action, DELETE included, counts as an edit of its script for the
				// hotspot table. The last 30 lines are kept in file order by dropping the oldest
				// from the front once the list is full.
				switch (action) { case "ADD": es.adds++; break; case "UPDATE": es.updates++; break; case "DELETE": es.deletes++; break; }

				// most edited scripts (every action except ADD)
				if (!"ADD".equals(action) && !script.isEmpty()) es.editsByScript.merge(script, 1, Integer::sum);
				// recent events (oldest first, keep last 30)
				if (es.recentEvents.size() < 30) es.recentEvents.add(new String[]{dateStr, action, script});
				else { es.recentEvents.remove(0); es.recentEvents.add(new String[]{dateStr, action, script}); }
				// bucket by month (timeline) — ADD and MODIFY on separate charts
				if (dateStr.length() >= 7) {
					// Months of non-ADD events (UPDATE, DELETE or any other action) go to the
					// modify timeline, which generate merges into the modification timeline.
					String month = dateStr.substring(0, 7);
					if ("ADD".equals(action)) addMonths.merge(month, 1, Integer::sum);
					else modifyMonths.merge(month, 1, Integer::sum);
				}
				// bucket by day + hour (heatmap)
				if (dateStr.length() >= 13) {
					String dayPart = dateStr.substring(0, 10);
					// Characters 11–12 are the hour. A non-numeric or out-of-range hour throws and
					// stops the whole parse.
					int hour = Integer.parseInt(dateStr.substring(11, 13));
					int[] hours = dayHourCounts.computeIfAbsent(dayPart, k -> new int[24]);
					hours[hour]++;
				}
			}
			// A file without any parseable line gives available false, so the dashboard falls back
			// to the other sources.
			if (es.totalEvents == 0) return es;
			es.available = true;
			// The TreeMaps are copied into LinkedHashMaps, which keep chronological month order.
			es.addTimeline.putAll(addMonths);
			es.modifyTimeline.putAll(modifyMonths);
			// keep only the 10 most recent active days
			while (dayHourCounts.size() > 10) dayHourCounts.pollFirstEntry();
			// build heatmap day labels and data
			SimpleDateFormat hmDayKey = new SimpleDateFormat("yyyy-MM-dd");
			// Only the 10 most recent days with events remain; labels are weekday plus month-day
			// in the default locale.
			SimpleDateFormat hmDow = new SimpleDateFormat("EEE");
			SimpleDateFormat hmLabel = new SimpleDateFormat("MM-dd");
			int hMax = 0;
			for (var e : dayHourCounts.entrySet()) {
				try { Date d = hmDayKey.parse(e.getKey());
					es.heatmapDays.add(hmDow.format(d) + " " + hmLabel.format(d));
				} catch (Exception ex) { es.heatmapDays.add(e.getKey()); }
				es.heatmapData.add(e.getValue());
				for (int v : e.getValue()) if (v > hMax) hMax = v;
			}
			es.heatmapMax = hMax;
		} catch (Exception ignored) { }
		return es;
	}

    /** Fetch stats from tracker API and build TrackerStats */
    private static TrackerStats fetchTrackerStats(final Set<String> allScriptNames) {
        // The tracker base URL and bearer token come from the tracker-url and tracker-token system
        // properties. When either is missing or blank, the result stays unattempted and no tracker
        // badge or section is rendered.
        final TrackerStats ts = new TrackerStats();

        String trackerUrl = System.getProperty("tracker-url");
        final String trackerToken = System.getProperty("tracker-token");

        if (trackerUrl == null || trackerUrl.isBlank() || trackerToken == null || trackerToken.isBlank()) {
            return ts;
        }

        trackerUrl = trackerUrl.trim();
        final String lowerUrl = trackerUrl.toLowerCase();
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            trackerUrl = "http://" + trackerUrl;
        }
        while (trackerUrl.endsWith("/")) trackerUrl = trackerUrl.substring(0, trackerUrl.length() - 1);

        // url and attempted are set before connecting, so the header shows "Tracker unreachable"
        // with the link if anything below fails.
        ts.url = trackerUrl;
        ts.attempted = true;
        AtsLogger.printLog("connecting to tracker: " + trackerUrl);

        try {
            // The request goes to the base URL followed by /api/stats.
            final String apiUrl = trackerUrl.endsWith("/") ? trackerUrl + "api/stats" : trackerUrl + "/api/stats";
            final HttpURLConnection conn = (HttpURLConnection) URI.create(apiUrl).toURL().openConnection();
            conn.setRequestMethod("GET");
            // The token is sent as "Bearer <token>" in the authorization header.
            conn.setRequestProperty("authorization", "Bearer " + trackerToken);
            // 10 s to connect and 30 s per read. A timeout lands in the catch and leaves available
            // false.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(30_000);

            final int code = conn.getResponseCode();
            // Any status other than 200 leaves the stats unavailable.
            if (code != 200) {
                AtsLogger.printLog("tracker API returned HTTP " + code);
                return ts;
            }

            final StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }

            // The body must be a JSON array of executions. Anything else throws and is reported by
            // the catch.
            final JsonArray execArray = JsonParser.parseString(sb.toString()).getAsJsonArray();

            // available is set as soon as the array parses. An exception while reading its
            // elements still leaves available true, with the data gathered up to that point.
            ts.available = true;
            ts.totalExecutions = execArray.size();

            final List<TrackerTestResult> allTests = new ArrayList<>();

            for (final JsonElement execEl : execArray) {
                final JsonObject exec = execEl.getAsJsonObject();
                // Missing fields default to "" or 0. A field present with the wrong JSON type
                // throws and ends processing.
                final String eName = exec.has("name") ? exec.get("name").getAsString() : "";
                final String eStatus = exec.has("status") ? exec.get("status").getAsString() : "";
                final String eStarted = exec.has("started") ? exec.get("started").getAsString() : "";
                final int eDuration = exec.has("duration") ? exec.get("duration").getAsInt() : 0;
                final String eHost = exec.has("host") ? exec.get("host").getAsString() : "";
                ts.executions.add(new TrackerExecution(eName, eStatus, eStarted, eDuration, eHost));

                // Each execution may carry detailed_suites, each holding a tests array. These
                // nested tests are the per-script results.
                if (exec.has("detailed_suites") && exec.get("detailed_suites").isJsonArray()) {
                    for (final JsonElement suiteEl : exec.getAsJsonArray("detailed_suites")) {
                        final JsonObject suite = suiteEl.getAsJsonObject();
                        final String sName = suite.has("name") ? suite.get("name").getAsString() : "";
                        final String sStarted = suite.has("started") ? suite.get("started").getAsString() : "";
                        final String sStatus = suite.has("status") ? suite.get("status").getAsString() : "";
                        final int sDuration = suite.has("duration") ? suite.get("duration").getAsInt() : 0;
                        // track last execution per suite
                        final String[] prev = ts.lastSuiteExec.get(sName);
                        // Keeps each suite's most recent run by comparing start strings, which
                        // follows time order only when all timestamps share one format. An empty
                        // start never replaces an earlier non-empty one.
                        if (prev == null || sStarted.compareTo(prev[0]) > 0) {
                            ts.lastSuiteExec.put(sName, new String[]{sStarted, sStatus, String.valueOf(sDuration)});
                        }
                        if (suite.has("tests") && suite.get("tests").isJsonArray()) {
                            for (final JsonElement testEl : suite.getAsJsonArray("tests")) {
                                final JsonObject test = testEl.getAsJsonObject();
                                final String tName = test.has("name") ? test.get("name").getAsString() : "";
                                final String tStatus = test.has("status") ? test.get("status").getAsString() : "";
                                final String tStarted = test.has("started") ? test.get("started").getAsString() : "";
                                final int tActions = test.has("actions") ? test.get("actions").getAsInt() : 0;
                                final int tDuration = test.has("duration") ? test.get("duration").getAsInt() : 0;
                                // Each test run remembers its suite and execution names.
                                allTests.add(new TrackerTestResult(tName, tStatus, tStarted, tActions, tDuration, sName, eName));
                            }
                        }
                    }
                }
            }

            // Counts individual test runs, not distinct scripts. Executions are then sorted newest
            // first by start string.
            ts.totalTests = allTests.size();
            // sort executions by date desc
            ts.executions.sort((a, b) -> b.started.compareTo(a.started));

            // aggregate by unique script name
            for (final TrackerTestResult t : allTests) {
                // scriptResults is keyed by test name, which later lookups compare with qualified
                // script names. Statuses other than exact "passed" and "failed" go to slot 2.
                final int[] counts = ts.scriptResults.computeIfAbsent(t.name, k -> new int[3]);
                switch (t.status) {
                    case "passed" -> counts[0]++;
                    case "failed" -> counts[1]++;
                    default -> counts[2]++;
                }
            }

            // aggregate durations per script
            for (final TrackerTestResult t : allTests) {
                // Only positive durations enter the totals behind the averages, while the history
                // keeps every run, zeros included. The history is appended in the order tests
                // appear in the response.
                if (t.duration > 0) {
                    int[] dur = ts.scriptDurations.computeIfAbsent(t.name, k -> new int[2]);
                    dur[0] += t.duration;
                    dur[1]++;
                }
                // build duration history
                ts.scriptDurationHistory.computeIfAbsent(t.name, k -> new ArrayList<>()).add(t.duration);
            }
            // reverse duration history
            for (final List<Integer> hist : ts.scriptDurationHistory.values()) {
                // Reversing puts each history in the reverse of the response order.
                Collections.reverse(hist);
            }

            // most flaky: has both passed and failed, sorted by fail ratio (fail / total)
            ts.scriptResults.entrySet().stream()
                    .filter(e -> e.getValue()[0] > 0 && e.getValue()[1] > 0)
                    .sorted((a, b) -> {
                        // Flaky scripts have at least one pass and one failure. They are ranked by
                        // failures over all runs, "other" outcomes included, so 2 passes, 1
                        // failure and 1 other rank at 25%.
                        final int totalA = a.getValue()[0] + a.getValue()[1] + a.getValue()[2];
                        final int totalB = b.getValue()[0] + b.getValue()[1] + b.getValue()[2];
                        final double ratioA = (double) a.getValue()[1] / totalA;
                        final double ratioB = (double) b.getValue()[1] / totalB;
                        return Double.compare(ratioB, ratioA);
                    })
                    .forEach(e -> ts.flakyScripts.add(e));

            // never executed
            final Set<String> trackerScriptNames = ts.scriptResults.keySet();
            // Project scripts without any tracker result, in alphabetical order. A tracker test
            // name that matches no script doesn't affect this list.
            allScriptNames.stream()
                    .sorted()
                    .filter(n -> !trackerScriptNames.contains(n))
                    .forEach(n -> ts.neverExecuted.add(n));

            // last execution per script + last 3 statuses + red->green
            // sort tests by started desc for "last"
            allTests.sort((a, b) -> b.started.compareTo(a.started));
            // group tests by script, most recent first
            for (final TrackerTestResult t : allTests) {
                // allTests was just sorted newest first, so putIfAbsent keeps the latest run as
                // [status, started].
                ts.lastExecPerScript.putIfAbsent(t.name, new String[]{t.status, t.started});
                final List<String> statuses = ts.last3Statuses.computeIfAbsent(t.name, k -> new ArrayList<>());
                // At most 3 statuses are kept per script, newest first.
                if (statuses.size() < 3) {
                    statuses.add(t.status);
                }
            }

            // red-to-green: per-script timeline in chronological order
            final Map<String, List<long[]>> timeline = new LinkedHashMap<>();
            final List<TrackerTestResult> chrono = new ArrayList<>(allTests);
            // Oldest first for the red-to-green scan.
            chrono.sort((a, b) -> a.started.compareTo(b.started));
            for (final TrackerTestResult t : chrono) {
                // Runs whose start can't be parsed are left out of the scan.
                final long sec = parseEpochSeconds(t.started);
                if (sec < 0) continue;
                // Status codes: 0 passed, 1 failed, 2 anything else.
                final int stCode = "passed".equals(t.status) ? 0 : "failed".equals(t.status) ? 1 : 2;
                timeline.computeIfAbsent(t.name, k -> new ArrayList<>()).add(new long[]{sec, stCode});
            }
            for (final var e : timeline.entrySet()) {
                Long redStart = null;
                for (final long[] p : e.getValue()) {
                    // A red streak starts at the first failure after a pass, or at the first run;
                    // "other" results neither start nor end it. A failure at 100 s, other at 150
                    // s, failure at 200 s and pass at 400 s give a recovery time of 300 s.
                    if (p[1] == 1) {
                        if (redStart == null) redStart = p[0];
                    } else if (p[1] == 0 && redStart != null) {
                        final long gap = p[0] - redStart;
                        // The shortest recovery across all scripts wins, and on a tie the first
                        // one found is kept. A negative gap is ignored.
                        if (gap >= 0 && (ts.fastestFixSeconds < 0 || gap < ts.fastestFixSeconds)) {
                            ts.fastestFixSeconds = gap;
                            ts.fastestFixScript = e.getKey();
                        }
                        // The streak closes after the pass, so the next failure starts a new one.
                        redStart = null;
                    }
                }
            }

            AtsLogger.printLog("tracker: " + ts.totalExecutions + " executions, " + ts.totalTests + " test runs, " + ts.scriptResults.size() + " distinct scripts");
        } catch (final Exception e) {
            // Any failure after the connection attempt is logged, and what was already stored
            // stays in ts.
            AtsLogger.printLog("failed to connect to tracker: " + e.getMessage());
        }

        return ts;
    }

    /**
     * Converts a tracker timestamp to epoch seconds, or -1 when it can't be read. Strings shorter
     * than 19 characters are rejected at once. A value carrying an offset is converted with that
     * offset.
     */
    static long parseEpochSeconds(String iso) {
        if (iso == null || iso.length() < 19) return -1;
        try {
            return OffsetDateTime.parse(iso).toEpochSecond();
        } catch (Exception e) {
            try {
                // Without a usable offset, the first 19 characters are read as a local date-time
                // and taken as UTC.
                return LocalDateTime.parse(iso.substring(0, 19)).toEpochSecond(ZoneOffset.UTC);
            } catch (Exception ignored) {
                return -1;
            }
        }
    }

	/**
	 * Appends every section to one StringBuilder in code order. Page order comes from
	 * reorderSections afterwards, and the sidebar built by the final script groups sections by
	 * data-theme. Sections without data are not emitted, while some, such as the summary, action
	 * types and documentation coverage, always are.
	 */
	private static String generateHtml(Project project, Stats stats,
			LinkedHashMap<String, Integer> suites, Set<String> suiteScriptNames,
			LinkedHashMap<String, Set<String>> suiteScriptsPerSuite,
			LinkedHashMap<String, Set<String>> suiteScriptsDirect,
			AtsScript[] scripts, List<String[]> crossSuiteOverlap,
			List<String> unusedVars,
			Map<String, Set<String>> callGraph,
			TrackerStats tracker, LinkedHashMap<String, Map<String, String>> suiteParams,
			GitStats gitStats, EditorStats editorStats) {
		final StringBuilder html = new StringBuilder();
		// Project users, used throughout to show names and avatars for git and tracker identities.
		final ProjectUser[] users = project.getUsers();

		// Timestamps render in the default time zone as yyyy-MM-dd HH:mm.
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		// ========== HTML HEAD ==========
		html.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n");
		html.append("<meta charset=\"UTF-8\">\n");
		html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n");
		// Text taken from the project is passed through DashboardStyle.esc before it goes into the
		// markup, here and below.
		html.append("<title>Dashboard - ").append(DashboardStyle.esc(project.getName())).append("</title>\n");

		// ========== CSS ==========
		DashboardStyle.appendStyles(html);

		html.append("</head>\n<body>\n");

		// ========== SVG GRADIENT DEFS ==========
		html.append("<svg width=\"0\" height=\"0\" style=\"position:absolute\"><defs>");
		// A zero-size SVG at the top defines the sparkGrad gradient once. Every sparkline in the
		// executed-scripts table fills with url(#sparkGrad).
		html.append("<linearGradient id=\"sparkGrad\" x1=\"0\" y1=\"0\" x2=\"0\" y2=\"1\">");
		html.append("<stop offset=\"0%\" stop-color=\"var(--accent)\" stop-opacity=\"0.25\"/>");
		html.append("<stop offset=\"100%\" stop-color=\"var(--accent)\" stop-opacity=\"0\"/>");
		html.append("</linearGradient></defs></svg>\n");

		// ========== HEADER ==========
		html.append("<header class=\"header\">\n");
		html.append("<div class=\"header-row\">\n");
		html.append("<div class=\"header-content\">\n");
		html.append("<h1>").append(DashboardStyle.esc(project.getName())).append("</h1>\n");
		// getVersion and getDescription are used with isBlank directly, so they must not return
		// null.
		if (!project.getVersion().isBlank()) {
			html.append("<span class=\"badge version\">v").append(DashboardStyle.esc(project.getVersion())).append("</span>\n");
		}
		if (!project.getDescription().isBlank()) {
			html.append("<p class=\"description\">").append(DashboardStyle.esc(project.getDescription())).append("</p>\n");
		}
		html.append("<div class=\"meta\">\n");
		html.append("<span>GAV: <code>").append(DashboardStyle.esc(project.getGav())).append("</code></span>\n");
		html.append("<span>Generated: <strong>").append(dateFmt.format(new Date())).append("</strong></span>\n");
		html.append("</div>\n</div>\n");

		// The badge appears whenever a tracker was configured, whether or not it was reachable,
		// with its URL as a link.
		if (tracker.attempted) {
			html.append("<div class=\"tracker-status\">");
			if (tracker.available) {
				html.append("<span class=\"tracker-badge tracker-ok\">Tracker available</span>");
			} else {
				html.append("<span class=\"tracker-badge tracker-fail\">Tracker unreachable</span>");
			}
			html.append("<br><a href=\"").append(DashboardStyle.esc(tracker.url)).append("\" target=\"_blank\" class=\"tracker-url\">").append(DashboardStyle.esc(tracker.url)).append("</a>");
			html.append("</div>\n");
		}
		html.append("</div>\n</header>\n");

		// ========== SUMMARY (combined) ==========
		int refScripts = stats.totalScripts - stats.isolatedScripts.size();
		int refActions = stats.totalActions - stats.isolatedActions;
		int refCalls = stats.totalCallscripts - stats.isolatedCallscripts;
		int isoScripts = stats.isolatedScripts.size();
		int isoActions = stats.isolatedActions;
		int isoCalls = stats.isolatedCallscripts;

		html.append("<section class=\"section summary-row\" id=\"sec-summary\" data-theme=\"overview\">\n");
		// Table
		html.append("<table class=\"summary-table\">\n");
		html.append("<thead><tr><th></th><th>Scripts</th><th>Actions</th><th>Avg actions</th><th>Subscript calls</th></tr></thead>\n");
		html.append("<tbody>\n");
		// Averages guard against zero scripts. String.format uses the default locale for the
		// decimal separator.
		html.append("<tr><td class=\"row-label\">Referenced</td><td>").append(refScripts).append("</td><td>").append(refActions).append("</td><td>").append(refScripts > 0 ? String.format("%.1f", (double) refActions / refScripts) : "0").append("</td><td>").append(refCalls).append("</td></tr>\n");
		html.append("<tr class=\"isolated-row\"><td class=\"row-label\">Isolated</td><td>").append(isoScripts).append("</td><td>").append(isoActions).append("</td><td>").append(isoScripts > 0 ? String.format("%.1f", (double) isoActions / isoScripts) : "0").append("</td><td>").append(isoCalls).append("</td></tr>\n");
		html.append("<tr class=\"total-row\"><td class=\"row-label\">Total</td><td><strong>").append(stats.totalScripts).append("</strong></td><td><strong>").append(stats.totalActions).append("</strong></td><td><strong>").append(stats.totalScripts > 0 ? String.format("%.1f", (double) stats.totalActions / stats.totalScripts) : "0").append("</strong></td><td><strong>").append(stats.totalCallscripts).append("</strong></td></tr>\n");
		html.append("</tbody>\n</table>\n");
		// Indicators
		html.append("<div class=\"summary-indicators\">\n");
		// Health colour: 75 and above is green, 50–74 amber, and below 50 the third accent colour.
		String scoreColor = stats.healthScore >= 75 ? "var(--success)" : stats.healthScore >= 50 ? "#f0a030" : "var(--accent3)";
		html.append("<div class=\"indicator\"><div class=\"indicator-value\" style=\"color:").append(scoreColor).append("\">").append(stats.healthScore).append("%</div><div class=\"indicator-label\">Health</div></div>\n");
		html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(suites.size()).append("</div><div class=\"indicator-label\">Suites</div></div>\n");
		// Counts distinct group names used by scripts, not the groups declared in the project.
		html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(stats.byGroup.size()).append("</div><div class=\"indicator-label\">Groups</div></div>\n");
		html.append("</div>\n");
		html.append("</section>\n");

		// ========== HEALTH SCORE DETAILS ==========
		int total = stats.totalScripts;
		// Recomputes the six criteria behind collectStats' health score for the detail bars. With
		// zero scripts, every bar shows 0.
		int pctDoc = stats.docWeightTotal > 0 ? (int) (stats.docWeightDocumented * 100.0 / stats.docWeightTotal) : 0;
		int pctRef = total > 0 ? ((total - stats.isolatedScripts.size()) * 100 / total) : 0;
		int pctErr = total > 0 ? ((total - stats.errors.size()) * 100 / total) : 0;
		int pctSuite = total > 0 ? (stats.suiteCoveredScripts * 100 / total) : 0;
		int pctMulti = total > 0 ? ((total - stats.singleContributorTotal) * 100 / total) : 0;
		int totalAct = Arrays.stream(stats.actionTypeDistribution).sum();
		int funcAct = stats.actionTypeDistribution[0] + stats.actionTypeDistribution[2] + stats.actionTypeDistribution[3] + stats.actionTypeDistribution[6];
		int pctFunc = totalAct > 0 ? (funcAct * 100 / totalAct) : 0;

		html.append("<section class=\"section\" id=\"sec-health\" data-theme=\"overview\">\n");
		html.append("<h2>Health score details</h2>\n");
		html.append("<div class=\"health-grid\">\n");
		DashboardStyle.appendHealthBar(html, "Documentation", pctDoc);
		DashboardStyle.appendHealthBar(html, "Referenced", pctRef);
		DashboardStyle.appendHealthBar(html, "No errors", pctErr);
		DashboardStyle.appendHealthBar(html, "In suites", pctSuite);
		DashboardStyle.appendHealthBar(html, "Multi-contrib", pctMulti);
		DashboardStyle.appendHealthBar(html, "Functional ratio", pctFunc);
		html.append("</div>\n</section>\n");

		// ========== ACTIVITY HEATMAP ==========
		// git (preferred) → editor hist.log fallback → script timestamps fallback
		List<String> hmDays;
		List<int[]> hmData;
		int hmMax;
		String hmSource;
		// Heatmap source in order of preference: git when it produced days, then the editor
		// history, then script modification dates. The section title names the source used.
		if (gitStats.available && !gitStats.heatmapDays.isEmpty()) {
			hmDays = gitStats.heatmapDays;
			hmData = gitStats.heatmapData;
			hmMax = gitStats.heatmapMax;
			hmSource = "git";
		} else if (editorStats.available && !editorStats.heatmapDays.isEmpty()) {
			hmDays = editorStats.heatmapDays;
			hmData = editorStats.heatmapData;
			hmMax = editorStats.heatmapMax;
			hmSource = "editor";
		} else {
			hmDays = stats.heatmapDays;
			hmData = stats.heatmapData;
			hmMax = stats.heatmapMax;
			hmSource = "scripts";
		}

		if (!hmDays.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-heatmap\" data-theme=\"activity\">\n");
			html.append("<h2>Activity heatmap — ").append(hmSource).append(" (").append(hmDays.size()).append(" days)</h2>\n");
			html.append("<div class=\"heatmap-wrap\">\n");
			// Hour headers
			html.append("<div class=\"hm-row\">\n<div class=\"hm-label\"></div>\n");
			for (int h = 0; h < 24; h++) {
				html.append("<div class=\"hm-hdr\">").append(h).append("</div>\n");
			}
			html.append("</div>\n");
			// Floored at 1 so an all-zero grid doesn't divide by zero.
			int hMaxSafe = Math.max(hmMax, 1);
			for (int r = 0; r < hmDays.size(); r++) {
				html.append("<div class=\"hm-row\">\n");
				html.append("<div class=\"hm-label\">").append(DashboardStyle.esc(hmDays.get(r))).append("</div>\n");
				int[] hours = hmData.get(r);
				for (int h = 0; h < 24; h++) {
					int v = hours[h];
					// Cell level is 0 for no activity, otherwise 1 + (v−1)·3/max capped at 4. With
					// a maximum of 10, counts 1–4 give level 1, 5–7 level 2 and 8–10 level 3.
					int level = v == 0 ? 0 : Math.min(4, 1 + (v - 1) * 3 / hMaxSafe);
					html.append("<div class=\"hm-cell lv-").append(level).append("\" title=\"").append(v).append("\"></div>\n");
				}
				html.append("</div>\n");
			}
			html.append("</div>\n</section>\n");
		}

		// ========== RECENT COMMITS (git) ==========
		if (gitStats.available && !gitStats.recentCommits.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-recent-commits\" data-theme=\"activity\">\n");
			html.append("<h2>Recent commits (").append(gitStats.recentCommits.size());
			// "of N" is added when git found more commits than the 30 shown.
			if (gitStats.totalCommits > gitStats.recentCommits.size()) {
				html.append(" of ").append(gitStats.totalCommits);
			}
			html.append(")</h2>\n");
			// More than 10 rows are wrapped in a collapsed details element.
			boolean recentManyCommits = gitStats.recentCommits.size() > 10;
			if (recentManyCommits) {
				html.append("<details>\n<summary>Show all ").append(gitStats.recentCommits.size()).append(" commits</summary>\n");
			}
			html.append("<table class=\"tbl\">\n");
			html.append("<thead><tr><th>Hash</th><th>Author</th><th>Message</th><th>Files</th><th>Date</th></tr></thead>\n");
			html.append("<tbody>\n");
			for (GitCommit c : gitStats.recentCommits) {
				html.append("<tr>");
				html.append("<td><code>").append(DashboardStyle.esc(c.hash)).append("</code></td>");
				html.append("<td>");
				// The commit email is the identity and the author name the fallback.
				appendContributor(html, users, c.email, c.author);
				html.append("</td>");
				html.append("<td>").append(DashboardStyle.esc(c.message)).append("</td>");
				html.append("<td style=\"text-align:right\">").append(c.filesChanged).append("</td>");
				String dateDisplay = c.dateIso;
				// Keeps the date and HH:mm from the ISO date, dropping seconds and offset.
				if (dateDisplay.length() >= 16) {
					dateDisplay = dateDisplay.substring(0, 10) + " " + dateDisplay.substring(11, 16);
				}
				html.append("<td>").append(DashboardStyle.esc(dateDisplay)).append("</td>");
				html.append("</tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			if (recentManyCommits) {
				html.append("</details>\n");
			}
			html.append("</section>\n");
		}

		// ========== GIT CONTRIBUTORS (git) ==========
		if (gitStats.available && !gitStats.commitsByAuthor.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-git-contributors\" data-theme=\"activity\">\n");
			html.append("<h2>Git contributors (").append(gitStats.commitsByAuthor.size()).append(")</h2>\n");
			html.append("<table class=\"tbl\">\n");
			html.append("<thead><tr><th>#</th><th>Author</th><th>Commits</th><th style=\"width:40%\"></th></tr></thead>\n");
			html.append("<tbody>\n");
			// commitsByAuthor is sorted descending, so its first value is the largest, and each
			// bar shows a share of it.
			int maxCommits = gitStats.commitsByAuthor.values().iterator().next();
			int rank = 1;
			for (Map.Entry<String, Integer> e : gitStats.commitsByAuthor.entrySet()) {
				int pct = maxCommits > 0 ? e.getValue() * 100 / maxCommits : 0;
				html.append("<tr>");
				html.append("<td>").append(rank++).append("</td>");
				// Contributors here are keyed by author name, which serves as both identity and
				// fallback.
				html.append("<td>"); appendContributor(html, users, e.getKey(), e.getKey()); html.append("</td>");
				html.append("<td style=\"text-align:right\">").append(e.getValue()).append("</td>");
				html.append("<td><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div></td>");
				html.append("</tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			html.append("</section>\n");
		}

		// ========== EDITOR ACTIVITY (hist.log) ==========
		if (editorStats.available && !editorStats.recentEvents.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-editor-activity\" data-theme=\"activity\">\n");
			html.append("<h2>Editor activity — hist.log (").append(editorStats.totalEvents)
				.append(" events: ").append(editorStats.adds).append(" add, ")
				.append(editorStats.updates).append(" update, ")
				.append(editorStats.deletes).append(" delete)</h2>\n");
			boolean recentManyEvents = editorStats.recentEvents.size() > 10;
			if (recentManyEvents) {
				html.append("<details>\n<summary>Show all ").append(editorStats.recentEvents.size()).append(" events</summary>\n");
			}
			html.append("<table class=\"tbl\">\n");
			html.append("<thead><tr><th>Date</th><th>Action</th><th>Script</th></tr></thead>\n");
			html.append("<tbody>\n");
			// Show most recent first
			for (int i = editorStats.recentEvents.size() - 1; i >= 0; i--) {
				String[] ev = editorStats.recentEvents.get(i);
				String dateDisplay = ev[0];
				if (dateDisplay.length() >= 16) {
					dateDisplay = dateDisplay.substring(0, 10) + " " + dateDisplay.substring(11, 16);
				}
				// ADD shows green, DELETE red, and any other action the default colour.
				String actionClass = switch (ev[1]) {
					case "ADD" -> "color:#34d399";
					case "DELETE" -> "color:#f87171";
					default -> "";
				};
				html.append("<tr>");
				html.append("<td>").append(DashboardStyle.esc(dateDisplay)).append("</td>");
				html.append("<td style=\"").append(actionClass).append("\">").append(DashboardStyle.esc(ev[1])).append("</td>");
				html.append("<td>").append(DashboardStyle.esc(ev[2])).append("</td>");
				html.append("</tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			if (recentManyEvents) {
				html.append("</details>\n");
			}
			html.append("</section>\n");
		}

		// ========== TIMELINES ==========
		boolean hasGit = gitStats.available && !gitStats.commitTimeline.isEmpty();
		// The creation and modification timelines hold the 24-month window from collectStats plus
		// any months the editor history merged in.
		boolean hasCreation = !stats.creationTimeline.isEmpty();
		boolean hasModification = !stats.modificationTimeline.isEmpty();

		if (hasGit || hasCreation || hasModification) {
			// Merge all months, sorted ascending
			TreeSet<String> allMonths = new TreeSet<>();
			// All timelines share one month axis, the sorted union of their keys, so bars line up
			// month by month.
			if (hasGit) allMonths.addAll(gitStats.commitTimeline.keySet());
			if (hasCreation) allMonths.addAll(stats.creationTimeline.keySet());
			if (hasModification) allMonths.addAll(stats.modificationTimeline.keySet());

			// Global max for consistent scale
			int globalMax = 1;
			// One shared maximum, at least 1, so bar heights compare across the three charts.
			if (hasGit) for (int v : gitStats.commitTimeline.values()) if (v > globalMax) globalMax = v;
			if (hasCreation) for (int v : stats.creationTimeline.values()) if (v > globalMax) globalMax = v;
			if (hasModification) for (int v : stats.modificationTimeline.values()) if (v > globalMax) globalMax = v;

			List<String> monthList = new ArrayList<>(allMonths);

			// Count how many graphs will render
			int totalGraphs = (hasGit ? 1 : 0) + (hasCreation ? 1 : 0) + (hasModification ? 1 : 0);
			// Month labels are printed only under the last chart. The modification chart comes
			// last when present and always prints them.
			int graphIndex = 0;

			if (hasGit) {
				graphIndex++;
				html.append("<section class=\"section\" id=\"sec-commit-timeline\" data-theme=\"activity\">\n");
				html.append("<h2>Commit timeline — git</h2>\n");
				html.append("<div class=\"timeline-bar\">\n");
				for (String m : monthList) {
					int v = gitStats.commitTimeline.getOrDefault(m, 0);
					// Heights are a percentage of the shared maximum with a 2% minimum, so empty
					// months still show a stub.
					int pct = (v * 100) / globalMax;
					html.append("<div class=\"timeline-bar-item\" style=\"height:").append(Math.max(pct, 2)).append("%\" title=\"").append(DashboardStyle.esc(m)).append(": ").append(v).append(" commits\"></div>\n");
				}
				html.append("</div>\n");
				if (graphIndex == totalGraphs) {
					html.append("<div class=\"timeline-bar-label\">\n");
					for (String m : monthList) {
						html.append("<span>").append(DashboardStyle.esc(m)).append("</span>\n");
					}
					html.append("</div>\n");
				}
				html.append("</section>\n");
			}

			if (hasCreation) {
				graphIndex++;
				html.append("<section class=\"section\" id=\"sec-creation-timeline\" data-theme=\"activity\">\n");
				html.append("<h2>Creation timeline</h2>\n");
				html.append("<div class=\"timeline-bar\">\n");
				for (String m : monthList) {
					int v = stats.creationTimeline.getOrDefault(m, 0);
					int pct = (v * 100) / globalMax;
					html.append("<div class=\"timeline-bar-item\" style=\"height:").append(Math.max(pct, 2)).append("%\" title=\"").append(DashboardStyle.esc(m)).append(": ").append(v).append("\"></div>\n");
				}
				html.append("</div>\n");
				if (graphIndex == totalGraphs) {
					html.append("<div class=\"timeline-bar-label\">\n");
					for (String m : monthList) {
						html.append("<span>").append(DashboardStyle.esc(m)).append("</span>\n");
					}
					html.append("</div>\n");
				}
				html.append("</section>\n");
			}

			if (hasModification) {
				graphIndex++;
				html.append("<section class=\"section\" id=\"sec-modification-timeline\" data-theme=\"activity\">\n");
				html.append("<h2>Modification timeline</h2>\n");
				html.append("<div class=\"timeline-bar\">\n");
				for (String m : monthList) {
					int v = stats.modificationTimeline.getOrDefault(m, 0);
					int pct = (v * 100) / globalMax;
					html.append("<div class=\"timeline-bar-item timeline-bar-mod\" style=\"height:").append(Math.max(pct, 2)).append("%\" title=\"").append(DashboardStyle.esc(m)).append(": ").append(v).append("\"></div>\n");
				}
				html.append("</div>\n");
				html.append("<div class=\"timeline-bar-label\">\n");
				for (String m : monthList) {
					html.append("<span>").append(DashboardStyle.esc(m)).append("</span>\n");
				}
				html.append("</div>\n");
				html.append("</section>\n");
			}
		}

		// ========== ACTION DISTRIBUTION ==========
		String[] labels = {"0", "1-10", "11-50", "51-100", "100+"};
		// Bars are widths relative to the largest bucket. When every bucket is 0, the guard keeps
		// all widths at 0.
		int distMax = Arrays.stream(stats.actionDistribution).max().orElse(1);
		html.append("<section class=\"section\" id=\"sec-action-distribution\" data-theme=\"content\">\n");
		html.append("<h2>Action distribution</h2>\n");
		html.append("<div class=\"dist\">\n");
		for (int d = 0; d < 5; d++) {
			int v = stats.actionDistribution[d];
			// 20 scripts against a largest bucket of 80 draws a 25% bar.
			int pct = distMax > 0 ? (v * 100 / distMax) : 0;
			html.append("<div class=\"dist-row\">\n");
			html.append("<span class=\"dist-label\">").append(labels[d]).append("</span>\n");
			html.append("<div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div>\n");
			html.append("<span class=\"dist-val\">").append(v).append("</span>\n");
			html.append("</div>\n");
		}
		html.append("</div>\n</section>\n");

		// ========== ACTION TYPES ==========
		String[] typeLabels = {"Navigation", "Calls", "User action", "Assertion", "Technical", "Others", "Documentation"};
		// Labels and colours follow the slot order of actionTypeDistribution. Slot 6 holds the
		// comment steps that collectStats moved there.
		String[] typeColors = {"#6c8cff", "#a78bfa", "#4ecdc4", "#f59e0b", "#8b8fa3", "#ff6b9d", "#34d399"};
		int typeMax = Arrays.stream(stats.actionTypeDistribution).max().orElse(1);
		// Each row also shows its share of all actions in parentheses.
		int typeTotal = Arrays.stream(stats.actionTypeDistribution).sum();
		html.append("<section class=\"section\" id=\"sec-action-types\" data-theme=\"content\">\n");
		html.append("<h2>Action types</h2>\n");
		html.append("<div class=\"dist\">\n");
		for (int d = 0; d < 7; d++) {
			int v = stats.actionTypeDistribution[d];
			int pct = typeMax > 0 ? (v * 100 / typeMax) : 0;
			int pctTotal = typeTotal > 0 ? (v * 100 / typeTotal) : 0;
			html.append("<div class=\"dist-row\">\n");
			html.append("<span class=\"dist-label\" style=\"width:100px\">").append(typeLabels[d]).append("</span>\n");
			html.append("<div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%;background:").append(typeColors[d]).append("\"></div></div>\n");
			html.append("<span class=\"dist-val\" style=\"width:72px\">").append(v).append(" <small>(").append(pctTotal).append("%)</small></span>\n");
			html.append("</div>\n");
		}
		html.append("</div>\n</section>\n");

		// ========== LOCATOR ROBUSTNESS + BROWSER/DRIVER + API/DOMAIN USAGE ==========
		ActionInsights actionInsights = collectActionInsights(scripts);

		// The locator section appears only when at least one locator was counted; these insights
		// are computed here and not in gatherData.
		if (actionInsights.locTotal > 0) {
			// Share of located elements targeted by attribute: 30 attribute locators out of 40
			// shows 75%.
			int pctRobust = actionInsights.locAttribute * 100 / actionInsights.locTotal;
			html.append("<section class=\"section\" id=\"sec-locators\" data-theme=\"quality\">\n");
			html.append("<h2>Locator robustness <span class=\"var-count\">").append(pctRobust).append("% by attribute</span></h2>\n");
			html.append("<p class=\"section-hint\">How elements are targeted. Attribute/id selectors are stable; XPath, image and position-only are fragile and drive maintenance cost.</p>\n");
			html.append("<div class=\"dist\">\n");
			appendLocRow(html, "Attribute / id", actionInsights.locAttribute, actionInsights.locTotal, "#22c55e");
			appendLocRow(html, "XPath", actionInsights.locXpath, actionInsights.locTotal, "#f59e0b");
			appendLocRow(html, "Image", actionInsights.locImage, actionInsights.locTotal, "#ef4444");
			appendLocRow(html, "Position / tag only", actionInsights.locPosition, actionInsights.locTotal, "#ef4444");
			html.append("</div>\n");
			if (!actionInsights.fragileScripts.isEmpty()) {
				html.append("<h3 style=\"font-size:0.9em;margin:12px 0 6px;color:var(--text2)\">Most fragile scripts</h3>\n");
				int total1 = actionInsights.fragileScripts.size();
				// More than 12 fragile scripts go into a collapsed details block.
				boolean many = total1 > 12;
				if (many) html.append("<details>\n<summary>Show all ").append(total1).append(" fragile scripts</summary>\n");
				html.append("<table class=\"tbl\">\n<thead><tr><th>Script</th><th>Fragile</th><th>Elements</th></tr></thead>\n<tbody>\n");
				// A collapsed list shows at most 60 rows; a short list shows all of them.
				int limit = many ? Math.min(total1, 60) : total1;
				for (int fi = 0; fi < limit; fi++) {
					String[] r = actionInsights.fragileScripts.get(fi);
					html.append("<tr><td>").append(DashboardStyle.esc(r[0])).append("</td><td style=\"text-align:right;color:#f59e0b\">").append(r[1]).append("</td><td style=\"text-align:right\">").append(r[2]).append("</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				if (many) html.append("</details>\n");
			}
			html.append("</section>\n");
		}

		if (!actionInsights.browsers.isEmpty()) {
			// The browser map is sorted descending, so its first value is the maximum.
			int bmax = actionInsights.browsers.values().iterator().next();
			html.append("<section class=\"section\" id=\"sec-browsers\" data-theme=\"organization\">\n");
			html.append("<h2>Browser / channel coverage <span class=\"var-count\">").append(actionInsights.browsers.size()).append("</span></h2>\n");
			html.append("<p class=\"section-hint\">Browsers / channels started across the project (channel-start actions).</p>\n");
			html.append("<table class=\"tbl\">\n<thead><tr><th>Browser / channel</th><th>Starts</th><th style=\"width:45%\"></th></tr></thead>\n<tbody>\n");
			for (Map.Entry<String, Integer> e : actionInsights.browsers.entrySet()) {
				int pct = bmax > 0 ? e.getValue() * 100 / bmax : 0;
				html.append("<tr><td>").append(DashboardStyle.esc(e.getKey())).append("</td><td style=\"text-align:right\">").append(e.getValue())
					.append("</td><td><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n</section>\n");
		}

		if (actionInsights.apiActions > 0) {
			html.append("<section class=\"section\" id=\"sec-action-domains\" data-theme=\"content\">\n");
			html.append("<h2>API / web-service usage <span class=\"var-count\">").append(actionInsights.apiScripts).append(" scripts</span></h2>\n");
			html.append("<p class=\"section-hint\">Scripts that call web services (api actions) versus pure GUI scripts.</p>\n");
			html.append("<div class=\"summary-indicators\">\n");
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(actionInsights.apiActions).append("</div><div class=\"indicator-label\">API actions</div></div>\n");
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(actionInsights.apiScripts).append("</div><div class=\"indicator-label\">API scripts</div></div>\n");
			// Scripts without API actions are counted as GUI scripts, floored at 0.
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(Math.max(0, scripts.length - actionInsights.apiScripts)).append("</div><div class=\"indicator-label\">GUI scripts</div></div>\n");
			html.append("</div>\n</section>\n");
		}

		// ========== MAINTENANCE RISK INDEX ==========
		int maxActR = Math.max(1, Arrays.stream(scripts).mapToInt(AtsScript::getActionsCount).max().orElse(0));
		int maxCallR = Math.max(1, Arrays.stream(scripts).mapToInt(AtsScript::getCallscripts).max().orElse(0));
		long maxSzR = Math.max(1L, Arrays.stream(scripts).mapToLong(AtsScript::getSize).max().orElse(0));
		long nowR = System.currentTimeMillis();
		// Starts at 1 so the staleness division never divides by zero.
		long maxAge = 1L;
		for (AtsScript s : scripts) {
			if (s.getModifiedAt() != null) maxAge = Math.max(maxAge, nowR - s.getModifiedAt().getTime());
		}
		List<int[]> riskIdx = new ArrayList<>(); // [scriptIndex, riskScore, complexity, fragilePct, ageDays]
		for (int si = 0; si < scripts.length; si++) {
			AtsScript s = scripts[si];
			if (s.getActionsCount() == 0) continue;
			// Same three-part complexity as collectStats, capped at 100.
			int complexity = Math.min(100, (s.getActionsCount() * 40 / maxActR) + (s.getCallscripts() * 30 / maxCallR) + (int) (s.getSize() * 30L / maxSzR));
			int elems = s.getElementCount();
			// Scripts without counted elements get 0% fragile.
			int fragilePct = elems > 0 ? s.getFragileLocatorCount() * 100 / elems : 0;
			// A script without a modification date counts as the oldest, i.e. 100% stale.
			long ageMs = s.getModifiedAt() != null ? (nowR - s.getModifiedAt().getTime()) : maxAge;
			int stalePct = (int) (ageMs * 100L / maxAge);
			// Weights are 45/30/25: complexity 50, 20% fragile and staleness 80 give (2250 + 600 +
			// 2000) / 100 = 48.
			int risk = (complexity * 45 + fragilePct * 30 + stalePct * 25) / 100;
			// Row layout: [script index, risk, complexity, fragile %, age in days].
			riskIdx.add(new int[]{si, risk, complexity, fragilePct, (int) (ageMs / 86400000L)});
		}
		// Highest risk first; the table shows up to 20 rows.
		riskIdx.sort((a, b) -> Integer.compare(b[1], a[1]));
		if (!riskIdx.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-risk\" data-theme=\"quality\">\n<h2>Maintenance risk</h2>\n");
			html.append("<p class=\"section-hint\">Scripts to refactor first, scored from complexity (45%), fragile locators (30%) and staleness (25%).</p>\n");
			int shown = Math.min(20, riskIdx.size());
			html.append("<table class=\"tbl\">\n<thead><tr><th>#</th><th>Script</th><th>Risk</th><th>Complexity</th><th>Fragile</th><th>Last modified</th></tr></thead>\n<tbody>\n");
			for (int i = 0; i < shown; i++) {
				int[] r = riskIdx.get(i);
				// Red from 66, amber from 40, green below.
				String color = r[1] >= 66 ? "#ef4444" : r[1] >= 40 ? "#f59e0b" : "#22c55e";
				html.append("<tr><td>").append(i + 1).append("</td>");
				html.append("<td>").append(DashboardStyle.esc(scripts[r[0]].getQualifiedName())).append("</td>");
				html.append("<td style=\"text-align:right;color:").append(color).append(";font-weight:600\">").append(r[1]).append("</td>");
				html.append("<td style=\"text-align:right\">").append(r[2]).append("</td>");
				html.append("<td style=\"text-align:right\">").append(r[3]).append("%</td>");
				// The age in days is turned back into milliseconds for relativeDays.
				html.append("<td>").append(relativeDays(r[4] * 86400000L)).append("</td>");
				html.append("</tr>\n");
			}
			html.append("</tbody>\n</table>\n</section>\n");
		}

		// ========== FUNCTIONAL vs TECHNICAL ==========
		int functional = stats.actionTypeDistribution[0] + stats.actionTypeDistribution[2]
			+ stats.actionTypeDistribution[3] + stats.actionTypeDistribution[6];
		// Technical covers slots 1, 4 and 5, so together with the functional slots 0, 2, 3 and 6
		// all seven are counted once.
		int technical = stats.actionTypeDistribution[1] + stats.actionTypeDistribution[4]
			+ stats.actionTypeDistribution[5];
		int ftTotal = functional + technical;
		// The technical share is the remainder, so both widths add up to 100%.
		int pctFunc1 = ftTotal > 0 ? functional * 100 / ftTotal : 0;
		html.append("<section class=\"section\" id=\"sec-func-tech\" data-theme=\"content\">\n");
		html.append("<h2>Functional vs Technical</h2>\n");
		html.append("<div class=\"ft-bar\">\n");
		html.append("<div class=\"ft-func\" style=\"width:").append(pctFunc1).append("%\">Functional ").append(pctFunc1).append("%</div>");
		html.append("<div class=\"ft-tech\" style=\"width:").append(100 - pctFunc1).append("%\">Technical ").append(100 - pctFunc1).append("%</div>");
		html.append("</div>\n");
		html.append("<div class=\"ft-detail\">Functional: <strong>").append(functional).append("</strong> (Navigation + User actions + Assertions + Documentation) &mdash; Technical: <strong>").append(technical).append("</strong> (Calls + Technical + Others)</div>\n");
		html.append("</section>\n");

		// ========== ASSERTION DENSITY ==========
		if (!stats.assertionDensity.isEmpty()) {
			// The global density sums raw counts over scripts with actions: 30 assertions in 600
			// actions shows 5%.
			int totalAsserts = 0;
			int totalActs = 0;
			for (String[] row : stats.assertionDensity) {
				totalAsserts += Integer.parseInt(row[1]);
				totalActs += Integer.parseInt(row[2]);
			}
			int globalPct = totalActs > 0 ? totalAsserts * 100 / totalActs : 0;
			// Scripts whose assertion count is exactly "0".
			int zeroAssert = (int) stats.assertionDensity.stream().filter(r -> "0".equals(r[1])).count();

			html.append("<section class=\"section\" id=\"sec-assertion-density\" data-theme=\"content\">\n");
			html.append("<h2>Assertion density</h2>\n");
			html.append("<p class=\"section-hint\">Ratio of assertions per script. Scripts with low density may not validate enough. Global: <strong>").append(globalPct).append("%</strong> (").append(totalAsserts).append(" assertions / ").append(totalActs).append(" actions)");
			if (zeroAssert > 0) {
				html.append(" &mdash; <span style=\"color:var(--accent3)\">").append(zeroAssert).append(" script").append(zeroAssert > 1 ? "s" : "").append(" with no assertions</span>");
			}
			html.append("</p>\n");

			// Distribution buckets
			int[] densityDist = new int[5]; // 0%, 1-10%, 11-25%, 26-50%, 50%+
			// Buckets by per-script percent: 0, 1–10, 11–25, 26–50 and above 50. A script at 10%
			// lands in the second bucket.
			for (String[] row : stats.assertionDensity) {
				int p = Integer.parseInt(row[3]);
				if (p == 0) densityDist[0]++;
				else if (p <= 10) densityDist[1]++;
				else if (p <= 25) densityDist[2]++;
				else if (p <= 50) densityDist[3]++;
				else densityDist[4]++;
			}
			String[] densityLabels = {"0%", "1-10%", "11-25%", "26-50%", "50%+"};
			int ddMax = Arrays.stream(densityDist).max().orElse(1);
			html.append("<div class=\"dist\">\n");
			for (int d = 0; d < 5; d++) {
				int v = densityDist[d];
				int pct = ddMax > 0 ? v * 100 / ddMax : 0;
				html.append("<div class=\"dist-row\">\n");
				html.append("<span class=\"dist-label\" style=\"width:56px\">").append(densityLabels[d]).append("</span>\n");
				html.append("<div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%;background:").append(d == 0 ? "var(--accent3)" : "linear-gradient(90deg, var(--accent), var(--accent2))").append("\"></div></div>\n");
				html.append("<span class=\"dist-val\">").append(v).append("</span>\n");
				html.append("</div>\n");
			}
			html.append("</div>\n");

			// Table: first 15 scripts, excluding 0-action scripts
			int adTotal = Math.min(15, stats.assertionDensity.size());
			// assertionDensity is sorted lowest first, so the first 15 rows are the least asserted
			// scripts.
			List<String[]> lowest = stats.assertionDensity.stream()
				.filter(r -> Integer.parseInt(r[2]) > 0)
				.limit(15).toList();
			if (!lowest.isEmpty()) {
				html.append("<h3 style=\"font-size:0.9em;margin:12px 0 6px;color:var(--text2)\">Lowest assertion density</h3>\n");
				// Tables with more than 10 rows start collapsed; DashboardStyle.appendShowMore
				// receives the row count.
				html.append(lowest.size() > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Assertions</th><th>Actions</th><th>Density</th><th></th></tr></thead>\n");
				html.append("<tbody>\n");
				int adIdx = 1;
				for (String[] row : lowest) {
					int p = Integer.parseInt(row[3]);
					// Bar colour: 0% uses accent3, under 10% amber, otherwise the accent.
					String barColor = p == 0 ? "var(--accent3)" : p < 10 ? "#f0a030" : "var(--accent)";
					html.append("<tr><td>").append(adIdx++).append("</td><td>").append(DashboardStyle.esc(row[0]));
					appendTrackerDots(html, row[0], tracker);
					html.append("</td><td>").append(row[1]).append("</td><td>").append(row[2]).append("</td><td>").append(p).append("%</td><td class=\"bar-cell\">")
						.append("<div class=\"bar\" style=\"width:").append(p).append("%;background:").append(barColor).append("\"></div>")
						.append("</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, lowest.size());
			}
			html.append("</section>\n");
		}

		// ========== DOCUMENTATION COVERAGE ==========
		int pct = stats.docWeightTotal > 0 ? (int) (stats.docWeightDocumented * 100.0 / stats.docWeightTotal) : 0;
		html.append("<section class=\"section\" id=\"sec-doc-coverage\" data-theme=\"content\">\n");
		html.append("<h2>Documentation coverage</h2>\n");
		html.append("<div class=\"coverage\">\n");
		html.append("<div class=\"coverage-bar-bg\"><div class=\"coverage-bar\" style=\"width:").append(pct).append("%\"></div></div>\n");
		html.append("<span style=\"font-size:1.2em;font-weight:600\">").append(pct).append("%</span>\n");
		html.append("</div>\n");
		// Breakdown table: script importance weights × doc score per script
		html.append("<div class=\"doc-breakdown\">\n");
		// Left: script weight by type
		html.append("<div class=\"doc-breakdown-col\">\n");
		html.append("<div class=\"doc-breakdown-title\">Script importance</div>\n");
		html.append("<table><tbody>\n");
		// The multipliers shown here restate SUITE_WEIGHT, ISOLATED_WEIGHT and SUBSCRIPT_WEIGHT
		// from collectStats, and the +50/+25/+25 rows restate its per-script score, so both places
		// change together.
		html.append("<tr><td>Suite scripts</td><td><strong>&times;10</strong></td><td>").append(stats.docSuiteTotal).append(" scripts</td></tr>\n");
		html.append("<tr><td>Isolated scripts</td><td><strong>&times;3</strong></td><td>").append(stats.docIsolatedTotal).append(" scripts</td></tr>\n");
		html.append("<tr><td>Subscripts</td><td><strong>&times;1</strong></td><td>").append(stats.docSubscriptTotal).append(" scripts</td></tr>\n");
		html.append("</tbody></table>\n");
		html.append("</div>\n");
		// Right: doc score per script
		html.append("<div class=\"doc-breakdown-col\">\n");
		html.append("<div class=\"doc-breakdown-title\">Documentation score per script</div>\n");
		html.append("<table><tbody>\n");
		html.append("<tr><td><code>description</code></td><td><strong>+50%</strong></td><td>Script header description</td></tr>\n");
		html.append("<tr><td><code>comment-step</code></td><td><strong>+25%</strong></td><td>Functional step annotations</td></tr>\n");
		html.append("<tr><td><code>comment-summary</code></td><td><strong>+25%</strong></td><td>Report summary entries</td></tr>\n");
		html.append("</tbody></table>\n");
		html.append("</div>\n");
		html.append("</div>\n");
		// Sub-counts
		html.append("<p class=\"section-hint\" style=\"margin-top:8px\">");
		html.append("With description: Suites ").append(stats.docSuiteWithDesc).append("/").append(stats.docSuiteTotal);
		html.append(" &bull; Isolated ").append(stats.docIsolatedWithDesc).append("/").append(stats.docIsolatedTotal);
		html.append(" &bull; Subscripts ").append(stats.docSubscriptWithDesc).append("/").append(stats.docSubscriptTotal);
		html.append("</p>\n");
		html.append("</section>\n");

		// ========== CREATION TIMELINE ==========
		if (!stats.creationTimeline.isEmpty()) {
			// Cumulative growth — seed the count with all scripts created BEFORE
			// the first visible month so the curve doesn't start at zero.
			int cumul = 0;
			// The creation timeline is ordered oldest first, so its first key is the window start.
			String firstMonth = stats.creationTimeline.keySet().iterator().next();
			SimpleDateFormat mf = new SimpleDateFormat("yyyy-MM");
			int priorCount = 0;
			// Scripts created before the window seed the running total, so the curve starts at the
			// real count and not at zero.
			for (AtsScript s : scripts) {
				java.util.Date c = s.getCreatedAt();
				if (c == null || c.getTime() <= 0) continue;
				String m = mf.format(c);
				// yyyy-MM strings compare in time order.
				if (m.compareTo(firstMonth) < 0) priorCount++;
			}
			cumul = priorCount;
			List<int[]> cumulPoints = new ArrayList<>();
			for (Map.Entry<String, Integer> e : stats.creationTimeline.entrySet()) {
				cumul += e.getValue();
				cumulPoints.add(new int[]{cumulPoints.size(), cumul});
			}
			// The last running total is the curve's maximum, because monthly counts are never
			// negative.
			int cMax = cumul;
			int cCount = cumulPoints.size();

			html.append("<section class=\"section\" id=\"sec-cumulative-growth\" data-theme=\"content\">\n");
			html.append("<h2>Cumulative growth</h2>\n");
			// Each month takes 20 SVG units; preserveAspectRatio none stretches the drawing to the
			// element's size.
			html.append("<svg class=\"cumul-svg\" viewBox=\"0 0 ").append(cCount * 20).append(" 120\" preserveAspectRatio=\"none\">\n");
			// Line
			html.append("<polyline fill=\"none\" stroke=\"var(--accent)\" stroke-width=\"2\" points=\"");
			for (int[] pt : cumulPoints) {
				// Points sit in the middle of each 20-unit slot. y runs from 110 for zero up to 10
				// for the maximum: with a maximum of 200, a total of 50 is drawn at y = 85.
				int x = pt[0] * 20 + 10;
				int y = cMax > 0 ? 110 - (pt[1] * 100 / cMax) : 110;
				html.append(x).append(",").append(y).append(" ");
			}
			html.append("\"/>\n");
			// Gradient fill
			html.append("<polyline fill=\"url(#cgrad)\" stroke=\"none\" points=\"10,110 ");
			// The fill polygon starts on the baseline at (10, 110), follows the same points, and
			// closes on the baseline under the last point.
			for (int[] pt : cumulPoints) {
				int x = pt[0] * 20 + 10;
				int y = cMax > 0 ? 110 - (pt[1] * 100 / cMax) : 110;
				html.append(x).append(",").append(y).append(" ");
			}
			html.append((cCount - 1) * 20 + 10).append(",110\"/>\n");
			html.append("<defs><linearGradient id=\"cgrad\" x1=\"0\" y1=\"0\" x2=\"0\" y2=\"1\">");
			html.append("<stop offset=\"0%\" stop-color=\"var(--accent)\" stop-opacity=\"0.3\"/>");
			html.append("<stop offset=\"100%\" stop-color=\"var(--accent)\" stop-opacity=\"0\"/>");
			html.append("</linearGradient></defs>\n");
			html.append("</svg>\n");

			// Velocity indicators
			Integer[] vals = stats.creationTimeline.values().toArray(new Integer[0]);
			// Velocity uses the window's monthly counts: the overall average, plus the last 3 and
			// last 6 months when there are that many.
			int totalMonths = vals.length;
			double avgAll = totalMonths > 0 ? (double) Arrays.stream(vals).mapToInt(Integer::intValue).sum() / totalMonths : 0;
			double avg3 = 0, avg6 = 0;
			if (totalMonths >= 3) {
				for (int m = totalMonths - 3; m < totalMonths; m++) avg3 += vals[m];
				avg3 /= 3;
			}
			if (totalMonths >= 6) {
				for (int m = totalMonths - 6; m < totalMonths; m++) avg6 += vals[m];
				avg6 /= 6;
			}
			// The trend is up when the 3-month average exceeds 1.2× the overall average, down
			// below 0.8×, and flat otherwise. With an overall average of 5, a 3-month average of 7
			// is up and 3.5 is down.
			String trend = avg3 > avgAll * 1.2 ? "&#9650;" : avg3 < avgAll * 0.8 ? "&#9660;" : "&#9654;";
			String trendColor = avg3 > avgAll * 1.2 ? "var(--accent2)" : avg3 < avgAll * 0.8 ? "#f0a030" : "var(--text2)";

			html.append("<div class=\"velocity-row\">\n");
			html.append("<div class=\"velocity-item\"><span class=\"velocity-val\">").append(String.format("%.1f", avgAll)).append("</span><span class=\"velocity-label\">avg/month</span></div>\n");
			if (totalMonths >= 6) {
				html.append("<div class=\"velocity-item\"><span class=\"velocity-val\">").append(String.format("%.1f", avg6)).append("</span><span class=\"velocity-label\">last 6m</span></div>\n");
			}
			if (totalMonths >= 3) {
				html.append("<div class=\"velocity-item\"><span class=\"velocity-val\">").append(String.format("%.1f", avg3)).append("</span><span class=\"velocity-label\">last 3m</span></div>\n");
			}
			html.append("<div class=\"velocity-item\"><span class=\"velocity-val\" style=\"color:").append(trendColor).append("\">").append(trend).append("</span><span class=\"velocity-label\">trend</span></div>\n");
			// Total created equals the scripts created before the window plus those inside it.
			html.append("<div class=\"velocity-item\" style=\"margin-left:auto\"><span class=\"velocity-val\">").append(priorCount).append(" + ").append(cumul - priorCount).append("</span><span class=\"velocity-label\">before + in window = ").append(cumul).append(" total</span></div>\n");
			html.append("</div>\n");
			html.append("</section>\n");
		}

		// ========== TOP 15 SCRIPTS BY ACTIONS ==========
		if (!stats.topScriptsByActions.isEmpty()) {
			int topCount = stats.topScriptsByActions.size();
			// The list is sorted descending, so its first entry sets the bar scale.
			int maxActions = stats.topScriptsByActions.get(0).actions;
			html.append("<section class=\"section\" id=\"sec-top-actions\" data-theme=\"rankings\">\n");
			html.append("<h2>Top 15 scripts by actions</h2>\n");
			html.append(topCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Actions</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int rank = 1;
			for (ScriptInfo si : stats.topScriptsByActions) {
				int pct1 = maxActions > 0 ? si.actions * 100 / maxActions : 0;
				html.append("<tr><td>").append(rank++).append("</td><td>").append(DashboardStyle.esc(si.qualifiedName));
				appendTrackerDots(html, si.qualifiedName, tracker);
				html.append("</td><td>").append(si.actions)
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, topCount);
			html.append("</section>\n");
		}

		// ========== HIGHEST IMPACT SCRIPTS ==========
		if (!stats.topCalledSubscripts.isEmpty()) {
			int subCount = stats.topCalledSubscripts.size();
			// The scale is the highest caller count among the listed subscripts.
			int subMax = stats.topCalledSubscripts.values().stream().mapToInt(Integer::intValue).max().orElse(1);
			html.append("<section class=\"section\" id=\"sec-impact\" data-theme=\"rankings\">\n");
			html.append("<h2>Highest impact scripts</h2>\n");
			html.append("<p class=\"section-hint\">Most called subscripts — modifying these could break the most scripts.</p>\n");
			html.append(subCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Called by</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int sr = 1;
			for (Map.Entry<String, Integer> e : stats.topCalledSubscripts.entrySet()) {
				int pct1 = subMax > 0 ? e.getValue() * 100 / subMax : 0;
				html.append("<tr><td>").append(sr++).append("</td><td>").append(DashboardStyle.esc(e.getKey()));
				appendTrackerDots(html, e.getKey(), tracker);
				html.append("</td><td>").append(e.getValue()).append(" scripts")
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, subCount);
			html.append("</section>\n");
		}

		// ========== MOST DEPENDENT SCRIPTS ==========
		if (!stats.topScriptsByCallscripts.isEmpty()) {
			int depCount = stats.topScriptsByCallscripts.size();
			// The first entry has the largest callscripts count.
			int depMax = stats.topScriptsByCallscripts.get(0).actions;
			html.append("<section class=\"section\" id=\"sec-dependent\" data-theme=\"rankings\">\n");
			html.append("<h2>Most dependent scripts</h2>\n");
			html.append(depCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Subscript calls</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int dr = 1;
			for (ScriptInfo si : stats.topScriptsByCallscripts) {
				int pct1 = depMax > 0 ? si.actions * 100 / depMax : 0;
				html.append("<tr><td>").append(dr++).append("</td><td>").append(DashboardStyle.esc(si.qualifiedName));
				appendTrackerDots(html, si.qualifiedName, tracker);
				html.append("</td><td>").append(si.actions)
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, depCount);
			html.append("</section>\n");
		}

		// ========== LARGEST SCRIPTS BY SIZE ==========
		if (!stats.topScriptsBySize.isEmpty()) {
			int szCount = stats.topScriptsBySize.size();
			// ScriptInfo.actions holds bytes here.
			int szMax = stats.topScriptsBySize.get(0).actions;
			html.append("<section class=\"section\" id=\"sec-largest\" data-theme=\"rankings\">\n");
			html.append("<h2>Largest scripts</h2>\n");
			html.append(szCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Size</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int szr = 1;
			for (ScriptInfo si : stats.topScriptsBySize) {
				int pct1 = szMax > 0 ? si.actions * 100 / szMax : 0;
				// Sizes of 1024 bytes and more show in KB with one decimal, so 2048 shows "2.0
				// KB"; smaller sizes show in bytes.
				String sizeStr = si.actions >= 1024 ? String.format("%.1f KB", si.actions / 1024.0) : si.actions + " B";
				html.append("<tr><td>").append(szr++).append("</td><td>").append(DashboardStyle.esc(si.qualifiedName));
				appendTrackerDots(html, si.qualifiedName, tracker);
				html.append("</td><td>").append(sizeStr)
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, szCount);
			html.append("</section>\n");
		}

		// ========== SCRIPTS BY PACKAGE ==========
		// Determine max package depth and default display depth
		int maxDepth = 1;
		// The deepest dotted package name sets the slider's maximum; "(default)" is ignored.
		for (String pkg : stats.byPackage.keySet()) {
			if (!"(default)".equals(pkg)) {
				int d = pkg.split("\\.").length;
				if (d > maxDepth) maxDepth = d;
			}
		}
		// The initial depth is 2, or 1 when no package has a dot.
		int defaultDepth = Math.min(2, maxDepth);

		// Pre-compute pass/fail per full package from tracker
		Map<String, int[]> pkgPassFail = new TreeMap<>(); // pkg → [passed, failed]
		// Pass and fail totals per full package name, summed over its scripts' tracker results.
		// The page script regroups them at the chosen depth.
		if (tracker.available) {
			for (AtsScript s : scripts) {
				String pkg = s.getPackageName() != null && !s.getPackageName().isEmpty() ? s.getPackageName() : "(default)";
				int[] counts = tracker.scriptResults.get(s.getQualifiedName());
				if (counts != null) {
					pkgPassFail.computeIfAbsent(pkg, k -> new int[2]);
					pkgPassFail.get(pkg)[0] += counts[0];
					pkgPassFail.get(pkg)[1] += counts[1];
				}
			}
		}

		html.append("<section class=\"section\" id=\"sec-by-package\" data-theme=\"organization\">\n");
		html.append("<div class=\"section-header-row\"><h2>Scripts by package</h2>");
		html.append("<div class=\"slider-row\"><label for=\"pkg-depth\">Depth: <strong id=\"pkg-depth-val\">").append(defaultDepth).append("</strong></label>");
		html.append("<input type=\"range\" id=\"pkg-depth\" min=\"1\" max=\"").append(maxDepth).append("\" value=\"").append(defaultDepth).append("\"></div></div>\n");

		// Table body is filled by the script below
		if (tracker.available) {
			// The table body stays empty here and is filled by refresh() in the script below. The
			// Health column exists only with tracker data.
			html.append("<table id=\"pkg-table\">\n");
			html.append("<thead><tr><th>Package</th><th>Scripts</th><th>Actions</th><th>Avg</th><th>Health</th></tr></thead>\n");
			html.append("<tbody></tbody>\n");
			html.append("</table>\n");
		} else {
			html.append("<table id=\"pkg-table\">\n");
			html.append("<thead><tr><th>Package</th><th>Scripts</th><th>Actions</th><th>Avg</th></tr></thead>\n");
			html.append("<tbody></tbody>\n");
			html.append("</table>\n");
		}

		// Embed package data as JSON for JS
		html.append("<script>\n(function(){\n");
		// Package rows are written as a JavaScript array literal of [name, scripts, actions].
		// After DashboardStyle.esc, backslashes are doubled so they survive inside the JS string.
		html.append("var pkgData=[");
		// A one-element array gives the lambda a flag it can change, telling whether a comma is
		// needed before the next row.
		final boolean[] first = {true};
		stats.byPackage.entrySet().stream().forEach(e -> {
			if (!first[0]) html.append(",");
			first[0] = false;
			html.append("[\"").append(DashboardStyle.esc(e.getKey()).replace("\\", "\\\\")).append("\",")
				.append(e.getValue()[0]).append(",").append(e.getValue()[1]).append("]");
		});
		html.append("];\n");
		// Pass/fail rows per package: [name, passed, failed].
		html.append("var pfData=[");
		first[0] = true;
		pkgPassFail.entrySet().stream().forEach(e -> {
			if (!first[0]) html.append(",");
			first[0] = false;
			html.append("[\"").append(DashboardStyle.esc(e.getKey()).replace("\\", "\\\\")).append("\",")
				.append(e.getValue()[0]).append(",").append(e.getValue()[1]).append("]");
		});
		html.append("];\n");
		html.append("var slider=document.getElementById('pkg-depth');\n");
		html.append("var label=document.getElementById('pkg-depth-val');\n");
		html.append("var tbody=document.querySelector('#pkg-table tbody');\n");
		// Java's boolean prints as the JavaScript literal true or false.
		html.append("var hasTracker=").append(tracker.available).append(";\n");
		// Client-side version of truncatePackage that leaves "(default)" whole.
		html.append("function truncPkg(p,d){if(p==='(default)')return p;var a=p.split('.');return a.length<=d?p:a.slice(0,d).join('.');}\n");
		html.append("function gauge(p,f){\n");
		// Health gauge: no runs shows a dash. A pass share above 80% is green, 50% and above
		// yellow, anything lower red.
		html.append("  var t=p+f;if(t===0)return '<span class=\"gauge-na\">-</span>';\n");
		html.append("  var pct=t>0?Math.round(p*100/t):0;\n");
		html.append("  var cl=pct>80?'gauge-green':pct>=50?'gauge-yellow':'gauge-red';\n");
		html.append("  return '<div class=\"gauge\"><div class=\"gauge-bar '+cl+'\" style=\"width:'+pct+'%\"></div><span class=\"gauge-lbl\">'+pct+'%</span></div>';\n");
		html.append("}\n");
		html.append("function refresh(){\n");
		html.append("  var d=+slider.value;label.textContent=d;\n");
		html.append("  var m={},pf={};\n");
		// Rows are summed under their truncated name. At depth 1, "com.a" and "com.b" merge into
		// one "com" row.
		html.append("  pkgData.forEach(function(r){var k=truncPkg(r[0],d);if(!m[k])m[k]=[0,0];m[k][0]+=r[1];m[k][1]+=r[2];});\n");
		html.append("  pfData.forEach(function(r){var k=truncPkg(r[0],d);if(!pf[k])pf[k]=[0,0];pf[k][0]+=r[1];pf[k][1]+=r[2];});\n");
		html.append("  var arr=Object.keys(m).map(function(k){var v=pf[k]||[0,0];return[k,m[k][0],m[k][1],v[0],v[1]];});\n");
		// Packages with the most scripts first.
		html.append("  arr.sort(function(a,b){return b[1]-a[1];});\n");
		html.append("  var h='';\n");
		// Names are inserted into innerHTML as they are; they went through DashboardStyle.esc when
		// the array was written.
		html.append("  arr.forEach(function(r){var avg=r[1]>0?(r[2]/r[1]).toFixed(1):'0';h+='<tr><td>'+r[0]+'</td><td>'+r[1]+'</td><td>'+r[2]+'</td><td>'+avg+'</td>'+(hasTracker?'<td>'+gauge(r[3],r[4])+'</td>':'')+'</tr>';});\n");
		html.append("  tbody.innerHTML=h;\n");
		html.append("}\n");
		// The table is rebuilt on every slider move and once at load.
		html.append("slider.addEventListener('input',refresh);\n");
		html.append("refresh();\n");
		html.append("})();\n</script>\n");
		html.append("</section>\n");

		// ========== GROUPS ==========
		final HashMap<String, NamedNodeMap> groups = project.getGroups();
		if (groups != null && !groups.isEmpty()) {
			// Pre-compute pass/fail per group from tracker
			Map<String, int[]> groupPassFail = new TreeMap<>(); // group tag → [passed, failed]
			// Group pass/fail comes from the tracker results of scripts tagged with the group,
			// keyed by trimmed group name. A script in two groups counts in both.
			if (tracker.available) {
				for (AtsScript s : scripts) {
					List<String> sGroups = s.getGroups();
					if (sGroups == null) continue;
					int[] counts = tracker.scriptResults.get(s.getQualifiedName());
					if (counts == null) continue;
					for (String g : sGroups) {
						if (g == null || g.isBlank()) continue;
						groupPassFail.computeIfAbsent(g.trim(), k -> new int[2]);
						groupPassFail.get(g.trim())[0] += counts[0];
						groupPassFail.get(g.trim())[1] += counts[1];
					}
				}
			}

			html.append("<section class=\"section\" id=\"sec-groups\" data-theme=\"organization\">\n");
			html.append("<h2>Groups</h2>\n");
			html.append("<div class=\"badges\">\n");
			// Groups appear alphabetically. Colour defaults to gray, tag and description to empty.
			groups.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
				NamedNodeMap attrs = e.getValue();
				String tag = attrs.getNamedItem("tag") != null ? attrs.getNamedItem("tag").getNodeValue() : "";
				String color1 = attrs.getNamedItem("color") != null ? attrs.getNamedItem("color").getNodeValue() : "gray";
				String desc = attrs.getNamedItem("description") != null ? attrs.getNamedItem("description").getNodeValue() : "";
				// The script count comes from the script-side group tags, so a declared group that
				// no script uses shows 0.
				int count = stats.byGroup.getOrDefault(e.getKey(), 0);
				int[] pf = groupPassFail.get(e.getKey());

				html.append("<div class=\"group-badge\">\n");
				html.append("<div class=\"group-info\">\n");
				html.append("<div class=\"group-line1\">");
				html.append("<span class=\"group-dot\" style=\"background:").append(DashboardStyle.esc(color1)).append("\"></span>");
				html.append("<span class=\"group-tag\">").append(DashboardStyle.esc(tag)).append("</span> ");
				html.append("<span class=\"group-name\">").append(DashboardStyle.esc(e.getKey())).append("</span>");
				if (!desc.isEmpty()) {
					html.append(" <span class=\"group-desc\">").append(DashboardStyle.esc(desc)).append("</span>");
				}
				html.append("</div>\n");
				html.append("<div class=\"group-line2\">").append(count).append(" script").append(count > 1 ? "s" : "").append("</div>\n");
				html.append("</div>\n");
				// Pie chart
				if (pf != null && (pf[0] + pf[1]) > 0) {
					// Pie of passes over passes + failures as a conic gradient: 30 passes and 10
					// failures give 75% pass colour, then fail colour.
					int total2 = pf[0] + pf[1];
					int passPct1 = Math.round(pf[0] * 100f / total2);
					int failPct = 100 - passPct1;
					html.append("<div class=\"group-pie\" style=\"background:conic-gradient(#4caf50 0% ").append(passPct1).append("%, #f44336 ").append(passPct1).append("% 100%)\"")
						.append(" title=\"").append(passPct1).append("% passed / ").append(failPct).append("% failed (").append(total2).append(" runs)\"></div>\n");
				} else if (tracker.available) {
					// With a tracker but no runs for the group, an empty pie marks "No data".
					// Without a tracker, no pie is drawn.
					html.append("<div class=\"group-pie group-pie-empty\" title=\"No data\"></div>\n");
				}
				html.append("</div>\n");
			});
			html.append("</div>\n");
			html.append("</section>\n");
		}

		// ========== TOP CREATORS ==========
		if (!stats.byAuthor.isEmpty()) {
			int authorCount = stats.byAuthor.size();
			html.append("<section class=\"section\" id=\"sec-top-creators\" data-theme=\"activity\">\n");
			html.append("<h2>Top creators</h2>\n");
			// More than 10 contributors start collapsed.
			html.append(authorCount > 10 ? "<div class=\"contributors collapsible collapsed\">\n" : "<div class=\"contributors\">\n");
			// Creators sorted by script count, most first.
			stats.byAuthor.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue().scriptCount, a.getValue().scriptCount))
				.forEach(e -> {
					html.append("<div class=\"contributor\">\n");
					DashboardStyle.appendAvatar(html, e.getValue().picBase64, e.getKey());
					html.append("<div class=\"contributor-info\">\n");
					html.append("<strong>").append(DashboardStyle.esc(e.getKey())).append("</strong>\n");
					html.append("<span>").append(e.getValue().scriptCount).append(" scripts</span>\n");
					html.append("</div>\n</div>\n");
				});
			html.append("</div>\n");
			DashboardStyle.appendShowMore(html, authorCount);
			html.append("</section>\n");
		}

		// ========== TOP MODIFIERS ==========
		if (!stats.byModifier.isEmpty()) {
			int modifierCount = stats.byModifier.size();
			html.append("<section class=\"section\" id=\"sec-top-modifiers\" data-theme=\"activity\">\n");
			html.append("<h2>Top modifiers</h2>\n");
			html.append(modifierCount > 10 ? "<div class=\"contributors collapsible collapsed\">\n" : "<div class=\"contributors\">\n");
			stats.byModifier.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue().scriptCount, a.getValue().scriptCount))
				.forEach(e -> {
					html.append("<div class=\"contributor\">\n");
					DashboardStyle.appendAvatar(html, e.getValue().picBase64, e.getKey());
					html.append("<div class=\"contributor-info\">\n");
					html.append("<strong>").append(DashboardStyle.esc(e.getKey())).append("</strong>\n");
					html.append("<span>").append(e.getValue().scriptCount).append(" scripts</span>\n");
					html.append("</div>\n</div>\n");
				});
			html.append("</div>\n");
			DashboardStyle.appendShowMore(html, modifierCount);
			html.append("</section>\n");
		}

		// ========== RECENT MODIFICATIONS ==========
		if (!stats.recentModifications.isEmpty()) {
			int modCount = stats.recentModifications.size();
			html.append("<section class=\"section\" id=\"sec-recent-modifications\" data-theme=\"activity\">\n");
			html.append("<h2>Recent modifications</h2>\n");
			html.append(modCount > 10 ? "<div class=\"timeline collapsible collapsed\">\n" : "<div class=\"timeline\">\n");
			for (ScriptModification mod : stats.recentModifications) {
				html.append("<div class=\"timeline-item\">\n");
				DashboardStyle.appendAvatar(html, mod.picBase64, mod.modifiedBy);
				html.append("<div class=\"timeline-info\">\n");
				html.append("<strong>").append(DashboardStyle.esc(mod.scriptName)).append("</strong>");
				// The qualified name is rebuilt from package and name to look up tracker dots.
				// "(default)" means no package prefix.
				String modQualified = mod.packageName.equals("(default)") ? mod.scriptName : mod.packageName + "." + mod.scriptName;
				appendTrackerDots(html, modQualified, tracker);
				if (!mod.packageName.equals("(default)")) {
					html.append(" <span class=\"pkg\">").append(DashboardStyle.esc(mod.packageName)).append("</span>");
				}
				html.append("\n<div class=\"timeline-meta\">");
				if (!mod.modifiedBy.isBlank()) {
					html.append("<span>").append(DashboardStyle.esc(mod.modifiedBy)).append("</span>");
				}
				// Modification times use the same default time zone format as the header.
				html.append("<time>").append(dateFmt.format(mod.modifiedAt)).append("</time>");
				html.append("</div>\n</div>\n</div>\n");
			}
			html.append("</div>\n");
			DashboardStyle.appendShowMore(html, modCount);
			html.append("</section>\n");
		}

		// ========== SUITES ==========
		if (!suites.isEmpty()) {
			int suiteCount = suites.size();
			html.append("<section class=\"section\" id=\"sec-suites\" data-theme=\"organization\">\n");
			html.append("<h2>Test suites</h2>\n");
			// Tracker columns appear only when there is data: script results add Health, Runs,
			// Pass and Fail, and suite runs add Last run and Freshness.
			boolean hasTrackerSuites = tracker.available && !tracker.lastSuiteExec.isEmpty();
			boolean hasTrackerResults = tracker.available && !tracker.scriptResults.isEmpty();
			// Compute suite pass/fail from scripts within the suite
			Map<String, int[]> suitePassFail = new LinkedHashMap<>();
			// Suite health sums the results of every script in its transitive set and ignores slot
			// 2 (other outcomes).
			if (hasTrackerResults) {
				for (var se : suiteScriptsPerSuite.entrySet()) {
					int[] pf = new int[2];
					for (String scriptName : se.getValue()) {
						int[] counts = tracker.scriptResults.get(scriptName);
						if (counts != null) { pf[0] += counts[0]; pf[1] += counts[1]; }
					}
					suitePassFail.put(se.getKey(), pf);
				}
			}
			html.append(suiteCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Suite name</th><th>Tests</th>");
			if (hasTrackerResults) html.append("<th>Health</th><th>Runs</th><th>Pass</th><th>Fail</th>");
			if (hasTrackerSuites) html.append("<th>Last run</th><th>Freshness</th>");
			html.append("</tr></thead>\n<tbody>\n");
			long nowMs = System.currentTimeMillis();
			// Suite files are parsed again to find which suites are clones and of which source.
			Map<String, String> shadowSrc = collectShadowClones(project.getSuiteSourceFolder());
			int i = 1;
			for (Map.Entry<String, Integer> e : suites.entrySet()) {
				String src = shadowSrc.get(e.getKey());
				html.append("<tr><td>").append(i++).append("</td><td");
				if (src != null) html.append(" title=\"shadow clone of ").append(DashboardStyle.esc(src)).append("\"");
				// Clones get a different marker, a tooltip and their source name in italics.
				html.append(">").append(src != null ? "👥" : "📋").append(' ').append(DashboardStyle.esc(e.getKey()));
				if (src != null) html.append(" <i style=\"color:var(--muted)\">(").append(DashboardStyle.esc(src)).append(")</i>");
				html.append("</td><td>").append(e.getValue()).append("</td>");
				if (hasTrackerResults) {
					int[] pf = suitePassFail.get(e.getKey());
					if (pf != null && (pf[0] + pf[1]) > 0) {
						int total1 = pf[0] + pf[1];
						int passPct = Math.round(pf[0] * 100f / total1);
						String cls = passPct >= 80 ? "gauge-green" : passPct >= 50 ? "gauge-yellow" : "gauge-red";
						html.append("<td><div class=\"gauge\"><div class=\"gauge-bar ").append(cls).append("\" style=\"width:").append(passPct).append("%\"></div>")
							.append("<span class=\"gauge-lbl\">").append(passPct).append("%</span></div></td>");
						html.append("<td><b>").append(total1).append("</b></td>");
						html.append("<td style=\"color:#4caf50;font-weight:600\">").append(pf[0]).append("</td>");
						html.append("<td style=\"color:#f44336;font-weight:600\">").append(pf[1]).append("</td>");
					} else {
						html.append("<td><span class=\"gauge-na\">-</span></td><td>-</td><td>-</td><td>-</td>");
					}
				}
				if (hasTrackerSuites) {
					String[] info = tracker.lastSuiteExec.get(e.getKey());
					if (info != null) {
						// First 19 characters with the T replaced by a space, i.e. date and time
						// without fraction or offset.
						String dateStr = info[0].length() > 19 ? info[0].substring(0, 19).replace('T', ' ') : info[0];
						long ageMs = 0;
						long startedSec = parseEpochSeconds(info[0]);
						// An unparseable start leaves the age at 0, which shows as "today".
						if (startedSec >= 0) ageMs = nowMs - startedSec * 1000L;
						long ageDays = ageMs / 86400000L;
						String freshLabel;
						String freshClass;
						// Freshness: up to 1 day is "today", up to 7 "Nd ago", up to 30 whole
						// weeks, and beyond that 30-day months. 20 days shows "2w ago".
						if (ageDays <= 1) { freshLabel = "today"; freshClass = "fresh-now"; }
						else if (ageDays <= 7) { freshLabel = ageDays + "d ago"; freshClass = "fresh-recent"; }
						else if (ageDays <= 30) { freshLabel = ageDays / 7 + "w ago"; freshClass = "fresh-moderate"; }
						else { freshLabel = ageDays / 30 + "mo ago"; freshClass = "fresh-stale"; }
						html.append("<td>").append(DashboardStyle.esc(dateStr)).append("</td>");
						html.append("<td><span class=\"fresh-badge ").append(freshClass).append("\">").append(freshLabel).append("</span></td>");
					} else {
						// A suite with no tracked run shows "never".
						html.append("<td class=\"text-muted\">-</td><td><span class=\"fresh-badge fresh-never\">never</span></td>");
					}
				}
				html.append("</tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, suiteCount);
			html.append("</section>\n");
		}

		// ========== SCRIPTS WITH ERRORS ==========
		if (!stats.errors.isEmpty()) {
			int errCount = stats.errors.size();
			html.append("<section class=\"section\" id=\"sec-errors\" data-theme=\"quality\">\n");
			html.append("<h2>Scripts with errors <span class=\"err-count\">").append(errCount).append("</span></h2>\n");
			html.append(errCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>Script</th><th>Error</th></tr></thead>\n");
			html.append("<tbody>\n");
			for (ScriptError se : stats.errors) {
				html.append("<tr><td>").append(DashboardStyle.esc(se.qualifiedName));
				appendTrackerDots(html, se.qualifiedName, tracker);
				html.append("</td><td class=\"err-msg\">").append(DashboardStyle.esc(se.error)).append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, errCount);
			html.append("</section>\n");
		}

		// ========== OLDEST SCRIPTS NEVER MODIFIED ==========
		if (!stats.staleScripts.isEmpty()) {
			int staleCount = stats.staleScripts.size();
			html.append("<section class=\"section\" id=\"sec-oldest\" data-theme=\"rankings\">\n");
			// "Never modified" means created and modified less than a minute apart, as selected in
			// collectStats.
			html.append("<h2>Oldest scripts never modified</h2>\n");
			html.append(staleCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Created</th></tr></thead>\n");
			html.append("<tbody>\n");
			int idx = 1;
			for (StaleScript ss : stats.staleScripts) {
				html.append("<tr><td>").append(idx++).append("</td><td>").append(DashboardStyle.esc(ss.qualifiedName));
				appendTrackerDots(html, ss.qualifiedName, tracker);
				html.append("</td><td>").append(dateFmt.format(ss.createdAt)).append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, staleCount);
			html.append("</section>\n");
		}

		// ========== ISOLATED SCRIPTS ==========
		if (!stats.isolatedScripts.isEmpty()) {
			int isoCount = stats.isolatedScripts.size();
			html.append("<section class=\"section\" id=\"sec-isolated\" data-theme=\"dependencies\">\n");
			html.append("<h2>Isolated scripts <span class=\"var-count\">").append(isoCount).append("</span></h2>\n");
			html.append(isoCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th></tr></thead>\n");
			html.append("<tbody>\n");
			int iso = 1;
			// Isolated names are already in alphabetical order.
			for (String name : stats.isolatedScripts) {
				html.append("<tr><td>").append(iso++).append("</td><td>").append(DashboardStyle.esc(name));
				appendTrackerDots(html, name, tracker);
				html.append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, isoCount);
			html.append("</section>\n");
		}

		// ========== PROJECT VARIABLES ==========
		if (!project.getVariables().isEmpty()) {
			int varCount = project.getVariables().size();
			html.append("<section class=\"section\" id=\"sec-project-vars\" data-theme=\"variables\">\n");
			html.append("<h2>Project variables <span class=\"var-count\">").append(varCount).append("</span></h2>\n");
			html.append(varCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>Name</th><th>Value</th></tr></thead>\n");
			html.append("<tbody>\n");
			// Variables sorted by name, values shown in full.
			project.getVariables().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> html.append("<tr><td><code>").append(DashboardStyle.esc(e.getKey())).append("</code></td><td>").append(DashboardStyle.esc(e.getValue())).append("</td></tr>\n"));
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, varCount);
			html.append("</section>\n");
		}

		// ========== EXECUTION VARIABLES ==========
		List<String> envProps = project.getEnvironmentProperties();
		if (envProps != null && !envProps.isEmpty()) {
			int envCount = envProps.size();
			// Suites are listed alphabetically under every variable, whether or not they set it.
			List<String> suiteNames = suiteParams.keySet().stream().sorted().toList();
			List<String> sortedProps = new ArrayList<>(envProps);
			sortedProps.sort(null);
			html.append("<section class=\"section\" id=\"sec-exec-vars\" data-theme=\"variables\">\n");
			html.append("<h2>Execution variables <span class=\"var-count\">").append(envCount).append("</span></h2>\n");
			// Accordion per variable: click to expand, shows all suites and their values
			html.append("<div id=\"env-accordion\" class=\"accordion\">\n");
			int ev = 1;
			for (String prop : sortedProps) {
				// Unique ids evc-1, evc-2 and so on link each header to its panel.
				String cid = "evc-" + ev++;
				int usedCount = 0;
				// Number of suites that define this parameter.
				for (Map<String, String> params : suiteParams.values()) {
					if (params.containsKey(prop)) usedCount++;
				}
				html.append("<div class=\"accordion-item\">\n");
				html.append("<div class=\"accordion-header\" data-target=\"").append(cid).append("\">");
				html.append("<code>").append(DashboardStyle.esc(prop)).append("</code>");
				html.append("<span class=\"accordion-count\">").append(usedCount).append(" suite").append(usedCount > 1 ? "s" : "").append("</span>");
				html.append("</div>\n");
				html.append("<div id=\"").append(cid).append("\" class=\"accordion-content\" style=\"display:none\">\n");
				html.append("<table class=\"envvar-detail\"><thead><tr><th>Suite</th><th>Value</th></tr></thead><tbody>\n");
				for (String sn : suiteNames) {
					Map<String, String> params = suiteParams.get(sn);
					// A suite without the parameter shows a dash.
					String val = params != null ? params.get(prop) : null;
					html.append("<tr><td>").append(DashboardStyle.esc(sn)).append("</td><td>");
					if (val != null) {
						html.append("<code>").append(DashboardStyle.esc(val)).append("</code>");
					} else {
						html.append("<span class=\"gauge-na\">-</span>");
					}
					html.append("</td></tr>\n");
				}
				html.append("</tbody></table>\n</div>\n</div>\n");
			}
			html.append("</div>\n");
			// JS for accordion toggle
			html.append("<script>\n");
			html.append("(function(){\n");
			// Clicking a header closes every panel, then reopens the clicked one only if it was
			// closed. At most one panel is open, and a second click on the same header closes it.
			html.append("var headers=document.querySelectorAll('#env-accordion .accordion-header');\n");
			html.append("for(var i=0;i<headers.length;i++){\n");
			html.append("  headers[i].addEventListener('click',(function(h){\n");
			html.append("    return function(){\n");
			html.append("      var t=document.getElementById(h.getAttribute('data-target'));\n");
			html.append("      var opening=t.style.display==='none';\n");
			html.append("      for(var j=0;j<headers.length;j++){\n");
			html.append("        var c=document.getElementById(headers[j].getAttribute('data-target'));\n");
			html.append("        c.style.display='none';headers[j].className='accordion-header';\n");
			html.append("      }\n");
			html.append("      if(opening){t.style.display='block';h.className='accordion-header accordion-open';}\n");
			html.append("    };\n");
			html.append("  })(headers[i]));\n");
			html.append("}\n");
			html.append("})();\n");
			html.append("</script>\n");
			html.append("</section>\n");
		}

		// ========== PASSWORDS ==========
		List<String> passwords = project.getPasswordNames();
		// Only the names returned by getPasswordNames are listed.
		if (passwords != null && !passwords.isEmpty()) {
			int pwdCount = passwords.size();
			html.append("<section class=\"section\" id=\"sec-passwords\" data-theme=\"variables\">\n");
			html.append("<h2>Passwords <span class=\"var-count\">").append(pwdCount).append("</span></h2>\n");
			html.append(pwdCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Name</th></tr></thead>\n");
			html.append("<tbody>\n");
			int pw = 1;
			for (String name : passwords) {
				html.append("<tr><td>").append(pw++).append("</td><td><code>").append(DashboardStyle.esc(name)).append("</code></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, pwdCount);
			html.append("</section>\n");
		}

		// ========== SUITE COVERAGE ==========
		if (!suiteScriptsPerSuite.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-suite-coverage\" data-theme=\"dependencies\">\n");
			html.append("<h2>Suite coverage</h2>\n");
			// The covered share uses the transitive suite sets over all scripts.
			html.append("<p class=\"section-hint\">Transitive coverage: direct scripts + all subscripts they call. Total unique covered: ")
				.append(stats.suiteCoveredScripts).append(" / ").append(stats.totalScripts)
				.append(" (").append(stats.totalScripts > 0 ? stats.suiteCoveredScripts * 100 / stats.totalScripts : 0).append("%)</p>\n");
			int scCount = suiteScriptsPerSuite.size();
			html.append(scCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>Suite</th><th>Direct</th><th>Transitive</th><th>Coverage</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			// Suites with the largest transitive set first.
			suiteScriptsPerSuite.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue().size(), a.getValue().size()))
				.forEach(e -> {
					int total2 = e.getValue().size();
					// The direct count is the suite's listed classes, or its source's classes when
					// it is a clone.
					int direct = suiteScriptsDirect.containsKey(e.getKey())
						? suiteScriptsDirect.get(e.getKey()).size() : 0;
					// Each suite's share of all project scripts: 30 of 120 shows 25%.
					int pct2 = stats.totalScripts > 0 ? total2 * 100 / stats.totalScripts : 0;
					html.append("<tr><td>").append(DashboardStyle.esc(e.getKey())).append("</td><td>").append(direct)
						.append("</td><td>").append(total2).append("</td><td>").append(pct2).append("%</td>")
						.append("<td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct2).append("%\"></div></td></tr>\n");
				});
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, scCount);
			html.append("</section>\n");
		}

		// ========== BUS FACTOR ==========
		if (stats.singleContributorTotal > 0) {
			// Share of all scripts counted as single-contributor by collectStats.
			int pctSingle = stats.totalScripts > 0 ? stats.singleContributorTotal * 100 / stats.totalScripts : 0;
			html.append("<section class=\"section\" id=\"sec-bus-factor\" data-theme=\"dependencies\">\n");
			html.append("<h2>Bus factor</h2>\n");
			html.append("<p class=\"section-hint\">Scripts where creator is also the last modifier (single contributor risk): <strong>")
				.append(stats.singleContributorTotal).append("</strong> / ").append(stats.totalScripts).append(" (").append(pctSingle).append("%)</p>\n");
			// Visual gauge
			html.append("<div class=\"coverage\">\n");
			html.append("<div class=\"coverage-bar-bg\"><div class=\"coverage-bar\" style=\"width:").append(pctSingle).append("%;background:linear-gradient(90deg,#f59e0b,#ef4444)\"></div></div>\n");
			html.append("</div>\n");
			// By author breakdown
			int bfCount = stats.singleContributorByAuthor.size();
			html.append(bfCount > 10 ? "<table class=\"collapsible collapsed\" style=\"margin-top:8px\">" : "<table style=\"margin-top:8px\">").append("\n");
			html.append("<thead><tr><th>Author</th><th>Sole scripts</th></tr></thead>\n");
			html.append("<tbody>\n");
			// Authors with the most sole scripts first.
			stats.singleContributorByAuthor.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.forEach(e -> {
					html.append("<tr><td>").append(DashboardStyle.esc(e.getKey())).append("</td><td>").append(e.getValue()).append("</td></tr>\n");
				});
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, bfCount);
			html.append("</section>\n");
		}

		// ========== MOST COMPLEX SCRIPTS ==========
		if (!stats.topComplexScripts.isEmpty()) {
			int cxCount = stats.topComplexScripts.size();
			// The first entry has the highest score and sets the bar scale.
			int cxMax = stats.topComplexScripts.get(0).actions;
			html.append("<section class=\"section\" id=\"sec-complex\" data-theme=\"rankings\">\n");
			html.append("<h2>Most complex scripts</h2>\n");
			html.append("<p class=\"section-hint\">Complexity = 40% actions + 30% subscript calls + 30% file size (normalized)</p>\n");
			html.append(cxCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Score</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int cx = 1;
			for (ScriptInfo si : stats.topComplexScripts) {
				int pct1 = cxMax > 0 ? si.actions * 100 / cxMax : 0;
				html.append("<tr><td>").append(cx++).append("</td><td>").append(DashboardStyle.esc(si.qualifiedName));
				appendTrackerDots(html, si.qualifiedName, tracker);
				html.append("</td><td>").append(si.actions)
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, cxCount);
			html.append("</section>\n");
		}

		// ========== DEPENDENCY CHAIN DEPTH ==========
		if (!stats.deepestChainScripts.isEmpty()) {
			int dcCount = stats.deepestChainScripts.size();
			html.append("<section class=\"section\" id=\"sec-dep-depth\" data-theme=\"dependencies\">\n");
			html.append("<h2>Dependency chain depth</h2>\n");
			html.append("<p class=\"section-hint\">Maximum call depth: <strong>").append(stats.maxDepth).append("</strong> levels. Scripts with deepest subscript call chains.</p>\n");
			html.append(dcCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Depth</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int dc = 1;
			for (ScriptInfo si : stats.deepestChainScripts) {
				// Bars are relative to the deepest chain.
				int pct1 = stats.maxDepth > 0 ? si.actions * 100 / stats.maxDepth : 0;
				html.append("<tr><td>").append(dc++).append("</td><td>").append(DashboardStyle.esc(si.qualifiedName));
				appendTrackerDots(html, si.qualifiedName, tracker);
				html.append("</td><td>").append(si.actions)
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, dcCount);
			html.append("</section>\n");
		}

		// ========== CROSS-SUITE OVERLAP ==========
		if (!crossSuiteOverlap.isEmpty()) {
			int csCount = crossSuiteOverlap.size();
			html.append("<section class=\"section\" id=\"sec-cross-overlap\" data-theme=\"dependencies\">\n");
			html.append("<h2>Cross-suite overlap <span class=\"var-count\">").append(csCount).append("</span></h2>\n");
			html.append("<p class=\"section-hint\">Scripts present in multiple suites (direct membership).</p>\n");
			html.append(csCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Suites</th></tr></thead>\n");
			html.append("<tbody>\n");
			int cs = 1;
			// Rows come pre-sorted by number of suites.
			for (String[] row : crossSuiteOverlap) {
				html.append("<tr><td>").append(cs++).append("</td><td>").append(DashboardStyle.esc(row[0]));
				appendTrackerDots(html, row[0], tracker);
				html.append("</td><td>").append(DashboardStyle.esc(row[1])).append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, csCount);
			html.append("</section>\n");
		}

		// ========== AGE DISTRIBUTION ==========
		String[] ageLabels = {"< 1 month", "1-6 months", "6-12 months", "1-2 years", "2+ years"};
		// Bars are relative to the largest age bucket.
		int ageMax = Arrays.stream(stats.ageDistribution).max().orElse(1);
		html.append("<section class=\"section\" id=\"sec-age-distribution\" data-theme=\"rankings\">\n");
		html.append("<h2>Script age distribution</h2>\n");
		html.append("<div class=\"dist\">\n");
		for (int d = 0; d < 5; d++) {
			int v = stats.ageDistribution[d];
			int pct1 = ageMax > 0 ? (v * 100 / ageMax) : 0;
			html.append("<div class=\"dist-row\">\n");
			html.append("<span class=\"dist-label\" style=\"width:80px\">").append(ageLabels[d]).append("</span>\n");
			html.append("<div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct1).append("%\"></div></div>\n");
			html.append("<span class=\"dist-val\">").append(v).append("</span>\n");
			html.append("</div>\n");
		}
		html.append("</div>\n</section>\n");

		// ========== CONTRIBUTOR COMMIT TIMELINE (git) ==========
		if (gitStats.available && !gitStats.authorDaily.isEmpty()) {
			// Rows are the authors with commits in the last 10 active days, keyed by email or
			// name, with one cell per day and a total column.
			html.append("<section class=\"section\" id=\"sec-contributor-leaderboard\" data-theme=\"activity\">\n");
			html.append("<h2>Contributor commit timeline <span class=\"var-count\">")
				.append(gitStats.activeWeek).append(" active this week / ")
				.append(gitStats.activeMonth).append(" this month</span></h2>\n");
			html.append("<p class=\"section-hint\">Commits per contributor over the last ")
				.append(gitStats.activityDays.size()).append(" active days.</p>\n");
			html.append("<div class=\"heatmap-wrap\">\n");
			// Header: one cell per active day + a trailing total-per-author column
			html.append("<div class=\"hm-row\">\n<div class=\"hm-label\" style=\"width:150px\"></div>\n");
			for (String d : gitStats.activityDays) {
				html.append("<div class=\"hm-hdr\">").append(DashboardStyle.esc(d)).append("</div>\n");
			}
			html.append("<div class=\"hm-hdr\" style=\"flex:0 0 auto;min-width:34px;font-weight:600\">Σ</div>\n");
			html.append("</div>\n");
			// Same cell-level formula as the activity heatmap, scaled to the largest author-day
			// count.
			int mxDaily = Math.max(1, gitStats.authorDailyMax);
			final long nowTl = System.currentTimeMillis();
			for (var e : gitStats.authorDaily.entrySet()) {
				AuthorActivity aa = gitStats.authorActivity.get(e.getKey());
				// The tooltip adds how long ago the author last committed.
				String lastTip = (aa != null && aa.lastMillis > 0) ? " — last " + relativeDays(nowTl - aa.lastMillis) : "";
				html.append("<div class=\"hm-row\">\n<div class=\"hm-label\" style=\"width:150px;text-align:left\" title=\"")
					.append(DashboardStyle.esc(e.getKey() + lastTip)).append("\">");
				// The email key is the identity, and the git name is the fallback display name.
				appendContributor(html, users, e.getKey(), aa != null && aa.name != null ? aa.name : e.getKey());
				html.append("</div>\n");
				int tot = 0;
				for (int v : e.getValue()) {
					tot += v;
					// With a maximum of 6 commits in a day, 1–2 commits give level 1, 3–4 level 2
					// and 5–6 level 3.
					int level = v == 0 ? 0 : Math.min(4, 1 + (v - 1) * 3 / mxDaily);
					html.append("<div class=\"hm-cell lv-").append(level).append("\" title=\"").append(v).append(" commit(s)\"></div>\n");
				}
				html.append("<div class=\"hm-hdr\" style=\"flex:0 0 auto;min-width:34px;font-weight:600\">").append(tot).append("</div>\n");
				html.append("</div>\n");
			}
			html.append("</div>\n</section>\n");
		}

		// ========== CONTRIBUTORS ACTIVITY ==========
		if (!stats.contributorLastActive.isEmpty()) {
			// Status comes from the last modification date: under 90 days "active", under 365
			// "recent", older "inactive".
			long nowMs = System.currentTimeMillis();
			long THREE_MONTHS = 90L * 86400000L;
			long TWELVE_MONTHS = 365L * 86400000L;
			List<String[]> activeContribs = new ArrayList<>();
			SimpleDateFormat actFmt = new SimpleDateFormat("yyyy-MM-dd");
			// Most recently active first.
			stats.contributorLastActive.entrySet().stream()
				.sorted((a, b) -> b.getValue().compareTo(a.getValue()))
				.forEach(e -> {
					long age = nowMs - e.getValue().getTime();
					String status = age < THREE_MONTHS ? "active" : age < TWELVE_MONTHS ? "recent" : "inactive";
					activeContribs.add(new String[]{e.getKey(), status, actFmt.format(e.getValue())});
				});
			int actCount = activeContribs.size();
			html.append("<section class=\"section\" id=\"sec-contributors-activity\" data-theme=\"activity\">\n");
			html.append("<h2>Contributors activity</h2>\n");
			html.append(actCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>Contributor</th><th>Status</th><th>Last active</th></tr></thead>\n");
			html.append("<tbody>\n");
			for (String[] row : activeContribs) {
				String color = "active".equals(row[1]) ? "var(--accent2)" : "recent".equals(row[1]) ? "#f0a030" : "var(--text2)";
				html.append("<tr><td>"); appendContributor(html, users, row[0], row[0]); html.append("</td>")
					.append("<td><span style=\"color:").append(color).append("\">&#9679; ").append(row[1]).append("</span></td>")
					.append("<td>").append(row[2]).append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, actCount);
			html.append("</section>\n");
		}

		// ========== TEAM (users × git × authorship) ==========
		if (users != null && users.length > 0) {
			// Git activity indexed by lowercased, trimmed email, so project users match regardless
			// of case.
			Map<String, AuthorActivity> gitByEmail = new HashMap<>();
			for (var e : gitStats.authorActivity.entrySet()) {
				if (e.getKey() != null) gitByEmail.put(e.getKey().trim().toLowerCase(), e.getValue());
			}
			List<String[]> rows = new ArrayList<>();
			for (ProjectUser u : users) {
				// Git data is joined on the user's email.
				AuthorActivity git = u.getEmail() != null ? gitByEmail.get(u.getEmail().trim().toLowerCase()) : null;
				// Authorship is looked up by user name first, then by each system account name
				// until one matches.
				AuthorInfo created = stats.byAuthor.get(u.getName());
				AuthorInfo modified = stats.byModifier.get(u.getName());
				for (String account : u.getSystemNames()) {
					if (created == null) created = stats.byAuthor.get(account);
					if (modified == null) modified = stats.byModifier.get(account);
				}
				int cTotal = git != null ? git.total : 0;
				int c30 = git != null ? git.month : 0;
				int lines = git != null ? git.lines : 0;
				int cre = created != null ? created.scriptCount : 0;
				int mod = modified != null ? modified.scriptCount : 0;
				// Users with no commits and no created or modified scripts are left out.
				if (cTotal == 0 && cre == 0 && mod == 0) continue;
				// Row: [display name, email, picture, commits in 30 days, total commits, lines
				// changed, scripts created, scripts modified]. The name falls back to the email,
				// then to "?".
				rows.add(new String[]{u.getName() != null && !u.getName().isBlank() ? u.getName() : (u.getEmail() != null ? u.getEmail() : "?"),
					u.getEmail() != null ? u.getEmail() : "", u.getPicBase64() != null ? u.getPicBase64() : "",
					String.valueOf(c30), String.valueOf(cTotal), String.valueOf(lines), String.valueOf(cre), String.valueOf(mod)});
			}
			if (!rows.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-team\" data-theme=\"activity\">\n");
				html.append("<h2>Team <span class=\"var-count\">").append(rows.size()).append("</span></h2>\n");
				html.append("<p class=\"section-hint\">Agilitest users joined with their git commits and script authorship (matched by email / name).</p>\n");
				html.append("<table class=\"tbl\">\n<thead><tr><th>Member</th><th>Commits 30d</th><th>Commits total</th>")
					.append("<th>Lines</th><th>Scripts created</th><th>Scripts modified</th></tr></thead>\n<tbody>\n");
				for (String[] r : rows) {
					html.append("<tr><td><span class=\"contrib\">");
					DashboardStyle.appendAvatar(html, !r[2].isEmpty() ? r[2] : null, r[0]);
					html.append("<span>").append(DashboardStyle.esc(r[0]));
					if (!r[1].isEmpty()) html.append(" <small style=\"color:var(--text2)\">").append(DashboardStyle.esc(r[1])).append("</small>");
					html.append("</span></span></td>");
					html.append("<td style=\"text-align:right\">").append(r[3]).append("</td>");
					html.append("<td style=\"text-align:right\">").append(r[4]).append("</td>");
					html.append("<td style=\"text-align:right\">").append(r[5]).append("</td>");
					html.append("<td style=\"text-align:right\">").append(r[6]).append("</td>");
					html.append("<td style=\"text-align:right\">").append(r[7]).append("</td>");
					html.append("</tr>\n");
				}
				html.append("</tbody>\n</table>\n</section>\n");
			}
		}

		// ========== DEPENDENCY GRAPH ==========
		// Count in/out degree per node
		{
			// Degree counts both directions: the caller's out-degree from its set size, plus one
			// per incoming call. The TreeMap makes equally connected scripts rank alphabetically.
			Map<String, Integer> degree = new TreeMap<>();
			Map<String, Set<String>> inEdges = new HashMap<>();
			for (var e : callGraph.entrySet()) {
				degree.merge(e.getKey(), e.getValue().size(), Integer::sum);
				for (String callee : e.getValue()) {
					degree.merge(callee, 1, Integer::sum);
					inEdges.computeIfAbsent(callee, k -> new HashSet<>()).add(e.getKey());
				}
			}
			// The 12 most connected scripts.
			List<String> topNodes = degree.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.limit(12)
				.map(Map.Entry::getKey)
				.toList();
			// The graph is drawn only with at least 3 nodes.
			if (topNodes.size() >= 3) {
				Set<String> topSet = new HashSet<>(topNodes);
				int n = topNodes.size();
				// Nodes sit on a circle of radius 150 around (250, 180), starting at the top and
				// going clockwise. With 4 nodes they land at (250, 30), (400, 180), (250, 330) and
				// (100, 180).
				int cx = 250, cy = 180, r = 150;
				html.append("<section class=\"section\" id=\"sec-dep-graph\" data-theme=\"dependencies\">\n");
				html.append("<h2>Dependency graph</h2>\n");
				html.append("<p class=\"section-hint\">Top ").append(n).append(" most connected scripts. Arrows show call direction.</p>\n");
				html.append("<svg class=\"dep-graph\" viewBox=\"0 0 500 360\">\n");
				// Arrowhead markers
				html.append("<defs><marker id=\"arrowhead\" markerWidth=\"6\" markerHeight=\"4\" refX=\"6\" refY=\"2\" orient=\"auto\">");
				html.append("<polygon points=\"0 0, 6 2, 0 4\" fill=\"var(--accent)\" opacity=\"0.5\"/></marker></defs>\n");
				// Edges (with arrows)
				for (int i = 0; i < n; i++) {
					Set<String> callees = callGraph.get(topNodes.get(i));
					if (callees == null) continue;
					double ai = 2 * Math.PI * i / n - Math.PI / 2;
					int x1 = (int)(cx + r * Math.cos(ai)), y1 = (int)(cy + r * Math.sin(ai));
					for (String callee : callees) {
						// Only calls between two displayed nodes are drawn.
						int j = topNodes.indexOf(callee);
						if (j < 0) continue;
						double aj = 2 * Math.PI * j / n - Math.PI / 2;
						int x2 = (int)(cx + r * Math.cos(aj)), y2 = (int)(cy + r * Math.sin(aj));
						// Curved edge via quadratic bezier through offset control point
						int mx = (x1 + x2) / 2 + (int)((y2 - y1) * 0.15);
						int my = (y1 + y2) / 2 - (int)((x2 - x1) * 0.15);
						// The control point is the chord's midpoint shifted sideways by 15% of the
						// chord, so A→B and B→A curve to opposite sides instead of overlapping.
						html.append("<path d=\"M").append(x1).append(",").append(y1)
							.append(" Q").append(mx).append(",").append(my)
							.append(" ").append(x2).append(",").append(y2)
							.append("\" fill=\"none\" stroke=\"var(--accent)\" stroke-opacity=\"0.3\" marker-end=\"url(#arrowhead)\"/>\n");
					}
				}
				// Nodes
				for (int i = 0; i < n; i++) {
					double ai = 2 * Math.PI * i / n - Math.PI / 2;
					int x = (int)(cx + r * Math.cos(ai)), y = (int)(cy + r * Math.sin(ai));
					int deg = degree.getOrDefault(topNodes.get(i), 0);
					// Node radius is 3 plus the degree, capped at 8.
					int nr = Math.min(8, 3 + deg);
					html.append("<circle cx=\"").append(x).append("\" cy=\"").append(y).append("\" r=\"").append(nr).append("\" fill=\"var(--accent)\"/>\n");
					// Label
					String label = topNodes.get(i);
					// Labels show only the part after the last dot.
					int dot = label.lastIndexOf('.');
					if (dot >= 0) label = label.substring(dot + 1);
					// Labels longer than 16 characters are cut to 14 plus "..".
					if (label.length() > 16) label = label.substring(0, 14) + "..";
					// Labels sit to the left of nodes on the left half and to the right on the
					// right half.
					int lx = x + (x < cx ? -5 : 5);
					String anchor = x < cx ? "end" : "start";
					// Nodes within 20 units of the vertical axis get centred labels.
					if (Math.abs(x - cx) < 20) { anchor = "middle"; lx = x; }
					html.append("<text x=\"").append(lx).append("\" y=\"").append(y - nr - 3)
						.append("\" text-anchor=\"").append(anchor).append("\" fill=\"var(--text2)\" font-size=\"7\">")
						.append(DashboardStyle.esc(label)).append("</text>\n");
				}
				html.append("</svg>\n</section>\n");
			}
		}

		// ========== UNUSED VARIABLES ==========
		if (!unusedVars.isEmpty()) {
			int uvCount = unusedVars.size();
			html.append("<section class=\"section\" id=\"sec-unused-vars\" data-theme=\"quality\">\n");
			html.append("<h2>Potentially unused variables <span class=\"var-count\">").append(uvCount).append("</span></h2>\n");
			html.append("<p class=\"section-hint\">Variable names not found in any .ats script file.</p>\n");
			html.append(uvCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Variable</th><th>Value</th></tr></thead>\n");
			html.append("<tbody>\n");
			int uv = 1;
			for (String name : unusedVars) {
				html.append("<tr><td>").append(uv++).append("</td><td><code>").append(DashboardStyle.esc(name)).append("</code></td>");
				// Values come from the project map; getOrDefault covers a name that is missing
				// there.
				html.append("<td>").append(DashboardStyle.esc(project.getVariables().getOrDefault(name, ""))).append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, uvCount);
			html.append("</section>\n");
		}

		// ========== TRACKER SECTIONS (only if tracker available) ==========
		if (tracker.available) {
			// Tracker header summary
			html.append("<section class=\"section tracker-header\" id=\"sec-tracker-header\" data-theme=\"execution\">\n");
			// The counts are executions and individual test runs.
			html.append("<h2>Tracker <span class=\"var-count\">").append(tracker.totalExecutions).append(" executions / ").append(tracker.totalTests).append(" test runs</span></h2>\n");
			html.append("<p class=\"section-hint\">Cross-reference data from the execution tracker API.</p>\n");
			html.append("</section>\n");

			// Execution timeline
			if (!tracker.executions.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-exec-timeline\" data-theme=\"execution\">\n");
				html.append("<h2>Execution timeline</h2>\n");
				html.append("<p class=\"section-hint\">History of test executions from the tracker.</p>\n");
				int exCount = tracker.executions.size();
				html.append(exCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Date</th><th>Status</th><th>Host</th><th>Duration</th></tr></thead>\n");
				html.append("<tbody>\n");
				int exIdx = 1;
				for (TrackerExecution ex : tracker.executions) {
					// "complete" executions get a pass badge. Any other status is shown escaped
					// with a neutral badge.
					String statusBadge = "complete".equals(ex.status)
						? "<span class=\"tracker-badge tracker-pass\">complete</span>"
						: "<span class=\"tracker-badge tracker-cancel\">" + DashboardStyle.esc(ex.status) + "</span>";
					// First 19 characters with the T replaced by a space.
					String dateStr = ex.started.length() > 19 ? ex.started.substring(0, 19).replace('T', ' ') : ex.started;
					// A zero duration shows a dash.
					String durationStr = ex.duration > 0 ? DashboardStyle.formatDuration(ex.duration) : "-";
					html.append("<tr><td>").append(exIdx++).append("</td><td>").append(DashboardStyle.esc(dateStr))
						.append("</td><td>").append(statusBadge)
						.append("</td><td>").append(DashboardStyle.esc(ex.host))
						.append("</td><td>").append(durationStr).append("</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, exCount);
				html.append("</section>\n");
			}

			// --- Execution duration per script ---
			if (!tracker.scriptDurations.isEmpty()) {
				List<Map.Entry<String, int[]>> durSorted = new ArrayList<>(tracker.scriptDurations.entrySet());
				// Sorted by average duration (integer division), slowest first.
				durSorted.sort((a, b) -> {
					int avgA = a.getValue()[1] > 0 ? a.getValue()[0] / a.getValue()[1] : 0;
					int avgB = b.getValue()[1] > 0 ? b.getValue()[0] / b.getValue()[1] : 0;
					return Integer.compare(avgB, avgA);
				});
				// The slowest average scales the bars and is floored at 1.
				int durMax = durSorted.isEmpty() ? 1 : (durSorted.get(0).getValue()[1] > 0
					? durSorted.get(0).getValue()[0] / durSorted.get(0).getValue()[1] : 1);
				if (durMax == 0) durMax = 1;
				int totalDur = 0, totalRuns = 0;
				// The global average is taken over all counted runs, not as an average of
				// averages.
				for (int[] v : tracker.scriptDurations.values()) { totalDur += v[0]; totalRuns += v[1]; }
				int globalAvg = totalRuns > 0 ? totalDur / totalRuns : 0;
				// The table shows at most 15 rows.
				int drCount = Math.min(15, durSorted.size());
				html.append("<section class=\"section\" id=\"sec-exec-duration\" data-theme=\"execution\">\n");
				html.append("<h2>Execution duration <span class=\"var-count\">").append(tracker.scriptDurations.size()).append(" scripts</span></h2>\n");
				html.append("<p class=\"section-hint\">Average execution time per script. Global average: <strong>").append(DashboardStyle.formatDuration(globalAvg)).append("</strong> (").append(totalRuns).append(" runs)</p>\n");
				html.append(drCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Avg duration</th><th>Runs</th><th></th></tr></thead>\n");
				html.append("<tbody>\n");
				int drIdx = 1;
				for (Map.Entry<String, int[]> entry : durSorted) {
					if (drIdx > 15) break;
					int avg = entry.getValue()[1] > 0 ? entry.getValue()[0] / entry.getValue()[1] : 0;
					int runs = entry.getValue()[1];
					int pct1 = durMax > 0 ? avg * 100 / durMax : 0;
					html.append("<tr><td>").append(drIdx++).append("</td><td>").append(DashboardStyle.esc(entry.getKey()));
					appendTrackerDots(html, entry.getKey(), tracker);
					html.append("</td><td>").append(DashboardStyle.formatDuration(avg)).append("</td><td>").append(runs)
						.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, drCount);
				html.append("</section>\n");
			}

			// --- Executed scripts with duration curves ---
			if (!tracker.scriptDurationHistory.isEmpty()) {
				List<Map.Entry<String, List<Integer>>> histSorted = new ArrayList<>(tracker.scriptDurationHistory.entrySet());
				// Alphabetical by script name.
				histSorted.sort(Map.Entry.comparingByKey());
				int histCount = histSorted.size();
				html.append("<section class=\"section\" id=\"sec-executed\" data-theme=\"execution\">\n");
				html.append("<h2>Executed scripts <span class=\"var-count\">").append(histCount).append(" scripts</span></h2>\n");
				html.append("<p class=\"section-hint\">All scripts executed through the tracker with their duration curve over time.</p>\n");
				html.append(histCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Runs</th><th>Last</th><th>Avg</th><th>Duration trend</th></tr></thead>\n");
				html.append("<tbody>\n");
				int hIdx = 1;
				for (Map.Entry<String, List<Integer>> entry : histSorted) {
					List<Integer> hist = entry.getValue();
					int runs = hist.size();
					// Every history list holds at least one entry, because it is created by the
					// add that fills it.
					int last = hist.get(hist.size() - 1);
					int sum = 0;
					for (int d : hist) sum += d;
					int avg = runs > 0 ? sum / runs : 0;
					html.append("<tr><td>").append(hIdx++).append("</td><td>").append(DashboardStyle.esc(entry.getKey()));
					appendTrackerDots(html, entry.getKey(), tracker);
					html.append("</td><td>").append(runs)
						.append("</td><td>").append(DashboardStyle.formatDuration(last))
						.append("</td><td>").append(DashboardStyle.formatDuration(avg))
						.append("</td><td>");
					// Inline SVG sparkline with gradient + average line
					if (runs >= 2) {
						// The sparkline needs at least two runs; a single run shows its duration
						// as text.
						int svgW = 120, svgH = 24;
						// Floored at 1 so an all-zero history doesn't divide by zero.
						int maxD = hist.stream().mapToInt(Integer::intValue).max().orElse(1);
						if (maxD == 0) maxD = 1;
						html.append("<svg class=\"sparkline\" viewBox=\"0 0 ").append(svgW).append(" ").append(svgH).append("\">");
						// Average dashed line
						int avgY = svgH - (avg * (svgH - 4) / maxD) - 2;
						// y maps the maximum to 2 and zero to 22 inside the 24-unit height: with a
						// maximum of 100, a value of 50 is drawn at 24 − 10 − 2 = 12.
						html.append("<line x1=\"0\" y1=\"").append(avgY).append("\" x2=\"").append(svgW)
							.append("\" y2=\"").append(avgY).append("\" stroke=\"var(--text2)\" stroke-opacity=\"0.3\" stroke-dasharray=\"3,3\"/>");
						// Gradient fill area
						html.append("<polyline fill=\"url(#sparkGrad)\" stroke=\"none\" points=\"0,").append(svgH).append(" ");
						// The area fill starts and ends on the bottom edge, with the points spread
						// evenly across the 120-unit width.
						for (int p = 0; p < runs; p++) {
							// With 5 runs, points sit at x = 0, 30, 60, 90 and 120.
							int x = runs > 1 ? (p * svgW / (runs - 1)) : svgW / 2;
							int y = svgH - (hist.get(p) * (svgH - 4) / maxD) - 2;
							html.append(x).append(",").append(y).append(" ");
						}
						html.append(svgW).append(",").append(svgH).append("\"/>");
						// Line on top
						html.append("<polyline fill=\"none\" stroke=\"var(--accent)\" stroke-width=\"1.5\" points=\"");
						for (int p = 0; p < runs; p++) {
							int x = runs > 1 ? (p * svgW / (runs - 1)) : svgW / 2;
							int y = svgH - (hist.get(p) * (svgH - 4) / maxD) - 2;
							html.append(x).append(",").append(y).append(" ");
						}
						html.append("\"/>");
						// Last point dot
						int lastX = svgW;
						// The last run is the rightmost point.
						int lastY = svgH - (last * (svgH - 4) / maxD) - 2;
						html.append("<circle cx=\"").append(lastX).append("\" cy=\"").append(lastY)
							.append("\" r=\"2\" fill=\"var(--accent)\"/>");
						html.append("</svg>");
					} else {
						html.append(DashboardStyle.formatDuration(last));
					}
					html.append("</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, histCount);
				html.append("</section>\n");
			}

			// --- Pass/Fail rate ---
			if (!tracker.scriptResults.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-passfail\" data-theme=\"execution\">\n");
				html.append("<h2>Pass / Fail rate <span class=\"var-count\">").append(tracker.scriptResults.size()).append(" scripts</span></h2>\n");
				html.append("<p class=\"section-hint\">Success rate of each script across all tracked executions.</p>\n");
				// Sort by total runs desc
				List<Map.Entry<String, int[]>> sorted = new ArrayList<>(tracker.scriptResults.entrySet());
				// Most runs first.
				sorted.sort((a, b) -> {
					int totalA = a.getValue()[0] + a.getValue()[1] + a.getValue()[2];
					int totalB = b.getValue()[0] + b.getValue()[1] + b.getValue()[2];
					return Integer.compare(totalB, totalA);
				});
				int prCount = sorted.size();
				html.append(prCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Runs</th><th>Passed</th><th>Failed</th><th>Health</th></tr></thead>\n");
				html.append("<tbody>\n");
				int prIdx = 1;
				for (Map.Entry<String, int[]> entry : sorted) {
					int[] c = entry.getValue();
					int total1 = c[0] + c[1] + c[2];
					// Health is passes over all runs, other outcomes included.
					int pct1 = total1 > 0 ? c[0] * 100 / total1 : 0;
					String cls = pct1 >= 80 ? "gauge-green" : pct1 >= 50 ? "gauge-yellow" : "gauge-red";
					html.append("<tr><td>").append(prIdx++).append("</td><td><code>").append(DashboardStyle.esc(entry.getKey())).append("</code></td><td>").append(total1)
						.append("</td><td class=\"pass-cell\">").append(c[0])
						.append("</td><td class=\"fail-cell\">").append(c[1] > 0 ? c[1] : "")
						.append("</td><td><div class=\"gauge\"><div class=\"gauge-bar ").append(cls).append("\" style=\"width:").append(pct1).append("%\"></div>")
						.append("<span class=\"gauge-lbl\">").append(pct1).append("%</span></div></td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, prCount);
				html.append("</section>\n");
			}

			// --- Flaky scripts ---
			if (!tracker.flakyScripts.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-flaky\" data-theme=\"execution\">\n");
				html.append("<h2>Flaky scripts <span class=\"var-count\">").append(tracker.flakyScripts.size()).append("</span></h2>\n");
				html.append("<p class=\"section-hint\">Scripts with inconsistent results (both passed and failed across runs).</p>\n");
				int fkCount = tracker.flakyScripts.size();
				html.append(fkCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Passed</th><th>Failed</th><th>Flakiness</th><th></th></tr></thead>\n");
				html.append("<tbody>\n");
				int fkIdx = 1;
				for (Map.Entry<String, int[]> entry : tracker.flakyScripts) {
					int[] c = entry.getValue();
					int total1 = c[0] + c[1] + c[2];
					// Flakiness is failures over all runs.
					int flakePct = total1 > 0 ? c[1] * 100 / total1 : 0;
					html.append("<tr><td>").append(fkIdx++).append("</td><td><code>").append(DashboardStyle.esc(entry.getKey())).append("</code></td>")
						.append("<td class=\"pass-cell\">").append(c[0]).append("</td>")
						.append("<td class=\"fail-cell\">").append(c[1]).append("</td>")
						.append("<td>").append(flakePct).append("%</td>")
						.append("<td><div class=\"coverage-bar-bg\" style=\"width:80px\"><div class=\"coverage-bar\" style=\"width:")
						.append(flakePct).append("%;background:var(--accent3)\"></div></div></td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, fkCount);
				html.append("</section>\n");
			}

			// --- Last execution status ---
			if (!tracker.lastExecPerScript.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-last-status\" data-theme=\"execution\">\n");
				html.append("<h2>Last execution status <span class=\"var-count\">").append(tracker.lastExecPerScript.size()).append(" scripts</span></h2>\n");
				html.append("<p class=\"section-hint\">Most recent result for each script from the tracker.</p>\n");
				// Sort: failed first, then others, then passed
				List<Map.Entry<String, String[]>> lastSorted = new ArrayList<>(tracker.lastExecPerScript.entrySet());
				// Failed first, then other statuses, then passed, alphabetical within each group.
				lastSorted.sort((a, b) -> {
					int oa = "failed".equals(a.getValue()[0]) ? 0 : "passed".equals(a.getValue()[0]) ? 2 : 1;
					int ob = "failed".equals(b.getValue()[0]) ? 0 : "passed".equals(b.getValue()[0]) ? 2 : 1;
					if (oa != ob) return Integer.compare(oa, ob);
					return a.getKey().compareTo(b.getKey());
				});
				int lsCount = lastSorted.size();
				html.append(lsCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Status</th><th>Date</th></tr></thead>\n");
				html.append("<tbody>\n");
				int lsIdx = 1;
				for (Map.Entry<String, String[]> entry : lastSorted) {
					String st = entry.getValue()[0];
					String badge;
					if ("passed".equals(st)) badge = "<span class=\"tracker-badge tracker-pass\">passed</span>";
					else if ("failed".equals(st)) badge = "<span class=\"tracker-badge tracker-fail\">failed</span>";
					else badge = "<span class=\"tracker-badge tracker-cancel\">" + DashboardStyle.esc(st) + "</span>";
					String dateStr = entry.getValue()[1];
					if (dateStr.length() > 19) dateStr = dateStr.substring(0, 19).replace('T', ' ');
					html.append("<tr><td>").append(lsIdx++).append("</td><td><code>").append(DashboardStyle.esc(entry.getKey())).append("</code></td>")
						.append("<td>").append(badge).append("</td>")
						.append("<td>").append(DashboardStyle.esc(dateStr)).append("</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, lsCount);
				html.append("</section>\n");
			}

			// --- Never executed ---
			if (!tracker.neverExecuted.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-never-executed\" data-theme=\"execution\">\n");
				html.append("<h2>Never executed <span class=\"var-count\">").append(tracker.neverExecuted.size()).append(" / ").append(stats.totalScripts).append("</span></h2>\n");
				html.append("<p class=\"section-hint\">Scripts that exist in the project but have never been run through the tracker.</p>\n");
				int neCount = tracker.neverExecuted.size();
				html.append(neCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th></tr></thead>\n");
				html.append("<tbody>\n");
				int neIdx = 1;
				for (String name : tracker.neverExecuted) {
					html.append("<tr><td>").append(neIdx++).append("</td><td><code>").append(DashboardStyle.esc(name)).append("</code></td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, neCount);
				html.append("</section>\n");
			}

			// --- Broken tests by owner & Top fixers (joins tracker × authorship) ---
			{
				// A script is broken when its latest run failed. It counts as recovered when its
				// two newest statuses are passed then failed.
				Map<String, Integer> brokenByUser = new LinkedHashMap<>();
				Map<String, Integer> fixedByUser = new LinkedHashMap<>();
				for (AtsScript s : scripts) {
					String qn = s.getQualifiedName();
					String[] last = tracker.lastExecPerScript.get(qn);
					List<String> l3 = tracker.last3Statuses.get(qn); // newest first
					boolean broken = last != null && "failed".equals(last[0]);
					// last3Statuses is newest first, so index 0 is the latest run and index 1 the
					// one before.
					boolean fixed = l3 != null && l3.size() >= 2
						&& "passed".equals(l3.get(0)) && "failed".equals(l3.get(1));
					if (!broken && !fixed) continue;
					// responsible = last modifier, falling back to creator
					String who = parseModifiedBy(s.getModifiedBy(), project)[0];
					// Each script is credited to its last modifier, or to its author when there is
					// none. Scripts with neither are skipped.
					if (who == null || who.isBlank()) who = s.getAuthor();
					if (who == null || who.isBlank()) continue;
					if (broken) brokenByUser.merge(who, 1, Integer::sum);
					if (fixed) fixedByUser.merge(who, 1, Integer::sum);
				}
				// appendUserScoreTable writes nothing for an empty map, so each table appears only
				// when someone has a count.
				appendUserScoreTable(html, users, "sec-broken-owners", "Broken tests by owner",
					"Currently-failing tests grouped by the script's last modifier.", brokenByUser);
				appendUserScoreTable(html, users, "sec-fixers", "Top fixers",
					"Tests recovered (red → green on the latest runs), credited to the script's last modifier.", fixedByUser);
			}
		}

		// ========== GAMIFICATION ==========
		appendGamificationSections(html, project, stats, tracker, scripts, users, suiteScriptsPerSuite);

		// ========== CORRELATION (automation × tracker × hist.log) ==========
		appendCorrelationSections(html, stats, tracker, editorStats, callGraph, scripts);

		// ========== JS: TOC + Theme toggle + TOC search ==========
		html.append("<script>\n");
		// Runs at the end of the body, once all sections exist. It builds the sidebar, the search
		// box and the theme toggle, then groups section links by data-theme.
		html.append("(function(){\n");
		// TOC container (injected before body content)
		html.append("var nav=document.createElement('nav');nav.className='toc';\n");
		// Header inside nav
		html.append("var hd=document.createElement('div');hd.className='toc-header';\n");
		html.append("hd.innerHTML='<div class=\"toc-titles\"><div class=\"toc-title\"><span class=\"toc-ats\">ATS</span> / <span class=\"toc-dash\">DASHBOARD</span></div>")
			.append("<div class=\"toc-sub\">").append(DashboardStyle.esc(project.getName().toUpperCase())).append(" &middot; ").append(stats.totalScripts).append(" SCRIPTS</div></div>';\n");
		html.append("nav.appendChild(hd);\n");
		// Search
		html.append("var sb=document.createElement('input');sb.type='text';sb.placeholder='Search...';sb.className='toc-search';\n");
		// Hides sidebar links whose text doesn't contain the query, ignoring case. links is
		// declared further down with var; the declaration is hoisted and the array is filled
		// before any input can happen.
		html.append("sb.addEventListener('input',function(){var q=this.value.toLowerCase();links.forEach(function(l){l.a.style.display=l.a.textContent.toLowerCase().includes(q)?'':'none';});});\n");
		html.append("nav.appendChild(sb);\n");
		// Theme toggle in header
		html.append("var tb=document.createElement('button');tb.className='theme-toggle';tb.textContent='\\u263C';\n");
		// The theme choice is stored under the localStorage key "ats-theme" and reapplied on load.
		html.append("tb.onclick=function(){document.body.classList.toggle('light');localStorage.setItem('ats-theme',document.body.classList.contains('light')?'light':'dark');};\n");
		html.append("hd.appendChild(tb);\n");
		html.append("if(localStorage.getItem('ats-theme')==='light')document.body.classList.add('light');\n");
		// Collect sections + build grouped sidebar
		html.append("var links=[];\n");
		// Sidebar group order and labels. Sections whose theme isn't listed get no group, so their
		// links are not shown.
		html.append("var THEME_ORDER=['overview','gamification','activity','content','rankings','organization','dependencies','quality','correlations','variables','execution'];\n");
		html.append("var THEME_LABELS={overview:'Overview',gamification:'Gamification',activity:'Activity \\u2014 git & editor',content:'Script content',rankings:'Script rankings',organization:'Organization',dependencies:'Dependencies & coverage',quality:'Quality & issues',correlations:'Correlations',variables:'Variables & secrets',execution:'Execution (tracker)'};\n");
		html.append("var groups={};\n");
		html.append("document.querySelectorAll('.section[data-theme]').forEach(function(sec){\n");
		html.append("  var theme=sec.getAttribute('data-theme');var id=sec.id;if(!id)return;\n");
		html.append("  var h2=sec.querySelector('h2');var label;\n");
		// The link label is the h2 text with every span removed, so counts in var-count badges
		// don't appear. A section without an h2 is labelled "Summary".
		html.append("  if(h2){var t=h2.cloneNode(true);t.querySelectorAll('span').forEach(function(s){s.remove();});label=t.textContent.trim();}else{label='Summary';}\n");
		html.append("  var a=document.createElement('a');a.href='#'+id;a.className='toc-item';a.textContent=label;\n");
		html.append("  (groups[theme]=groups[theme]||[]).push({a:a,el:sec});links.push({a:a,el:sec});\n");
		html.append("});\n");
		// Render grouped sidebar
		html.append("THEME_ORDER.forEach(function(theme){\n");
		html.append("  var items=groups[theme];if(!items||!items.length)return;\n");
		html.append("  var gh=document.createElement('div');gh.className='toc-group';gh.textContent=THEME_LABELS[theme]||theme;nav.appendChild(gh);\n");
		html.append("  items.forEach(function(it){nav.appendChild(it.a);});\n");
		html.append("});\n");
		// The nav is inserted as the body's first child.
		html.append("document.body.insertBefore(nav,document.body.firstChild);\n");
		// Scroll spy
		html.append("var cur=null;\n");
		html.append("window.addEventListener('scroll',function(){\n");
		// Scroll spy: the last section whose top lies at or above 60 px below the viewport top
		// becomes the current one.
		html.append("  var st=window.scrollY+60;\n");
		html.append("  for(var i=links.length-1;i>=0;i--){\n");
		// The loop walks from the bottom, so the first match is the lowest section already
		// reached.
		html.append("    if(links[i].el.offsetTop<=st){if(cur)cur.style.borderLeftColor='transparent';cur=links[i].a;cur.style.borderLeftColor='var(--accent)';cur.style.color='var(--accent)';return;}\n");
		html.append("  }\n");
		html.append("});\n");
		html.append("})();\n");
		html.append("</script>\n");

		html.append("<footer>Generated by ATS ProjectDashboard</footer>\n");
		html.append("</body>\n</html>");

		return html.toString();
	}

	/** Mini tracker indicator: last run results as colored dots. */
	static void appendTrackerDots(StringBuilder html, String scriptName, TrackerStats tracker) {
		// Nothing is written without tracker data or without results for the script. Otherwise up
		// to three dots are drawn, newest first.
		if (!tracker.available) return;
		List<String> statuses = tracker.last3Statuses.get(scriptName);
		if (statuses == null || statuses.isEmpty()) return;
		html.append("<span class=\"tracker-dots\" title=\"Last ").append(statuses.size()).append(" runs\">");
		for (String s : statuses) {
			String cls = switch (s) {
				case "passed" -> "td-pass";
				case "failed" -> "td-fail";
				default -> "td-other";
			};
			// Statuses other than passed and failed share the td-other class.
			html.append("<span class=\"td ").append(cls).append("\"></span>");
		}
		html.append("</span>");
	}

    static void appendLocRow(StringBuilder html, String label, int v, int total, String color) {
        // Share of all located elements as an integer percent. The label is written as it is.
        int pct = total > 0 ? v * 100 / total : 0;
        html.append("<div class=\"dist-row\">\n");
        html.append("<span class=\"dist-label\" style=\"width:130px\">").append(label).append("</span>\n");
        html.append("<div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%;background:").append(color).append("\"></div></div>\n");
        html.append("<span class=\"dist-val\" style=\"width:72px\">").append(v).append(" <small>(").append(pct).append("%)</small></span>\n");
        html.append("</div>\n");
    }

    // ── Member identity resolution ──

    static boolean eqIgnoreCase(String a, String b) { return a != null && a.equalsIgnoreCase(b); }

    /**
     * Returns the first project user whose matches() accepts the trimmed identity. It returns null
     * for a blank identity or when there are no users.
     */
    static ProjectUser findUser(ProjectUser[] users, String identity) {
        if (users == null || identity == null || identity.isBlank()) return null;
        String id = identity.trim();
        for (ProjectUser u : users)
            if (u != null && u.matches(id)) return u;
        return null;
    }

    /**
     * Ranks members by count and draws bars relative to the top count. The title and hint are
     * written without escaping, so callers pass fixed text.
     */
    static void appendUserScoreTable(StringBuilder html, ProjectUser[] users, String id, String title,
                                             String hint, Map<String,Integer> counts) {
        if (counts == null || counts.isEmpty()) return;
        List<Map.Entry<String,Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // The largest count after sorting, floored at 1.
        int max = Math.max(1, sorted.get(0).getValue());
        html.append("<section class=\"section\" id=\"").append(id).append("\" data-theme=\"execution\">\n");
        html.append("<h2>").append(title).append(" <span class=\"var-count\">").append(sorted.size()).append("</span></h2>\n");
        html.append("<p class=\"section-hint\">").append(hint).append("</p>\n");
        html.append("<table class=\"tbl\">\n<thead><tr><th>#</th><th>Member</th><th>Tests</th><th style=\"width:40%\"></th></tr></thead>\n<tbody>\n");
        int rank = 1;
        for (Map.Entry<String,Integer> e : sorted) {
            int pct = e.getValue() * 100 / max;
            html.append("<tr><td>").append(rank++).append("</td><td>");
            appendContributor(html, users, e.getKey(), e.getKey());
            html.append("</td><td style=\"text-align:right\">").append(e.getValue()).append("</td>");
            html.append("<td><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div></td></tr>\n");
        }
        html.append("</tbody>\n</table>\n</section>\n");
    }

    /** A member's display name for plain-text fields. */
    static String displayName(ProjectUser[] users, String identity, String fallbackName) {
        // The project user's name when the identity matches a user with a name. Otherwise the
        // fallback when it isn't blank, else the identity itself.
        ProjectUser u = findUser(users, identity);
        if (u != null && u.getName() != null && !u.getName().isBlank()) return u.getName();
        return (fallbackName != null && !fallbackName.isBlank()) ? fallbackName : identity;
    }

    /**
     * Looks the person up by identity, then by fallback name.
     */
    static void appendContributor(StringBuilder html, ProjectUser[] users, String identity, String fallbackName) {
        ProjectUser u = findUser(users, identity);
        if (u == null) u = findUser(users, fallbackName);
        // Shows the matched user's name when it has one, otherwise the fallback, otherwise the
        // identity.
        String pseudo = (u != null && u.getName() != null && !u.getName().isBlank()) ? u.getName()
                : ((fallbackName != null && !fallbackName.isBlank()) ? fallbackName : identity);
        html.append("<span class=\"contrib\">");
        // The avatar uses the matched user's picture; without a match it gets null.
        DashboardStyle.appendAvatar(html, (u != null ? u.getPicBase64() : null), pseudo);
        html.append("<span>").append(DashboardStyle.esc(pseudo)).append("</span></span>");
    }

    /**
     * Counts whole days, rounded down: 0 is "today", 1 "yesterday", under 7 "Nd ago", under 30
     * weeks, under 365 30-day months, then years. 45 days gives "1mo ago" and 400 gives "1y ago".
     */
    static String relativeDays(long ms) {
        long days = ms / 86_400_000L;
        if (days <= 0)  return "today";
        if (days == 1)  return "yesterday";
        if (days < 7)   return days + "d ago";
        if (days < 30)  return (days / 7) + "w ago";
        if (days < 365) return (days / 30) + "mo ago";
        return (days / 365) + "y ago";
    }

    /** All scripts that reach {@code start} through the caller graph. */
    static Set<String> reverseReachable(String start, Map<String, Set<String>> callers) {
        // Breadth-first walk over the callee → callers map. If B calls C and A calls B, the result
        // for C is {A, B}.
        Set<String> seen = new HashSet<>();
        ArrayDeque<String> q = new ArrayDeque<>();
        q.add(start);
        while (!q.isEmpty()) {
            Set<String> up = callers.get(q.poll());
            if (up == null) continue;
            for (String u : up) if (seen.add(u)) q.add(u);
        }
        seen.remove(start); // the broken script itself isn't "impacted"
        return seen;
    }

    // ── Correlations: hotspots, green but empty, failure blast radius ──
    static void appendCorrelationSections(StringBuilder html, Stats stats, TrackerStats tracker,
                                          EditorStats editorStats, Map<String,Set<String>> callGraph,
                                          AtsScript[] scripts) {
        // Hotspots need tracker results and editor edits under the same names. A script must have
        // at least one edit and a nonzero failure percentage.
        if (tracker.available && !tracker.scriptResults.isEmpty() && !editorStats.editsByScript.isEmpty()) {
            // [script, edits, fail %, score]
            List<Object[]> rows = new ArrayList<>();
            double maxScore = 0.0;
            for (Map.Entry<String,int[]> e : tracker.scriptResults.entrySet()) {
                int[] c = e.getValue();
                int runs = c[0] + c[1] + c[2];
                if (runs == 0) continue;
                // Integer failure percent over all runs.
                int failPct = c[1] * 100 / runs;
                Integer edits = editorStats.editsByScript.get(e.getKey());
                if (edits != null && edits != 0 && failPct != 0) {
                    // Score = edits × failure share: 10 edits at 30% failures score 3.0.
                    double score = edits * (failPct / 100.0);
                    maxScore = Math.max(maxScore, score);
                    rows.add(new Object[]{e.getKey(), edits, failPct, score});
                }
            }
            if (!rows.isEmpty()) {
                rows.sort((a, b) -> Double.compare((Double) b[3], (Double) a[3]));
                html.append("<section class=\"section\" id=\"sec-hotspots\" data-theme=\"correlations\">\n<h2>Hotspots <span class=\"var-count\">")
                        .append(rows.size()).append("</span></h2>\n");
                html.append("<p class=\"section-hint\">Churn \u00d7 failures \u2014 scripts edited often AND failing often. The first ones to stabilize.</p>\n");
                // More than 15 rows start collapsed here.
                html.append(rows.size() > 15 ? "<table class=\"collapsible collapsed\">" : "<table>")
                        .append("\n<thead><tr><th>#</th><th>Script</th><th>Edits</th><th>Fail rate</th><th style=\"width:30%\">Hotspot</th></tr></thead>\n<tbody>\n");
                int idx = 1;
                for (Object[] r : rows) {
                    // Bars are relative to the top score, rounded: a score of 1.5 against a top of
                    // 3.0 draws 50%.
                    int pct = maxScore > 0.0 ? (int) Math.round((Double) r[3] * 100.0 / maxScore) : 0;
                    html.append("<tr><td>").append(idx++).append("</td><td><code>")
                            .append(DashboardStyle.esc((String) r[0]))
                            .append("</code></td><td style=\"text-align:right\">").append(r[1])
                            .append("</td><td class=\"fail-cell\" style=\"text-align:right\">").append(r[2])
                            .append("%</td>")
                            .append("<td><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct)
                            .append("%\"></div></div></td></tr>\n");
                }
                html.append("</tbody>\n</table>\n");
                DashboardStyle.appendShowMore(html, rows.size());
                html.append("</section>\n");
            }
        }
        if (tracker.available && !tracker.scriptResults.isEmpty()) {
            // Assertion counts per script, taken from the density rows, which only exist for
            // scripts with actions.
            Map<String,Integer> assertOf = new HashMap<>();
            for (String[] row : stats.assertionDensity) {
                try {
                    assertOf.put(row[0], Integer.parseInt(row[1]));
                } catch (Exception e) {
                    // non-numeric count: script skipped
                }
            }
            // [script, runs, pass %]
            List<Object[]> rows = new ArrayList<>();
            for (Map.Entry<String,int[]> e : tracker.scriptResults.entrySet()) {
                int[] c = e.getValue();
                int runs = c[0] + c[1] + c[2];
                if (runs < 1) continue;
                int passPct = c[0] * 100 / runs;
                Integer asserts = assertOf.get(e.getKey());
                // Green but empty means an assertion count of 0 and at least 80% passes. Scripts
                // without a density row are skipped.
                if (asserts != null && asserts == 0 && passPct >= 80) {
                    rows.add(new Object[]{e.getKey(), runs, passPct});
                }
            }
            if (!rows.isEmpty()) {
                // Most runs first.
                rows.sort((a, b) -> Integer.compare((Integer) b[1], (Integer) a[1]));
                html.append("<section class=\"section\" id=\"sec-green-empty\" data-theme=\"correlations\">\n<h2>Green but empty <span class=\"var-count\">")
                        .append(rows.size()).append("</span></h2>\n");
                html.append("<p class=\"section-hint\">Tests that pass reliably but assert nothing \u2014 green by default, verifying nothing. False confidence.</p>\n");
                html.append(rows.size() > 15 ? "<table class=\"collapsible collapsed\">" : "<table>")
                        .append("\n<thead><tr><th>#</th><th>Script</th><th>Runs</th><th>Pass rate</th><th>Assertions</th></tr></thead>\n<tbody>\n");
                int idx = 1;
                for (Object[] r : rows) {
                    html.append("<tr><td>").append(idx++).append("</td><td><code>")
                            .append(DashboardStyle.esc((String) r[0]))
                            .append("</code></td><td style=\"text-align:right\">").append(r[1])
                            .append("</td><td class=\"pass-cell\" style=\"text-align:right\">").append(r[2])
                            .append("%</td>")
                            .append("<td style=\"text-align:right;color:var(--accent3)\">0</td></tr>\n");
                }
                html.append("</tbody>\n</table>\n");
                DashboardStyle.appendShowMore(html, rows.size());
                html.append("</section>\n");
            }
        }
        if (tracker.available && !callGraph.isEmpty()) {
            // invert the call graph: callee -> callers
            Map<String,Set<String>> callers = new HashMap<>();
            // Inverts the call graph so each callee lists its direct callers.
            for (Map.Entry<String,Set<String>> e : callGraph.entrySet()) {
                for (String callee : e.getValue()) {
                    callers.computeIfAbsent(callee, k -> new HashSet<>()).add(e.getKey());
                }
            }
            // [script, impacted count]
            List<Object[]> rows = new ArrayList<>();
            int maxImpacted = 0;
            for (AtsScript s : scripts) {
                String qn = s.getQualifiedName();
                String[] last = tracker.lastExecPerScript.get(qn);
                // Only scripts whose latest run failed are considered.
                if (last != null && "failed".equals(last[0])) {
                    // Impact counts every script that reaches the broken one through callscripts,
                    // directly or not.
                    int impacted = reverseReachable(qn, callers).size();
                    // Broken scripts that no other script calls are not listed.
                    if (impacted > 0) {
                        maxImpacted = Math.max(maxImpacted, impacted);
                        rows.add(new Object[]{qn, impacted});
                    }
                }
            }
            if (!rows.isEmpty()) {
                rows.sort((a, b) -> Integer.compare((Integer) b[1], (Integer) a[1]));
                html.append("<section class=\"section\" id=\"sec-blast-radius\" data-theme=\"correlations\">\n<h2>Failure blast radius <span class=\"var-count\">")
                        .append(rows.size()).append("</span></h2>\n");
                html.append("<p class=\"section-hint\">Currently-broken subscripts and how many tests depend on them \u2014 the higher, the wider the breakage.</p>\n");
                html.append(rows.size() > 15 ? "<table class=\"collapsible collapsed\">" : "<table>")
                        .append("\n<thead><tr><th>#</th><th>Broken script</th><th>Tests impacted</th><th style=\"width:30%\"></th></tr></thead>\n<tbody>\n");
                int idx = 1;
                for (Object[] r : rows) {
                    // Bars are relative to the widest impact.
                    int pct = maxImpacted > 0 ? (Integer) r[1] * 100 / maxImpacted : 0;
                    html.append("<tr><td>").append(idx++).append("</td><td><code>")
                            .append(DashboardStyle.esc((String) r[0]))
                            .append("</code></td><td style=\"text-align:right\">").append(r[1]).append("</td>")
                            .append("<td><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct)
                            .append("%\"></div></div></td></tr>\n");
                }
                html.append("</tbody>\n</table>\n");
                DashboardStyle.appendShowMore(html, rows.size());
                html.append("</section>\n");
            }
        }
    }

	/**
	 * Builds project level, quests, karma, badges, stability and hall of fame. Karma, badges and
	 * records share the per-contributor agg array built below.
	 */
	static void appendGamificationSections(StringBuilder html, Project project, Stats stats, TrackerStats tracker, AtsScript[] scripts, ProjectUser[] users, LinkedHashMap<String, Set<String>> suiteScriptsPerSuite) {
		// Project level — maturity tier derived from the health score.
		int score = Math.max(0, Math.min(100, stats.healthScore));
		// The score is clamped to 0–100 before a tier is picked.
		String[] tiers = {"Bronze", "Silver", "Gold", "Platinum", "Diamond"};
		String[] icons = {"\uD83E\uDD49", "\uD83E\uDD48", "\uD83E\uDD47", "\uD83D\uDC8E", "\uD83D\uDC51"};
		int[] lo = {0, 40, 60, 75, 90};
		int[] hi = {40, 60, 75, 90, 101}; // exclusive upper bound
		int t = 0;
		// Picks the highest tier whose lower bound the score reaches: 68 is Gold (60–75).
		for (int i = 0; i < 5; i++) if (score >= lo[i]) t = i;
		// Progress inside the tier: 68 gives (68 − 60) · 100 / 15 = 53%.
		int within = hi[t] > lo[t] ? ((score - lo[t]) * 100 / (hi[t] - lo[t])) : 100;
		html.append("<section class=\"section\" id=\"sec-project-level\" data-theme=\"gamification\">\n<h2>Project level</h2>\n");
		html.append("<p class=\"section-hint\">Maturity tier derived from the health score. Push the score up to rank up.</p>\n");
		html.append("<div style=\"display:flex;gap:16px;flex-wrap:wrap\">\n");
		html.append("<div class=\"indicator\"><div class=\"indicator-value\" style=\"font-size:1.3em\">").append(icons[t]).append(' ').append(tiers[t]).append("</div><div class=\"indicator-label\">Tier</div></div>\n");
		html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(score).append("%</div><div class=\"indicator-label\">Health score</div></div>\n");
		// Points to the next tier are its lower bound minus the score, 7 for a score of 68. The
		// top tier shows MAX.
		if (t < 4) html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(hi[t] - score).append("</div><div class=\"indicator-label\">pts to ").append(tiers[t + 1]).append("</div></div>\n");
		else html.append("<div class=\"indicator\"><div class=\"indicator-value\">MAX</div><div class=\"indicator-label\">Top tier</div></div>\n");
		html.append("</div>\n");
		html.append("<div class=\"dist-bar-bg\" style=\"margin-top:10px\"><div class=\"dist-bar\" style=\"width:").append(within).append("%\"></div></div>\n");
		html.append("</section>\n");

		// ── Quest log ──
		int total = Math.max(1, stats.totalScripts);
		// Floored at 1 so quest bars never divide by zero.
		List<String[]> quests = new ArrayList<>();
		if (!stats.errors.isEmpty()) quests.add(new String[]{"\uD83D\uDD27", "Fix scripts in error", String.valueOf(stats.errors.size())});
		int noAssert = 0;
		// Scripts whose assertion count is exactly "0".
		for (String[] row : stats.assertionDensity) if (row.length > 1 && "0".equals(row[1])) noAssert++;
		if (noAssert > 0) quests.add(new String[]{"\uD83C\uDFAF", "Add a first assertion", String.valueOf(noAssert)});
		if (stats.noDescription > 0) quests.add(new String[]{"\uD83D\uDCD6", "Document scripts", String.valueOf(stats.noDescription)});
		if (!stats.isolatedScripts.isEmpty()) quests.add(new String[]{"\uD83D\uDD17", "Connect orphan scripts", String.valueOf(stats.isolatedScripts.size())});
		if (!quests.isEmpty() || !stats.topComplexScripts.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-quests\" data-theme=\"gamification\">\n<h2>Quests <span class=\"var-count\">").append(quests.size()).append("</span></h2>\n");
			html.append("<p class=\"section-hint\">Concrete goals to level the project up. Clear the count to complete a quest.</p>\n");
			if (!quests.isEmpty()) {
				html.append("<table class=\"tbl\">\n<tbody>\n");
				for (String[] q : quests) {
					int remaining = Integer.parseInt(q[2]);
					// Progress is the share of scripts not left to do: 30 scripts in error out of
					// 200 fill 85%.
					int pct = Math.max(0, total - remaining) * 100 / total;
					html.append("<tr><td style=\"width:1%\">").append(q[0]).append("</td><td>").append(q[1]).append("</td>")
						.append("<td style=\"width:45%\"><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div></td>")
						.append("<td style=\"text-align:right;white-space:nowrap\">").append(remaining).append(" left</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
			}
			if (!stats.topComplexScripts.isEmpty()) {
				ScriptInfo boss = stats.topComplexScripts.get(0); // highest complexity score = biggest refactor target
				html.append("<div style=\"margin-top:12px;padding:10px 12px;border:1px solid var(--accent3);border-radius:8px\">")
					.append("\uD83D\uDC09 <strong>Boss fight</strong> — refactor the most complex script: <code>")
					.append(DashboardStyle.esc(boss.qualifiedName)).append("</code> (complexity ").append(boss.actions).append(")</div>\n");
			}
			html.append("</section>\n");
		}

		// ── Contributor karma ──
		// Outcome-based score: ownership + fixes (turned green) - currently broken.
		Map<String, Integer> suiteCountPerScript = new LinkedHashMap<>();
		// Counts in how many suites' transitive sets each script appears.
		for (Set<String> members : suiteScriptsPerSuite.values())
			for (String qn : members) suiteCountPerScript.merge(qn, 1, Integer::sum);
		// Row layout per contributor: [owned, recovered, broken, group tags, suite memberships].
		Map<String, int[]> agg = new LinkedHashMap<>(); // contributor → [owned, fixed, broken, groups, suites]
		for (AtsScript s : scripts) {
			// The owner is the last modifier, or the author when there is none. Scripts with
			// neither count for nobody.
			String who = parseModifiedBy(s.getModifiedBy(), project)[0];
			if (who == null || who.isBlank()) who = s.getAuthor();
			if (who == null || who.isBlank()) continue;
			int[] a = agg.computeIfAbsent(who, k -> new int[5]);
			a[0]++;
			String[] last = tracker.lastExecPerScript.get(s.getQualifiedName());
			List<String> l3 = tracker.last3Statuses.get(s.getQualifiedName());
			// Broken means the latest tracked run failed.
			if (last != null && "failed".equals(last[0])) a[2]++; // currently broken
			// Fixed = failed immediately before the last run (chronological, latest first).
			if (l3 != null && l3.size() >= 2 && "passed".equals(l3.get(0)) && "failed".equals(l3.get(1))) a[1]++;
			// Organization — group count + presence in suites
			List<String> groups = s.getGroups();
			// Every group tag is added, duplicates included.
			if (groups != null) a[3] += groups.size();
			Integer sc = suiteCountPerScript.get(s.getQualifiedName());
			if (sc != null) a[4] += sc;
		}
		if (!agg.isEmpty()) {
			List<Map.Entry<String, int[]>> ranked = new ArrayList<>(agg.entrySet());
			// Sorted by karmaScore, highest first.
			ranked.sort((x, y) -> Integer.compare(karmaScore(y.getValue()), karmaScore(x.getValue())));
			// The top score, floored at 1, scales the bars.
			int maxK = Math.max(1, karmaScore(ranked.get(0).getValue()));
			String[] medals = {"\uD83E\uDD47", "\uD83E\uDD48", "\uD83E\uDD49"};
			html.append("<section class=\"section\" id=\"sec-karma\" data-theme=\"gamification\">\n<h2>Contributor karma <span class=\"var-count\">").append(ranked.size()).append("</span></h2>\n");
			html.append("<p class=\"section-hint\">Points = scripts owned ×3 + tests fixed (red → green) ×12 − currently broken ×4. Outcome-weighted, not a commit count.</p>\n");
			html.append("<table class=\"tbl\">\n<thead><tr><th>#</th><th>Member</th><th>Karma</th><th>Detail</th><th style=\"width:35%\"></th></tr></thead>\n<tbody>\n");
			int rank = 1;
			for (Map.Entry<String, int[]> e : ranked) {
				int[] a = e.getValue();
				int k = karmaScore(a);
				// Negative scores draw an empty bar.
				int pct = Math.max(0, k) * 100 / maxK;
				// The first three ranks get medals, the rest their number.
				html.append("<tr><td>").append(rank <= 3 ? medals[rank - 1] : String.valueOf(rank)).append("</td><td>");
				appendContributor(html, users, e.getKey(), e.getKey());
				html.append("</td><td style=\"text-align:right\"><strong>").append(k).append("</strong></td>");
				html.append("<td style=\"font-size:.85em;color:var(--muted)\">").append(a[0]).append(" owned");
				if (a[1] > 0) html.append(" · ").append(a[1]).append(" fixed");
				if (a[2] > 0) html.append(" · ").append(a[2]).append(" broken");
				html.append("</td><td><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div></td></tr>\n");
				rank++;
			}
			html.append("</tbody>\n</table>\n</section>\n");
		}

		// ── Badges ──
		// Threshold rules only.
		if (!agg.isEmpty()) {
			// MVP is the first contributor in agg order to reach the highest karma, because a tie
			// doesn't replace it.
			int maxOwned = 0; int maxOrganize = 0; String mvp = null; int mvpK = Integer.MIN_VALUE;
			for (Map.Entry<String, int[]> e : agg.entrySet()) {
				maxOwned = Math.max(maxOwned, e.getValue()[0]);
				maxOrganize = Math.max(maxOrganize, e.getValue()[3] + e.getValue()[4]);
				int k = karmaScore(e.getValue());
				if (k > mvpK) { mvpK = k; mvp = e.getKey(); }
			}
			StringBuilder rows = new StringBuilder();
			for (Map.Entry<String, int[]> e : agg.entrySet()) {
				int[] a = e.getValue();
				List<String[]> badges = new ArrayList<>();
				if (e.getKey().equals(mvp)) badges.add(new String[]{"\uD83C\uDFC6 MVP", "Highest karma score of the project"});
				if (a[1] >= 3) badges.add(new String[]{"\uD83D\uDD27 Fixer", "Recovered 3 or more tests (red → green)"});
				if (a[0] >= 10) badges.add(new String[]{"\uD83C\uDF31 Builder", "Owns 10 or more scripts"});
				// Every contributor tied at the maximum owned count gets Prolific.
				if (maxOwned > 0 && a[0] == maxOwned) badges.add(new String[]{"\uD83D\uDD25 Prolific", "Owns the most scripts (" + maxOwned + ")"});
				if (a[0] >= 5 && a[2] == 0) badges.add(new String[]{"\uD83D\uDEE1 Guardian", "Owns 5+ scripts and none is currently broken"});
				// Organizer — group + suite organization
				int organize = a[3] + a[4];
				// Organizer goes to whoever has the top organization total when that total is at
				// least 6. Anyone else with 12 or more gets the "heavy" variant.
				if (maxOrganize >= 6 && organize == maxOrganize)
					badges.add(new String[]{"\uD83E\uDDED Organizer", "Most group/suite organization — " + a[3] + " group + " + a[4] + " suite assignments across owned tests"});
				else if (organize >= 12)
					badges.add(new String[]{"\uD83E\uDDED Organizer", "Heavy group/suite organization — " + a[3] + " group + " + a[4] + " suite assignments across owned tests"});
				// Contributors without badges get no row.
				if (badges.isEmpty()) continue;
				rows.append("<tr><td>");
				appendContributor(rows, users, e.getKey(), e.getKey());
				rows.append("</td><td>");
				for (String[] b : badges) rows.append("<span title=\"").append(b[1]).append("\" style=\"display:inline-block;margin:2px 4px 2px 0;padding:2px 8px;border-radius:10px;background:var(--bg2);border:1px solid var(--border);font-size:.85em;cursor:help\">")
					.append(b[0]).append("</span>");
				rows.append("</td></tr>\n");
			}
			// The section appears only if someone earned a badge.
			if (rows.length() > 0) {
				html.append("<section class=\"section\" id=\"sec-badges\" data-theme=\"gamification\">\n<h2>Badges</h2>\n");
				html.append("<p class=\"section-hint\">Achievements earned by contributors, from ownership and tracker outcomes. Hover a badge for its rule.</p>\n");
				html.append("<table class=\"tbl\">\n<tbody>\n").append(rows).append("</tbody>\n</table>\n</section>\n");
			}
		}

		// ── Team stability ──
		if (tracker.available && !tracker.lastExecPerScript.isEmpty()) {
			// Green and red count latest runs that passed or failed; other statuses count only in
			// the total.
			int green = 0, red = 0;
			for (String[] v : tracker.lastExecPerScript.values()) {
				if (v.length > 0 && "passed".equals(v[0])) green++;
				else if (v.length > 0 && "failed".equals(v[0])) red++;
			}
			int tot = tracker.lastExecPerScript.size();
			// Green share among scripts that have a latest run.
			int pct = tot > 0 ? green * 100 / tot : 0;
			long passSum = 0, runSum = 0;
			// All-time success uses long sums, so large run counts can't overflow the int range.
			for (int[] c : tracker.scriptResults.values()) { passSum += c[0]; runSum += (long) c[0] + c[1] + c[2]; }
			int success = runSum > 0 ? (int) (passSum * 100 / runSum) : 0;
			// Mood: no red is "Perfect", 1–2 red is "Almost there", more is "Needs care".
			String mood = red == 0 ? "Perfect — keep the streak going!" : red <= 2 ? "Almost there" : "Needs care";
			String cls = pct >= 80 ? "gauge-green" : pct >= 50 ? "gauge-yellow" : "gauge-red";
			html.append("<section class=\"section\" id=\"sec-stability\" data-theme=\"gamification\">\n<h2>Team stability</h2>\n");
			html.append("<p class=\"section-hint\">Keep every test green. Based on each script's latest tracked run.</p>\n");
			html.append("<div style=\"display:flex;gap:16px;flex-wrap:wrap\">\n");
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(green).append(" / ").append(tot).append("</div><div class=\"indicator-label\">Green now</div></div>\n");
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(red).append("</div><div class=\"indicator-label\">Currently broken</div></div>\n");
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(success).append("%</div><div class=\"indicator-label\">All-time success</div></div>\n");
			html.append("</div>\n");
			html.append("<div class=\"gauge\" style=\"margin-top:10px\"><div class=\"gauge-bar ").append(cls).append("\" style=\"width:").append(pct).append("%\"></div><span class=\"gauge-lbl\">").append(mood).append("</span></div>\n");
			html.append("</section>\n");
		}

		// ── Hall of Fame ──
		List<String[]> records = new ArrayList<>(); // icon, title, primary (qualified name / object label), detail
		// The fastest recovery is shown only when a red-to-green gap was found. The seconds are
		// capped to the int range for formatting.
		if (tracker.fastestFixScript != null && tracker.fastestFixSeconds >= 0)
			records.add(new String[]{"\u26A1", "Fastest fix", tracker.fastestFixScript, "recovered in " + DashboardStyle.formatDuration((int) Math.min(tracker.fastestFixSeconds, Integer.MAX_VALUE))});
		if (!tracker.scriptResults.isEmpty()) {
			String relName = null; int relPct = -1, relRuns = 0;
			String ironName = null; int ironRuns = -1;
			for (Map.Entry<String, int[]> e : tracker.scriptResults.entrySet()) {
				int[] c = e.getValue(); int runs = c[0] + c[1] + c[2];
				// Most reliable needs at least 3 runs. The highest pass percent wins, more runs
				// win a tie, and otherwise the first one seen is kept.
				if (runs >= 3) {
					int pct = c[0] * 100 / runs;
					if (pct > relPct || (pct == relPct && runs > relRuns)) { relPct = pct; relRuns = runs; relName = e.getKey(); }
				}
				// Iron test is the script with the most runs, the first seen winning a tie.
				if (runs > ironRuns) { ironRuns = runs; ironName = e.getKey(); }
			}
			if (relName != null) records.add(new String[]{"\uD83D\uDEE1", "Most reliable", relName, relPct + "% over " + relRuns + " runs"});
			if (ironName != null) records.add(new String[]{"\uD83C\uDFDF", "Iron test", ironName, ironRuns + " runs"});
		}
		if (!tracker.scriptDurations.isEmpty()) {
			String fastName = null; int fastAvg = Integer.MAX_VALUE;
			for (Map.Entry<String, int[]> e : tracker.scriptDurations.entrySet()) {
				int[] d = e.getValue();
				// Speed demon needs at least two counted (positive) durations and takes the lowest
				// average.
				if (d[1] >= 2) { int avg = d[0] / d[1]; if (avg < fastAvg) { fastAvg = avg; fastName = e.getKey(); } }
			}
			if (fastName != null) records.add(new String[]{"\uD83D\uDCA8", "Speed demon", fastName, DashboardStyle.formatDuration(fastAvg) + " avg"});
		}
		if (!agg.isEmpty()) {
			String fixerName = null; int fixerN = 0;
			String builderName = null; int builderN = 0;
			for (Map.Entry<String, int[]> e : agg.entrySet()) {
				// Top fixer and master builder take the highest recovered and owned counts, the
				// first seen winning a tie. Zero counts give no record.
				if (e.getValue()[1] > fixerN) { fixerN = e.getValue()[1]; fixerName = e.getKey(); }
				if (e.getValue()[0] > builderN) { builderN = e.getValue()[0]; builderName = e.getKey(); }
			}
			// Contributor records show the project user's name when one matches.
			if (fixerName != null && fixerN > 0) records.add(new String[]{"\uD83D\uDD27", "Top fixer", displayName(users, fixerName, fixerName), fixerN + " tests recovered"});
			if (builderName != null && builderN > 0) records.add(new String[]{"\uD83C\uDF31", "Master builder", displayName(users, builderName, builderName), builderN + " scripts owned"});
		}
		if (!records.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-hall-of-fame\" data-theme=\"gamification\">\n<h2>Hall of fame</h2>\n");
			html.append("<p class=\"section-hint\">Project records — the standout tests and contributors.</p>\n");
			html.append("<div style=\"display:flex;gap:12px;flex-wrap:wrap\">\n");
			for (String[] r : records) {
				// split FQN into package (muted) + short name (code)
				int dot = r[2].lastIndexOf('.');
				// Records split the name at its last dot into a muted package line and a short
				// name. Names without a dot, such as contributor names, show only the short line.
				String pkg = dot > 0 ? r[2].substring(0, dot) : "";
				String nm = dot > 0 ? r[2].substring(dot + 1) : r[2];
				html.append("<div style=\"flex:1 1 190px;min-width:0;max-width:260px;overflow:hidden;padding:10px 12px;border:1px solid var(--border);border-radius:8px;background:var(--bg2)\">")
					.append("<div style=\"font-size:1.05em;white-space:nowrap\">").append(r[0]).append(" <strong>").append(r[1]).append("</strong></div>")
					.append("<div title=\"").append(DashboardStyle.esc(r[2])).append("\" style=\"margin-top:4px;overflow:hidden\">");
				if (!pkg.isEmpty()) html.append("<div style=\"font-size:.8em;color:var(--muted);white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">").append(DashboardStyle.esc(pkg)).append("</div>");
				html.append("<div style=\"white-space:nowrap;overflow:hidden;text-overflow:ellipsis\"><code>").append(DashboardStyle.esc(nm)).append("</code></div>")
					.append("</div>")
					.append("<div style=\"font-size:.85em;color:var(--muted);margin-top:2px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">").append(DashboardStyle.esc(r[3])).append("</div></div>\n");
			}
			html.append("</div>\n</section>\n");
		}
	}

    /**
     * Recoveries weigh most: owned ×3, recovered ×12, broken ×−4, so one recovery offsets three
     * broken scripts. 5 owned, 0 recovered and 1 broken give 11.
     */
    static int karmaScore(int[] a) {
        return a[0] * 3 + a[1] * 12 - a[2] * 4;
    }

	/*
	 * Helpers that put the dashboard's HTML sections into a fixed display order and that drop
	 * sections disabled for a project.
	 */
	// Display order for the dashboard sections. Rank is the index of the section id in this list;
	// sections whose id isn't listed sort last, in their original order.
	private static final java.util.List<String> SECTION_ORDER = java.util.List.of(
		"sec-summary", "sec-health", "sec-project-level", "sec-quests", "sec-karma", "sec-badges", "sec-stability", "sec-hall-of-fame", "sec-heatmap",
		"sec-recent-commits", "sec-git-contributors", "sec-editor-activity", "sec-commit-timeline",
		"sec-creation-timeline", "sec-modification-timeline", "sec-top-creators", "sec-top-modifiers",
		"sec-recent-modifications",
		"sec-contributors-activity", "sec-contributor-leaderboard", "sec-team",
		"sec-action-distribution", "sec-action-types", "sec-func-tech", "sec-assertion-density",
		"sec-doc-coverage", "sec-cumulative-growth",
		"sec-action-domains", "sec-top-actions",
		"sec-impact", "sec-dependent", "sec-largest", "sec-complex", "sec-oldest", "sec-age-distribution",
		"sec-by-package", "sec-groups", "sec-suites", "sec-browsers", "sec-suite-coverage", "sec-bus-factor",
		"sec-dep-depth", "sec-cross-overlap", "sec-dep-graph", "sec-isolated",
		"sec-errors", "sec-unused-vars", "sec-locators", "sec-risk", "sec-hotspots", "sec-green-empty",
		"sec-blast-radius",
		"sec-project-vars", "sec-exec-vars", "sec-passwords",
		"sec-tracker-header", "sec-exec-timeline", "sec-exec-duration", "sec-executed", "sec-passfail", "sec-flaky", "sec-last-status",
		"sec-never-executed", "sec-broken-owners", "sec-fixers");

	/** Rank of a section id in {@link #SECTION_ORDER}; unknown ids rank after all known ones. */
	static int sectionRank(String id) {
		// Linear lookup in SECTION_ORDER: sec-summary ranks 0, sec-health 1, and an id not in the
		// list ranks Integer.MAX_VALUE.
		int i = SECTION_ORDER.indexOf(id);
		return i < 0 ? Integer.MAX_VALUE : i;
	}

	/**
	 * Reorders the {@code <section id="sec-...">} blocks in the dashboard body according to
	 * {@link #SECTION_ORDER}, leaving everything before the first and after the last block in place;
	 * the reordered blocks are joined with newlines.
	 * Stable: sections with equal rank (and all unranked sections) keep their original order.
	 * Returns the input unchanged when there are fewer than two sections. */
	static String reorderSections(String html) {
		// Matches a section start tag whose id begins with "sec-". The block ends at the next
		// "</section>", so sections must not contain nested sections.
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("<section\\b[^>]*\\bid=\"(sec-[^\"]+)\"[^>]*>").matcher(html);
		java.util.List<String> ids = new java.util.ArrayList<>();
		java.util.List<String> blocks = new java.util.ArrayList<>();
		int spanStart = -1;
		int spanEnd = -1;
		// Blocks are collected in document order, noting where the first starts and the last ends.
		while (m.find()) {
			int start = m.start();
			int close = html.indexOf("</section>", m.end());
			// Collection stops at a start tag without a closing tag; the blocks found so far are
			// still reordered.
			if (close < 0) break; // malformed: stop collecting blocks
			int end = close + "</section>".length();
			if (spanStart < 0) spanStart = start;
			spanEnd = end;
			ids.add(m.group(1));
			blocks.add(html.substring(start, end));
		}
		// Zero or one block leaves the document unchanged.
		if (blocks.size() <= 1) return html;
		// Sort by rank; ties are broken by original index, which keeps the sort stable.
		java.util.List<Integer> order = new java.util.ArrayList<>();
		for (int i = 0; i < blocks.size(); i++) order.add(i);
		// Sorting indices rather than blocks lets the document position break ties.
		order.sort((a, b) -> {
			int ra = sectionRank(ids.get(a));
			int rb = sectionRank(ids.get(b));
			return ra != rb ? Integer.compare(ra, rb) : Integer.compare(a, b);
		});
		// Everything between the first block and the last is rebuilt from the blocks alone, joined
		// by single newlines, so any other text between sections is not kept.
		StringBuilder sorted = new StringBuilder(spanEnd - spanStart);
		for (int i = 0; i < order.size(); i++) {
			if (i > 0) sorted.append('\n');
			sorted.append(blocks.get(order.get(i)));
		}
		// Text before the first block (head, header) and after the last (page script, footer) is
		// kept as it is.
		return html.substring(0, spanStart) + sorted + html.substring(spanEnd);
	}

	/**
	 * Removes the dashboard sections the project doesn't enable by deleting each disabled section's
	 * whole {@code <section>…</section>} block, together with one newline directly after it. */
	static String filterExcludedSections(String html, com.ats.script.Project project) {
		// Uses the same start-tag pattern as reorderSections; project.isDashboardSectionEnabled
		// decides for each id.
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("<section\\b[^>]*\\bid=\"(sec-[^\"]+)\"[^>]*>").matcher(html);
		StringBuilder out = new StringBuilder(html.length());
		int cursor = 0;
		while (m.find()) {
			String id = m.group(1);
			if (project.isDashboardSectionEnabled(id)) continue; // enabled -> kept in place
			int close = html.indexOf("</section>", m.end());
			// A disabled section without a closing tag is kept.
			if (close < 0) continue; // malformed: keep this section
			out.append(html, cursor, m.start());        // copy everything up to the disabled block
			cursor = close + "</section>".length();     // ...and skip the block itself
			// One newline right after the block is removed, so no blank line is left behind.
			if (cursor < html.length() && html.charAt(cursor) == '\n') cursor++; // eat the trailing newline
		}
		// The rest of the document after the last removed block is copied unchanged.
		out.append(html, cursor, html.length());
		return out.toString();
	}

    // ---- data classes ----

    static class AuthorInfo {
        /**
         * Number of scripts attributed to a person; picBase64 holds the first picture found for
         * them.
         */
        int scriptCount;
        String picBase64;
    }

    /**
     * Filled only by fetchGitStats. available turns true only after at least one commit was read.
     */
    static class GitStats {
        boolean available;
        /**
         * Day labels; heatmapData holds one 24-slot hour array per label at the same index.
         */
        final List<String> heatmapDays = new ArrayList<>();
        final List<int[]> heatmapData = new ArrayList<>();
        int heatmapMax;
        /**
         * Up to 30 newest commits, newest first.
         */
        final List<GitCommit> recentCommits = new ArrayList<>();
        /**
         * Author name to commit count, highest first.
         */
        final LinkedHashMap<String, Integer> commitsByAuthor = new LinkedHashMap<>();
        /**
         * Number of commits read from the 730-day window.
         */
        int totalCommits;
        /**
         * Keyed by month string. Keys are merged into a sorted set with the other timelines, so
         * they must share the same sortable format.
         */
        // monthly commit timeline (yyyy-MM) over the analyzed window
        final LinkedHashMap<String, Integer> commitTimeline = new LinkedHashMap<>();
        // per-person commit + activity insights
        final LinkedHashMap<String, AuthorActivity> authorActivity = new LinkedHashMap<>();
        // distinct authors active in last 7 / 30 days
        int activeWeek;
        int activeMonth;
        // daily activity over the last 10 active days
        final List<String> activityDays = new ArrayList<>();
        /**
         * Each array must have exactly activityDays.size() entries to line up with the header row.
         */
        // author → per-activityDay counts
        final LinkedHashMap<String, int[]> authorDaily = new LinkedHashMap<>();
        /**
         * Largest number of commits by one author on one day in the window.
         */
        int authorDailyMax;
    }

    /**
     * Filled only by fetchEditorStats from hist.log. available requires at least one parsed line
     * and no parse failure.
     */
    static class EditorStats {
        boolean available;
        // yyyy-MM → count (ADD in that month)
        final LinkedHashMap<String, Integer> addTimeline = new LinkedHashMap<>();
        // yyyy-MM → count (other events in that month)
        final LinkedHashMap<String, Integer> modifyTimeline = new LinkedHashMap<>();
        final List<String> heatmapDays = new ArrayList<>();
        final List<int[]> heatmapData = new ArrayList<>();
        int heatmapMax;
        /**
         * Parsed lines, including actions other than ADD, UPDATE and DELETE.
         */
        int totalEvents;
        int adds;
        int updates;
        int deletes;
        /**
         * Stored oldest first, and the table iterates from the end to show newest first.
         */
        // [date, action, key]
        final List<String[]> recentEvents = new ArrayList<>();
        // script → edit count
        final Map<String, Integer> editsByScript = new LinkedHashMap<>();
    }

    /**
     * attempted marks a configured tracker, and available marks a parsed response. The per-script
     * maps are keyed by test name as reported by the tracker.
     */
    static class TrackerStats {
        boolean available = false;
        String url = null;
        boolean attempted = false;
        int totalExecutions = 0;
        int totalTests = 0;
        /**
         * Index 0 counts passes, 1 failures and 2 other outcomes. Health gauges use passes over
         * (passed + failed + other), while suite and group pies ignore index 2.
         */
        // scriptName -> {passed, failed, other}
        final Map<String, int[]> scriptResults = new LinkedHashMap<>();
        // scripts sorted by flakiness (fail ratio desc)
        final List<Map.Entry<String, int[]>> flakyScripts = new ArrayList<>();
        // never executed scripts
        final List<String> neverExecuted = new ArrayList<>();
        // per-script last execution: scriptName -> {status, started}
        final Map<String, String[]> lastExecPerScript = new LinkedHashMap<>();
        /**
         * Newest status is at index 0. The "fixed" detection reads index 0 as latest and index 1
         * as the run before.
         */
        // per-script last 3 statuses (most recent first): scriptName -> list of statuses
        final Map<String, List<String>> last3Statuses = new LinkedHashMap<>();
        // all executions sorted by date desc
        final List<TrackerExecution> executions = new ArrayList<>();
        // per suite last run: suiteName -> {started, status, duration}
        final Map<String, String[]> lastSuiteExec = new LinkedHashMap<>();
        /**
         * The average is totalDuration / count in integer division, and count 0 yields an average
         * of 0.
         */
        // per-script duration stats: scriptName -> {total, count}
        final Map<String, int[]> scriptDurations = new LinkedHashMap<>();
        /**
         * Must be non-empty per script, because the renderer reads the last element
         * unconditionally.
         */
        // per-script duration history: scriptName -> list of durations
        // script → [d1, d2, ...] oldest first
        final Map<String, List<Integer>> scriptDurationHistory = new LinkedHashMap<>();
        // fastest red->green
        String fastestFixScript = null;
        /**
         * -1 means no red-to-green transition was found.
         */
        long fastestFixSeconds = -1L;
    }

    // ---- inner classes ----

    static class ScriptModification implements Comparable<ScriptModification> {
        /**
         * Built only for scripts with a modification date, so compareTo never sees a null date.
         */
        final String scriptName;
        final String packageName;
        final String modifiedBy;
        final Date modifiedAt;
        final String picBase64;

        ScriptModification(String scriptName, String packageName, String modifiedBy, Date modifiedAt, String picBase64) {
            this.scriptName = scriptName;
            this.packageName = packageName;
            this.modifiedBy = modifiedBy;
            this.modifiedAt = modifiedAt;
            this.picBase64 = picBase64;
        }

        // most recent first
        @Override
        public int compareTo(ScriptModification o) {
            // The arguments are swapped so that sorting gives newest first.
            return o.modifiedAt.compareTo(modifiedAt);
        }
    }

    /**
     * The int field holds whatever the ranking measures: actions, callscript count, size in bytes,
     * complexity score or call depth.
     */
    static class ScriptInfo {
        final String qualifiedName;
        final int actions;

        ScriptInfo(String qualifiedName, int actions) {
            this.qualifiedName = qualifiedName;
            this.actions = actions;
        }
    }

    /**
     * Script name plus the text returned by getError.
     */
    static class ScriptError {
        final String qualifiedName;
        final String error;

        ScriptError(String qualifiedName, String error) {
            this.qualifiedName = qualifiedName;
            this.error = error;
        }
    }

    /**
     * Script considered never modified, with its creation date for the table.
     */
    static class StaleScript {
        final String qualifiedName;
        final Date createdAt;

        StaleScript(String qualifiedName, Date createdAt) {
            this.qualifiedName = qualifiedName;
            this.createdAt = createdAt;
        }
    }

	/**
	 * Result of collectStats, read by generateHtml, the gamification and correlation sections, and
	 * gatherData. generate later adds editor counts to the two timelines.
	 */
	static class Stats {
		int totalScripts = 0;
		int totalActions = 0;
		int totalCallscripts = 0;
		int isolatedActions = 0;
		int isolatedCallscripts = 0;
		/**
		 * Package → [scripts, actions], alphabetical.
		 */
		final Map<String, int[]> byPackage = new TreeMap<>();
		/**
		 * Group tag → number of scripts using it, duplicates counted.
		 */
		final Map<String, Integer> byGroup = new TreeMap<>();
		/**
		 * Creators and modifiers by display name, in first-seen order.
		 */
		final Map<String, AuthorInfo> byAuthor = new LinkedHashMap<>();
		final Map<String, AuthorInfo> byModifier = new LinkedHashMap<>();
		/**
		 * Up to 20 newest modifications.
		 */
		final List<ScriptModification> recentModifications = new ArrayList<>();
		final List<ScriptInfo> topScriptsByActions = new ArrayList<>();
		final List<String> heatmapDays = new ArrayList<>();
		final List<int[]> heatmapData = new ArrayList<>();
		int heatmapMax = 0;
		final List<ScriptError> errors = new ArrayList<>();
		int noDescription = 0;
		/**
		 * Sum of scope weights over all scripts, and the weighted documentation score; their ratio
		 * is the documentation percentage.
		 */
		double docWeightTotal = 0;
		double docWeightDocumented = 0;
		int docSuiteTotal = 0;
		int docSuiteWithDesc = 0;
		int docIsolatedTotal = 0;
		int docIsolatedWithDesc = 0;
		int docSubscriptTotal = 0;
		int docSubscriptWithDesc = 0;
		/**
		 * Five action-count buckets: 0, 1–10, 11–50, 51–100 and over 100.
		 */
		final int[] actionDistribution = new int[5];
		/**
		 * Seven action type slots, the last holding documentation steps.
		 */
		final int[] actionTypeDistribution = new int[7];
		final List<StaleScript> staleScripts = new ArrayList<>();
		final List<String> isolatedScripts = new ArrayList<>();
		final Map<String, Integer> topCalledSubscripts = new LinkedHashMap<>();
		final List<ScriptInfo> topScriptsByCallscripts = new ArrayList<>();
		final List<ScriptInfo> topScriptsBySize = new ArrayList<>();
		/**
		 * yyyy-MM → scripts created in that month, covering the last 24 months.
		 */
		final java.util.LinkedHashMap<String, Integer> creationTimeline = new java.util.LinkedHashMap<>();
		final java.util.LinkedHashMap<String, Integer> modificationTimeline = new java.util.LinkedHashMap<>();
		int suiteCoveredScripts = 0;
		/**
		 * 0–100, the integer average of six criteria.
		 */
		int healthScore = 0;
		final Map<String, Integer> singleContributorByAuthor = new java.util.LinkedHashMap<>();
		/**
		 * Number of scripts with no modifier other than their author.
		 */
		int singleContributorTotal = 0;
		final List<ScriptInfo> topComplexScripts = new ArrayList<>();
		int maxDepth = 0;
		final List<ScriptInfo> deepestChainScripts = new ArrayList<>();
		final java.util.LinkedHashMap<String, int[]> suiteCoverage = new java.util.LinkedHashMap<>();
		/**
		 * Rows [name, assertions, actions, percent] as strings, lowest percent first.
		 */
		final List<String[]> assertionDensity = new ArrayList<>();
		/**
		 * Age buckets: under 1, 1–6, 6–12, 12–24 and 24 or more 30-day months.
		 */
		final int[] ageDistribution = new int[5];
		/**
		 * Contributor → latest modification date.
		 */
		final java.util.LinkedHashMap<String, Date> contributorLastActive = new java.util.LinkedHashMap<>();
		final List<String> unusedVariables = new ArrayList<>();
	}

	// ========== GIT HISTORY ==========

	static class GitCommit {
		/**
		 * Built from a COMMIT header line; filesChanged and lines grow with each numstat line that
		 * follows.
		 */
		final String hash;
		final String author;
		final String email;
		/**
		 * Strict ISO author date with the author's offset. Month, day and hour are cut from it by
		 * character position.
		 */
		final String dateIso;
		final String message;
		int filesChanged;
		/**
		 * Added plus deleted lines; binary files add nothing.
		 */
		int lines;

		GitCommit(String hash, String author, String email, String dateIso, String message) {
			this.hash = hash;
			this.author = author;
			this.email = email;
			this.dateIso = dateIso;
			this.message = message;
		}
	}

	/**
	 * Per-author git figures, keyed by email or name: total commits, commits in 7 and 30 days,
	 * lines changed and the newest commit.
	 */
	static class AuthorActivity {
		String name;
		int total;
		int week;
		int month;
		int lines;
		String lastIso;
		long lastMillis; // epoch ms of the most recent commit
	}

	// ========== TRACKER ==========

	static class TrackerExecution {
		/**
		 * One tracker execution as read from JSON, with "" and 0 for missing fields.
		 */
		final String name;
		final String status;
		/**
		 * Start time kept as a string; sorting compares it as text.
		 */
		final String started;
		final int duration;
		final String host;

		TrackerExecution(String name, String status, String started, int duration, String host) {
			this.name = name;
			this.status = status;
			this.started = started;
			this.duration = duration;
			this.host = host;
		}
	}

    /**
     * One test run inside a suite of an execution. name is matched against qualified script names.
     */
    static class TrackerTestResult {
        final String name, status, started, suiteName, execName;
        final int actions, duration;
        TrackerTestResult(String name, String status, String started, int actions, int duration, String suiteName, String execName) {
            this.name = name; this.status = status; this.started = started; this.actions = actions; this.duration = duration; this.suiteName = suiteName; this.execName = execName;
        }
    }

	// ========== ACTION INSIGHTS (locators, drivers, api) ==========

	static class ActionInsights {
		int locAttribute;   // robust
		int locXpath;       // fragile
		int locImage;       // fragile
		int locPosition;    // position-only, fragile
		/**
		 * Sum of the four locator kinds, the denominator of every locator percentage.
		 */
		int locTotal;
		final LinkedHashMap<String, Integer> browsers = new LinkedHashMap<>(); // channel-start actions
		/**
		 * API actions summed over all scripts; apiScripts counts the scripts with at least one.
		 */
		int apiActions;
		int apiScripts;
		final List<String[]> fragileScripts = new ArrayList<>(); // [script, fragile, total]
	}

}
