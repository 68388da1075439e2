package com.ats;

import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.ProjectUser;
import com.ats.tools.Utils;
import com.ats.tools.report.dashboard.DashboardStyle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generates the Project Dashboard HTML report.
 */
public class ProjectDashboard {

    // ── Editor history stats ──
    static class EditorStats {
        boolean available;
        final LinkedHashMap<String,Integer> addTimeline = new LinkedHashMap<>();
        final LinkedHashMap<String,Integer> modifyTimeline = new LinkedHashMap<>();
        final List<String> heatmapDays = new ArrayList<>();
        final List<int[]> heatmapData = new ArrayList<>();
        int heatmapMax;
        int totalEvents;
        int adds;
        int updates;
        int deletes;
        final List<String[]> recentEvents = new ArrayList<>();
        final Map<String,Integer> editsByScript = new LinkedHashMap<>();
    }

    // ── Executions tracker stats ──
    static class TrackerStats {
        boolean available = false;
        String url = null;
        boolean attempted = false;
        int totalExecutions = 0;
        int totalTests = 0;
        // per script: [passed, failed, other]
        final Map<String,int[]> scriptResults = new LinkedHashMap<>();
        final List<Map.Entry<String,int[]>> flakyScripts = new ArrayList<>();
        final List<String> neverExecuted = new ArrayList<>();
        final Map<String,String[]> lastExecPerScript = new LinkedHashMap<>();
        final Map<String,List<String>> last3Statuses = new LinkedHashMap<>();
        final List<TrackerExecution> executions = new ArrayList<>();
        final Map<String,String[]> lastSuiteExec = new LinkedHashMap<>();
        final Map<String,int[]> scriptDurations = new LinkedHashMap<>();
        final Map<String,List<Integer>> scriptDurationHistory = new LinkedHashMap<>();
        String fastestFixScript = null;
        long fastestFixSeconds = -1L;
    }

    // ── Shadow parent ──

