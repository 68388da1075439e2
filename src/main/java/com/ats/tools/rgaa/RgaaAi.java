package com.ats.tools.rgaa;

import com.ats.driver.ai.AiAgentResponse;
import com.ats.driver.ai.AiNeed;
import com.ats.driver.ai.AiProvider;
import com.ats.driver.ai.AiProviderException;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.ai.AiPurpose;
import com.ats.executor.channels.Channel;
import com.ats.tools.logger.levels.AtsLogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The RGAA 4.1 audit of a page's open tests, by the AI providers of the {@link AiNeed#RGAA} need
 * that can read images.
 *
 * <p>The model judges over a screenshot of the page and a digest of its DOM: the screenshot gives
 * the rendering, the digest gives the DOM with the boxes of the elements.</p>
 *
 * <p>Two opinions are asked when two AI are available: the second receives the verdicts of the
 * first, tries to prove them wrong and gives a verdict of its own. Agreement gives an
 * {@code AI_DOUBLE} result; a disagreement over a NC leaves the test open for arbitration
 * ({@code ARBITRATE}). A single AI carries the judgment on its own, marked as such
 * ({@link RgaaEngine.TestResult#source()} {@code AI_SINGLE}).</p>
 *
 * <p>The prompts are in English; the reasons are written in the language of the provider, or of
 * the report.</p>
 */
public final class RgaaAi {

    /** Tests judged per AI call. */
    private static final int BATCH = 12;

    /** Batches judged concurrently. */
    private static final int PARALLEL = 4;

    private static final String JUDGE_PROMPT = """
            You are an RGAA 4.1 accessibility auditor (the French reference, WCAG 2.1 A and AA).
            You judge the listed RGAA tests on ONE web page, from its screenshot (the visible part of the page) and a digest of its DOM, where every element has its box [left, top, width, height] in the screenshot's pixels.
            For each test, answer exactly one verdict:
            - "C": conform — every element the test is about meets it;
            - "NC": non conform — at least one element fails it; name the failing elements (selectors given, or a short description);
            - "NA": not applicable — the page has nothing the test is about;
            - "UNSURE": what you are given does not let you decide (the element is outside the screenshot, the judgment needs to hear, use or wait on the page...).
            Judge only what the test asks, with its official wording. An automatic pre-check already settled the mechanical conditions; its note is given — do not redo it.
            When a test comes with a "reading" note, it states how the RGAA method reads that test: follow it.
            When a test comes with a "presumption", ATS measured it but could not cover everything: check that verdict on the screenshot and the digest; answer NC only with an element that visibly fails.
            Never guess: UNSURE is better than a wrong verdict.
            Keep each reason under 20 words. Answer ONLY with JSON: {"verdicts":[{"test":"1.3.1","verdict":"C","elements":["selector"],"reason":"one short sentence"}]}""";

    private static final String REFUTE_PROMPT = """
            You are an RGAA 4.1 accessibility auditor (the French reference, WCAG 2.1 A and AA).
            Another auditor judged the listed RGAA tests on the web page below (screenshot of its visible part, digest of its DOM with the boxes of the elements).
            For each of their verdicts, TRY TO PROVE IT WRONG: look again at the elements concerned, the screenshot and the official wording of the test.
            When a test comes with a "reading" note, it states how the RGAA method reads that test: follow it.
            When a test comes with a "presumption", ATS measured it but could not cover everything: check that verdict on the screenshot and the digest; answer NC only with an element that visibly fails.
            Then give your own verdict ("C", "NC", "NA" or "UNSURE") and say whether you agree with theirs.
            Never guess: UNSURE is better than a wrong verdict.
            Keep each reason under 20 words. Answer ONLY with JSON: {"reviews":[{"test":"1.3.1","verdict":"C","agree":true,"elements":["selector"],"reason":"one short sentence"}]}""";

    /** How the RGAA method reads tests whose official wording is wider than what is to be judged. */
    static final Map<String, String> READING = Map.of(
            "9.1.1", "A skipped heading level is not a failure by itself: judge whether the headings "
                    + "reflect the structure of the content (a heading of a part is not inside another "
                    + "part it does not belong to).",
            "1.3.9", "Short and concise means without needless words: an alternative the length of a title "
                    + "(up to about 100 characters) is concise; an empty alternative of a decorative image is not concerned.",
            "11.10.1", "Only mandatory fields are concerned: a field that is not mandatory (a search field, "
                    + "an optional field) does not need a mandatory indication; with no mandatory field the test is not applicable.",
            "12.8.1", "A control fixed on the screen and placed last in the source order (feedback, back to top, chat) "
                    + "is reached last on purpose: that is not a trap in the tab order.",
            "1.1.1", "An image whose information is already given by the adjacent text or by the name of its link or button "
                    + "is decorative there: alt=\"\" is right.",
            "11.9.1", "The label of a button is its accessible name, visible text or aria-label alike: "
                    + "judge only whether it says what the button does (the visible text is test 11.9.2).");

    /** The verdict of one AI on one test. */
    record Opinion(String test, String verdict, List<String> elements, String reason, String by) {
        /**
         * UNSURE, and any other word the model returns, is not firm: combine then treats the
         * opinion as undecided.
         */
        boolean firm() {
            return "C".equals(verdict) || "NC".equals(verdict) || "NA".equals(verdict);
        }
    }

    /**
     * Static helpers only; not instantiated.
     */
    private RgaaAi() {
    }

    /** Judges the page's open tests with the AI providers of the RGAA need. */
    public static RgaaEngine.PageEvaluation judge(Channel channel, RgaaEngine.PageEvaluation page,
                                                  AiProviderManager manager, List<String> trace) {
        if (manager == null) {
            return page;
        }

        List<AiProvider> providers = providers(manager);
        if (providers.isEmpty()) {
            trace.add("RGAA: no AI provider of the rgaa need can read images");
            return page;
        }
        // Providers of the same class are taken as the same vendor; the audit still runs, only the
        // trace warns that their agreement is a weaker cross-check.
        if (providers.size() > 1 && providers.get(0).getClass() == providers.get(1).getClass()) {
            trace.add("RGAA: both opinions come from the same vendor (" + providers.get(0).getLabel()
                    + ", " + providers.get(1).getLabel() + "): their agreement weighs less than two vendors'");
        }

        List<RgaaEngine.TestResult> open = open(page);
        if (open.isEmpty()) {
            return page;
        }

        Set<String> selectors = new TreeSet<>();
        open.forEach(t -> selectors.addAll(t.selectors()));
        JsonObject digest = digest(channel, selectors);
        byte[] screenshot = screenshot(channel);
        // The screenshot may be null and the judgment goes on without it, but without a digest
        // there is nothing to ground the verdicts, so the page is returned unchanged.
        if (digest == null) {
            trace.add("RGAA: the page digest could not be read");
            return page;
        }

        return judge(page, open, providers, manager, digest, screenshot, trace, null);
    }

    /** The AI of the need that can read images. */
    static List<AiProvider> providers(AiProviderManager manager) {
        List<AiProvider> providers = new ArrayList<>();
        for (AiProvider p : manager.providersFor(AiNeed.RGAA)) {
            if (p.supportsVision()) {
                providers.add(p);
            }
        }
        return providers;
    }

    /** The page's work opened to the AI: the open AI tests and the presumptions, single-page only. */
    static List<RgaaEngine.TestResult> open(RgaaEngine.PageEvaluation page) {
        RgaaReference ref = RgaaReference.get();
        List<RgaaEngine.TestResult> open = new ArrayList<>();
        for (RgaaEngine.TestResult t : page.tests()) {
            RgaaReference.Test test = ref.test(t.test());
            // Tests unknown to the reference and multi-page tests are never sent, since the AI
            // sees a single page.
            if (test == null || test.multiPage()) {
                continue;
            }
            if ((t.result() == RgaaEngine.Result.OPEN && test.mode() == RgaaReference.Mode.AI) || presumption(t)) {
                open.add(t);
            }
        }
        return open;
    }

    /**
     * An automatic verdict that {@link RgaaCategory} asks to have confirmed: an auto-confirmation
     * or a suspicion, not yet judged by any other source.
     */
    static boolean presumption(RgaaEngine.TestResult t) {
        // A test that is still OPEN, or already has a source such as AI_DOUBLE or ARBITRATE, is
        // not a presumption; this keeps an AI verdict from being sent back for confirmation.
        if (t.result() == RgaaEngine.Result.OPEN || t.source() != null) {
            return false;
        }
        RgaaCategory.Classification k = RgaaCategory.of(t);
        return k.category() == RgaaCategory.Category.REQUESTED
                && (k.request() == RgaaCategory.Request.AUTO_CONFIRM
                || k.request() == RgaaCategory.Request.SUSPICION);
    }

    /**
     * Everything the verdicts depend on: prompts, vendors, models and languages of the first two
     * providers.
     */
    static String fingerprint(List<AiProvider> providers) {
        StringBuilder b = new StringBuilder();
        b.append(JUDGE_PROMPT).append(REFUTE_PROMPT);
        // Only the first two providers take part in a judgment, so only they enter the
        // fingerprint; changing either prompt or a provider's name, model or language changes it.
        providers.stream().limit(2).forEach(p -> b.append('|').append(p.getName())
                .append(':').append(p.getReportedModel()).append(':').append(language(p)));
        return b.toString();
    }

    /** Same, providers and screenshot already in hand ({@code opinions} keeps what each AI said). */
    static RgaaEngine.PageEvaluation judge(RgaaEngine.PageEvaluation page, List<RgaaEngine.TestResult> open,
                                           List<AiProvider> providers, AiProviderManager manager,
                                           JsonObject digest, byte[] screenshot, List<String> trace,
                                           Map<String, Opinion[]> opinions) {
        // Batches run on several threads and write into these shared collections, hence the
        // concurrent map and synchronized list; the caller's trace is filled only after every task
        // has ended.
        Map<String, RgaaEngine.TestResult> judged = new ConcurrentHashMap<>();
        List<String> shared = Collections.synchronizedList(new ArrayList<>());
        ExecutorService pool = Executors.newFixedThreadPool(PARALLEL);
        try {
            List<Future<?>> running = new ArrayList<>();
            for (int from = 0; from < open.size(); from += BATCH) {
                // Batches are views of the open list, twelve tests each: 30 open tests give
                // batches of 12, 12 and 6, judged four at a time.
                List<RgaaEngine.TestResult> batch = open.subList(from, Math.min(open.size(), from + BATCH));
                running.add(pool.submit(() -> {
                    try {
                        // A failed batch is traced and its tests keep their previous results; the
                        // other batches are not affected.
                        judged.putAll(judgeBatch(manager, providers, batch, digest, screenshot, shared, opinions));
                    } catch (Exception e) {
                        shared.add("RGAA: AI judgment failed -> " + e.getMessage());
                        AtsLogger.printLog("check-rgaa", "AI judgment failed -> " + e.getMessage());
                    }
                }));
            }
            for (Future<?> f : running) {
                try {
                    // Waiting on every future before shutdown guarantees that all verdicts are in
                    // the map when the page is rebuilt.
                    f.get();
                } catch (Exception ignored) {
                    // each task traces its own failures
                }
            }
        } finally {
            pool.shutdown();
        }
        trace.addAll(shared);
        List<RgaaEngine.TestResult> tests = new ArrayList<>();
        for (RgaaEngine.TestResult t : page.tests()) {
            // The page keeps its original test order; only tests that received a result are
            // replaced.
            tests.add(judged.getOrDefault(t.test(), t));
        }
        return new RgaaEngine.PageEvaluation(tests, page.facts());
    }

    /** Judges one batch of tests: opinion of the first AI, then challenge by the second (when there is one). */
    private static Map<String, RgaaEngine.TestResult> judgeBatch(AiProviderManager manager, List<AiProvider> providers,
                                                                 List<RgaaEngine.TestResult> batch, JsonObject digest,
                                                                 byte[] screenshot, List<String> trace,
                                                                 Map<String, Opinion[]> opinions)
            throws AiProviderException {
        AiProvider first = providers.get(0);
        String question = question(batch, digest);
        Map<String, Opinion> firstOpinions = parse(ask(manager, first, JUDGE_PROMPT + language(first), question, screenshot),
                "verdicts", first.getLabel());
        trace.add("RGAA: " + first.getLabel() + " judged " + firstOpinions.size() + " test(s)");

        // The challenge resends the whole question, digest included, followed by the first verdicts.
        Map<String, Opinion> secondOpinions = Map.of();
        if (providers.size() > 1) {
            AiProvider second = providers.get(1);
            try {
                // The refuter gets the same digest and screenshot plus the first verdicts, so it
                // can challenge them on the same evidence.
                String challenge = question + "\n\nVerdicts of the other auditor:\n" + opinionsJson(firstOpinions);
                secondOpinions = parse(ask(manager, second, REFUTE_PROMPT + language(second), challenge, screenshot),
                        "reviews", second.getLabel());
                trace.add("RGAA: " + second.getLabel() + " reviewed " + secondOpinions.size() + " verdict(s)");
            } catch (AiProviderException e) {
                // the first opinion stands: a second vendor's outage loses a cross-check, not a result
                trace.add("RGAA: second opinion unavailable (" + second.getLabel() + ") -> " + e.getMessage());
            }
        }

        Map<String, RgaaEngine.TestResult> out = new LinkedHashMap<>();
        for (RgaaEngine.TestResult t : batch) {
            if (opinions != null) {
                // Both raw opinions are recorded per test, either of which may be null, before
                // they are combined.
                opinions.put(t.test(), new Opinion[]{firstOpinions.get(t.test()), secondOpinions.get(t.test())});
            }
            RgaaEngine.TestResult r = combine(t, firstOpinions.get(t.test()), secondOpinions.get(t.test()),
                    providers.size() > 1);
            if (r != null) {
                // a presumption keeps its measured verdict when the AI leaves it open without an arbitration
                if (!presumption(t) || r.result() != RgaaEngine.Result.OPEN || "ARBITRATE".equals(r.source())) {
                    out.put(t.test(), r);
                }
            }
        }
        return out;
    }

    /** Two opinions become one verdict ({@code null} = the test stays open, unchanged). */
    static RgaaEngine.TestResult combine(RgaaEngine.TestResult t, Opinion a, Opinion b, boolean twoAsked) {
        boolean fa = a != null && a.firm();
        boolean fb = b != null && b.firm();
        if (fa && fb) {
            if (a.verdict().equals(b.verdict())) {
                // confirmed: the reason of the refuter adds to the proposer's
                return result(t, a.verdict(), a.reason() + " (" + a.by() + "; confirmed by "
                                + b.by() + ": " + b.reason() + ")",
                        merge(a.elements(), b.elements()), "AI_DOUBLE");
            }
            // Reached only when both verdicts are firm and differ; with no NC on either side the
            // pair can only be C against NA.
            if (!"NC".equals(a.verdict()) && !"NC".equals(b.verdict())) {
                // C vs NA: not a failure either way, kept as not applicable
                return result(t, "NA", "no failure for either AI, not applicable kept (" + a.by() + ": "
                                + a.verdict() + " — " + a.reason() + " / " + b.by() + ": "
                                + b.verdict() + " — " + b.reason() + ")",
                        merge(a.elements(), b.elements()), "AI_DOUBLE");
            }
            // anything against a NC is a matter of eye: the test stays open, both opinions travel
            return new RgaaEngine.TestResult(t.test(), RgaaEngine.Result.OPEN,
                    a.by() + ": " + a.verdict() + " — " + a.reason()
                            + " / " + b.by() + ": " + b.verdict() + " — " + b.reason(),
                    merge(a.elements(), b.elements()).isEmpty() ? t.selectors() : merge(a.elements(), b.elements()),
                    t.count(), false, "ARBITRATE");
        }
        // From here on at most one opinion is firm; an UNSURE or unknown verdict counts as no
        // opinion.
        Opinion single = fa ? a : (fb ? b : null);
        if (single == null) {
            // Neither opinion is firm: with no opinion at all the result is null and the test is
            // left as it was; an unsure answer keeps it open with the AI's reason appended and no
            // source.
            Opinion unsure = a != null ? a : b;
            return unsure == null ? null
                    : new RgaaEngine.TestResult(t.test(), RgaaEngine.Result.OPEN,
                    t.message() + " — AI unsure: " + unsure.reason(), t.selectors(), t.count(), false, null);
        }
        // A single NA is not trusted on its own: the test stays open with no source rather than
        // being closed as not applicable.
        if ("NA".equals(single.verdict())) {
            // one vendor alone does not wipe an aspect of the page out: the test stays open to the expert
            return new RgaaEngine.TestResult(t.test(), RgaaEngine.Result.OPEN,
                    "not applicable according to " + single.by() + " alone, to confirm: " + single.reason(),
                    t.selectors(), t.count(), false, null);
        }
        // A single firm C or NC stands as AI_SINGLE; the note about the other AI is added only
        // when a second opinion was asked and was not firm.
        return result(t, single.verdict(), single.reason() + " (" + single.by()
                        + (twoAsked ? ", the other AI unsure" : "") + ")",
                single.elements(), "AI_SINGLE");
    }

    private static RgaaEngine.TestResult result(RgaaEngine.TestResult t, String verdict, String message,
                                                List<String> elements, String source) {
        RgaaEngine.Result r = switch (verdict) {
            case "C" -> RgaaEngine.Result.C;
            case "NC" -> RgaaEngine.Result.NC;
            default -> RgaaEngine.Result.NA;
        };
        List<String> sel = elements.isEmpty() ? t.selectors() : elements;
        // At most five selectors are kept on the result, but the count is the full list size,
        // raised to 1 for an NC without elements: an NC always counts at least one failing
        // element, so eight elements give five selectors and a count of 8.
        return new RgaaEngine.TestResult(t.test(), r, message, sel.size() > 5 ? sel.subList(0, 5) : sel,
                Math.max(sel.size(), r == RgaaEngine.Result.NC ? 1 : 0), false, source);
    }

    private static List<String> merge(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        b.stream().filter(x -> !out.contains(x)).forEach(out::add);
        return out;
    }

    private static String question(List<RgaaEngine.TestResult> batch, JsonObject digest) {
        RgaaReference ref = RgaaReference.get();
        JsonArray tests = new JsonArray();
        // A digest without an elements object still yields a question; the tests then go without
        // element boxes.
        JsonObject elements = digest.has("elements") ? digest.getAsJsonObject("elements") : new JsonObject();
        for (RgaaEngine.TestResult t : batch) {
            RgaaReference.Test test = ref.test(t.test());
            JsonObject o = new JsonObject();
            o.addProperty("test", t.test());
            o.addProperty("criterion", ref.criterion(test.criterion()).title());
            o.addProperty("wording", test.text());
            o.addProperty("preCheck", t.message());
            if (presumption(t)) {
                o.addProperty("presumption", "ATS measured " + t.result() + " but could not conclude: "
                        + t.message());
            }
            if (READING.containsKey(t.test())) {
                o.addProperty("reading", READING.get(t.test()));
            }
            // Only the boxes of the test's own selectors are attached, which keeps each test's
            // part of the prompt small.
            JsonObject concerned = new JsonObject();   // the boxes of the only elements the test is about
            for (String s : t.selectors()) {
                if (elements.has(s)) {
                    concerned.add(s, elements.get(s));
                }
            }
            if (concerned.size() > 0) {
                o.add("elements", concerned);
            }
            tests.add(o);
        }
        // The page part of the digest is shared by every test of the batch, while element boxes
        // sit under each test.
        return "Page digest:\n" + digest.getAsJsonObject("page") + "\n\nRGAA tests to judge:\n" + tests;
    }

    /** The first opinion, as the refuter receives it (test, verdict, elements, reason). */
    static String opinionsJson(Map<String, Opinion> opinions) {
        JsonArray a = new JsonArray();
        opinions.values().forEach(o -> {
            JsonObject j = new JsonObject();
            j.addProperty("test", o.test());
            j.addProperty("verdict", o.verdict());
            JsonArray e = new JsonArray();
            o.elements().forEach(e::add);
            j.add("elements", e);
            j.addProperty("reason", o.reason());
            a.add(j);
        });
        return a.toString();
    }

    /** The objects that actually carry a verdict, wherever the model put them (detail arrays included). */
    private static final Pattern VERDICT_OBJECT =
            Pattern.compile("\\{[^{}]*\"test\"\\s*:\\s*\"[^\"]+\"[^{}]*\\}");

    /** Extracts a list of verdicts ({@code verdicts}/{@code reviews}) from the model answer. */
    static Map<String, Opinion> parse(String text, String key, String by) {
        Map<String, Opinion> out = new LinkedHashMap<>();
        if (text == null) {
            return out;
        }
        // Each verdict object is read one by one: a brace left open in a preamble
        // ("{Here are the verdicts: {"test": ...}") would otherwise make the whole JSON fail.
        Matcher m = VERDICT_OBJECT.matcher(text);
        while (m.find()) {
            try {
                JsonObject o = JsonParser.parseString(m.group()).getAsJsonObject();
                // A matched object that has no verdict is skipped. When the same test appears
                // twice, the last match wins.
                if (o.has("test") && o.has("verdict")) {
                    List<String> elements = new ArrayList<>();
                    if (o.has("elements") && o.get("elements").isJsonArray()) {
                        o.getAsJsonArray("elements").forEach(x -> elements.add(x.getAsString()));
                    }
                    // Verdicts are trimmed and upper-cased, so "nc " is read as NC.
                    String verdict = o.get("verdict").getAsString().trim().toUpperCase();
                    out.put(o.get("test").getAsString().trim(), new Opinion(o.get("test").getAsString().trim(),
                            verdict, elements, o.has("reason") ? o.get("reason").getAsString() : "", by));
                }
            } catch (Exception ignored) {
                // a malformed object is not a verdict: the next regex match goes on
            }
        }
        return out;
    }

    /** One vision call: system prompt + texts + (optional) screenshot as a base64 block. */
    private static String ask(AiProviderManager manager, AiProvider provider, String system, String question,
                              byte[] screenshot) throws AiProviderException {
        JsonArray content = new JsonArray();
        if (screenshot != null) {
            content.add(text("Screenshot of the page (visible part):"));
            content.add(image(screenshot));
        }
        content.add(text(question));
        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.add("content", content);
        JsonArray messages = new JsonArray();
        messages.add(user);
        // No tools are offered, so the answer is expected as plain text carrying the JSON.
        AiAgentResponse response = provider.sendWithTools(system, messages.toString(), List.of());
        // Usage is recorded for every call, the first opinion and the challenge alike.
        manager.recordUsage(provider, AiPurpose.RGAA, response.usage());
        return response.text();
    }

    /** The instruction on the language of the reasons: the provider's, or the report's. */
    private static String language(AiProvider provider) {
        String lang = provider.getLang();
        if (lang == null || lang.isBlank()) {
            // Without a provider language, the report language from the system property is used,
            // and English when that is unset.
            lang = System.getProperty("ats-report-lang", "en");
        }
        return "\nWrite each reason in the language whose code is \"" + lang.trim() + "\".";
    }

    static JsonObject text(String value) {
        JsonObject block = new JsonObject();
        block.addProperty("type", "text");
        block.addProperty("text", value);
        return block;
    }

    private static JsonObject image(byte[] bytes) {
        JsonObject source = new JsonObject();
        source.addProperty("type", "base64");
        source.addProperty("media_type", mediaType(bytes));
        source.addProperty("data", Base64.getEncoder().encodeToString(bytes));
        JsonObject block = new JsonObject();
        block.addProperty("type", "image");
        block.add("source", source);
        return block;
    }

    /** The MIME type of the image bytes (WebP, JPEG, PNG otherwise). */
    static String mediaType(byte[] b) {
        // WebP is recognised by RIFF at offset 0 and WEBP at offset 8, JPEG by its FF D8 start;
        // any other bytes are declared PNG.
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            return "image/webp";
        }
        if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        return "image/png";
    }

    /** The screenshot, when the channel can take one (the AI judges without it otherwise). */
    private static byte[] screenshot(Channel channel) {
        try {
            byte[] shot = channel.getPageScreenShot();
            // An empty screenshot is treated like none, so no empty image block is sent.
            return shot == null || shot.length == 0 ? null : shot;
        } catch (Exception e) {
            return null;
        }
    }

    private static volatile String digestScript;

    /** The page digest ({@code rgaa/rgaa-digest.js}), restricted to the given selectors. */
    private static JsonObject digest(Channel channel, Set<String> selectors) {
        try {
            JsonArray sel = new JsonArray();
            selectors.forEach(sel::add);
            Object raw = channel.executeScript(channel.newActionStatus(),
                    "var ATS_RGAA_DIGEST={selectors:" + sel + "};" + resource("rgaa/rgaa-digest.js"));
            // Any failure, or a null result from the script, gives a null digest, and judge then
            // returns the page unchanged.
            return raw == null ? null : JsonParser.parseString(raw.toString()).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static String resource(String name) {
        // The script is read once and kept in the static field for the following pages.
        if (digestScript == null) {
            try (InputStream in = RgaaAi.class.getClassLoader().getResourceAsStream(name)) {
                digestScript = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException | NullPointerException e) {
                // A missing resource makes getResourceAsStream return null, and the read then
                // fails; both cases become an IllegalStateException, which digest turns into a
                // null digest.
                throw new IllegalStateException("missing resource " + name, e);
            }
        }
        return digestScript;
    }
}
