package com.ats.tools.rgaa;

import com.ats.executor.channels.Channel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * RGAA test engine: injects the {@code rgaa-auto.js} resource into the page, then interprets the answer.
 *
 * <p>This class builds the per-page {@link PageEvaluation} from the answer and fills the tests the script
 * did not evaluate with an open verdict.</p>
 */
public final class RgaaEngine {

    /** A test verdict. */
    public enum Result {
        /** Compliant. */
        C,
        /** Non-compliant. */
        NC,
        /** Not applicable. */
        NA,
        /** Not decided yet. */
        OPEN;

        /**
         * Any code other than C, NC or NA, including the wire "O", becomes OPEN; a null argument
         * throws from the switch.
         */
        static Result of(String s) {
            return switch (s) {
                case "C" -> C;
                case "NC" -> NC;
                case "NA" -> NA;
                default -> OPEN;
            };
        }
    }

    /** The verdict of a test over the page, with its occurrences. */
    public record TestResult(String test, Result result, String message,
                             List<String> selectors, int count, boolean heuristic, String source) {
        /** Automatic result ({@code source} null). */
        public TestResult(String test, Result result, String message,
                          List<String> selectors, int count, boolean heuristic) {
            // Leaving source null means classify reads the result as AUTO.
            this(test, result, message, selectors, count, heuristic, null);
        }

        /**
         * Compact wire format: {@code {t,r,m,s[],n,h?,src?}}; selectors and count only when there are
         * selectors, {@code h} only when heuristic, {@code src} only when set.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("t", test);
            // OPEN is written as "O", which Result.of maps back to OPEN, so a result survives
            // toJson and fromJson unchanged.
            o.addProperty("r", result == Result.OPEN ? "O" : result.name());
            o.addProperty("m", message);
            // With no selectors both "s" and "n" are omitted, and fromJson then rebuilds a count
            // of 0 from the empty list.
            if (!selectors.isEmpty()) {
                JsonArray s = new JsonArray();
                selectors.forEach(s::add);
                o.add("s", s);
                o.addProperty("n", count);
            }
            if (heuristic) {
                o.addProperty("h", true);
            }
            if (source != null) {
                o.addProperty("src", source);
            }
            return o;
        }

        /**
         * Only "t" is required; "r" defaults to open, "m" to empty, "n" to the selector count, "h"
         * to false and "src" to null.
         */
        public static TestResult fromJson(JsonObject o) {
            final List<String> selectors = new ArrayList<>();
            if (o.has("s") && o.get("s").isJsonArray()) {
                o.getAsJsonArray("s").forEach(s -> selectors.add(s.getAsString()));
            }
            return new TestResult(o.get("t").getAsString(), Result.of(o.has("r") ? o.get("r").getAsString() : "O"),
                o.has("m") ? o.get("m").getAsString() : "", selectors,
                o.has("n") ? o.get("n").getAsInt() : selectors.size(), o.has("h") && o.get("h").getAsBoolean(),
                o.has("src") ? o.get("src").getAsString() : null);
        }
    }

    /** What injecting the script into a page produced: the test verdicts and the raw document facts. */
    public record PageEvaluation(List<TestResult> tests, JsonObject facts) {
    }

    /** Themes covered by a set of profiles. */
    public static Set<Integer> themesOf(Collection<String> profiles) {
        final Set<Integer> themes = new TreeSet<>();
        for (String p : profiles) {
            switch (p) {
                // Each of the themes 1 to 13 belongs to exactly one profile, and profileOf must
                // stay its inverse.
                case "visual" -> themes.addAll(List.of(1, 3, 10));
                case "semantic" -> themes.addAll(List.of(2, 5, 7, 8, 9));
                case "interactive" -> themes.addAll(List.of(6, 11, 12));
                case "media" -> themes.addAll(List.of(4, 13));
                default -> { /* unknown profile: ignored */ }
            }
        }
        return themes;
    }

    /** The profile a theme belongs to. */
    public static String profileOf(int theme) {
        return switch (theme) {
            case 1, 3, 10 -> "visual";
            case 6, 11, 12 -> "interactive";
            case 2, 5, 7, 8, 9 -> "semantic";
            // Any number not listed, including unknown ones such as 0 or 14, is reported as
            // "media".
            default -> "media";
        };
    }

    /** RGAA coverage level to apply (anything but {@code A} falls back to {@code AA}). */
    public static String rgaaLevel(String level) {
        return "A".equals(level) ? "A" : "AA";
    }