    /** Suite name to the script classes it runs; a suite without own classes takes its shadow source's. */
    private static LinkedHashMap<String,Set<String>> collectSuiteScriptsPerSuite(Path suiteFolder) {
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
                        String name = ((Element) classes.item(i)).getAttribute("name");
                        if (name != null && !name.isBlank()) names.add(name);
                    }
                } catch (Exception e) {
                    // unreadable suite file: kept with no classes
                }
                own.put(suiteName, names);
                // The shadow source is recorded even when this suite has its own classes.
                // Resolution only follows it when the own set is empty.
                String src = readShadowClone(p);
                if (src != null) shadowOf.put(suiteName, src);
            }
        }
        LinkedHashMap<String,Set<String>> result = new LinkedHashMap<>();
        for (String suiteName : own.keySet()) {
            // Suites whose resolved set is empty, unreadable files included, are left out of the
            // result. Order follows the file listing, because both maps are LinkedHashMaps.
            Set<String> set = resolveShadowScripts(suiteName, own, shadowOf);
            if (!set.isEmpty()) result.put(suiteName, set);
        }
        return result;
    }

    /** Follows the shadow chain until a suite with own scripts is found; cycles stop the walk. */
    static Set<String> resolveShadowScripts(String name, Map<String,Set<String>> own, Map<String,String> shadowOf) {
        Set<String> seen = new HashSet<>();
        String cur = name;
        // seen.add runs last, so only suites that are actually stepped through are recorded. That
        // keeps a self-shadowing suite from looping forever.
        while (own.getOrDefault(cur, Collections.emptySet()).isEmpty() && shadowOf.containsKey(cur)
                && seen.add(cur)) {
            cur = shadowOf.get(cur);
        }
        return own.getOrDefault(cur, Collections.emptySet());
    }

    /** Splits a "a:b:name" modifier into its display name and the first picture found, last part first. */
    static String[] parseModifiedBy(String raw, Project project) {
        // A blank modifier gives an empty display name and no picture, so callers never receive
        // null for the name.
        if (raw == null || raw.isBlank()) return new String[]{"", null};
        String[] parts = raw.split(":");
        // The display name is always the last colon-separated part: "x:y:Ann" gives "Ann". Because
        // split drops trailing empty strings, "a:" gives "a".
        String displayName = parts[parts.length - 1];
        String pic = null;
        // Pictures are searched from the last part back to the first. The first part that has a
        // picture wins, even if it is not the display name.
        for (int i = parts.length - 1; i >= 0; i--) {
            pic = getUserPicBase64(project, parts[i]);
            if (pic != null) break;
        }
        return new String[]{displayName, pic};
    }

    static String truncatePackage(String pkg, int maxDepth) {
        if (pkg == null || pkg.isEmpty()) return pkg;
        String[] parts = pkg.split("\\.");
        // Packages already within the depth are returned unchanged. Otherwise "a.b.c.d" at depth 2
        // becomes "a.b".
        if (parts.length <= maxDepth) return pkg;
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1; i < maxDepth; i++) sb.append('.').append(parts[i]);
        return sb.toString();
    }

    static String getUserPicBase64(Project project, String userName) {
        if (userName == null || userName.isBlank()) return null;
        try {
            // Any exception or empty byte array is turned into null, so a bad user entry only
            // costs the avatar.
            byte[] pic = project.getUserPicString(userName);
            return (pic != null && pic.length > 0) ? Base64.getEncoder().encodeToString(pic) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ── Action insights ──
    static class ActionInsights {
        int locAttribute;
        int locXpath;
        int locImage;
        int locPosition;
        int locTotal;
        final LinkedHashMap<String,Integer> browsers = new LinkedHashMap<>();
        int apiActions;
        int apiScripts;
        // [qualified name, fragile locators, elements]
        final List<String[]> fragileScripts = new ArrayList<>();
    }

    private static ActionInsights collectActionInsights(AtsScript[] scripts) {
        ActionInsights ai = new ActionInsights();
        Map<String,Integer> browserTmp = new HashMap<>();
        for (AtsScript s : scripts) {
            // The locator count array is read as attribute, xpath, image and position, so it must
            // hold at least four entries.
            int[] lc = s.getLocatorCounts();
            ai.locAttribute += lc[0];
            ai.locXpath += lc[1];
            ai.locImage += lc[2];
            ai.locPosition += lc[3];
            ai.locTotal += lc[0] + lc[1] + lc[2] + lc[3];
            ai.apiActions += s.getApiActionsCount();
            if (s.getApiActionsCount() > 0) ai.apiScripts++;
            for (Map.Entry<String,Integer> e : s.getBrowsers().entrySet()) {
                browserTmp.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            int fragile = s.getFragileLocatorCount();
            if (fragile > 0) {
                ai.fragileScripts.add(new String[]{s.getQualifiedName(), String.valueOf(fragile),
                        String.valueOf(s.getElementCount())});
            }
        }
        // Browsers are copied in descending usage order into the LinkedHashMap, so iteration order
        // is the display order.
        browserTmp.entrySet().stream()
                .sorted((x, y) -> Integer.compare(y.getValue(), x.getValue()))
                .forEach(e -> ai.browsers.put(e.getKey(), e.getValue()));
        // Sorts on the fragile count that was stored as a string. Highest comes first.
        ai.fragileScripts.sort((x, y) -> Integer.compare(Integer.parseInt(y[1]), Integer.parseInt(x[1])));
        return ai;
    }

    static void appendLocRow(StringBuilder html, String label, int v, int total, String color) {
        // Integer percentage, truncated: 1 of 3 gives 33. A zero total renders an empty bar
        // instead of dividing by zero.
        int pct = total > 0 ? v * 100 / total : 0;
        html.append("<div class=\"dist-row\">\n");
        html.append("<span class=\"dist-label\" style=\"width:130px\">").append(label).append("</span>\n");
        html.append("<div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%;background:").append(color).append("\"></div></div>\n");
        html.append("<span class=\"dist-val\" style=\"width:72px\">").append(v).append(" <small>(").append(pct).append("%)</small></span>\n");
        html.append("</div>\n");
    }

    // ── Member identity resolution ──

    static boolean eqIgnoreCase(String a, String b) { return a != null && a.equalsIgnoreCase(b); }

    static ProjectUser findUser(ProjectUser[] users, String identity) {
        // Null users or a blank identity never match. The identity is trimmed before each user's
        // matches check, and the first match in array order wins.
        if (users == null || identity == null || identity.isBlank()) return null;
        String id = identity.trim();
        for (ProjectUser u : users)
            if (u != null && u.matches(id)) return u;
        return null;
    }

    static void appendUserScoreTable(StringBuilder html, ProjectUser[] users, String id, String title,
                                             String hint, Map<String,Integer> counts) {
        if (counts == null || counts.isEmpty()) return;
        List<Map.Entry<String,Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // Entries are sorted descending, so the first value is the maximum. Clamping it to at
        // least 1 avoids division by zero when every count is zero.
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
        ProjectUser u = findUser(users, identity);
        // Same precedence as appendContributor, but unescaped, and without the
        // fallback-as-identity lookup.
        if (u != null && u.getName() != null && !u.getName().isBlank()) return u.getName();
        return (fallbackName != null && !fallbackName.isBlank()) ? fallbackName : identity;
    }

    static void appendContributor(StringBuilder html, ProjectUser[] users, String identity, String fallbackName) {
        ProjectUser u = findUser(users, identity);
        // When the identity does not match, the fallback name is tried as an identity, so either
        // form can resolve to a registered user.
        if (u == null) u = findUser(users, fallbackName);
        // Name precedence is the registered user's name, then the fallback name, then the raw
        // identity. The result is escaped before output.
        String pseudo = (u != null && u.getName() != null && !u.getName().isBlank()) ? u.getName()
                : ((fallbackName != null && !fallbackName.isBlank()) ? fallbackName : identity);
        html.append("<span class=\"contrib\">");
        DashboardStyle.appendAvatar(html, (u != null ? u.getPicBase64() : null), pseudo);
        html.append("<span>").append(DashboardStyle.esc(pseudo)).append("</span></span>");
    }

    /**
     * Whole days, using integer division of milliseconds. Negative or sub-day spans read as
     * "today", 45 days as "1mo ago", and 400 days as "1y ago".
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
        Set<String> seen = new HashSet<>();
        ArrayDeque<String> q = new ArrayDeque<>();
        q.add(start);
        while (!q.isEmpty()) {
            Set<String> up = callers.get(q.poll());
            if (up == null) continue;
            for (String u : up) if (seen.add(u)) q.add(u);
        }
        // A cycle can lead back to the start node, so it is dropped explicitly. Otherwise a script
        // in a loop would count itself as impacted.
        seen.remove(start); // the broken script itself isn't "impacted"
        return seen;
    }

    // ── Correlations: hotspots, green but empty, failure blast radius ──
    static void appendCorrelationSections(StringBuilder html, Stats stats, TrackerStats tracker,
                                          EditorStats editorStats, Map<String,Set<String>> callGraph,
                                          AtsScript[] scripts) {
        // The hotspot table needs tracker results and editor history both, because the score
        // multiplies the two.
        if (tracker.available && !tracker.scriptResults.isEmpty() && !editorStats.editsByScript.isEmpty()) {
            // [script, edits, fail %, score]
            List<Object[]> rows = new ArrayList<>();
            double maxScore = 0.0;
            for (Map.Entry<String,int[]> e : tracker.scriptResults.entrySet()) {
                int[] c = e.getValue();
                int runs = c[0] + c[1] + c[2];
                // Skipping scripts with no runs keeps the division below from hitting zero.
                if (runs == 0) continue;
                // Integer percentage, truncated: 1 failure in 3 runs gives 33. The "other" count
                // is part of the denominator.
                int failPct = c[1] * 100 / runs;
                Integer edits = editorStats.editsByScript.get(e.getKey());
                if (edits != null && edits != 0 && failPct != 0) {
                    // The score is edits times fail ratio, so 10 edits at 40% failures scores 4.0.
                    // Scripts with no edits or no failures never enter the table.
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
                // Tables longer than 15 rows start collapsed. appendShowMore gets the row count to
                // decide on its toggle.
                html.append(rows.size() > 15 ? "<table class=\"collapsible collapsed\">" : "<table>")
                        .append("\n<thead><tr><th>#</th><th>Script</th><th>Edits</th><th>Fail rate</th><th style=\"width:30%\">Hotspot</th></tr></thead>\n<tbody>\n");
                int idx = 1;
                for (Object[] r : rows) {
                    // The bar width is relative to the top score and rounded. A score of 2.0
                    // against a max of 4.0 gives 50.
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
            Map<String,Integer> assertOf = new HashMap<>();
            // Only scripts present in assertionDensity can qualify as green but empty. A missing
            // script gives a null lookup and is not listed.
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
                // Needs an explicit assertion count of zero. The 80% threshold uses the truncated
                // percentage, so 4 passes out of 5 qualifies and 79.9% does not.
                if (asserts != null && asserts == 0 && passPct >= 80) {
                    rows.add(new Object[]{e.getKey(), runs, passPct});
                }
            }
            if (!rows.isEmpty()) {
                // Most-run scripts come first, since a reliable pass over many runs is the
                // strongest sign of nothing being verified.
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
                // Only scripts whose most recent tracked run has the status "failed" count.
                // Scripts with no tracker entry are skipped, because the lookup uses the same
                // qualified name as the call graph keys.
                if (last != null && "failed".equals(last[0])) {
                    int impacted = reverseReachable(qn, callers).size();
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
                    // The bar width is relative to the widest breakage. The largest row gets 100%,
                    // and a row with 3 of 12 gets 25%.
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

    static long parseEpochSeconds(String iso) {
        // Anything shorter than "yyyy-MM-ddTHH:mm:ss" (19 characters) is rejected with -1 before
        // parsing is attempted.
        if (iso == null || iso.length() < 19) return -1;
        try {
            return OffsetDateTime.parse(iso).toEpochSecond();
        } catch (Exception e) {
            try {
                // Fallback for timestamps without an offset. Only the first 19 characters are
                // kept, so fractions and unknown suffixes are dropped and the time is read as UTC.
                return LocalDateTime.parse(iso.substring(0, 19)).toEpochSecond(ZoneOffset.UTC);
            } catch (Exception ignored) {
                return -1;
            }
        }
    }

    /**
     * Weights are 3, 12 and -4 for the first three entries, so {2, 1, 1} scores 6 + 12 - 4 = 14.
     * The array needs at least three elements, and a large third count can make the score
     * negative.
     */
    static int karmaScore(int[] a) {
        return a[0] * 3 + a[1] * 12 - a[2] * 4;
    }
}
