package com.ats.tools.security.script;

import com.ats.AtsSingleton;
import com.ats.driver.ai.AiNeed;
import com.ats.driver.ai.AiProvider;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.ai.AiRequestResult;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Scans a project folder for security issues in <code>.ats</code> scenarios
 * and scripts (JavaScript, Python, Java), hard-coded secrets and vulnerable
 * dependencies, and checks the browsers of the machine running the scan.
 *
 * <h2>Output</h2>
 * <p>
 * A single self-contained HTML report. All styles and scripts are inline; no
 * external assets are required to view the report offline.
 *
 * <h2>Score</h2>
 * <p>
 * Each severity band contributes a saturating penalty to a score out of 100
 * (see {@link #computeScore(List)}). The CLI exits with a failure when the
 * score is below the configured threshold (default 70).
 *
 * <h2>Detectors</h2>
 * <ul>
 *   <li>{@code .ats} &amp; scripts — dangerous JS/Python/Java APIs
 *       ({@code eval}, {@code new Function}, {@code document.write},
 *       {@code innerHTML =}, {@code setTimeout('string')},
 *       {@code subprocess(shell=True)}, {@code exec()}, {@code os.system},
 *       {@code Runtime.exec}, {@code pickle.load(s)},
 *       {@code yaml.load} without SafeLoader, dynamic {@code __import__},
 *       {@code postMessage(*)}, inline {@code execute-script -> &lt;js&gt;}
 *       routed back to the JS scanner).</li>
 *   <li>Hard-coded secrets, through {@code SecretScanner}. Skips
 *       {@code target/}, {@code .git/}, {@code .agilitest/},
 *       {@code node_modules/} and third-party code.</li>
 *   <li>Per-{@code .ats} static rules — {@code goto-url} built from
 *       {@code $param()} or {@code $var()}, {@code $crypto()} usage.</li>
 * </ul>
 *
 * <h2>Optional AI review</h2>
 * <p>
 * Enabled via {@code --ai} CLI flag or {@link ScanConfig#aiProvider()} —
 * passed the source lines around each finding (±5 lines by default), the
 * AI model is asked to confirm or downgrade the rule-based severity.
 * Verdicts (true_positive / false_positive / needs_review with a revised
 * severity, a confidence and a one-line reason) are surfaced in the report.
 *
 * <p>Cost-bounded by three knobs: {@link ScanConfig#aiMinSeverity()}
 * skips findings below the threshold, {@link ScanConfig#aiBatchSize()}
 * batches several findings per call, and
 * {@link ScanConfig#aiCachePath()} persists verdicts across runs.
 *
 * <p>When no {@link ScanConfig#aiProvider()} is supplied, the AI step is
 * skipped entirely.
 *
 * <p><b>Usage</b>:
 * <pre>
 *   ScanReport report = ScriptSecurityScanner.scan(projectPath, ScanConfig.staticOnly());
 *   String html = ScriptSecurityScanner.HtmlRenderer.render(report, 70);
 *   Files.writeString(Paths.get("target", "script-security-report.html"), html);
 * </pre>
 */
public final class ScriptSecurityScanner {

    /**
     * Colour-coded severity. Each severity carries a weight used to rank
     * findings (report sorting and worst-severity progress lines).
     */
    public enum Severity {
        /**
         * Weights rise strictly from INFO to CRITICAL. Every comparison in this class uses weight
         * rather than ordinal, so a new constant needs a weight placed in that order.
         */
        INFO(1), LOW(3), MEDIUM(8), HIGH(20), CRITICAL(40);
        public final int weight;
        Severity(int w) { this.weight = w; }
    }

    /**
     * Minimal CVE reference attached to a {@link Finding}. The
     * {@code nvdUrl} field is the advisory link used in the HTML report so
     * a reviewer can drill down from the document.
     */
    public record RelatedCve(String id, String severity, double cvss, String matchType, String nvdUrl) {}

    /**
     * Single finding. The {@code aiVerdict} fields are optional — only
     * populated when {@code --ai} is enabled and the finding passed the
     * {@link ScanConfig#aiMinSeverity()} threshold.
     */
    public record Finding(
            Severity severity,
            Severity originalSeverity,
            String category,
            String cwe,
            String file,
            int line,
            String snippet,
            String message,
            String aiVerdict,           // "true_positive" | "false_positive" | "needs_review" | null
            String aiReason,            // free-text explanation from the model
            Double aiConfidence,        // 0.0 → 1.0, null when AI was not invoked
            List<RelatedCve> relatedCves  // CVEs known to affect the packaged dependency version; empty for non-dependency findings
    ) {
        /** Convenience constructor when no AI processing has been applied. */
        public Finding(Severity severity, String category, String cwe, String file, int line, String snippet, String message) {
            // Both severity fields get the same value, so the report's "was" line appears only
            // after an AI verdict has changed the severity. relatedCves is an empty list rather
            // than null.
            this(severity, severity, category, cwe, file, line, snippet, message, null, null, null, List.of());
        }
    }

    /**
     * Full report: KPIs + per-file findings. The {@code filesScannedByLanguage}
     * map gives a quick "what got scanned" footprint, useful when auditing
     * whether the scan actually covers the right directories.
     */
    public record ScanReport(
            String projectPath,
            String generatedAt,
            int score,
            int totalFindings,
            Map<String, Integer> filesScannedByLanguage,
            Map<String, Integer> findingsBySeverity,
            List<Finding> findings,
            HostCheck.Result host
    ) {}

    /** Progress reporter. Lines look like <code>&lt;phase&gt;
     * &lt;n&gt;/&lt;total&gt; [target]</code> at the start of a unit of
     * work, and <code>found &lt;phase&gt; &lt;count&gt; [worst]</code> for
     * its result. Defaults to a no-op; {@code --progress} rebinds it to
     * {@code System.out}. */
    static volatile Consumer<String> progress = line -> {};

    static void progress(String line) { progress.accept(line); }

    /** "found" line: phase, finding count, then the worst severity when
     * anything was found. */
    static void found(String step, List<Finding> news) {
        Severity worst = null;
        for (Finding f : news) {
            // The strict ">" keeps the first finding among equal severities. The result stays null
            // for an empty list, which drops the suffix from the line.
            if (worst == null || f.severity().weight > worst.weight) worst = f.severity();
        }
        progress("found " + step + " " + news.size() + (worst == null ? "" : " " + worst.name()));
    }

    /** Everything {@link #scan} needs to know how to run, immutably
     * bundled. Built by {@link #staticOnly()} (AI-free, offline) and
     * refined through the {@code with*} builder-style methods — each
     * returns a fresh config rather than mutating in place, so a single
     * base config can safely fan out into multiple scan variants. The AI
     * fields are the storage the {@code --ai} / {@code --ai-*} CLI flags
     * fill in. */
    public record ScanConfig(
            AiProvider aiProvider,
            Severity aiMinSeverity,
            Path aiCachePath,
            int aiBatchSize,
            int aiContextLines,
            String aiLanguage,
            boolean online,
            Map<String, String> browsers
    ) {
        public static ScanConfig staticOnly() {
            // Defaults: no provider, AI threshold MEDIUM, no cache file, batches of 10, 5 context
            // lines, reasons in "en", offline, no browsers given. The CLI turns online on unless
            // --offline is passed.
            return new ScanConfig(null, Severity.MEDIUM, null, 10, 5, "en", false, Map.of());
        }
        public ScanConfig withAi(AiProvider provider) {
            return new ScanConfig(provider, aiMinSeverity, aiCachePath, aiBatchSize, aiContextLines, aiLanguage, online, browsers);
        }
        public ScanConfig withAiCache(Path cachePath) {
            return new ScanConfig(aiProvider, aiMinSeverity, cachePath, aiBatchSize, aiContextLines, aiLanguage, online, browsers);
        }
        public ScanConfig withAiMinSeverity(Severity sev) {
            return new ScanConfig(aiProvider, sev, aiCachePath, aiBatchSize, aiContextLines, aiLanguage, online, browsers);
        }
        public ScanConfig withOnline(boolean value) {
            return new ScanConfig(aiProvider, aiMinSeverity, aiCachePath, aiBatchSize, aiContextLines, aiLanguage, value, browsers);
        }
        /** Browser versions supplied explicitly (HostCheck.parseGiven),
         * handed to the host check. Empty by default. */
        public ScanConfig withBrowsers(Map<String, String> value) {
            // Map.copyOf stores an unmodifiable copy, so later changes to the caller's map cannot
            // reach the config. It throws on a null map, key or value.
            return new ScanConfig(aiProvider, aiMinSeverity, aiCachePath, aiBatchSize, aiContextLines, aiLanguage, online, Map.copyOf(value));
        }
    }

    /**
     * Only static members, so no instance is ever created.
     */
    private ScriptSecurityScanner() {}

    // =================================================================
    //  Public API
    // =================================================================

    /** Scans {@code projectFolder} with the static rules only — no AI,
     * no online query; equivalent to {@code scan(projectFolder,
     * ScanConfig.staticOnly())}. */
    public static ScanReport scan(Path projectFolder) {
        return scan(projectFolder, ScanConfig.staticOnly());
    }

    /**
     * Scans {@code projectFolder} and returns a {@link ScanReport} with the
     * assembled findings, the score, and per-file footprint stats. The
     * walk excludes infrastructure folders ({@code target/}, {@code .git/},
     * {@code .agilitest/}, {@code node_modules/}) so the report focuses on
     * the project's own source.
     *
     * <p>The scan runs in phases — {@code scripts} (script rules +
     * third-party library rules), {@code secrets} (leaked-credential sweep
     * across text files), {@code deps} (dependency audit, online when
     * {@link ScanConfig#online()}), the optional AI review (verdicts on
     * script findings; a {@code false_positive} verdict removes the row's
     * contribution to the score) and the host check of this machine.
     *
     * @param projectFolder  the project to scan; must be an existing
     *                       directory
     * @param config         online flag, browsers and AI provider when AI
     *                       is wanted; null defaults to
     *                       {@link ScanConfig#staticOnly()}
     * @return a fully-populated report ready for {@link HtmlRenderer#render}
     * @throws IllegalArgumentException when {@code projectFolder} is missing
     */
    public static ScanReport scan(Path projectFolder, ScanConfig config) {
        if (projectFolder == null || !Files.isDirectory(projectFolder)) {
            throw new IllegalArgumentException("Project folder does not exist or is not a directory: " + projectFolder);
        }
        // Falls back to staticOnly() only after the folder check has passed, so a missing folder
        // is reported first.
        if (config == null) config = ScanConfig.staticOnly();

        // ---- Pass 1: script + library pass, per file type --------------
        // .ats -> AtsScanner, .js -> JsScanner, .py -> PyScanner,
        // .java -> JavaScanner. libs/ and .agilitest/lib-sources/
        // (third-party code) only get the unambiguous rules.
        List<Finding> findings = new ArrayList<>();
        // A LinkedHashMap keeps the four language keys in this order and shows them even at 0.
        // "libraries" is appended only once a third-party file has been seen.
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("ats", 0);
        counts.put("javascript", 0);
        counts.put("python", 0);
        counts.put("java", 0);

        // Cache of relative-file → source lines, populated during this
        // first pass and consumed by the AI reviewer to build context
        // windows without re-reading the disk.
        Map<String, List<String>> sourceCache = new LinkedHashMap<>();

        // Files are collected up front so the progress lines can give
        // <n>/<total>.
        List<Path> files;
        // Files.walk holds directory handles open until its stream is closed, hence the
        // try-with-resources. The list is materialised so that its size gives the total for the
        // progress lines.
        try (Stream<Path> stream = Files.walk(projectFolder)) {
            files = stream
                    .filter(candidate -> Files.isRegularFile(candidate))
                    .filter(file -> {
                        String lowerName = file.getFileName().toString().toLowerCase(Locale.ROOT);
                        // Backslashes are turned into '/' so that the folder prefixes below also
                        // match Windows paths.
                        String relativePath = projectFolder.relativize(file).toString().replace('\\', '/');
                        // startsWith catches these folders at the project root, and contains
                        // catches them nested at any depth.
                        if (relativePath.startsWith("target/") || relativePath.startsWith(".git/")
                         || relativePath.startsWith(".agilitest/") || relativePath.contains("/target/")
                         || relativePath.contains("/.git/") || relativePath.contains("/.agilitest/")
                         || relativePath.contains("/node_modules/")) {
                            return false;
                        }
                        // AtsLauncher.java at the project root is not scanned.
                        if (relativePath.equals("AtsLauncher.java")) return false;
                        // The extension is checked on the lower-cased name, so "App.JS" is scanned
                        // as JavaScript.
                        return lowerName.endsWith(".ats") || lowerName.endsWith(".js")
                            || lowerName.endsWith(".py") || lowerName.endsWith(".java");
                    })
                    .toList();
        } catch (IOException e) {
            // A failed walk aborts the whole scan here, whereas the secrets walk below swallows
            // the same failure.
            throw new RuntimeException("Failed to walk project folder " + projectFolder, e);
        }
        progress("files " + files.size());

        int rank = 0;
        for (Path file : files) {
            rank++;
            String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
            String relative = projectFolder.relativize(file).toString().replace('\\', '/');
            progress("file " + rank + "/" + files.size() + " " + relative);
            // The third-party check comes before the extension dispatch, so a .java or .py file
            // under libs/ never gets the full language rules.
            if (isThirdParty(relative)) {
                // Third-party code only gets the library rules and is not
                // kept as context for the AI pass.
                applyRules(readLines(file), relative, THIRD_PARTY_RULES, findings);
                // lib- findings never reach the AI pass, so nothing is lost by leaving these files
                // out of sourceCache.
                counts.merge("libraries", 1, Integer::sum);
                continue;
            } else if (name.endsWith(".ats")) {
                AtsScanner.scan(file, relative, findings);
                counts.merge("ats", 1, Integer::sum);
            } else if (name.endsWith(".js")) {
                JsScanner.scan(file, relative, findings);
                counts.merge("javascript", 1, Integer::sum);
            } else if (name.endsWith(".py")) {
                PyScanner.scan(file, relative, findings);
                counts.merge("python", 1, Integer::sum);
            } else {
                JavaScanner.scan(file, relative, findings);
                counts.merge("java", 1, Integer::sum);
            }
            // Keyed by the same relative path that the scanners store in Finding.file, which is
            // how AiReviewer finds the context lines.
            sourceCache.put(relative, readLines(file));
        }
        // Baseline for the AI step: what the static scripts pass leaves.
        int afterScripts = findings.size();
        // At this point the list holds only script and library findings.
        found("scripts", findings);

        // ---- Pass 2: secret scan (own walk) ----------------------------
        // Every text file under 2 MB goes through SecretScanner; structured
        // config files (properties, JSON, XML, YAML, ...) are flagged as
        // such. Infra folders and third-party code are skipped.
        int beforeSecrets = findings.size();
        progress("secrets");
        try (Stream<Path> stream = Files.walk(projectFolder)) {
            for (Path file : stream.filter(candidate -> Files.isRegularFile(candidate)).toList()) {
                String relative = projectFolder.relativize(file).toString().replace('\\', '/');
                // Same exclusions as the first pass, plus third-party code.
                if (relative.startsWith("target/") || relative.startsWith(".git/") || relative.startsWith(".agilitest/") || relative.contains("/.agilitest/") || relative.contains("/target/") || relative.contains("/.git/") || relative.contains("/node_modules/")
                    || isThirdParty(relative)
                    || relative.equals("AtsLauncher.java")) {
                    continue;
                }
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                // `.atsprojectproperties` has no extension — recognise it explicitly.
                boolean structured = name.equals(".atsprojectproperties") || name.matches(".*\\.(properties|json|xml|ya?ml|env|ini|cfg|conf|toml)");
                boolean text = structured || name.matches(".*\\.(ats|js|py|java|cs|csv|txt|md|sql|sh|ps1|bat|cmd)");
                try {
                    // The limit is in bytes, and a file of exactly 2,000,000 bytes is skipped.
                    if (text && Files.size(file) < 2_000_000L) {
                        SecretScanner.scan(readLines(file), relative, structured, findings);
                    }
                } catch (IOException ignored) { /* skip unreadable file */ }
            }
        } catch (IOException ignored) {}
        // Only read, never modified: the sub-list is a view over findings.
        found("secrets", findings.subList(beforeSecrets, findings.size()));
        int afterSecrets = findings.size();

        // ---- Pass 3: third-party libraries -----------------------------
        // Dependency audit of the project; online lookups only when the
        // config allows them.
        List<Finding> vulnerable = DependencyAuditor.audit(projectFolder, config.online());
        // Dependency findings must come after the secrets so that the afterSecrets to size range
        // used after the AI pass holds only them.
        findings.addAll(vulnerable);
        found("deps", vulnerable);

        // ---- Pass 4 (optional): AI review ------------------------------
        // Only when an AI provider is configured. Findings are evaluated
        // in batches grouped by file (so the model has contiguous source
        // context), severity-thresholded, and optionally cached on disk.
        // After the pass, each finding may carry a verdict — surfaced in
        // the report and consumed by computeScore so a confirmed false
        // positive no longer penalises the score.
        if (config.aiProvider() != null && !findings.isEmpty()) {
            AiReviewer.review(findings, sourceCache, config);
            // These sub-lists index into the same list as before the AI pass. That only holds
            // because AiReviewer replaces elements in place. They are reported again because
            // verdicts may have revised their severities.
            found("scripts", findings.subList(0, afterScripts));
            found("secrets", findings.subList(beforeSecrets, afterSecrets));
            found("deps", findings.subList(afterSecrets, findings.size()));
        }

        // ---- Pass 5: browsers of THIS machine --------------------------
        // Never part of the score — the report describes the machine, it
        // does not fail it.
        progress("host");
        HostCheck.Result host = HostCheck.run(config.browsers());
        int exposed = 0;
        Severity worstHost = null;
        for (HostCheck.Item it : host.items()) {
            // Products with no known CVE add nothing to the count. exposed is the number of
            // products with at least one CVE.
            if (it.cves().isEmpty()) continue;
            exposed++;
            for (Severity sev : Severity.values()) {
                if (it.count(sev.name()) > 0
                        && (worstHost == null || sev.weight > worstHost.weight)) worstHost = sev;
            }
        }
        // Host results are only reported here, and computeScore() never sees them.
        progress("found host " + exposed + (worstHost == null ? "" : " " + worstHost.name()));

        // ---- Pass 6: score (honours AI verdicts) -----------------------
        int score = computeScore(findings);

        // ---- Assemble report -------------------------------------------
        Map<String, Integer> bySev = new LinkedHashMap<>();
        // All five keys are set to 0 first, so every KPI card has a value even when its severity
        // has no findings.
        for (Severity s : Severity.values()) bySev.put(s.name(), 0);
        // These counts use the severity after the AI pass and include findings marked
        // false_positive. They therefore can differ from the counts that computeScore() penalises.
        for (Finding f : findings) bySev.merge(f.severity.name(), 1, Integer::sum);

        return new ScanReport(
                projectFolder.toAbsolutePath().toString(),
                Instant.now().toString(),
                score,
                findings.size(),
                counts,
                bySev,
                findings,
                host
        );
    }

    /**
     * Score formula: each severity band's contribution to the penalty is
     * {@code cap * (1 - exp(-count / scale))} — it grows with the finding
     * count but saturates at the band's cap, so many findings of one band
     * cannot by themselves floor the score to 0.
     *
     * <p>Per-severity caps and scales:
     * <ul>
     *   <li>CRITICAL — cap 60, scale 1</li>
     *   <li>HIGH     — cap 35, scale 2</li>
     *   <li>MEDIUM   — cap 15, scale 5</li>
     *   <li>LOW      — cap 5, scale 10</li>
     *   <li>INFO     — neutral, no penalty</li>
     * </ul>
     *
     * <p>Findings whose {@code aiVerdict} is {@code "false_positive"} are
     * excluded from the band counts.
     */
    static int computeScore(List<Finding> findings) {
        Map<Severity, Integer> n = new EnumMap<>(Severity.class);
        for (Finding f : findings) {
            // Only "false_positive" removes a finding from the score. "needs_review" and
            // "true_positive" still count, at the possibly revised severity.
            if ("false_positive".equals(f.aiVerdict())) continue;
            n.merge(f.severity(), 1, Integer::sum);
        }
        double penalty
                = share(n, Severity.CRITICAL, 60, 1.0)
                + share(n, Severity.HIGH,     35, 2.0)
                + share(n, Severity.MEDIUM,   15, 5.0)
                + share(n, Severity.LOW,      5, 10.0);
        // Worked example: one CRITICAL and two HIGH findings give 60 × (1 − e^-1) ≈ 37.9 plus 35 ×
        // (1 − e^-1) ≈ 22.1, a penalty of about 60.1, so the score is 40. With no findings the
        // score is 100. All four caps add up to 115, so the max() clamps a score that would
        // otherwise go negative to 0.
        return (int) Math.max(0L, Math.round(100L - penalty));
    }

    private static double share(Map<Severity, Integer> n, Severity s, double cap, double scale) {
        // The negated int count divided by a double gives a floating-point quotient. Five MEDIUM
        // findings give 15 × (1 − e^-1) ≈ 9.5, and a band with no findings contributes exactly 0.
        return cap * (1.0 - Math.exp(-n.getOrDefault(s, 0) / scale));
    }

    /** Trees whose source was written by another project and only
     * pulled in as a dependency: {@code libs/} and
     * {@code .agilitest/lib-sources/}. The secret pass skips them and
     * the script pass only applies {@link #THIRD_PARTY_RULES}. */
    static boolean isThirdParty(String relative) {
        // Only prefixes from the project root count, so a nested "src/libs/" folder is treated as
        // project code.
        return relative.startsWith("libs/") || relative.startsWith(".agilitest/lib-sources/");
    }

    /** The unambiguous rules applied to third-party code: a dependency
     * that runs a shell command or decodes-and-executes code. Their
     * categories start with {@code lib-}. */
    static final List<Rule> THIRD_PARTY_RULES = java.util.Arrays.asList(
            new Rule("os\\.system\\s*\\(", Severity.HIGH, "lib-os-system", "CWE-78",
                    "Library runs a shell command (os.system): check it is expected from it"),
            new Rule("subprocess\\.[A-Za-z_]+\\([^)]*shell\\s*=\\s*True", Severity.HIGH, "lib-subprocess-shell", "CWE-78",
                    "Library runs a shell command (subprocess shell=True): check it is expected from it"),
            new Rule("Runtime\\.getRuntime\\(\\)\\.exec\\s*\\(", Severity.HIGH, "lib-runtime-exec", "CWE-78",
                    "Library runs a system command (Runtime.exec): check it is expected from it"),
            new Rule("\\b(?:exec|eval)\\s*\\(\\s*(?:base64|codecs|zlib|marshal|bytes\\.fromhex)", Severity.CRITICAL, "lib-obfuscated-exec", "CWE-506",
                    "Library executes decoded or decompressed code: a pattern of malicious packages")
    );

    /**
     * Command-line entry point. Wraps {@link #scan} + {@link HtmlRenderer#render}
     * in a small CLI. Exit codes:
     *
     * <ul>
     *   <li>0 — score &gt;= threshold (build passes)</li>
     *   <li>1 — score &lt; threshold (build fails)</li>
     *   <li>2 — usage error (missing project path, etc.)</li>
     * </ul>
     *
     * <p><b>Usage</b><br>
     * <code>java -cp … com.ats.tools.security.script.ScriptSecurityScanner
     *  &lt;project-folder&gt; [--out=&lt;file.html&gt;] [--threshold=N] [--ai]
     *  [--ai-min-severity=…] [--ai-cache=&lt;file.json&gt;] [--open]
     *  [--progress] [--offline] [--browser=&lt;name&gt;:&lt;version&gt;]…</code>
     *
     * <h3>--ai : AI-assisted review of script findings</h3>
     * <p>When passed, static findings that are not secret, dependency or
     * library findings are sent to the AI provider declared for the
     * {@link com.ats.driver.ai.AiNeed#SECURITY SECURITY} need in the
     * <code>&lt;aiproviders&gt;</code> block of
     * <code>.atsProjectProperties</code>. Each finding receives a verdict
     * from the model: {@code true_positive} / {@code false_positive} /
     * {@code needs_review}, an adjusted severity, a confidence in [0,1] and
     * a one-sentence justification.
     *
     * <h3>--ai-min-severity=SEV : filter what gets AI-reviewed</h3>
     * <p>Only findings at or above {@code SEV} are sent to the AI. Default
     * {@code MEDIUM}. Pass {@code --ai-min-severity=INFO} to review everything.
     *
     * <h3>--ai-cache=&lt;file.json&gt; : caching AI verdicts</h3>
     * <p>The scan writes its AI verdicts (keyed by a SHA-256 fingerprint of
     * file, line, category and snippet) to a local JSON file. On re-runs,
     * only new findings trigger a provider call. A missing or corrupt cache
     * file is ignored.
     *
     * <p>Log messages go to stderr; {@code --progress} lines go to stdout.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: java -cp ats-automated-testing.jar "
                    + ScriptSecurityScanner.class.getName()
                    + " <project-folder> [--out=<file.html>] [--threshold=<int>] [--ai]"
                    + " [--ai-min-severity=INFO|LOW|MEDIUM|HIGH|CRITICAL] [--ai-cache=<file.json>] [--open]"
                    + " [--progress] [--offline] [--browser=<name>:<version>]...");
            System.exit(2);
        }
        // args[0] is always the project folder, and options are read only from index 1 onward.
        Path projectFolder = Paths.get(args[0]).toAbsolutePath().normalize();
        Path outFile = null;
        int threshold = 70;
        boolean useAi = false;
        boolean openInBrowser = false;
        Severity aiMinSeverity = Severity.MEDIUM;
        Path aiCachePath = null;
        // Online by default; --offline turns online lookups off.
        boolean offline = false;
        // --browser=<name>:<version> (repeatable): versions handed to the
        // host check.
        List<String> browsers = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("--out=")) {
                // A relative --out path is resolved against the working directory, not the project
                // folder.
                outFile = Paths.get(a.substring("--out=".length())).toAbsolutePath().normalize();
            } else if (a.startsWith("--threshold=")) {
                // Not range-checked. Scores lie between 0 and 100, so a threshold above 100 always
                // exits 1 and one of 0 or below always exits 0.
                try { threshold = Integer.parseInt(a.substring("--threshold=".length()).trim()); }
                catch (NumberFormatException e) { System.err.println("Invalid threshold: " + a); System.exit(2); }
            } else if (a.equals("--ai")) {
                useAi = true;
            } else if (a.equals("--open")) {
                openInBrowser = true;
            } else if (a.equals("--offline")) {
                offline = true;
            } else if (a.startsWith("--browser=")) {
                browsers.add(a.substring("--browser=".length()));
            } else if (a.equals("--progress")) {
                // parseable <phase> <n>/<total> lines on stdout for an
                // interactive caller
                progress = line -> { System.out.println("[progress] " + line); System.out.flush(); };
            } else if (a.startsWith("--ai-min-severity=")) {
                // Parsed case-insensitively. An unknown name makes valueOf throw
                // IllegalArgumentException, which exits with 2.
                try { aiMinSeverity = Severity.valueOf(a.substring("--ai-min-severity=".length()).trim().toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException e) { System.err.println("Invalid severity: " + a); System.exit(2); }
            } else if (a.startsWith("--ai-cache=")) {
                aiCachePath = Paths.get(a.substring("--ai-cache=".length())).toAbsolutePath().normalize();
            } else {
                // Unknown options abort with a usage error rather than being ignored.
                System.err.println("Unknown argument: " + a);
                System.exit(2);
            }
        }
        if (outFile == null) {
            // Default location: <project>/target/script-security-report.html
            outFile = projectFolder.resolve("target").resolve("script-security-report.html");
        }

        // The threshold is stored even without --ai, and has no effect until a provider is set.
        ScanConfig config = ScanConfig.staticOnly()
                .withAiMinSeverity(aiMinSeverity);
        if (aiCachePath != null) config = config.withAiCache(aiCachePath);
        config = config.withOnline(!offline).withBrowsers(HostCheck.parseGiven(browsers));
        if (useAi) {
            AiProvider provider = loadProviderFromProject(projectFolder);
            // --ai without a usable provider is a usage error, exit 2, rather than a silent
            // static-only run.
            if (provider == null) {
                System.err.println("[scan] --ai requested but no <aiproviders> block found in "
                        + projectFolder.resolve(".atsProjectProperties"));
                System.exit(2);
            }
            config = config.withAi(provider);
            System.err.println("[scan] AI review enabled — provider=" + provider.getName()
                    + " model=" + provider.getModel() + " min-severity=" + aiMinSeverity);
        }

        ScanReport report = null;
        try {
            report = scan(projectFolder, config);
        } catch (IllegalArgumentException e) {
            // a missing project folder is a usage error
            System.err.println(e.getMessage());
            System.exit(2);
        }
        String html = HtmlRenderer.render(report, threshold);
        try {
            // createDirectories also creates the default "target" folder when it does not exist
            // yet.
            if (outFile.getParent() != null) Files.createDirectories(outFile.getParent());
            Files.writeString(outFile, html, StandardCharsets.UTF_8);
            System.err.println("[scan] wrote " + outFile + " — score=" + report.score()
                    + " findings=" + report.totalFindings());
        } catch (IOException e) {
            System.err.println("Failed to write output: " + e.getMessage());
            System.exit(2);
        }
        try {
            // Opening the report is optional. Any failure here is only logged and does not change
            // the exit code.
            if (openInBrowser && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(outFile.toUri());
            }
        } catch (Exception e) {
            System.err.println("Could not open browser: " + e.getMessage());
        }
        // The same comparison as the report's PASSED label, so an equal score passes in both.
        System.exit(report.score() >= threshold ? 0 : 1);
    }

    /**
     * Loads the AI provider for the SECURITY need from the
     * {@code <aiproviders>} block of the {@code .atsProjectProperties} file
     * located in the project folder. Returns {@code null} when the file or
     * the block is missing, or the file cannot be parsed (caller treats
     * that as a usage error).
     */
    private static AiProvider loadProviderFromProject(Path projectFolder) {
        Path props = projectFolder.resolve(".atsProjectProperties");
        if (!Files.exists(props)) return null;
        try {
            // Doctypes are refused: the file content is user-controlled (XXE risk).
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // If the parser does not support this feature, setFeature throws. The catch below then
            // returns null, which the CLI reports as a usage error.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(props.toFile());
            // Searches all descendants of the root element, and only the first "aiproviders"
            // element is used.
            NodeList list = doc.getDocumentElement().getElementsByTagName("aiproviders");
            if (list.getLength() == 0) return null;
            AiProviderManager mgr = new AiProviderManager();
            mgr.loadFromXml((Element) list.item(0));
            return mgr.firstFor(AiNeed.SECURITY);
        } catch (Exception e) {
            System.err.println("[scan] failed to parse .atsProjectProperties: " + e.getMessage());
            return null;
        }
    }

    // =================================================================
    //  HTML renderer (one-file, inlined CSS + JS)
    // =================================================================

    /** Inline HTML report renderer — no external assets, one self-contained doc. */
    static final class HtmlRenderer {

        private static final String STYLE = """
            *{box-sizing:border-box}body{margin:0;padding:0;font-family:-apple-system,'Segoe UI',Arial,sans-serif;background:#f5f7fa;color:#1e293b;font-size:13px;line-height:1.45}\
            .hdr{display:flex;justify-content:space-between;align-items:flex-start;padding:24px 32px;background:linear-gradient(135deg,rgba(61,73,93,1) 0%,rgba(81,95,117,1) 100%);color:#fff}\
            .hdr-title{font-size:20px;font-weight:700;letter-spacing:.3px}\
            .hdr-sub{font-size:13px;opacity:.85;margin-top:4px;font-family:Menlo,Consolas,monospace}\
            .hdr-sub.small{opacity:.6;font-size:11px}\
            .score-box{display:flex;flex-direction:column;align-items:center;justify-content:center;padding:14px 28px;border-radius:10px;background:rgba(255,255,255,.12);min-width:160px}\
            .score-box.ok{background:rgba(34,197,94,.18);border:1px solid rgba(34,197,94,.4)}\
            .score-box.ko{background:rgba(239,68,68,.18);border:1px solid rgba(239,68,68,.4)}\
            .score-num{font-size:42px;font-weight:700;line-height:1}\
            .score-label{font-size:11px;opacity:.75;margin-top:4px}\
            .score-verdict{font-size:11px;font-weight:700;letter-spacing:1px;margin-top:8px}\
            .kpi-bar{display:flex;gap:10px;padding:16px 32px;background:#fff;border-bottom:1px solid #e2e8f0;flex-wrap:wrap}\
            .kpi{flex:1;min-width:130px;padding:12px 14px;border-radius:8px;background:#f8fafc;border:1px solid #e2e8f0}\
            .kpi.crit{background:#fee2e2;border-color:#fca5a5}\
            .kpi.high{background:#ffedd5;border-color:#fdba74}\
            .kpi.med{background:#fef3c7;border-color:#fcd34d}\
            .kpi.low{background:#dbeafe;border-color:#93c5fd}\
            .kpi.info{background:#f1f5f9;border-color:#cbd5e1}\
            .kpi-num{font-size:22px;font-weight:700}\
            .kpi-lbl{font-size:10px;text-transform:uppercase;letter-spacing:.5px;color:#64748b;margin-top:2px}\
            .files-bar{display:flex;align-items:center;gap:18px;padding:12px 32px;background:#fff;border-bottom:1px solid #e2e8f0;font-size:11px}\
            .files-bar-title{font-weight:600;color:#64748b;text-transform:uppercase;letter-spacing:.5px;font-size:10px}\
            .files-bar-cells{display:flex;gap:14px}\
            .file-cell{display:flex;align-items:baseline;gap:6px}\
            .file-cell-num{font-weight:700;color:#0f172a}\
            .file-cell-lang{color:#64748b;text-transform:uppercase;letter-spacing:.4px;font-size:10px}\
            .filters{padding:12px 32px;background:#fff;border-bottom:1px solid #e2e8f0;display:flex;align-items:center;gap:8px;flex-wrap:wrap;font-size:12px}\
            .filters label{color:#64748b}\
            .flt-btn{padding:4px 10px;border-radius:6px;border:1px solid #cbd5e1;background:#fff;cursor:pointer;font-size:11px;font-weight:600;color:#475569}\
            .flt-btn.active{background:#0f172a;color:#fff;border-color:#0f172a}\
            .flt-btn.crit{border-color:#fca5a5}.flt-btn.high{border-color:#fdba74}.flt-btn.med{border-color:#fcd34d}.flt-btn.low{border-color:#93c5fd}.flt-btn.info{border-color:#cbd5e1}\
            .sep{color:#cbd5e1;margin:0 8px}\
            .findings{padding:0 32px 32px;background:#fff}\
            table{width:100%;border-collapse:collapse;margin-top:12px;font-size:12px}\
            thead th{text-align:left;padding:10px 8px;color:#64748b;text-transform:uppercase;letter-spacing:.4px;font-size:10px;border-bottom:2px solid #e2e8f0;background:#f8fafc;position:sticky;top:0;z-index:1}\
            tbody td{padding:10px 8px;border-bottom:1px solid #e2e8f0;vertical-align:top}\
            tr.row.ai-fp{opacity:.55}\
            .sev-pill{display:inline-block;padding:2px 8px;border-radius:6px;font-size:10px;font-weight:700;letter-spacing:.5px}\
            .sev-pill.crit{background:#fecaca;color:#7f1d1d}\
            .sev-pill.high{background:#fed7aa;color:#7c2d12}\
            .sev-pill.med{background:#fde68a;color:#713f12}\
            .sev-pill.low{background:#bfdbfe;color:#1e3a8a}\
            .sev-pill.info{background:#e2e8f0;color:#475569}\
            .sev-orig{font-size:9px;color:#94a3b8;margin-top:3px;font-style:italic}\
            .loc-file{font-family:Menlo,Consolas,monospace;font-size:11px;color:#0f172a;word-break:break-all}\
            .loc-line{font-size:10px;color:#94a3b8;margin-top:2px}\
            code{font-family:Menlo,Consolas,monospace;font-size:11px;background:#f1f5f9;padding:1px 5px;border-radius:3px;color:#475569}\
            .snip{font-family:Menlo,Consolas,monospace;font-size:11px;background:#0f172a;color:#e2e8f0;padding:8px 10px;border-radius:6px;margin:0;max-width:480px;overflow-x:auto;white-space:pre-wrap;word-break:break-all}\
            .ai-verdict{font-size:10px;font-weight:700;text-transform:uppercase;letter-spacing:.5px;padding:2px 8px;border-radius:5px;display:inline-block}\
            .ai-verdict.ai-tp{background:#fee2e2;color:#7f1d1d}\
            .ai-verdict.ai-fp{background:#dcfce7;color:#166534}\
            .ai-verdict.ai-needs{background:#dbeafe;color:#1e3a8a}\
            .ai-conf{font-size:10px;color:#94a3b8;margin-top:2px}\
            .ai-reason{font-size:11px;color:#475569;margin-top:4px;font-style:italic;max-width:340px}\
            footer{padding:18px 32px;text-align:center;color:#94a3b8;font-size:11px}\
            a{color:#3498db;text-decoration:none}a:hover{text-decoration:underline}\
            .cve-list{margin-top:6px;display:flex;flex-direction:column;gap:3px;max-width:200px}\
            .cve-badge{display:inline-block;padding:1px 6px;border-radius:4px;font-size:10px;font-family:Menlo,Consolas,monospace;font-weight:600;border:1px solid;text-decoration:none}\
            .cve-badge.crit{background:#fee2e2;color:#7f1d1d;border-color:#fca5a5}\
            .cve-badge.high{background:#ffedd5;color:#7c2d12;border-color:#fdba74}\
            .cve-badge.med{background:#fef3c7;color:#713f12;border-color:#fcd34d}\
            .cve-badge.low{background:#dbeafe;color:#1e3a8a;border-color:#93c5fd}\
            .cve-badge.info,.cve-badge.neutral{background:#f1f5f9;color:#475569;border-color:#cbd5e1}\
            .cve-badge:hover{filter:brightness(0.95);text-decoration:none}\
            .host{padding:14px 32px;background:#fff;border-bottom:1px solid #e2e8f0}\
            .host-title{font-weight:600;color:#64748b;text-transform:uppercase;letter-spacing:.5px;font-size:10px;margin-bottom:6px}\
            .host-db{font-size:11px;color:#64748b;margin-bottom:8px}\
            .host-db.stale{color:#b45309;font-weight:600}\
            .host-empty{font-size:12px;color:#94a3b8}\
            .host-ok{color:#15803d;font-weight:600}\
            .host-table{margin-top:4px}\
            .host-table td{vertical-align:middle}\
            """;

        static String render(ScanReport r, int threshold) {
            // Instant.toString gives an ISO-8601 UTC timestamp, shown as is.
            String generatedAtFr = r.generatedAt();
            // Same rule as main()'s exit code, so the badge and the exit status agree.
            String passClass = r.score() >= threshold ? "ok" : "ko";
            String passLabel = r.score() >= threshold ? "PASSED" : "BELOW THRESHOLD";

            StringBuilder sb = new StringBuilder();
            sb.append("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">");
            sb.append("<title>ATS Script Security Report</title>");
            sb.append("<style>").append(STYLE).append("</style></head><body>");

            // ---- Header ----
            sb.append("<header class=\"hdr\"><div>");
            sb.append("<div class=\"hdr-title\">ATS Script Security Report</div>");
            sb.append("<div class=\"hdr-sub\">").append(escape(r.projectPath())).append("</div>");
            sb.append("<div class=\"hdr-sub small\">Generated ").append(escape(generatedAtFr)).append("</div>");
            sb.append("</div>");
            sb.append("<div class=\"score-box ").append(passClass).append("\">");
            sb.append("<div class=\"score-num\">").append(r.score()).append("</div>");
            sb.append("<div class=\"score-label\">/ 100 &middot; threshold ").append(threshold).append("</div>");
            sb.append("<div class=\"score-verdict\">").append(passLabel).append("</div>");
            sb.append("</div></header>");

            // ---- KPI cards ----
            sb.append("<section class=\"kpi-bar\">");
            sb.append(kpi("Total findings", String.valueOf(r.totalFindings()), "neutral"));
            // Fixed order, worst first, so the cards do not depend on the order in which the enum
            // is declared.
            for (Severity s : new Severity[]{Severity.CRITICAL, Severity.HIGH, Severity.MEDIUM, Severity.LOW, Severity.INFO}) {
                int n = r.findingsBySeverity().getOrDefault(s.name(), 0);
                sb.append(kpi(s.name(), String.valueOf(n), severityClass(s)));
            }
            sb.append("</section>");

            // ---- Files-scanned strip (general scope footprint) ----
            sb.append("<section class=\"files-bar\">");
            sb.append("<div class=\"files-bar-title\">Files scanned</div>");
            sb.append("<div class=\"files-bar-cells\">");
            // Iterates in the map's order. scan() fills a LinkedHashMap, so the languages appear
            // in insertion order.
            for (Map.Entry<String, Integer> e : r.filesScannedByLanguage().entrySet()) {
                sb.append("<div class=\"file-cell\">")
                  .append("<div class=\"file-cell-num\">").append(e.getValue()).append("</div>")
                  .append("<div class=\"file-cell-lang\">").append(escape(e.getKey())).append("</div>")
                  .append("</div>");
            }
            sb.append("</div></section>");

            // Host pass: versions detected on THIS machine — a fact
            // about the machine running the scan, not about the
            // project, and never part of the score.
            if (r.host() != null) sb.append(renderHost(r.host()));

            // ---- Filters / buttons ----
            sb.append("<section class=\"filters\"><label>Filter by severity:</label> ");
            // Each button's data-flt value equals the enum name written into data-sev on the rows.
            // The inline script relies on that match.
            sb.append("<button class=\"flt-btn active\" data-flt=\"all\">All</button>");
            for (Severity s : new Severity[]{Severity.CRITICAL, Severity.HIGH, Severity.MEDIUM, Severity.LOW, Severity.INFO}) {
                sb.append("<button class=\"flt-btn ").append(severityClass(s)).append("\" data-flt=\"")
                  .append(s.name()).append("\">").append(s.name()).append("</button>");
            }
            sb.append(" <span class=\"sep\">&middot;</span> ");
            // The id "hide-fp" is looked up by the inline script.
            sb.append("<label><input type=\"checkbox\" id=\"hide-fp\"> Hide AI false-positives</label>");
            sb.append("</section>");

            // ---- Finding table ----
            sb.append("<section class=\"findings\"><table><thead><tr>")
              .append("<th>Sev</th><th>File:Line</th><th>Category</th><th>CWE</th>")
              .append("<th>Message</th><th>Snippet</th><th>AI verdict</th>")
              .append("</tr></thead><tbody>");
            // Sort findings: severity desc → file asc → line asc, so the most
            // serious items surface at the top.
            List<Finding> sorted = new ArrayList<>(r.findings());
            // Sorts a copy, so the report's list keeps its pass order. Every finding needs a
            // non-null file for compareTo.
            sorted.sort((a, b) -> {
                int c = Integer.compare(b.severity().weight, a.severity().weight);
                if (c != 0) return c;
                c = a.file().compareTo(b.file());
                if (c != 0) return c;
                return Integer.compare(a.line(), b.line());
            });
            for (Finding f : sorted) {
                String verdict = f.aiVerdict();
                String aiClass = verdict == null ? "" :
                        "true_positive".equals(verdict) ? "ai-tp" :
                        "false_positive".equals(verdict) ? "ai-fp" : "ai-needs";
                sb.append("<tr class=\"row sev-").append(severityClass(f.severity()))
                  .append(" ").append(aiClass).append("\" ")
                  .append("data-sev=\"").append(f.severity().name()).append("\" ")
                  .append("data-fp=\"").append("false_positive".equals(verdict) ? "1" : "0").append("\">");
                sb.append("<td><span class=\"sev-pill ").append(severityClass(f.severity())).append("\">")
                  .append(f.severity().name()).append("</span>");
                // Differs only when an AI verdict revised the severity.
                if (f.severity() != f.originalSeverity()) {
                    sb.append("<div class=\"sev-orig\">was ").append(f.originalSeverity().name()).append("</div>");
                }
                sb.append("</td>");
                sb.append("<td class=\"loc\">")
                  .append("<div class=\"loc-file\">").append(escape(f.file())).append("</div>")
                  .append("<div class=\"loc-line\">line ").append(f.line()).append("</div>")
                  .append("</td>");
                sb.append("<td><code>").append(escape(f.category())).append("</code></td>");
                // A null CWE shows a dash. Otherwise "CWE-79" links to the definition page for 79.
                sb.append("<td>").append(f.cwe() == null ? "&mdash;" : "<a href=\"https://cwe.mitre.org/data/definitions/"
                        + cweNum(f.cwe()) + ".html\" target=\"_blank\">" + escape(f.cwe()) + "</a>");
                // Clickable CVE links: one badge per advisory attached to
                // this finding, coloured by the advisory's severity.
                if (f.relatedCves() != null && !f.relatedCves().isEmpty()) {
                    sb.append("<div class=\"cve-list\">");
                    for (RelatedCve rc : f.relatedCves()) {
                        String sevCls = severityClassFromString(rc.severity());
                        sb.append("<a class=\"cve-badge ").append(sevCls)
                          .append("\" target=\"_blank\" href=\"").append(escape(rc.nvdUrl()))
                          .append("\" title=\"").append(escape(rc.matchType()))
                          .append(" &middot; CVSS ").append(String.format(java.util.Locale.US, "%.1f", rc.cvss()))
                          .append("\">").append(escape(rc.id())).append("</a>");
                    }
                    sb.append("</div>");
                }
                sb.append("</td>");
                sb.append("<td>").append(escape(f.message())).append("</td>");
                sb.append("<td><pre class=\"snip\">").append(escape(f.snippet())).append("</pre></td>");
                sb.append("<td>");
                if (verdict != null) {
                    sb.append("<div class=\"ai-verdict ").append(aiClass).append("\">")
                      .append(escape(verdict.replace("_", " "))).append("</div>");
                    if (f.aiConfidence() != null) {
                        // Two decimals, for example "0.85".
                        sb.append("<div class=\"ai-conf\">conf ").append(String.format(Locale.US, "%.2f", f.aiConfidence())).append("</div>");
                    }
                    if (f.aiReason() != null) {
                        sb.append("<div class=\"ai-reason\">").append(escape(f.aiReason())).append("</div>");
                    }
                } else {
                    sb.append("&mdash;");
                }
                sb.append("</td>");
                sb.append("</tr>");
            }
            sb.append("</tbody></table></section>");

            sb.append("<footer>Generated by <code>ScriptSecurityScanner</code> &middot; ATS Core</footer>");

            // ---- Inline JS for filters ----
            sb.append("<script>")
              .append("document.querySelectorAll('.flt-btn').forEach(b=>b.addEventListener('click',e=>{")
              .append("document.querySelectorAll('.flt-btn').forEach(x=>x.classList.remove('active'));")
              .append("b.classList.add('active');var f=b.dataset.flt;")
              .append("document.querySelectorAll('tr.row').forEach(r=>{r.style.display=(f==='all'||r.dataset.sev===f)?'':'none';});")
              .append("}));")
              .append("document.getElementById('hide-fp').addEventListener('change',e=>{")
              .append("var hide=e.target.checked;")
              .append("document.querySelectorAll('tr.row').forEach(r=>{if(r.dataset.fp==='1'){r.style.display=hide?'none':'';}});")
              .append("});")
              .append("</script>");
            sb.append("</body></html>");
            return sb.toString();
        }

        /** Renders the "this machine" section: a summary line stating
         * which database was checked and how old it is, then one row
         * per product detected, or the empty states (no CVE database,
         * no browser on this machine) spelled out. */
        static String renderHost(HostCheck.Result host) {
            StringBuilder sb = new StringBuilder("<section class=\"host\"><div class=\"host-title\">Browsers and Java of this machine</div>");
            // Computed before the availability check, so databaseDate must be non-null even when
            // there is no database.
            long days = java.time.Duration.between(host.databaseDate(), Instant.now()).toDays();
            // "stale" marks either no database or one more than 30 days old. Exactly 30 days is
            // not stale.
            sb.append("<div class=\"host-db").append(host.databaseAvailable() && days <= 30 ? "" : " stale").append("\">");
            if (!host.databaseAvailable()) {
                sb.append("No CVE database in this ATS: the versions below were not checked.");
            } else {
                // Shows only the first ten characters of the date's string form, the calendar
                // date. That string must be at least ten characters long.
                sb.append("CVE database of ").append(escape(host.databaseDate().toString().substring(0, 10)))
                        .append(" (").append(host.databaseEntries()).append(" CVEs, NVD)");
                if (days > 30) sb.append(" — ").append(days).append(" days old: CVEs published since are unknown to it, update ATS");
            }
            sb.append("</div>");
            if (host.items().isEmpty()) {
                sb.append("<div class=\"host-empty\">No browser found on this machine.</div>");
            } else {
                sb.append("<table class=\"host-table\"><thead><tr><th>Product</th><th>Version</th><th>Known CVEs</th><th>Update to</th><th>Most severe</th></tr></thead><tbody>");
                for (HostCheck.Item it : host.items()) {
                    sb.append("<tr><td>").append(escape(it.label())).append("</td><td><code>")
                            .append(escape(it.version())).append("</code></td><td>");
                    if (it.cves().isEmpty()) {
                        sb.append("<span class=\"host-ok\">none</span>");
                    } else {
                        // INFO is never listed here. Only the four CVSS bands get pills.
                        for (String sev : new String[]{"CRITICAL", "HIGH", "MEDIUM", "LOW"}) {
                            if (it.count(sev) > 0) sb.append("<span class=\"sev-pill ").append(severityClassFromString(sev)).append("\">")
                                    .append(it.count(sev)).append(' ').append(sev).append("</span> ");
                        }
                    }
                    // fixedFrom must be non-null. An empty value means there is no version to
                    // suggest.
                    sb.append("</td><td>").append(it.fixedFrom().isEmpty() ? "&mdash;" : "<code>" + escape(it.fixedFrom()) + "</code> or later").append("</td><td>");
                    // At most three CVE badges per product, in the order of the item's list.
                    it.cves().stream().limit(3).forEach(c -> sb.append("<a class=\"cve-badge ")
                            .append(severityClassFromString(c.severity())).append("\" target=\"_blank\" href=\"")
                            .append(escape(c.nvdUrl())).append("\" title=\"").append(escape(c.description() == null ? "" : c.description()))
                            .append("\">").append(escape(c.id())).append(" &middot; ")
                            .append(String.format(java.util.Locale.US, "%.1f", c.cvss())).append("</a> "));
                    sb.append("</td></tr>");
                }
                sb.append("</tbody></table>");
            }
            return sb.append("</section>").toString();
        }

        /** Colour for a CVSS severity string (the CVE data uses CVSS
         * labels, not {@link Severity}). */
        static String severityClassFromString(String s) {
            // A null severity gets the neutral style. Any unknown label falls back to "info".
            if (s == null) return "neutral";
            switch (s.toUpperCase(Locale.ROOT)) {
                case "CRITICAL": return "crit";
                case "HIGH":     return "high";
                case "MEDIUM":   return "med";
                case "LOW":      return "low";
                default:         return "info";
            }
        }

        static String kpi(String label, String value, String cls) {
            // Label and value are inserted without escaping. The callers here pass only fixed
            // labels, severity names and numbers.
            return "<div class=\"kpi " + cls + "\"><div class=\"kpi-num\">" + value
                    + "</div><div class=\"kpi-lbl\">" + label + "</div></div>";
        }

        static String severityClass(Severity s) {
            switch (s) {
                case CRITICAL: return "crit";
                case HIGH:     return "high";
                case MEDIUM:   return "med";
                case LOW:      return "low";
                case INFO:     return "info";
                // Reached only if a Severity constant is added without its own case.
                default:       return "neutral";
            }
        }

        static String cweNum(String cwe) {
            if (cwe == null) return "";
            // For example "CWE-79" becomes "79". Without the prefix the text is kept, only
            // trimmed.
            return cwe.replace("CWE-", "").trim();
        }

        static String escape(String s) {
            if (s == null) return "";
            // '&' is replaced first, so the entities added after it are not escaped twice. Double
            // quotes are escaped because the result also goes into attribute values.
            return s.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;");
        }
    }

    // =================================================================
    //  AI reviewer (optional pass)
    // =================================================================

    /**
     * Optional pass that asks an AI provider to confirm or downgrade each
     * eligible static finding. Operates in three stages:
     *
     * <ol>
     *   <li><b>Cache lookup</b> — a JSON file at {@link ScanConfig#aiCachePath()}
     *       persists verdicts across runs, keyed by {@link #fingerprint}.
     *       Hits are reused verbatim.</li>
     *   <li><b>Batch the rest</b> — un-cached findings in each file are
     *       batched by {@link ScanConfig#aiBatchSize()} and sent as a single
     *       request, asking for a JSON array with one verdict per finding.</li>
     *   <li><b>Merge verdicts</b> — each returned verdict is merged into the
     *       matching finding, persisted to the cache (with
     *       {@code --ai-cache}), and rendered in the HTML report.</li>
     * </ol>
     *
     * <p>The cost knobs ({@link ScanConfig#aiMinSeverity()},
     * {@link ScanConfig#aiBatchSize()}, {@link ScanConfig#aiCachePath()})
     * let the team tune the trade-off between coverage and API spend.
     */
    static final class AiReviewer {

        static void review(List<Finding> findings, Map<String, List<String>> sources, ScanConfig cfg) {
            // Stage 0 — which findings are eligible for AI review?
            //   * not a secret, dependency or library finding
            //   * severity >= cfg.aiMinSeverity()
            List<Integer> eligibleIdx = new ArrayList<>();
            for (int i = 0; i < findings.size(); i++) {
                String cat = findings.get(i).category();
                if (cat.startsWith("secret-") || cat.startsWith("dependency-") || cat.startsWith("lib-")) continue;
                // Compared by weight, so the default of MEDIUM (weight 8) admits MEDIUM, HIGH and
                // CRITICAL.
                if (findings.get(i).severity().weight < cfg.aiMinSeverity().weight) continue;
                eligibleIdx.add(i);
            }
            // With nothing eligible, the cache file is neither read nor rewritten.
            if (eligibleIdx.isEmpty()) return;

            // Stage 1 — load cache.
            Map<String, Map<String, Object>> cache = new LinkedHashMap<>();
            if (cfg.aiCachePath() != null && Files.exists(cfg.aiCachePath())) {
                try {
                    String txt = Files.readString(cfg.aiCachePath(), StandardCharsets.UTF_8);
                    // The cache is a JSON object mapping each fingerprint to an object of string
                    // fields. Any element that is not an object, or a field that is not a
                    // primitive, throws, and then the whole cache is dropped.
                    JsonObject obj = JsonParser.parseString(txt).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                        Map<String, Object> v = new LinkedHashMap<>();
                        JsonObject child = e.getValue().getAsJsonObject();
                        for (Map.Entry<String, JsonElement> ce : child.entrySet()) {
                            v.put(ce.getKey(), ce.getValue().isJsonNull() ? null : ce.getValue().getAsString());
                        }
                        cache.put(e.getKey(), v);
                    }
                } catch (Exception e) {
                    // Reading continues with an empty cache. The file is then overwritten at the
                    // end of the pass with this run's verdicts alone.
                    System.err.println("[scan] could not read AI cache, ignoring: " + e.getMessage());
                }
            }

            // Stage 2 — apply cache + collect uncached findings grouped by file.
            List<Integer> needsAi = new ArrayList<>();
            for (int idx : eligibleIdx) {
                Finding f = findings.get(idx);
                String key = fingerprint(f);
                Map<String, Object> hit = cache.get(key);
                if (hit != null) {
                    // A cache hit replaces the finding at the same index and never adds or removes
                    // one. scan() relies on this to re-slice the scripts, secrets and deps ranges
                    // by their saved boundaries after this pass.
                    findings.set(idx, applyVerdict(f, hit));
                } else {
                    needsAi.add(idx);
                }
            }
            // A LinkedHashMap keeps files in first-seen order, so the batches go out in the order
            // of the findings list.
            Map<String, List<Integer>> byFile = new LinkedHashMap<>();
            for (int idx : needsAi) {
                byFile.computeIfAbsent(findings.get(idx).file(), k -> new ArrayList<>()).add(idx);
            }

            // Stage 3 — batch uncached findings per file via the AI provider and merge verdicts.
            int totalSent = 0, batches = 0;
            for (var indices : byFile.values())
                batches += (indices.size() + cfg.aiBatchSize() - 1) / cfg.aiBatchSize();
            int batchRank = 0;
            // Emits "ai 0/N" before the first request, so a progress reader knows the total up
            // front.
            ScriptSecurityScanner.progress("ai " + batchRank + "/" + batches);
            for (Map.Entry<String, List<Integer>> entry : byFile.entrySet()) {
                String file = entry.getKey();
                // A file with no cached source, for example one skipped by the first pass, is
                // still reviewed, with an empty context block.
                List<String> lines = sources.getOrDefault(file, List.of());
                List<Integer> indices = entry.getValue();
                for (int start = 0; start < indices.size(); start += cfg.aiBatchSize()) {
                    List<Integer> batch = indices.subList(start, Math.min(start + cfg.aiBatchSize(), indices.size()));
                    batchRank++;
                    ScriptSecurityScanner.progress("ai " + batchRank + "/" + batches + " " + file);
                    try {
                        Map<Integer, Map<String, Object>> verdicts = sendBatch(cfg.aiProvider(), batch, findings, lines, cfg);
                        for (int idx : batch) {
                            Finding f = findings.get(idx);
                            Map<String, Object> v = verdicts.get(idx);
                            // A finding missing from the model's reply stays at its static
                            // severity and is not cached, so the next run sends it again.
                            if (v != null) {
                                // set() keeps the list size and order unchanged, for the same
                                // reason as the cache-hit branch: scan() reuses its saved index
                                // boundaries afterwards.
                                findings.set(idx, applyVerdict(f, v));
                                // The key is computed from the finding before the verdict is
                                // applied. fingerprint() reads only file, line, category and
                                // snippet, and applyVerdict() copies those four fields unchanged,
                                // so the key matches on the next run.
                                cache.put(fingerprint(f), v);
                            }
                        }
                        // Counted only when sendBatch returned without throwing, whether or not
                        // every id came back.
                        totalSent += batch.size();
                    } catch (Exception ex) {
                        // A failed request only loses this batch. Its findings keep their static
                        // severity, stay uncached, and the remaining batches still run.
                        System.err.println("[scan] AI review failed for " + file + ": " + ex.getMessage());
                    }
                }
            }
            System.err.println("[scan] AI review pass: " + totalSent + " findings sent, "
                    + (eligibleIdx.size() - totalSent) + " from cache");

            // Persist updated cache.
            if (cfg.aiCachePath() != null) {
                try {
                    if (cfg.aiCachePath().getParent() != null)
                        Files.createDirectories(cfg.aiCachePath().getParent());
                    JsonObject root = new JsonObject();
                    cache.forEach((key, childValues) -> {
                        JsonObject child = new JsonObject();
                        // Every value is written as a string. applyVerdict() parses "confidence"
                        // back with Double.parseDouble.
                        childValues.forEach((childKey, childValue) -> child.addProperty(childKey, childValue == null ? null : childValue.toString()));
                        root.add(key, child);
                    });
                    // Writes every entry, including hits loaded at the start, so entries for
                    // findings absent from this run are kept.
                    Files.writeString(cfg.aiCachePath(), new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    System.err.println("[scan] could not write AI cache: " + ex.getMessage());
                }
            }
        }

        /** Cache key: the first 16 hex characters of a SHA-256 over file,
         * line, category and snippet. Falls back to
         * {@code file:line:category} if hashing fails. */
        static String fingerprint(Finding f) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                String key = f.file() + "|" + f.line() + "|" + f.category() + "|" + f.snippet();
                byte[] hash = md.digest(key.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                // Two lowercase hex digits per byte, so a byte of 10 gives "0a".
                for (byte b : hash) sb.append(String.format("%02x", b));
                // Keeps 16 lowercase hex characters, that is the first 8 of the 32 digest bytes.
                return sb.substring(0, 16);
            } catch (Exception e) {
                // The fallback key leaves out the snippet and uses ':' separators, so it never
                // matches a hashed key.
                return f.file() + ":" + f.line() + ":" + f.category();
            }
        }

        static Finding applyVerdict(Finding f, Map<String, Object> v) {
            String verdict = obj(v, "verdict");
            String reason  = obj(v, "reason");
            Severity revised = f.severity();
            try {
                String r = obj(v, "severity_revised");
                // Any of the five severity names is accepted, in any case. An unknown or missing
                // name leaves the current severity, because valueOf's exception is swallowed.
                if (r != null) revised = Severity.valueOf(r.toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {}
            Double conf = null;
            String c = obj(v, "confidence");
            if (c != null) {
                try { conf = Double.parseDouble(c); } catch (NumberFormatException ignored) {}
            }
            // originalSeverity is carried over from the input rather than set to the current
            // severity. Applying a verdict again therefore still shows the rule's first severity
            // as "was".
            return new Finding(
                    revised, f.originalSeverity(), f.category(), f.cwe(),
                    f.file(), f.line(), f.snippet(), f.message(),
                    verdict, reason, conf, f.relatedCves());
        }

        static String obj(Map<String, Object> m, String k) {
            Object v = m.get(k);
            return v == null ? null : v.toString();
        }

        /** Sends a batched prompt through {@link AiProvider#sendRequest}.
         * Each batch lists up to N findings (with focused context) and
         * asks for a single JSON array containing one verdict per
         * finding, identified by a 1-based local index. */
        private static Map<Integer, Map<String, Object>> sendBatch(
                AiProvider provider, List<Integer> batch, List<Finding> findings, List<String> lines, ScanConfig cfg) throws Exception {
            StringBuilder prompt = new StringBuilder();
            prompt.append("You are a code security reviewer. For each finding below, judge whether ");
            prompt.append("it is a real vulnerability or a false positive given the surrounding context.\n");
            prompt.append("Reply EXCLUSIVELY with a JSON array of objects, one per finding, in the same order, like:\n");
            prompt.append("[{\"id\":1,\"verdict\":\"true_positive\",\"severity_revised\":\"HIGH\",\"confidence\":0.85,\"reason\":\"...\"}]\n");
            prompt.append("verdict ∈ {true_positive, false_positive, needs_review}; severity_revised ∈ {INFO, LOW, MEDIUM, HIGH, CRITICAL}.\n");
            prompt.append("confidence ∈ [0,1]. reason: ONE sentence.\n");
            // A null or blank language omits the line, and the model's default language is used.
            if (cfg.aiLanguage() != null && !cfg.aiLanguage().isBlank()) {
                prompt.append("Language for 'reason': ").append(cfg.aiLanguage()).append(".\n");
            }
            prompt.append("No markdown, no extra prose.\n\nFindings:\n");

            // Ids start at 1 in the prompt, matching the example reply above.
            int n = 1;
            // Local ids restart at 1 in each batch. This map turns them back into positions in the
            // shared findings list.
            Map<Integer, Integer> idMap = new LinkedHashMap<>();  // 1-based local id → original index in findings
            for (int idx : batch) {
                Finding f = findings.get(idx);
                idMap.put(n, idx);
                prompt.append("[").append(n++).append("] file=").append(f.file()).append(" line=").append(f.line()).append("\n");
                prompt.append("    pattern: ").append(f.category()).append(f.cwe() != null ? " (" + f.cwe() + ")" : "").append("\n");
                // The model is shown the rule's first severity, not one revised by an earlier
                // verdict.
                prompt.append("    severity (regex): ").append(f.originalSeverity()).append("\n");
                prompt.append("    message: ").append(f.message()).append("\n");
                prompt.append("    context:\n");
                // Worked example: a finding on line 12 with 5 context lines gives from = 6 and to
                // = 17, so source lines 7 to 17 are listed and line 12 carries the ">" marker.
                // Both ends are clamped to the file. With no cached lines the context is empty.
                int from = Math.max(0, f.line() - 1 - cfg.aiContextLines());
                int to   = Math.min(lines.size(), f.line() + cfg.aiContextLines());
                for (int k = from; k < to; k++) {
                    String marker = (k == f.line() - 1) ? ">" : " ";
                    prompt.append("    ").append(marker).append(String.format("%5d", k + 1)).append(": ").append(lines.get(k)).append("\n");
                }
                prompt.append("\n");
            }

            // One request per batch. The call and its accounting are the only cost of a batch.
            AiRequestResult aiResult = provider.sendRequest(prompt.toString(), null, null, null, null, null);
            try {
                // Usage accounting goes through the singleton instance. Any exception from it is
                // swallowed so that the verdicts below are still parsed.
                AtsSingleton.getInstance().getAts().getAiProviderManager()
                        .recordUsage(provider, com.ats.driver.ai.AiPurpose.SECURITY, aiResult.usage());
            } catch (Exception ignored) {
                // Token accounting is best-effort and must not break the AI review.
            }
            String response = aiResult.text();
            // An empty reply yields no verdicts. Every finding in the batch keeps its static
            // severity and is retried on the next run.
            if (response == null || response.isBlank()) return Map.of();
            // Strip markdown fences if model wrapped JSON in ```json … ```.
            String json = response.trim();
            // Drops the opening fence line (for example "```json") and anything from the last
            // "```" onward, leaving the bare JSON.
            if (json.startsWith("```")) {
                int firstNl = json.indexOf('\n');
                if (firstNl >= 0) json = json.substring(firstNl + 1);
                if (json.endsWith("```")) json = json.substring(0, json.lastIndexOf("```"));
            }
            json = json.trim();
            Map<Integer, Map<String, Object>> result = new LinkedHashMap<>();
            try {
                JsonElement parsed = JsonParser.parseString(json);
                // A reply that parses but is not an array yields no verdicts rather than an error.
                JsonArray arr = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    // A non-numeric "id" makes getAsInt() throw, which lands in the catch below.
                    // Verdicts already put into the result before that element are still returned.
                    int id = o.has("id") ? o.get("id").getAsInt() : -1;
                    Integer originalIdx = idMap.get(id);
                    // Ids that are not among this batch's 1..N are dropped, so a reply can never
                    // touch a finding outside the batch.
                    if (originalIdx == null) continue;
                    Map<String, Object> v = new LinkedHashMap<>();
                    if (o.has("verdict"))          v.put("verdict", o.get("verdict").getAsString());
                    if (o.has("severity_revised")) v.put("severity_revised", o.get("severity_revised").getAsString());
                    // Stored as text, for example "0.85", so cached and fresh verdicts go through
                    // the same parse in applyVerdict().
                    if (o.has("confidence"))       v.put("confidence", String.valueOf(o.get("confidence").getAsDouble()));
                    if (o.has("reason"))           v.put("reason", o.get("reason").getAsString());
                    result.put(originalIdx, v);
                }
            } catch (Exception parse) {
                System.err.println("[scan] could not parse AI response as JSON, snippet: "
                        + (json.length() > 200 ? json.substring(0, 200) + "..." : json));
            }
            return result;
        }

    }

    /**
     * One regex/category/CWE bundle driving every rule-based detector.
     * Compiles {@link Pattern} once on construction so scanners can fan a
     * single source file out through many rules without paying the
     * regex-compile cost per line.
     */
    static final class Rule {
        final Pattern pattern;
        final Severity severity;
        final String category;
        final String cwe;
        final String message;
        Rule(String regex, Severity sev, String cat, String cwe, String msg) {
            // A bad regex throws when the rule is built. Since the rule lists are static fields,
            // the owning class then fails to initialise.
            this.pattern = Pattern.compile(regex);
            this.severity = sev;
            this.category = cat;
            this.cwe = cwe;
            this.message = msg;
        }
    }

    // =================================================================
    //  File walker + finding helpers
    // =================================================================

    /**
     * Walks every line of {@code lines} and applies every {@code rule} that
     * matches. Used by every language-specific scanner ({@link AtsScanner},
     * {@link JsScanner}, {@link PyScanner}, {@link JavaScanner}) and for
     * third-party code.
     */
    static void applyRules(List<String> lines, String relativePath, List<Rule> rules, List<Finding> out) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Skip comment lines to reduce noise: those starting with //,
            // # or * (block continuation).
            String stripped = line.stripLeading();
            // Only leading markers count, so a trailing "// ..." comment is still scanned. Lines
            // starting with '*' or '#' are skipped in every language.
            if (stripped.startsWith("//") || stripped.startsWith("#") || stripped.startsWith("*")) continue;
            for (Rule r : rules) {
                // Matched against the full original line, not the stripped one. Each rule adds at
                // most one finding per line, but several rules can flag the same line.
                Matcher m = r.pattern.matcher(line);
                if (m.find()) {
                    // Snippets are capped at 240 characters plus "...", then trimmed, so long
                    // minified lines stay readable in the report and the prompt.
                    String snippet = line.length() > 240 ? line.substring(0, 240) + "..." : line;
                    // Line numbers are 1-based.
                    out.add(new Finding(r.severity, r.category, r.cwe, relativePath, i + 1,
                            snippet.strip(), r.message));
                }
            }
        }
    }

    private static List<String> readLines(Path file) {
        try {
            // A MalformedInputException is an IOException, so text that is not valid UTF-8 is read
            // again as ISO-8859-1, which decodes every byte. Only a failed read gives an empty
            // list, which means no findings and no error.
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            try { return Files.readAllLines(file, StandardCharsets.ISO_8859_1); }
            catch (IOException ignore) { return List.of(); }
        }
    }

    // =================================================================
    //  JS scanner
    // =================================================================

    /**
     * Static-only rule set for {@code .js} files. Flags dangerous APIs
     * ({@code eval}, {@code new Function}, {@code innerHTML =},
     * {@code document.write}, string-based {@code setTimeout} /
     * {@code setInterval}, {@code postMessage(*)}, {@code message}
     * listeners, dynamic {@code location =} / {@code window.open},
     * client-side storage).
     */
    private static final class JsScanner {
        static final List<Rule> RULES = java.util.Arrays.asList(
            new Rule("\\beval\\s*\\(",                           Severity.HIGH,     "js-eval",                "CWE-95",  "Use of eval() — arbitrary code execution if input is dynamic"),
            new Rule("new\\s+Function\\s*\\(",                   Severity.HIGH,     "js-function-ctor",       "CWE-95",  "new Function() acts like eval and can execute arbitrary code"),
            new Rule("\\.innerHTML\\s*=|\\.outerHTML\\s*=",      Severity.MEDIUM,   "js-innerhtml",           "CWE-79",  "innerHTML/outerHTML assignment — XSS-prone if interpolating untrusted data"),
            new Rule("document\\.write\\s*\\(",                  Severity.MEDIUM,   "js-document-write",      "CWE-79",  "document.write — XSS-prone and disables scripts after load"),
            new Rule("setTimeout\\s*\\(\\s*['\"\"]",             Severity.HIGH,     "js-settimeout-string",   "CWE-95",  "setTimeout with a string argument is evaluated like eval()"),
            new Rule("setInterval\\s*\\(\\s*['\"\"]",            Severity.HIGH,     "js-setinterval-string",  "CWE-95",  "setInterval with a string argument is evaluated like eval()"),
            new Rule("postMessage\\s*\\([^,]+,\\s*['\"]\\*['\"]", Severity.HIGH,    "js-postmessage-wildcard","CWE-346", "postMessage(*) leaks data to any origin"),
            new Rule("addEventListener\\s*\\(\\s*['\"]message['\"]", Severity.LOW,   "js-message-listener",    "CWE-346", "message listener — verify event.origin to prevent cross-origin abuse"),
            new Rule("\\.location\\s*=|window\\.open\\s*\\(",    Severity.LOW,      "js-redirect",            "CWE-601", "Dynamic location/window.open — guard against open-redirect via untrusted input"),
            new Rule("localStorage|sessionStorage",              Severity.INFO,     "js-storage-access",      "CWE-922", "Web storage access — verify no secrets are persisted client-side")
        );

        static void scan(Path file, String rel, List<Finding> out) {
            applyRules(readLines(file), rel, RULES, out);
        }
    }

    // =================================================================
    //  Python scanner
    // =================================================================

    /**
     * Static-only rule set for {@code .py} files. Covers the classic
     * Python injection vectors ({@code eval} / {@code exec} /
     * {@code os.system} / {@code os.popen} / {@code subprocess(shell=True)},
     * {@code pickle.load(s)}, {@code yaml.load} without SafeLoader,
     * dynamic {@code __import__}, {@code compile}). No AST parsing — the
     * rules are regex-only.
     */
    private static final class PyScanner {
        static final List<Rule> RULES = java.util.Arrays.asList(
            new Rule("\\beval\\s*\\(",                            Severity.HIGH,     "py-eval",                "CWE-95",  "Use of eval() — arbitrary code execution"),
            new Rule("\\bexec\\s*\\(",                            Severity.HIGH,     "py-exec",                "CWE-95",  "Use of exec() — arbitrary code execution"),
            new Rule("subprocess\\.[A-Za-z_]+\\([^)]*shell\\s*=\\s*True", Severity.CRITICAL, "py-subprocess-shell", "CWE-78", "subprocess with shell=True — command injection risk"),
            new Rule("os\\.system\\s*\\(",                        Severity.CRITICAL, "py-os-system",           "CWE-78",  "os.system() — command injection risk, prefer subprocess.run with list args"),
            new Rule("os\\.popen\\s*\\(",                         Severity.HIGH,     "py-os-popen",            "CWE-78",  "os.popen() — command injection risk"),
            new Rule("pickle\\.loads?\\s*\\(",                    Severity.CRITICAL, "py-pickle-load",         "CWE-502", "pickle.load(s) on external data — arbitrary code execution via deserialization"),
            new Rule("yaml\\.load\\s*\\((?![^)]*Loader\\s*=\\s*[Ss]afe)", Severity.HIGH, "py-yaml-unsafe",      "CWE-502", "yaml.load without SafeLoader — arbitrary object instantiation"),
            new Rule("__import__\\s*\\(",                         Severity.MEDIUM,   "py-dynamic-import",      "CWE-470", "Dynamic __import__ — review for untrusted module names"),
            new Rule("(?<![.\\w])compile\\s*\\(",                 Severity.MEDIUM,   "py-compile",             "CWE-95",  "compile() with dynamic source — code injection risk")
        );

        static void scan(Path file, String rel, List<Finding> out) {
            applyRules(readLines(file), rel, RULES, out);
        }
    }

    // =================================================================
    //  Java scanner
    // =================================================================

    /**
     * Static-only rule set for the project's {@code .java} files. Covers
     * command execution, Java deserialization, dynamic reflection,
     * embedded script engines, dynamic JDBC URL concatenation, weak
     * cipher / hash usage. Regex-only, no AST.
     */
    private static final class JavaScanner {
        static final List<Rule> RULES = java.util.Arrays.asList(
            new Rule("Runtime\\.getRuntime\\(\\)\\.exec\\s*\\(",              Severity.CRITICAL, "java-runtime-exec",       "CWE-78",  "Runtime.exec — command injection if any argument is concatenated"),
            new Rule("new\\s+ProcessBuilder\\s*\\(",                          Severity.HIGH,     "java-process-builder",    "CWE-78",  "ProcessBuilder — command injection risk if args come from user input"),
            new Rule("ObjectInputStream",                                     Severity.CRITICAL, "java-deserialization",    "CWE-502", "ObjectInputStream — deserialization of untrusted data executes arbitrary code"),
            new Rule("Class\\.forName\\s*\\(",                                Severity.MEDIUM,   "java-reflection-class",   "CWE-470", "Class.forName with dynamic name — review for untrusted class loading"),
            new Rule("\\.getMethod\\s*\\([^)]+\\)\\s*\\.invoke\\s*\\(",       Severity.MEDIUM,   "java-reflection-invoke",  "CWE-470", "Reflective invoke — review for untrusted method names"),
            new Rule("ScriptEngineManager|ScriptEngine\\.eval",                Severity.HIGH,     "java-script-engine",      "CWE-95",  "Embedded ScriptEngine eval — runs arbitrary script code"),
            new Rule("DriverManager\\.getConnection\\s*\\([^)]*\\+",          Severity.HIGH,     "java-sql-concat",         "CWE-89",  "JDBC URL concatenation — possible SQL/connection-string injection"),
            new Rule("Statement\\s+[A-Za-z_]+\\s*=.*createStatement",         Severity.MEDIUM,   "java-sql-statement",      "CWE-89",  "Statement (vs PreparedStatement) — review for SQL concatenation"),
            new Rule("Cipher\\.getInstance\\s*\\(\\s*['\"](?:DES|RC4|MD5)",   Severity.HIGH,     "java-weak-crypto",        "CWE-327", "Weak cipher (DES/RC4/MD5) — use AES/SHA-256 or stronger"),
            new Rule("MessageDigest\\.getInstance\\s*\\(\\s*['\"](?:MD5|SHA-?1)", Severity.MEDIUM, "java-weak-hash",      "CWE-328", "Weak hash (MD5/SHA-1) — use SHA-256 or stronger")
        );

        static void scan(Path file, String rel, List<Finding> out) {
            applyRules(readLines(file), rel, RULES, out);
        }
    }

    // =================================================================
    //  .ats scenario scanner
    // =================================================================

    /**
     * Static-only rule set for {@code .ats} scenario files. Cheap rules
     * that catch risky ATS action patterns ({@code goto-url} with a
     * dynamic {@code $param()} or {@code $var()}, {@code $crypto()}
     * usage). The payload of each {@code execute-script ->} line also
     * goes through the {@link JsScanner} rules, reported with an
     * {@code ats-inline-} category prefix.
     */
    private static final class AtsScanner {
        /**
         * (?i) makes the action names match in any letter case.
         */
        static final List<Rule> ATS_RULES = java.util.Arrays.asList(
            new Rule("(?i)goto-url\\s*->.*\\$param\\s*\\(",      Severity.MEDIUM, "ats-url-from-param",  "CWE-601", "goto-url uses $param(...) directly — review for open-redirect"),
            new Rule("(?i)goto-url\\s*->.*\\$var\\s*\\(",        Severity.LOW,    "ats-url-from-var",    "CWE-601", "goto-url uses $var(...) directly — review for redirect via variable"),
            new Rule("(?i)\\$crypto\\s*\\([^)]+\\).*->",         Severity.INFO,   "ats-crypto-usage",    null,      "$crypto(...) used — verify the secret is project-scoped, not committed in cleartext")
        );

        static void scan(Path file, String rel, List<Finding> out) {
            List<String> lines = readLines(file);
            applyRules(lines, rel, ATS_RULES, out);

            // Inline scripts inside execute-script -> <js> — run the JS
            // rules on the text after the marker.
            Pattern execScriptInline = Pattern.compile("(?i)execute-script\\s*->\\s*(.+)");
            for (int i = 0; i < lines.size(); i++) {
                Matcher m = execScriptInline.matcher(lines.get(i));
                if (m.find()) {
                    // The text after the arrow, at least one character long. If it starts with a
                    // comment marker, applyRules skips it.
                    String body = m.group(1);
                    // Wrap into a synthetic single-line list to reuse applyRules.
                    List<String> single = List.of(body);
                    int sizeBefore = out.size();
                    // Only the JS rules run on the payload, so the findings get js- categories
                    // until they are renamed below.
                    applyRules(single, rel, JsScanner.RULES, out);
                    // Bump the line number to the .ats line (applyRules assigned 1).
                    for (int j = sizeBefore; j < out.size(); j++) {
                        Finding f = out.get(j);
                        // Rebuilt with the seven-argument constructor, which keeps severity, CWE,
                        // snippet and message, adds the "ats-inline-" prefix and points to the
                        // .ats line.
                        out.set(j, new Finding(f.severity, "ats-inline-" + f.category, f.cwe, rel, i + 1, f.snippet, f.message));
                    }
                }
            }
        }
    }

}
