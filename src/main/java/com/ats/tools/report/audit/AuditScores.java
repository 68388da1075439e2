package com.ats.tools.report.audit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Audit scores fed by the audit actions during a run, grouped by suite. Each action
 * emits one JSON value under a dedicated action type.
 *
 * <ul>
 *   <li>RGAA — per-criterion verdicts collected in an {@link RgaaSample}.</li>
 *   <li>Security — SEC lines graded A–F from their categories and per-weakness severity.</li>
 * </ul>
 *
 * Singleton shared by the whole execution.
 */
public final class AuditScores {

    public static final String RGAA_ACTION     = "ActionAssertRgaa";
    public static final String SECURITY_ACTION = "ActionAssertSecurity";

    // Default pass threshold (in %), overridable per suite through the exec.json
    // parameter "ats.rgaa.threshold".
    public static final int RGAA_DEFAULT_THRESHOLD = 80;

    /** JVM-wide instance fed by the audit actions and read by the reporter. */
    private static final AuditScores EXECUTION = new AuditScores();
    public static AuditScores execution() { return EXECUTION; }

    /** RGAA sample per suite name ("" = not attached to a suite). */
    private final Map<String, RgaaSample> rgaa = new TreeMap<>();

    /** Security sample per suite name ("" = not attached to a suite). */
    private final Map<String, SecuritySample> security = new TreeMap<>();

    /** RGAA threshold per suite name ("" = not attached to a suite). The last recorded
     *  value wins within a suite; a suite with none falls back to the default. */
    private final Map<String, Integer> rgaaThresholds = new TreeMap<>();

    /** Clear every sample and threshold. */
    public synchronized void reset() {
        rgaa.clear();
        security.clear();
        rgaaThresholds.clear();
    }

    /**
     * Record the RGAA pass/fail threshold of a suite, read from the parameter
     * {@code ats.rgaa.threshold}. A missing or invalid value records the default.
     */
    public synchronized void rgaaThreshold(String suite, Map<String, String> parameters) {
        // A null parameter map is read the same as a missing parameter, so the suite still gets
        // the default recorded.
        Integer t = thresholdOf(parameters == null ? null : parameters.get("ats.rgaa.threshold"));
        // A null suite is stored under "", the same key used for samples not attached to a suite.
        rgaaThresholds.put(suite == null ? "" : suite, t == null ? RGAA_DEFAULT_THRESHOLD : t);
    }

    /** The pass threshold for a suite, defaulting to {@link #RGAA_DEFAULT_THRESHOLD}.
     *  When no suite is given, the STRICTEST threshold among the suites with an RGAA
     *  sample is applied. */
    public synchronized int rgaaThreshold(String suite) {
        if (suite != null) return rgaaThresholds.getOrDefault(suite, RGAA_DEFAULT_THRESHOLD);
        // Starts below any valid threshold (0 to 100), so -1 surviving the loop means no suite has
        // an RGAA sample.
        int strictest = -1;
        for (String s : rgaa.keySet()) {
            // Suites without a recorded threshold count at the default, so the result is never
            // below 80 unless every sampled suite sets a lower value.
            strictest = Math.max(strictest, rgaaThresholds.getOrDefault(s, RGAA_DEFAULT_THRESHOLD));
        }
        return strictest < 0 ? RGAA_DEFAULT_THRESHOLD : strictest;
    }

    /** Minimum share (in %) of applicable criteria that must be concluded before a
     *  percentage or verdict is given. */
    public static final int RGAA_MIN_COVERAGE = 50;

    /** True when enough applicable criteria are concluded (see {@link #RGAA_MIN_COVERAGE}). */
    public static boolean rgaaCovered(int concluded, int applicable) {
        // Integer cross-multiplication avoids rounding: 5 concluded of 10 applicable gives 500 >=
        // 500 and passes, while 4 of 9 gives 400 < 450 and fails.
        return applicable > 0 && concluded * 100 >= applicable * RGAA_MIN_COVERAGE;
    }

    /** RGAA verdict of a result: its concluded rate compared to the threshold. Null when
     *  there is no result, no rate, or the coverage is insufficient. */
    public static Boolean rgaaPassed(RgaaSample.RgaaResult result, int threshold) {
        if (result == null || result.concludedRate() == null) return null;
        // A missing verdict means "not enough evidence" and is kept apart from a failed verdict.
        if (!rgaaCovered(result.concluded(), result.applicable())) return null; // not tested enough to decide
        return result.concludedRate() >= threshold;
    }

    /** Parses a threshold: an integer in [0, 100], else null. */
    public static Integer thresholdOf(String raw) {
        if (raw == null) return null;
        try {
            int v = Integer.parseInt(raw.trim());
            // Out-of-range values return null just like non-integers, so the caller records the
            // default for 150 or -5.
            return (v < 0 || v > 100) ? null : v;
        } catch (NumberFormatException e) {
            return null; // not an integer → treated as unset
        }
    }

