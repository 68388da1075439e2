package com.ats.tools.rgaa;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RGAA reference for version {@link #VERSION}: themes, criteria, tests, and for each test
 * its evaluation plan (measurement mode: automatic / AI / human).
 *
 * <p>The criteria are read from the {@code rgaa/criteres-*.json} resource and the evaluation plan
 * of each test from the {@code rgaa/plan-*.json} resource.</p>
 */
public final class RgaaReference {

    /** Version of the RGAA reference used. */
    public static final String VERSION = "4.1";

    /** Origin and license of the embedded reference. */
    public static final String SOURCE = "RGAA " + VERSION + " — DINUM, github.com/DISIC/RGAA, Licence Ouverte 2.0";

    /** Measurement mode of a test. */
    public enum Mode {
        /** Measurable by the injected automatic engine. */
        AUTO,
        /** Assisted by AI. */
        AI,
        /** Human test. */
        HUMAN
    }

    /** A theme, e.g. 3 — Colors. */
    public record Theme(int number, String title) {
    }

    /** A criterion, e.g. 3.1, with its mapped WCAG criteria. */
    public record Criterion(String id, Theme theme, String title, List<String> wcag, String level, List<Test> tests) {
    }

    /** A test, e.g. 3.1.1, with its evaluation plan. */
    public record Test(String id, String criterion, String text, Mode mode,
                       boolean heuristic, boolean cdp, boolean multiPage, String method,
                       Map<String, String> procedure, boolean confirmC) {
    }

    private final List<Theme> themes = new ArrayList<>();
    private final Map<String, Criterion> criteria = new LinkedHashMap<>();
    private final Map<String, Test> tests = new LinkedHashMap<>();

    /** The reference, loaded once from the embedded resources; thread-safe. */
    private static volatile RgaaReference instance;

    /** @return reference instance (loaded on first call). */
    public static RgaaReference get() {
        // Double-checked locking; the volatile field makes the fully built reference visible to
        // other threads.
        if (instance == null) {
            synchronized (RgaaReference.class) {
                if (instance == null) {
                    instance = new RgaaReference();
                }
            }
        }
        return instance;
    }

    private RgaaReference() {
        final JsonObject reference = read("rgaa/criteres-" + VERSION + ".json");
        // Every test of the reference must have a plan entry; a missing one aborts loading instead
        // of leaving a test without a mode.
        final JsonObject plan = read("rgaa/plan-" + VERSION + ".json").getAsJsonObject("tests");
        for (JsonElement t : reference.getAsJsonArray("topics")) {
            final JsonObject topic = t.getAsJsonObject();
            final Theme theme = new Theme(topic.get("number").getAsInt(), topic.get("topic").getAsString());
            themes.add(theme);
            for (JsonElement c : topic.getAsJsonArray("criteria")) {
                final JsonObject criterium = c.getAsJsonObject().getAsJsonObject("criterium");
                // Criterion ids are built as "theme.number", e.g. theme 3 and criterium 1 give
                // "3.1"; test ids then add the key, e.g. "3.1.1".
                final String criterionId = theme.number() + "." + criterium.get("number").getAsInt();
                final List<String> wcag = new ArrayList<>();
                if (criterium.has("references")) {
                    for (JsonElement r : criterium.getAsJsonArray("references")) {
                        final JsonObject ref = r.getAsJsonObject();
                        if (ref.has("wcag")) {
                            for (JsonElement w : ref.getAsJsonArray("wcag")) {
                                wcag.add(w.getAsString());
                            }
                        }
                    }
                }
                final List<Test> criterionTests = new ArrayList<>();
                for (Map.Entry<String, JsonElement> e : criterium.getAsJsonObject("tests").entrySet()) {
                    final String testId = criterionId + "." + e.getKey();
                    final JsonObject how = plan.getAsJsonObject(testId);
                    if (how == null) {
                        throw new IllegalStateException("RGAA test without an evaluation plan: " + testId);
                    }
                    final Map<String, String> procedure = new LinkedHashMap<>();
                    if (how.has("procedure")) {
                        how.getAsJsonObject("procedure").entrySet()
                                .forEach(p -> procedure.put(p.getKey(), p.getValue().getAsString()));
                    }
                    // Mode.valueOf throws on a mode string other than auto, ai or human in any
                    // case, so a bad plan fails the load.
                    final Test test = new Test(testId, criterionId, clean(testText(e.getValue())),
                            Mode.valueOf(how.get("mode").getAsString().toUpperCase()),
                            flag(how, "heuristic"), flag(how, "cdp"), flag(how, "multiPage"),
                            how.has("method") ? how.get("method").getAsString() : "",
                            Collections.unmodifiableMap(procedure),
                            flag(how, "confirmC"));
                    criterionTests.add(test);
                    tests.put(testId, test);
                }
                criteria.put(criterionId,
                        new Criterion(criterionId, theme, clean(criterium.get("title").getAsString()),
                                Collections.unmodifiableList(wcag), levelOf(wcag),
                                Collections.unmodifiableList(criterionTests)));
            }
        }
    }

    public List<Theme> themes() {
        return Collections.unmodifiableList(themes);
    }

    public Collection<Criterion> criteria() {
        return Collections.unmodifiableCollection(criteria.values());
    }

    public Criterion criterion(String id) {
        return criteria.get(id);
    }

    public Collection<Test> tests() {
        return Collections.unmodifiableCollection(tests.values());
    }

    public Test test(String id) {
        return tests.get(id);
    }

    /** @return criterion id of a test id (e.g. {@code 3.1.1} → {@code 3.1}). */
    public static String criterionOf(String testId) {
        // Removes only the last segment: "3.1.1" gives "3.1". An id without a dot, or one starting
        // with a dot, is returned unchanged.
        final int last = testId.lastIndexOf('.');
        return last > 0 ? testId.substring(0, last) : testId;
    }

    /** @return theme number of an id x.y.z, 0 if it cannot be read. */
    public static int themeOf(String id) {
        try {
            // A missing dot gives index -1, so substring throws and the method returns 0; "x.1"
            // also gives 0 through the parse failure.
            return Integer.parseInt(id.substring(0, id.indexOf('.')));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Level order: A < AA < AAA (anything else counts as AAA). */
    public static int levelOrder(String level) {
        if ("A".equals(level)) {
            return 1;
        }
        // Null or an unknown level ranks as AAA, the most demanding, so it is never kept by a
        // lower-level scope.
        return "AA".equals(level) ? 2 : 3;
    }

    /**
     * Level of a criterion: the lowest of the trailing {@code (A)} / {@code (AA)} / {@code (AAA)} tags
     * of its WCAG references, {@code AA} when none is lower.
     */
    static String levelOf(final List<String> wcag) {
        // AA is the starting point, so AAA tags never raise a criterion's level; only an (A) tag
        // can lower it.
        String level = "AA";
        for (String w : wcag) {
            final Matcher m = WCAG_LEVEL.matcher(w.trim());
            if (m.find() && levelOrder(m.group(1)) < levelOrder(level)) {
                level = m.group(1);
            }
        }
        return level;
    }

    /** The trailing level tag of a WCAG reference, e.g. {@code "... (A)"}. */
    private static final Pattern WCAG_LEVEL = Pattern.compile("\\((A{1,3})\\)\\s*$");

    /** A test is a string in the reference JSON; some are presented as a bullet list (array). */
    private static String testText(JsonElement value) {
        if (value.isJsonArray()) {
            final JsonArray parts = value.getAsJsonArray();
            // The first element is the lead sentence and the rest become "- " bullet lines; an
            // empty array would throw on get(0).
            final StringBuilder sb = new StringBuilder(parts.get(0).getAsString());
            for (int i = 1; i < parts.size(); i++) {
                sb.append("\n- ").append(parts.get(i).getAsString());
            }
            return sb.toString();
        }
        return value.getAsString();
    }

    /** Internal glossary links ({@code [text](#anchor)}). */
    private static final Pattern GLOSSARY_LINK = Pattern.compile("\\[([^\\]]+)\\]\\(#[^)]*\\)");

    /**
     * Reference text reduced to plain prose: glossary links are replaced by their text, and the result
     * is trimmed.
     */
    static String clean(final String text) {
        // "[lien](#x)" becomes "lien"; links whose target does not start with # are kept as
        // written.
        return GLOSSARY_LINK.matcher(text).replaceAll("$1").trim();
    }

    private static boolean flag(JsonObject o, String name) {
        return o.has(name) && o.get(name).getAsBoolean();
    }

    private static JsonObject read(String resource) {
        try (InputStream in = RgaaReference.class.getClassLoader().getResourceAsStream(resource)) {
            // getResourceAsStream reports a missing resource by returning null, not by throwing,
            // so this check is needed.
            if (in == null) {
                throw new IllegalStateException("missing resource " + resource);
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }
}