    /**
     * Tests in scope: themes × level. A test whose criterion is above the level is left out even if its
     * theme is kept.
     */
    public static List<RgaaReference.Test> scope(final Collection<Integer> themes, final String level) {
        final RgaaReference ref = RgaaReference.get();
        final int max = RgaaReference.levelOrder(rgaaLevel(level));
        final List<RgaaReference.Test> tests = new ArrayList<>();
        for (RgaaReference.Test t : ref.tests()) {
            final RgaaReference.Criterion c = ref.criterion(t.criterion());
            // With level "A", max is 1, so an AA criterion (order 2) is dropped even when its
            // theme is requested.
            if (themes.contains(c.theme().number()) && RgaaReference.levelOrder(c.level()) <= max) {
                tests.add(t);
            }
        }
        return tests;
    }

    /** Lazily loaded copy of the injection script. */
    private static volatile String script;

    private static String script() {
        // Two threads may both load the script at the same time; that is harmless because both
        // read the same resource text.
        if (script == null) {
            try (InputStream in = RgaaEngine.class.getClassLoader().getResourceAsStream("rgaa/rgaa-auto.js")) {
                script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (final IOException | NullPointerException e) {
                throw new IllegalStateException("missing resource rgaa/rgaa-auto.js", e);
            }
        }
        return script;
    }

    /**
     * Injects the test script into the loaded page then interprets the answer.
     *
     * @param channel  channel bound to the loaded page.
     * @param themes   themes to evaluate.
     * @param level    level ({@code A}/{@code AA}/{@code AAA}).
     */
    public static PageEvaluation run(final Channel channel, final Collection<Integer> themes, final String level) {
        final JsonArray themeArray = new JsonArray();
        themes.forEach(themeArray::add);
        // configure the script (themes to evaluate) then run it: it returns its diagnosis.
        final String call = "var ATS_RGAA={themes:" + themeArray + "};" + script();
        JsonObject answer = null;
        try {
            final Object raw = channel.executeScript(channel.newActionStatus(), call);
            if (raw != null) {
                answer = JsonParser.parseString(raw.toString()).getAsJsonObject();
            }
        } catch (final Exception ignored) {
            answer = null;
        }
        return evaluate(answer, scope(themes, level));
    }

    /**
     * Builds the per-page verdict from the script answer: fills the scope tests missing from the answer
     * with an open verdict.
     */
    public static PageEvaluation evaluate(final JsonObject answer, final List<RgaaReference.Test> scope) {
        // When the answer repeats a test id, the later entry overwrites the earlier one.
        final Map<String, TestResult> byTest = new LinkedHashMap<>();
        if (answer != null && answer.has("tests")) {
            for (JsonElement e : answer.getAsJsonArray("tests")) {
                final TestResult r = TestResult.fromJson(e.getAsJsonObject());
                byTest.put(r.test(), r);
            }
        }
        final List<TestResult> tests = new ArrayList<>();
        // The output follows scope order, and answer entries for tests outside the scope are
        // dropped.
        for (RgaaReference.Test t : scope) {
            final TestResult r = byTest.get(t.id());
            if (r != null) {
                tests.add(r);
            } else {
                // not evaluated by the script: open, for a human or for a later evaluation
                tests.add(new TestResult(t.id(), Result.OPEN,
                        t.mode() == RgaaReference.Mode.HUMAN ? "to evaluate by a human" : "not evaluated automatically yet",
                        List.of(), 0, false));
            }
        }
        // A missing or non-object "facts" yields an empty object, so callers never see null facts.
        final JsonObject facts = (answer != null && answer.has("facts") && answer.get("facts").isJsonObject())
                ? answer.getAsJsonObject("facts")
                : new JsonObject();
        return new PageEvaluation(tests, facts);
    }

    /** True when a decided verdict is not concluded by its classification. */
    public static boolean presumed(final TestResult t) {
        // An open result is never presumed, even though its classification is not concluded.
        return t.result() != Result.OPEN && !RgaaCategory.of(t).concluded();
    }

    /**
     * Worst state per criterion, counted by index: 0 conform · 1 non-conform · 2 to confirm · 3 not applicable.
     * A <em>presumed</em> criterion is counted as to confirm.
     */
    public static int[] criteria(final List<TestResult> tests) {
        final Map<String, Integer> state = new LinkedHashMap<>();
        for (TestResult t : tests) {
            final boolean presumed = presumed(t);
            // The codes are ranked by severity so that Math::max keeps the worst one per
            // criterion: NA 0 < C 1 < to confirm 2 < NC 3.
            final int code = switch (t.result()) {
                case C -> presumed ? 2 : 1;
                case NC -> presumed ? 2 : 3;
                case NA -> t.heuristic() ? 2 : 0;
                default -> 2;
            };
            state.merge(RgaaReference.criterionOf(t.test()), code, Math::max);
        }
        final int[] out = new int[4];
        // The severity code is remapped to the output index: 1→0 conform, 3→1 non-conform, 2→2 to
        // confirm, 0→3 not applicable.
        state.values().forEach(s -> out[s == 1 ? 0 : s == 2 ? 2 : s == 3 ? 1 : 3]++);
        return out;
    }

    private RgaaEngine() {
    }
}