    /** Certain counts of a suite (or of all suites when null) for a host:
     *  {@code [0] = certain ok, [1] = certain ko}; null when there is no sample. */
    public synchronized int[] rgaaCertain(String suite, String host) {
        // With no suite, every suite's sample is merged, so the counts cover the whole execution.
        RgaaSample sample = suite == null ? RgaaSample.merge(rgaa.values()) : rgaa.get(suite);
        return (sample == null || sample.isEmpty()) ? null : sample.certain(host);
    }

    /** Certain percentage: {@code ok × 100 ÷ (ok + ko)}, null when both are zero. */
    public static Integer certainScore(int[] certain) {
        if (certain == null || certain[0] + certain[1] == 0) return null;
        // Integer division rounds down: 2 ok and 1 ko give 200 / 3 = 66, not 67.
        return certain[0] * 100 / (certain[0] + certain[1]); // floor — never overstates
    }

    /** Certain-ratio verdict against the threshold (null = no certain criterion). */
    public static Boolean rgaaCertainPassed(int[] certain, int threshold) {
        Integer score = certainScore(certain);
        return score == null ? null : score >= threshold;
    }

    /** Suites that produced an RGAA sample. */
    public synchronized List<String> rgaaSuites() {
        return new ArrayList<>(rgaa.keySet());
    }

    // ── Ingestion (Actions) ──────────────────────────────────────────────────────

    /** Ingest one action's JSON value. No-op for unknown action types or unparsable JSON. */
    public synchronized void add(String suite, String actionType, String value) {
        boolean isRgaa = RGAA_ACTION.equals(actionType);
        // The && binds tighter than ||, so this returns on an unknown action type or on a null or
        // blank value.
        if (!isRgaa && !SECURITY_ACTION.equals(actionType) || value == null || value.isBlank()) return;
        JsonObject json;
        try {
            json = JsonParser.parseString(value).getAsJsonObject();
        } catch (Exception e) {
            // Catches parse errors and also non-object JSON, which getAsJsonObject rejects.
            return; // never fail a test over a malformed score payload
        }
        String url = json.has("url") ? json.get("url").getAsString() : "";
        // A missing or non-array "details" becomes an empty array, so the security branch records
        // nothing for that payload.
        JsonArray details = (json.has("details") && json.get("details").isJsonArray())
                ? json.getAsJsonArray("details") : new JsonArray();
        String key = suite == null ? "" : suite;
        if (isRgaa) {
            // The sample is created before the format check, so an RGAA payload with no usable
            // content still lists the suite in rgaaSuites.
            RgaaSample sample = rgaa.computeIfAbsent(key, k -> new RgaaSample());
            if (json.has("rgaa") && json.get("rgaa").isJsonObject()) {
                // Per-criterion verdicts, passed straight to the sample.
                sample.add(url, json.getAsJsonObject("rgaa"));
            } else {
                // Legacy format: detail lines plus comma-separated profiles and a level.
                List<String> profiles = new ArrayList<>();
                // A missing "types" splits "" into one empty entry, which the blank check then
                // drops.
                for (String p : (json.has("types") ? json.get("types").getAsString() : "").split(",")) {
                    if (!p.isBlank()) profiles.add(p.trim());
                }
                sample.addLegacy(url, details, profiles,
                        json.has("level") ? json.get("level").getAsString() : "AA");
            }
        } else {
            SecuritySample sample = security.computeIfAbsent(key, k -> new SecuritySample());
            // Each detail must be a JSON primitive; getAsString on an object or array element
            // throws out of this method.
            for (JsonElement line : details) sample.add(url, line.getAsString());
        }
    }

    // ── Reading ──────────────────────────────────────────────────────────────────

    /** The RGAA sample of one suite, or the merge of every suite when null; null when empty. */
    public synchronized RgaaSample rgaaSample(String suite) {
        RgaaSample sample = suite == null ? RgaaSample.merge(rgaa.values()) : rgaa.get(suite);
        return (sample == null || sample.isEmpty()) ? null : sample;
    }

    /** RGAA result for a suite, or null if that suite ran no RGAA audit. */
    public synchronized RgaaSample.RgaaResult rgaa(String suite) {
        RgaaSample sample = suite == null ? RgaaSample.merge(rgaa.values()) : rgaa.get(suite);
        // A null host asks the sample for its all-hosts result.
        return (sample == null || sample.isEmpty()) ? null : sample.result(null);
    }

