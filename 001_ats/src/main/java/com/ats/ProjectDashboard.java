package com.ats;

import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.tools.Utils;
import com.ats.tools.logger.ExecutionLogger;
import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.report.dashboard.DashboardData;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates a project dashboard HTML file from script statistics, suites,
 * tracker data and git/editor history.
 */
public class ProjectDashboard {

    public static final String DASHBOARD_FILE_NAME = "ats-project-dashboard.html";

    public static boolean generate(File projectFolder) {
        return generate(projectFolder, null);
    }

    /**
     * Static start time shared by phase(); concurrent generate calls would overwrite each other's
     * timing.
     */
    private static long started;

    private static void phase(String label) {
        // Elapsed seconds since generate started, for example 2500 ms is logged as "2.5s".
        AtsLogger.printLog("dashboard -> " + label + " (" + (System.currentTimeMillis() - started) / 1000.0 + "s)");
    }

    public static boolean generate(File projectFolder, Path outputFolder) {
        started = System.currentTimeMillis();
        phase("reading project " + projectFolder.getAbsolutePath());

        Project project = Project.getProjectData(projectFolder, null, null);
        if (!project.isValidated()) {
            AtsLogger.printLog("invalid ATS project folder: " + projectFolder.getAbsolutePath());
            return false;
        }

        AtsLogger.printLog("loading project dashboard: " + project.getName() + " (" + project.getVersion() + ")");

        // silence parse logs
        ExecutionLogger previousLogger = AtsSingleton.getInstance().getLogger();
        AtsSingleton.getInstance().updateLogger(new ExecutionLogger());
        AtsScript[] scripts = project.loadScriptsInfo(false);
        AtsSingleton.getInstance().updateLogger(previousLogger);
        AtsLogger.printLog("found " + scripts.length + " scripts");

        LinkedHashMap<String, Integer> suites = listSuites(project.getSuiteSourceFolder());
        AtsLogger.printLog("found " + suites.size() + " suites");

        // build call graph once, then the suite->scripts mapping (with nested script
        // calls expanded transitively for coverage) and the suite->scripts DIRECTLY listed
        phase("call graph and suite coverage");
        // Only scripts that call others get an entry, so a missing key means the script is a leaf.
        Map<String, Set<String>> callGraph = new HashMap<>();
        for (AtsScript s : scripts) {
            if (!s.getCalledScriptNames().isEmpty()) {
                callGraph.put(s.getQualifiedName(), new HashSet<>(s.getCalledScriptNames()));
            }
        }

        LinkedHashMap<String, Set<String>> suiteScriptsDirect = collectSuiteScriptsPerSuite(project.getSuiteSourceFolder());
        LinkedHashMap<String, Set<String>> suiteScriptsPerSuite = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : suiteScriptsDirect.entrySet()) {
            // Coverage counts a script reached through nested calls as well as one listed in the
            // suite itself; the direct sets are kept apart for the stats and overlap checks that
            // need them.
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

        // collect stats
        phase("script statistics");
        Stats stats = collectStats(scripts, project, suiteScriptNames, directSuiteScriptNames);

        // --- cross-suite overlap (same script in multiple suites) ---
        // shadow-clone suites are mutually identical by design -> expected, not reported.
        Set<String> shadowCloneSuites = listShadowCloneSuites(project.getSuiteSourceFolder());
        // A TreeMap keeps script names in alphabetical order, so scripts listed in the same number
        // of suites appear in a stable order after the stable sort by count.
        Map<String, List<String>> scriptToSuites = new TreeMap<>();
        for (Map.Entry<String, Set<String>> entry : suiteScriptsDirect.entrySet()) {
            // Clones list the same scripts as their source on purpose, so including them would
            // flag every cloned script as overlapping.
            if (shadowCloneSuites.contains(entry.getKey())) {
                continue; // shadow clone -> same script set is by design
            }
            for (String sn : entry.getValue()) {
                scriptToSuites.computeIfAbsent(sn, k -> new ArrayList<>()).add(entry.getKey());
            }
        }
        List<String[]> crossSuiteOverlap = new ArrayList<>();
        scriptToSuites.entrySet().stream()
                .filter(e -> e.getValue().size() > 1)
                .sorted((a, b) -> Integer.compare(b.getValue().size(), a.getValue().size()))
                .forEach(e -> crossSuiteOverlap.add(new String[]{ e.getKey(), String.join(", ", e.getValue()) }));

        // --- unused project variables (declared but never referenced in ANY .ats = detected by .contains) ---
        phase("unused project variables");
        List<String> unusedVars = new ArrayList<>();
        // With no project variables, the sources are not read at all.
        if (!project.getVariables().isEmpty()) {
            Path atsSource = projectFolder.toPath().resolve("src").resolve("main").resolve("ats");
            if (Files.isDirectory(atsSource)) {
                // All .ats files are joined into one string, and a variable counts as used if its
                // name appears anywhere in it. This is a substring match, so a name contained in a
                // longer word or in a comment still counts as used. Files that cannot be read are
                // skipped without notice.
                StringBuilder allContent = new StringBuilder();
                try (Stream<Path> walk = Files.walk(atsSource)) {
                    walk.filter(p -> p.toString().endsWith(".ats"))
                        .forEach(p -> {
                            try { allContent.append(Files.readString(p, StandardCharsets.UTF_8)); }
                            catch (IOException ignored) {}
                        });
                } catch (IOException ignored) {}
                String content = allContent.toString();
                for (String varName : project.getVariables().keySet()) {
                    if (!content.contains(varName)) {
                        unusedVars.add(varName);
                    }
                }
            }
        }

        // --- all script names, matched against the tracker data ---
        Set<String> allScriptNames = new HashSet<>();
        for (AtsScript s : scripts) {
            allScriptNames.add(s.getQualifiedName());
        }
        // --- tracker data ---
        phase("tracker statistics");
        TrackerStats trackerStats = fetchTrackerStats(allScriptNames);

        // --- suite parameters ---
        phase("suite parameters");
        LinkedHashMap<String, Map<String, String>> suiteParams = collectSuiteParameters(project.getSuiteSourceFolder());

        // --- git file modification history ---
        phase("git history");
        GitStats gitStats = fetchGitStats(projectFolder);
        if (gitStats.available) {
            AtsLogger.printLog("git activity: " + gitStats.totalCommits + " commits, " + gitStats.commitsByAuthor.size() + " contributors");
        }

        // --- editor modification history ---
        phase("editor history");
        EditorStats editorStats = fetchEditorStats(projectFolder);
        if (editorStats.available) {
            AtsLogger.printLog("editor history: " + editorStats.totalEvents + " events (" + editorStats.adds + " add, "
                    + editorStats.updates + " update, " + editorStats.deletes + " delete)");
            // merge editor data into stats timelines
            for (Map.Entry<String, Integer> e : editorStats.addTimeline.entrySet()) {
                // Editor counts are added into the timelines that already hold the script dates; a
                // key present in both sums, for example 2 + 3 = 5 for the same period.
                stats.creationTimeline.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            for (Map.Entry<String, Integer> e : editorStats.modifyTimeline.entrySet()) {
                stats.modificationTimeline.merge(e.getKey(), e.getValue(), Integer::sum);
            }
        }

        // generate HTML
        phase("html generation");
        // Sections are reordered before the excluded ones are removed, and the exclusions depend
        // on project settings.
        String html = filterExcludedSections(reorderSections(generateHtml(project, stats, suites, suiteScriptNames, suiteScriptsPerSuite, suiteScriptsDirect, scripts, crossSuiteOverlap, unusedVars, callGraph, trackerStats, suiteParams, gitStats, editorStats)), project);

        // write file: into ats-output/ inside the target folder (or custom folder)
        if (outputFolder == null) {
            // By default the output goes to ats-output under the project target folder, and mkdirs
            // creates that folder when missing.
            outputFolder = project.getTargetFolderPath().resolve("ats-output");
        }
        Path outputPath = outputFolder.resolve(DASHBOARD_FILE_NAME);
        outputPath.getParent().toFile().mkdirs();

        phase("writing " + outputPath.toAbsolutePath());
        try {
            Files.writeString(outputPath, html, StandardCharsets.UTF_8);
            AtsLogger.printLog("dashboard generated: " + outputPath.toAbsolutePath());
        } catch (IOException e) {
            AtsLogger.printLog("failed to write dashboard: " + e.getMessage());
            // Only a write failure returns false here; earlier collection steps swallow their own
            // errors.
            return false;
        }

        return true;
    }

    // ---- suite listing ----

    private static LinkedHashMap<String, Integer> listSuites(Path suiteFolder) {
        LinkedHashMap<String, Integer> ownCount = new LinkedHashMap<>();
        Map<String, String> shadowOf = new HashMap<>(); // suite -> shadow-clone target

        if (suiteFolder != null && Files.isDirectory(suiteFolder)) {
            for (Path p : Utils.listFilesWithExtension(suiteFolder, "xml")) {
                // Only a trailing ".xml" is stripped, so the key matches the suite name used by
                // the other suite maps.
                String name = p.getFileName().toString().replaceFirst("\\.xml$", "");
                ownCount.put(name, countTestsInSuite(p));
                String src = readShadowClone(p);
                if (src != null) {
                    shadowOf.put(name, src);
                }
            }
        }

        LinkedHashMap<String, Integer> sorted = new LinkedHashMap<>();
        // Sorted by resolved count, highest first, so a shadow clone with no own tests ranks next
        // to its source; each count is resolved again for every comparison.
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
        try {
            Document doc = safeDocumentBuilder().parse(xmlFile.toFile());
            Element root = doc.getDocumentElement();
            if (root == null) {
                return null;
            }
            String v = root.getAttribute("shadow-clone");
            // An empty or blank attribute also means "not a clone"; getAttribute returns an empty
            // string, not null, when the attribute is missing.
            if (v == null || v.isBlank()) {
                return null;
            }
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
        return new HashSet<>(collectShadowClones(suiteFolder).keySet());
    }

    /**
     * Tests count of a suite, following shadow-clone chains: a suite with no own
     * tests (typical shadow clone) resolves to the source suite count. Cycle-safe.
     */
    static int resolveShadowCount(String name, Map<String, Integer> ownCount, Map<String, String> shadowOf) {
        Set<String> seen = new HashSet<>();
        String cur = name;
        // The loop stops at a suite with its own tests, at one that is not a clone, or when a name
        // repeats; seen.add returns false on a revisit, so a cycle such as A->B->A ends instead of
        // looping. Example: A has 0 tests and clones B with 5, so A resolves to 5.
        while (ownCount.getOrDefault(cur, 0) == 0 && shadowOf.containsKey(cur) && seen.add(cur)) {
            cur = shadowOf.get(cur);
        }
        // A name absent from ownCount, such as a clone target with no file, resolves to 0.
        return ownCount.getOrDefault(cur, 0);
    }

    static DocumentBuilder safeDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // External DTDs and external entities are switched off, so parsing a suite file never
        // fetches or expands content from outside that file.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return dbf.newDocumentBuilder();
    }

    static int countTestsInSuite(Path xmlFile) {
        try {
            DocumentBuilder builder = safeDocumentBuilder();
            Document doc = builder.parse(xmlFile.toFile());
            // Counts every "test" element at any depth, not only direct children of the root.
            return doc.getElementsByTagName("test").getLength();
        } catch (Exception e) {
            // An unreadable or malformed suite file counts as 0 tests instead of stopping the
            // dashboard.
            return 0;
        }
    }

    // ---- public gatherData() ----

    /**
     * Gather all dashboard data from an ATS project folder without generating HTML.
     * Reuses the existing collectStats(), call graph, git/editor history logic.
     */
    public static DashboardData gatherData(File projectFolder) {
        DashboardData data = new DashboardData();

        Project project = Project.getProjectData(projectFolder, null, null);
        if (!project.isValidated()) {
            AtsLogger.printLog("invalid ATS project folder: " + projectFolder.getAbsolutePath());
            // An invalid project returns an empty DashboardData instead of null, so callers cannot
            // tell it apart from an empty project.
            return data;
        }

        // Silence parse logs
        ExecutionLogger previousLogger = AtsSingleton.getInstance().getLogger();
        AtsSingleton.getInstance().updateLogger(new ExecutionLogger());
        AtsScript[] scripts = project.loadScriptsInfo(false);
        AtsSingleton.getInstance().updateLogger(previousLogger);

        // Build call graph
        Map<String, Set<String>> callGraph = new HashMap<>();
        for (AtsScript s : scripts) {
            if (!s.getCalledScriptNames().isEmpty()) {
                callGraph.put(s.getQualifiedName(), new HashSet<>(s.getCalledScriptNames()));
            }
        }

        LinkedHashMap<String, Set<String>> suiteScriptsDirect = collectSuiteScriptsPerSuite(project.getSuiteSourceFolder());
        LinkedHashMap<String, Set<String>> suiteScriptsPerSuite = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : suiteScriptsDirect.entrySet()) {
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
        // Every script that is not isolated is counted as referenced.
        data.setReferencedScriptsCount(stats.totalScripts - isolatedCount);

        data.setAverageActions(stats.totalScripts > 0
            ? (double) stats.totalActions / stats.totalScripts : 0.0);

        data.setActionDistribution(stats.actionDistribution.clone());

        List<String[]> topScripts = new ArrayList<>();
        for (ScriptInfo si : stats.topScriptsByActions) {
            // Keeps only the first 15 entries of the ranked list.
            if (topScripts.size() >= 15) break;
            topScripts.add(new String[]{ si.qualifiedName, String.valueOf(si.actions) });
        }
        data.setTopScriptsByActions(topScripts);

        LinkedHashMap<String, Integer> authors = new LinkedHashMap<>();
        for (Map.Entry<String, AuthorInfo> e : stats.byAuthor.entrySet()) {
            authors.put(e.getKey(), e.getValue().scriptCount);
        }
        data.setAuthors(authors);

        data.setGitAvailable(gitStats.available);
        data.setGitTotalCommits(gitStats.totalCommits);
        // Copies are passed, so later changes to the stats objects do not reach the returned data.
        data.setCommitsByAuthor(new LinkedHashMap<>(gitStats.commitsByAuthor));
        data.setCommitTimeline(new LinkedHashMap<>(gitStats.commitTimeline));

        data.setEditorAvailable(editorStats.available);
        data.setEditorAdds(editorStats.adds);
        data.setEditorUpdates(editorStats.updates);
        data.setEditorDeletes(editorStats.deletes);
        data.setEditorTotalEvents(editorStats.totalEvents);
        data.setEditorAddTimeline(new LinkedHashMap<>(editorStats.addTimeline));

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
        // Sets up logging to standard output before any dashboard step prints.
        new AtsLogger(System.out, "", "INFO", Paths.get(""));

        File projectFolder;
        if (args.length > 0 && !args[0].isBlank()) {
            projectFolder = new File(args[0]);
        } else {
            // With no argument or a blank one, the current working directory is used.
            projectFolder = new File(".");
        }

        if (!generate(projectFolder)) {
            // A non-zero exit status lets calling scripts detect an invalid project or a failed
            // write.
            System.exit(1);
        }
    }

    // ---- data classes ----

    static class AuthorInfo {
        int scriptCount;
        String picBase64;
    }

    static class GitStats {
        boolean available;
        final List<String> heatmapDays = new ArrayList<>();
        final List<int[]> heatmapData = new ArrayList<>();
        int heatmapMax;
        final List<GitCommit> recentCommits = new ArrayList<>();
        final LinkedHashMap<String, Integer> commitsByAuthor = new LinkedHashMap<>();
        int totalCommits;
        final LinkedHashMap<String, Integer> commitTimeline = new LinkedHashMap<>();
        final LinkedHashMap<String, AuthorActivity> authorActivity = new LinkedHashMap<>();
        int activeWeek;
        int activeMonth;
        final List<String> activityDays = new ArrayList<>();
        final LinkedHashMap<String, int[]> authorDaily = new LinkedHashMap<>();
        int authorDailyMax;
    }

    static class EditorStats {
        boolean available;
        final LinkedHashMap<String, Integer> addTimeline = new LinkedHashMap<>();
        final LinkedHashMap<String, Integer> modifyTimeline = new LinkedHashMap<>();
        final List<String> heatmapDays = new ArrayList<>();
        final List<int[]> heatmapData = new ArrayList<>();
        int heatmapMax;
        int totalEvents;
        int adds;
        int updates;
        int deletes;
        final List<String[]> recentEvents = new ArrayList<>();
        final Map<String, Integer> editsByScript = new LinkedHashMap<>();
    }

    static class TrackerStats {
        boolean available = false;
        String url = null;
        boolean attempted = false;
        int totalExecutions = 0;
        int totalTests = 0;
        final Map<String, int[]> scriptResults = new LinkedHashMap<>();
        final List<Map.Entry<String, int[]>> flakyScripts = new ArrayList<>();
        final List<String> neverExecuted = new ArrayList<>();
        final Map<String, String[]> lastExecPerScript = new LinkedHashMap<>();
        final Map<String, List<String>> last3Statuses = new LinkedHashMap<>();
        final List<TrackerExecution> executions = new ArrayList<>();
        final Map<String, String[]> lastSuiteExec = new LinkedHashMap<>();
        final Map<String, int[]> scriptDurations = new LinkedHashMap<>();
        final Map<String, List<Integer>> scriptDurationHistory = new LinkedHashMap<>();
        String fastestFixScript = null;
        /**
         * -1 means no value has been recorded.
         */
        long fastestFixSeconds = -1L;
    }

    // ---- inner classes ----

    static class ScriptModification implements Comparable<ScriptModification> {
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
            // Arguments are swapped so that natural ordering puts the newest modification first; a
            // null modifiedAt would throw.
            return o.modifiedAt.compareTo(modifiedAt);
        }
    }

    static class ScriptInfo {
        final String qualifiedName;
        final int actions;

        ScriptInfo(String qualifiedName, int actions) {
            this.qualifiedName = qualifiedName;
            this.actions = actions;
        }
    }

    static class ScriptError {
        final String qualifiedName;
        final String error;

        ScriptError(String qualifiedName, String error) {
            this.qualifiedName = qualifiedName;
            this.error = error;
        }
    }

    static class StaleScript {
        final String qualifiedName;
        final Date createdAt;

        StaleScript(String qualifiedName, Date createdAt) {
            this.qualifiedName = qualifiedName;
            this.createdAt = createdAt;
        }
    }

}
