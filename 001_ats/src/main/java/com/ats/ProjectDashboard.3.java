package com.ats;

import com.ats.tools.logger.levels.AtsLogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectDashboard {

    static class TrackerTestResult {
        final String name, status, started, suiteName, execName;
        final int actions, duration;
        TrackerTestResult(String name, String status, String started, int actions, int duration, String suiteName, String execName) {
            this.name = name; this.status = status; this.started = started; this.actions = actions; this.duration = duration; this.suiteName = suiteName; this.execName = execName;
        }
    }

    static class TrackerExecution {
        final String name, status, started, host;
        final int duration;
        TrackerExecution(String name, String status, String started, int duration, String host) {
            this.name = name; this.status = status; this.started = started; this.duration = duration; this.host = host;
        }
    }

    static class TrackerStats {
        boolean available = false;
        String url = null;
        boolean attempted = false;
        int totalExecutions = 0, totalTests = 0;
        // scriptName -> {passed, failed, other}
        final Map<String, int[]> scriptResults = new LinkedHashMap<>();
        // scripts sorted by flakiness (fail ratio desc)
        final List<Map.Entry<String, int[]>> flakyScripts = new ArrayList<>();
        // never executed scripts
        final List<String> neverExecuted = new ArrayList<>();
        // per-script last execution: scriptName -> {status, started}
        final Map<String, String[]> lastExecPerScript = new LinkedHashMap<>();
        // per-script last 3 statuses (most recent first): scriptName -> list of statuses
        final Map<String, List<String>> last3Statuses = new LinkedHashMap<>();
        // all executions sorted by date desc
        final List<TrackerExecution> executions = new ArrayList<>();
        // per suite last run: suiteName -> {started, status, duration}
        final Map<String, String[]> lastSuiteExec = new LinkedHashMap<>();
        // per-script duration stats: scriptName -> {total, count}
        final Map<String, int[]> scriptDurations = new LinkedHashMap<>();
        // per-script duration history: scriptName -> list of durations
        final Map<String, List<Integer>> scriptDurationHistory = new LinkedHashMap<>();
        // fastest red->green
        String fastestFixScript = null;
        long fastestFixSeconds = -1;
    }

    /** Fetch stats from tracker API and build TrackerStats */
    private static TrackerStats fetchTrackerStats(final Set<String> allScriptNames) {
        final TrackerStats ts = new TrackerStats();

        String trackerUrl = System.getProperty("tracker-url");
        final String trackerToken = System.getProperty("tracker-token");

        // Without both a URL and a token no request is made, and the returned stats keep attempted
        // and available false.
        if (trackerUrl == null || trackerUrl.isBlank() || trackerToken == null || trackerToken.isBlank()) {
            return ts;
        }

        trackerUrl = trackerUrl.trim();
        final String lowerUrl = trackerUrl.toLowerCase();
        // A URL given without a scheme is treated as plain HTTP.
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            trackerUrl = "http://" + trackerUrl;
        }
        while (trackerUrl.endsWith("/")) trackerUrl = trackerUrl.substring(0, trackerUrl.length() - 1);

        ts.url = trackerUrl;
        ts.attempted = true;
        AtsLogger.printLog("connecting to tracker: " + trackerUrl);

        try {
            // Trailing slashes were already removed above, so the "/api/stats" branch is the one
            // that is taken.
            final String apiUrl = trackerUrl.endsWith("/") ? trackerUrl + "api/stats" : trackerUrl + "/api/stats";
            final HttpURLConnection conn = (HttpURLConnection) URI.create(apiUrl).toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("authorization", "Bearer " + trackerToken);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(30_000);

            // Any status other than 200, redirects included, leaves the stats marked as attempted
            // but not available.
            final int code = conn.getResponseCode();
            if (code != 200) {
                AtsLogger.printLog("tracker API returned HTTP " + code);
                return ts;
            }

            final StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, which is fine for JSON because line breaks are
            // only whitespace there.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }

            // The body must be a top-level JSON array of executions; anything else throws and is
            // caught below with available still false.
            final JsonArray execArray = JsonParser.parseString(sb.toString()).getAsJsonArray();

            // Available is set before the loop, so a malformed element later on leaves it true
            // with only partly filled stats.
            ts.available = true;
            ts.totalExecutions = execArray.size();

            final List<TrackerTestResult> allTests = new ArrayList<>();

            for (final JsonElement execEl : execArray) {
                final JsonObject exec = execEl.getAsJsonObject();
                // A missing field defaults to an empty string or 0, while a present field of the
                // wrong type throws and ends processing.
                final String eName = exec.has("name") ? exec.get("name").getAsString() : "";
                final String eStatus = exec.has("status") ? exec.get("status").getAsString() : "";
                final String eStarted = exec.has("started") ? exec.get("started").getAsString() : "";
                final int eDuration = exec.has("duration") ? exec.get("duration").getAsInt() : 0;
                final String eHost = exec.has("host") ? exec.get("host").getAsString() : "";
                ts.executions.add(new TrackerExecution(eName, eStatus, eStarted, eDuration, eHost));

                if (exec.has("detailed_suites") && exec.get("detailed_suites").isJsonArray()) {
                    for (final JsonElement suiteEl : exec.getAsJsonArray("detailed_suites")) {
                        final JsonObject suite = suiteEl.getAsJsonObject();
                        final String sName = suite.has("name") ? suite.get("name").getAsString() : "";
                        final String sStarted = suite.has("started") ? suite.get("started").getAsString() : "";
                        final String sStatus = suite.has("status") ? suite.get("status").getAsString() : "";
                        final int sDuration = suite.has("duration") ? suite.get("duration").getAsInt() : 0;
                        // track last execution per suite
                        final String[] prev = ts.lastSuiteExec.get(sName);
                        // Start times are compared as plain strings, so "latest" is only right
                        // when every value uses one fixed-width, most-significant-first format. An
                        // empty start never replaces an earlier entry.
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
                                allTests.add(new TrackerTestResult(tName, tStatus, tStarted, tActions, tDuration, sName, eName));
                            }
                        }
                    }
                }
            }

            ts.totalTests = allTests.size();
            // sort executions by date desc
            ts.executions.sort((a, b) -> b.started.compareTo(a.started));

            // aggregate by unique script name
            for (final TrackerTestResult t : allTests) {
                // Results are grouped by test name alone, so tests with the same name in different
                // suites or executions share one counter.
                final int[] counts = ts.scriptResults.computeIfAbsent(t.name, k -> new int[3]);
                // Any status other than "passed" or "failed", including an empty one, is counted
                // in the third slot.
                switch (t.status) {
                    case "passed" -> counts[0]++;
                    case "failed" -> counts[1]++;
                    default -> counts[2]++;
                }
            }

            // aggregate durations per script
            for (final TrackerTestResult t : allTests) {
                // Runs with a zero or missing duration are kept out of the average but still added
                // to the history as 0.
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
                Collections.reverse(hist);
            }

            // most flaky: has both passed and failed, sorted by fail ratio (fail / total)
            ts.scriptResults.entrySet().stream()
                    .filter(e -> e.getValue()[0] > 0 && e.getValue()[1] > 0)
                    .sorted((a, b) -> {
                        final int totalA = a.getValue()[0] + a.getValue()[1] + a.getValue()[2];
                        final int totalB = b.getValue()[0] + b.getValue()[1] + b.getValue()[2];
                        final double ratioA = (double) a.getValue()[1] / totalA;
                        final double ratioB = (double) b.getValue()[1] / totalB;
                        return Double.compare(ratioB, ratioA);
                    })
                    .forEach(e -> ts.flakyScripts.add(e));

            // never executed
            final Set<String> trackerScriptNames = ts.scriptResults.keySet();
            // A script counts as executed if its name matches any test name from the tracker,
            // whatever the status.
            allScriptNames.stream()
                    .sorted()
                    .filter(n -> !trackerScriptNames.contains(n))
                    .forEach(n -> ts.neverExecuted.add(n));

            // last execution per script + last 3 statuses + red->green
            // sort tests by started desc for "last"
            allTests.sort((a, b) -> b.started.compareTo(a.started));
            // group tests by script, most recent first
            for (final TrackerTestResult t : allTests) {
                // Only the first, newest run per script is kept; later, older runs are ignored.
                ts.lastExecPerScript.putIfAbsent(t.name, new String[]{t.status, t.started});
                final List<String> statuses = ts.last3Statuses.computeIfAbsent(t.name, k -> new ArrayList<>());
                if (statuses.size() < 3) {
                    statuses.add(t.status);
                }
            }

            // red-to-green: per-script timeline in chronological order
            final Map<String, List<long[]>> timeline = new LinkedHashMap<>();
            final List<TrackerTestResult> chrono = new ArrayList<>(allTests);
            // A separate ascending copy is needed because allTests is now newest-first; the
            // red-to-green scan must walk each script's runs in time order.
            chrono.sort((a, b) -> a.started.compareTo(b.started));
            for (final TrackerTestResult t : chrono) {
                final long sec = parseEpochSeconds(t.started);
                // Runs whose start time cannot be parsed are left out of the timeline, so they
                // neither open nor close a red streak.
                if (sec < 0) continue;
                final int stCode = "passed".equals(t.status) ? 0 : "failed".equals(t.status) ? 1 : 2;
                timeline.computeIfAbsent(t.name, k -> new ArrayList<>()).add(new long[]{sec, stCode});
            }
            for (final var e : timeline.entrySet()) {
                Long redStart = null;
                for (final long[] p : e.getValue()) {
                    // A red streak starts at the first failure and is kept through later failures
                    // and other statuses, so the gap runs from the earliest failure to the next
                    // pass. Example: failed at 100, failed at 160, passed at 400 gives a gap of
                    // 300 seconds.
                    if (p[1] == 1) {
                        if (redStart == null) redStart = p[0];
                    } else if (p[1] == 0 && redStart != null) {
                        final long gap = p[0] - redStart;
                        // A negative gap can only come from start strings whose text order
                        // disagrees with their parsed time, so it is skipped. A value of -1 means
                        // no fix has been recorded yet.
                        if (gap >= 0 && (ts.fastestFixSeconds < 0 || gap < ts.fastestFixSeconds)) {
                            ts.fastestFixSeconds = gap;
                            ts.fastestFixScript = e.getKey();
                        }
                        redStart = null;
                    }
                }
            }

            AtsLogger.printLog("tracker: " + ts.totalExecutions + " executions, " + ts.totalTests + " test runs, " + ts.scriptResults.size() + " distinct scripts");
        } catch (final Exception e) {
            AtsLogger.printLog("failed to connect to tracker: " + e.getMessage());
        }

        return ts;
    }

}