    /** Per-host RGAA breakdown for a suite — empty map if that suite ran no RGAA audit. */
    public synchronized Map<String, RgaaSample.RgaaResult> rgaaBySite(String suite) {
        RgaaSample sample = suite == null ? RgaaSample.merge(rgaa.values()) : rgaa.get(suite);
        Map<String, RgaaSample.RgaaResult> out = new TreeMap<>();
        // Unlike rgaa(suite), an empty sample is not filtered out here; its host list gives the
        // empty map.
        if (sample != null) for (String host : sample.hosts()) out.put(host, sample.result(host));
        return out;
    }

    /** Per-host security breakdown for a suite — empty map if that suite ran no security audit. */
    public synchronized Map<String, SecurityResult> securityBySite(String suite) {
        SecuritySample sample = suite == null ? SecuritySample.merge(security.values()) : security.get(suite);
        Map<String, SecurityResult> out = new TreeMap<>();
        if (sample != null) for (String host : sample.hosts()) out.put(host, sample.result(host));
        return out;
    }

    /** The lowest-scored host of a per-host breakdown, or null when empty. */
    public static SecurityResult worst(Map<String, SecurityResult> bySite) {
        SecurityResult worst = null;
        // Strict < keeps the first host of the lowest score, and TreeMap order makes that the
        // alphabetically first.
        for (SecurityResult r : bySite.values()) if (worst == null || r.score() < worst.score()) worst = r;
        return worst;
    }

    /** Hostname of a URL (lowercased), or "" for a missing/blank/unparsable URL. */
    static String hostOf(String url) {
        if (url == null || url.isBlank()) return "";
        try {
            var host = URI.create(url.trim()).getHost();
            // Locale.ROOT keeps lowercasing independent of the default locale, so hosts compare
            // the same on every machine.
            return host == null ? "" : host.toLowerCase(java.util.Locale.ROOT);
        } catch (Exception e) {
            // URI.create throws IllegalArgumentException on bad syntax; such URLs are grouped
            // under the "" host.
            return "";
        }
    }

    /** The page a URL designates: the fragment is dropped, and UTM and tracking query
     *  parameters are removed while the other parameters are kept in order. */
    static String pageOf(String url) {
        if (url == null) return "";
        int hash = url.indexOf('#');
        // Dropping the fragment first keeps a "?" inside a fragment from being taken as a query.
        String page = (hash < 0 ? url : url.substring(0, hash)).trim();
        int q = page.indexOf('?');
        if (q >= 0) {
            List<String> kept = new ArrayList<>();
            for (String param : page.substring(q + 1).split("&")) {
                // Only the parameter name is lowercased for matching; the kept parameter keeps its
                // original case.
                String name = param.split("=", 2)[0].toLowerCase(java.util.Locale.ROOT);
                // Empty pieces from "&&" or a trailing "&" are dropped too.
                if (param.isEmpty() || name.startsWith("utm_") || TRACKING.contains(name)) continue;
                kept.add(param); // declaration order preserved
            }
            // A query left with no parameters loses its "?", so "p?utm_source=x" becomes "p".
            page = page.substring(0, q) + (kept.isEmpty() ? "" : "?" + String.join("&", kept));
        }
        return page;
    }

    /** Click / advertising identifiers appended by links, orthogonal to page identity. */
    private static final Set<String> TRACKING = Set.of("gclid", "fbclid", "msclkid", "dclid",
            "yclid", "mc_cid", "mc_eid", "_ga", "_gl", "igshid", "ref_src");

    // ── Model ────────────────────────────────────────────────────────────────────

    /** Security finding severity (lower ordinal = worse), with the score penalty of each. */
    public enum Severity {
        CRITICAL(15), HIGH(5), MEDIUM(3), LOW(1);

        public final int penalty;

        Severity(int penalty) { this.penalty = penalty; }

        /** Tier marker → severity: [A] critical, [AA] high, [AAA] low, else medium. */
        static Severity of(String tier) {
            // Checked from longest marker down, since "[AAA]" contains "[AA]" and "[A]" is
            // contained in both.
            if (tier.contains("[AAA]")) return LOW;
            if (tier.contains("[AA]")) return HIGH;
            if (tier.contains("[A]")) return CRITICAL;
            return MEDIUM;
        }
    }

    /** One security weakness: a SEC issue line with its severity and message. */
    public record Finding(String category, Severity severity, String message) { }

    public record SecurityResult(String host, int score, String grade, int checked,
                                 List<Finding> findings, Map<Severity, Integer> bySeverity) { }

    /** Security sample for one suite, per host: the checked categories and the
     *  weaknesses found, the latter keyed by a stable identity (category + masked
     *  message) so the same weakness is counted once. */
static final class SecuritySample {
        private final Map<String, TreeSet<String>> checked = new TreeMap<>();
        /** Weaknesses per host, keyed by {@link #weakness}; the most severe reading wins. */
        private final Map<String, Map<String, Finding>> findings = new TreeMap<>();

        void add(String url, String line) {
            // Line format: "SEC{marker}\t{category}\t{message}".
            if (line == null) return;
            String[] parts = line.split("\t", 3);
            // Lines without a category, and "ai-error" lines, neither count as checked nor as
            // findings.
            if (parts.length < 2 || "ai-error".equals(parts[1])) return;
            // "SEC!" marks a weakness; "SEC." a category checked without a weakness.
            boolean issue = parts[0].startsWith("SEC!");
            if (!issue && !parts[0].startsWith("SEC.")) return; // not a security line
            String host = hostOf(url);
            // Issue lines also mark their category as checked, so checked counts every category
            // seen.
            checked.computeIfAbsent(host, h -> new TreeSet<>()).add(parts[1]);
            if (issue) put(findings.computeIfAbsent(host, h -> new TreeMap<>()),
                    new Finding(parts[1], Severity.of(parts[0]), parts.length > 2 ? parts[2] : ""));
        }

        /** The stable identity of a finding: its category plus its message with URLs
         *  removed and digits masked. */
        static String weakness(Finding f) {
            return f.category() + "|" + f.message().replaceAll("https?://\\S+", "").replaceAll("\\d+", "#").trim();
        }

        /** Records a finding; between two findings of one weakness the more severe wins. */
        private static void put(Map<String, Finding> site, Finding finding) {
            site.merge(weakness(finding), finding,
                    (known, found) -> found.severity().ordinal() < known.severity().ordinal() ? found : known);
        }

        Collection<String> hosts() { return checked.keySet(); }

        static SecuritySample merge(Collection<SecuritySample> samples) {
            SecuritySample all = new SecuritySample();
            for (SecuritySample s : samples) {
                s.checked.forEach((host, cats) ->
                        all.checked.computeIfAbsent(host, h -> new TreeSet<>()).addAll(cats));
                s.findings.forEach((host, fs) -> {
                    Map<String, Finding> site = all.findings.computeIfAbsent(host, h -> new TreeMap<>());
                    // Merging goes through put, so a weakness seen in several suites is still
                    // counted once per host, at its worst severity.
                    fs.values().forEach(f -> put(site, f));
                });
            }
            return all;
        }

        SecurityResult result(String host) {
            // A host with checks but no findings yields an empty list and a score of 100.
            List<Finding> list = new ArrayList<>(findings.getOrDefault(host, Map.of()).values());
            Map<Severity, Integer> by = new EnumMap<>(Severity.class);
            // A category costs the penalty of its worst weakness, plus 1 point per
            // additional weakness in that category.
            Map<String, Integer> worst = new TreeMap<>(), count = new TreeMap<>();
            for (Finding f : list) {
                by.merge(f.severity(), 1, Integer::sum);
                worst.merge(f.category(), f.severity().penalty, Math::max);
                count.merge(f.category(), 1, Integer::sum);
            }
            int score = 100;
            for (Map.Entry<String, Integer> e : worst.entrySet()) {
                // Example: one HIGH and two LOW findings in a category cost 5 + 3 - 1 = 7 points,
                // not 5 + 1 + 1 = 7 by chance; three LOW cost 1 + 2 = 3.
                score -= e.getValue() + count.get(e.getKey()) - 1;
            }
            // Sorting by the enum puts CRITICAL first, since it has the lowest ordinal.
            list.sort(Comparator.comparing(Finding::severity).thenComparing(Finding::category));
            // Clamped after summing, so many categories cannot push the score below 0.
            score = Math.max(0, score);
            return new SecurityResult(host, score, AuditScores.grade(score, by),
                    checked.getOrDefault(host, new TreeSet<>()).size(), list, by);
        }

    }

    /**
     * Letter grade from the 0–100 score, capped by critical findings: one or more
     * caps the grade at C, three or more at D.
     */
    static String grade(int score, Map<Severity, Integer> bySeverity) {
        String g = score >= 90 ? "A" : score >= 75 ? "B" : score >= 60 ? "C"
                 : score >= 45 ? "D" : score >= 30 ? "E" : "F";
        int critical = bySeverity.getOrDefault(Severity.CRITICAL, 0);
        // compareTo on single letters: a grade before "D" in the alphabet is better, so it is
        // lowered; a worse grade is left alone.
        if (critical >= 3 && g.compareTo("D") < 0) g = "D";
        else if (critical >= 1 && g.compareTo("C") < 0) g = "C";
        return g;
    }

    /** floor(part × 100 ÷ total). */
    static int percent(int part, int total) {
        // Floating division avoids int truncation surprises; a total of 0 gives Infinity or NaN,
        // which the int cast turns into Integer.MAX_VALUE or 0.
        return (int) Math.floor(part * 100.0 / total);
    }
}
