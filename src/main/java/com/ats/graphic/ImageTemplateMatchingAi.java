package com.ats.graphic;

import com.ats.AtsSingleton;
import com.ats.data.Rectangle;
import com.ats.driver.ai.AiNeed;
import com.ats.driver.ai.AiProvider;
import com.ats.driver.ai.AiProviderException;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.ai.AiPurpose;
import com.ats.driver.ai.AiRequestResult;
import com.ats.tools.logger.levels.AtsLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Matching of graphical components backed by a vision-capable {@link AiProvider}.
 *
 * <p>Candidate places are first listed locally with {@link ImageTemplateMatchingMS}. The
 * screenshot, downscaled, with the candidates framed and numbered, is then sent together with
 * a picture of the template, and the model returns the numbers to keep. When no candidate is
 * kept, the model may be asked for freehand boxes, which are refined on the real screenshot.</p>
 */
public class ImageTemplateMatchingAi implements ImageTemplateMatcher {

    /** Percent error used to list the candidate places. */
    private static final double CANDIDATE_PERCENT_ERROR = 26.0;

    /** Longest side of the picture sent to the model. */
    private static final int MAX_SIMPLE_SIDE = 1568;

    /** Candidates offered to the model, at most. */
    private static final int MAX_CANDIDATES = 15;

    /** How long the verdicts and locate calls of an element are remembered. */
    private static final long MEMORY_MS = 30_000L;

    /**
     * At most this number of freehand-box requests per element while its memory lasts
     * ({@link #MEMORY_MS}).
     */
    private static final int MAX_LOCATE_CALLS = 2;

    private static final Map<Integer, Memory> MEMORY = new ConcurrentHashMap<>();

    private final BufferedImage templateImage;
    private final int           templateKey;
    private final AiProvider    fixedProvider;
    private       AiImageSearch outcome;

    static final int EXACT = 1;
    static final int STRICT = 2;
    static final int NORMAL = 3;
    static final int LOOSE = 4;
    static final int VERY_LOOSE = 5;
    
    /**
     * Build a fuzzy image matching scanner using an AI-driven strategy.
     *
     * @param image The template image to search for
     */
	public ImageTemplateMatchingAi(byte[] image) {
		this(image, null);
	}

    /**
     * @param image    the template
     * @param provider a specific provider to use instead of the IMAGE fallback chain
     */
	ImageTemplateMatchingAi(byte[] image, AiProvider provider) {
		this.templateImage = read(image);
		// A null template gets key 0. Different templates whose bytes happen to hash alike share
		// one memory entry.
		this.templateKey   = image == null ? 0 : Arrays.hashCode(image);
		this.fixedProvider = provider;
	}

    /** Whether at least one configured provider of the {@link AiNeed#IMAGE} chain accepts pictures. */
    public static boolean isAvailable() {
        return provider() != null;
    }

    /**
     * The best provider of the {@link AiNeed#IMAGE} fallback chain that accepts pictures.
     *
     * @return the provider, or {@code null} when no provider is configured or none of the
     *         configured ones reads pictures
     */
    private static AiProvider provider() {
        try {
            AiProviderManager manager = AtsSingleton.getInstance().getAts().getAiProviderManager();
            if (manager == null || !manager.isConfigured()) {
                return null;
            }
            for (AiProvider provider : manager.providersFor(AiNeed.IMAGE)) {
                if (provider.supportsVision()) {
                    return provider;
                }
            }
            return null;
        } catch (Exception e) {
            // Any failure simply reads as "no provider available".
            return null;
        }
    }

    /** Detail level in use: 1 = exact, 5 = very loose. */
    private int strictness = NORMAL;

    @Override
    public void setError(int maxAllowedSimilarityDifferences) {
        // Not used: the fuzziness is set by the percentage.
    }

    @Override
    public void setPercentError(double perErrorPercent) {
        // Bands: 1.9 and below is EXACT, up to 4.3 STRICT, up to 7.6 NORMAL, up to 13.2 LOOSE,
        // above that VERY_LOOSE. For example 5.0 gives NORMAL and 20.0 gives VERY_LOOSE. The level
        // changes the cache key as well as the prompt rule.
        this.strictness = perErrorPercent <= 1.90 ? EXACT
                        : perErrorPercent <= 4.30 ? STRICT
                        : perErrorPercent <= 7.60 ? NORMAL
                        : perErrorPercent <= 13.20 ? LOOSE : VERY_LOOSE;
    }

    /** The rule telling the model how different the target may look. */
    private String sameElementRule() {
        switch (strictness) {
            case EXACT:
                return "It must be the very same element rendered identically: same picture, same colors, same state. Only its position on the screen may differ.";
            case STRICT:
                return "It must be the same element rendered the same way; only a barely different smoothing or shade of color is allowed, nothing more.";
            case LOOSE:
                return "It must be the same drawing \u2014 the same icon, button or picture \u2014 but it may have clearly changed in size, color or state.";
            case VERY_LOOSE:
                return "It must be the element with the same role and meaning, even if it has been redesigned: another icon style, other colors, another size or shape \u2014 for example a cart icon drawn differently is still the cart.";
            default:
                return "The same element may differ slightly in color, theme, size, hover or focus state, but it must be the same icon, button or picture with the same meaning \u2014 not merely something that looks alike.";
        }
    }

    @Override
    public ArrayList<Rectangle> findOccurrences(byte[] screenshotdata) {
        return findOccurrences(read(screenshotdata));
    }

    @Override
    public ArrayList<Rectangle> findOccurrences(BufferedImage screenshot) {
        outcome = null;

        if (templateImage == null || screenshot == null) {
            return new ArrayList<>();
        }

        // Step 1 — the candidate places, listed locally: these are all the places
        // the model is allowed to point at.
        ArrayList<Rectangle> candidates = candidates(screenshot);

        AiProvider provider = fixedProvider != null ? fixedProvider : provider();

        if (provider == null) {
            // No vision provider: only the strict pixel matches are returned.
            outcome = AiImageSearch.of(AiImageSearch.Kind.NO_AI, 0, candidates.size(), null, 0);
            return strictMatches(screenshot);
        }

        String       model  = provider.getReportedModel();
        // Cache key mixes the template bytes' hash with the strictness, so one template searched
        // at two levels keeps separate verdicts and budgets. A memory older than MEMORY_MS is
        // replaced whole on the next search, which also resets its locate budget.
        final Memory memory = MEMORY.compute(templateKey * 31 + strictness,
                (key, value) -> value == null || value.expired() ? new Memory() : value);

        // Step 2 — the same candidates were already judged for this element:
        // the verdict is reused, no second call.
        String signature = signature(candidates);

        if (!candidates.isEmpty()) {
            if (memory.hasVerdictFor(signature)) {
                // The stored numbers index the current list. This is sound only because an equal
                // signature means the same candidates in the same order.
                ArrayList<Rectangle> kept = pick(candidates, memory.verdict);
                outcome = kept.isEmpty()
                        ? AiImageSearch.of(AiImageSearch.Kind.NOT_FOUND, 0, candidates.size(), model, 0)
                        : AiImageSearch.of(AiImageSearch.Kind.REUSED, kept.size(), candidates.size(), model, 0);
                return kept;
            }

            long start = System.currentTimeMillis();
            List<Integer> chosen = choose(provider, screenshot, candidates);
            long elapsed = System.currentTimeMillis() - start;

            // A null answer (no reply, or a reply that cannot be read) is not remembered, so the
            // next search asks again. An empty list is remembered as a rejection and later reads
            // as NOT_FOUND without a second call.
            if (chosen != null) {
                memory.remember(signature, chosen);
                ArrayList<Rectangle> picked = pick(candidates, chosen);

                if (!picked.isEmpty()) {
                    outcome = AiImageSearch.of(AiImageSearch.Kind.FOUND, picked.size(), candidates.size(), model, elapsed);
                    return picked;
                }
            }

            outcome = AiImageSearch.of(AiImageSearch.Kind.NOT_FOUND, 0, candidates.size(), model, elapsed);
        }

        // Step 3 — no candidate kept: the model is asked for freehand boxes, a limited
        // number of times per element.
        if (memory.locateCalls >= MAX_LOCATE_CALLS) {
            if (outcome == null) {
                outcome = AiImageSearch.of(AiImageSearch.Kind.NOT_FOUND, 0, 0, model, 0);
            }
            return new ArrayList<>();
        }
        // The budget is spent whatever the answer.
        memory.locateCalls++;

        long start = System.currentTimeMillis();
        ArrayList<Rectangle> located = locate(provider, screenshot);
        // The time spent judging candidates, kept in the previous outcome, is added so that the
        // reported millis cover both calls.
        long elapsed = System.currentTimeMillis() - start + (outcome != null ? outcome.millis() : 0);

        outcome = located.isEmpty()
                ? AiImageSearch.of(AiImageSearch.Kind.NOT_FOUND, 0, candidates.size(), model, elapsed)
                : AiImageSearch.of(AiImageSearch.Kind.LOCATED, located.size(), candidates.size(), model, elapsed);

        return located;
    }

    /** What the last {@link #findOccurrences} call did. */
    public AiImageSearch outcome() {
        return outcome;
    }

    /**
     * The places to show the model: the loose matches of the template, grouped by overlap,
     * each refined to its best rectangle, at most {@link #MAX_CANDIDATES}.
     */
    private ArrayList<Rectangle> candidates(BufferedImage screenshot) {
        ImageTemplateMatchingMS blobs = new ImageTemplateMatchingMS(templateImage);
        blobs.setPercentError(CANDIDATE_PERCENT_ERROR);

        ArrayList<Rectangle> candidates = new ArrayList<>();

        // Overlapping matches are the same place: one candidate per group.
        for (List<Rectangle> group : groups(blobs.findOccurrences(screenshot))) {
            candidates.add(best(screenshot, group));

            if (candidates.size() >= MAX_CANDIDATES) {
                break;
            }
        }

        return candidates;
    }

    /** Every match joins the first group holding a rectangle it overlaps, or starts a new one. */
    private static List<List<Rectangle>> groups(List<Rectangle> found) {
        List<List<Rectangle>> groups = new ArrayList<>();

        for (Rectangle candidate : found) {
            List<Rectangle> home = null;
            for (List<Rectangle> group : groups) {
                for (Rectangle member : group) {
                    if (overlap(candidate, member)) {
                        home = group;
                        break;
                    }
                }
                if (home != null) {
                    break;
                }
            }
            if (home == null) {
                home = new ArrayList<>();
                groups.add(home);
            }
            home.add(candidate);
        }

        return groups;
    }

    private static boolean overlap(Rectangle a, Rectangle b) {
        return a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
            && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight();
    }

    /**
     * The rectangle of a place: the first match found in the zone covering the group,
     * trying the strictest levels first.
     */
    private Rectangle best(BufferedImage screenshot, List<Rectangle> group) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = 0, maxY = 0;
        for (Rectangle candidate : group) {
            minX = Math.min(minX, candidate.getX());
            minY = Math.min(minY, candidate.getY());
            maxX = Math.max(maxX, candidate.getX() + candidate.getWidth());
            maxY = Math.max(maxY, candidate.getY() + candidate.getHeight());
        }

        // The 2-pixel margin around the group's bounds is clamped, and each end is kept at least 1
        // pixel past its start, so getSubimage always gets a non-empty zone inside the screenshot.
        int x0 = clamp((int) minX - 2, 0, screenshot.getWidth() - 1);
        int y0 = clamp((int) minY - 2, 0, screenshot.getHeight() - 1);
        int x1 = clamp((int) Math.ceil(maxX) + 2, x0 + 1, screenshot.getWidth());
        int y1 = clamp((int) Math.ceil(maxY) + 2, y0 + 1, screenshot.getHeight());

        BufferedImage zone = screenshot.getSubimage(x0, y0, x1 - x0, y1 - y0);

        // The percents run from strict to loose, so the first level that matches gives the
        // tightest rectangle for the place.
        for (double percent : REFINE_PERCENTS) {
            ImageTemplateMatchingMS blobs = new ImageTemplateMatchingMS(templateImage);
            blobs.setPercentError(percent);

            ArrayList<Rectangle> found = blobs.findOccurrences(zone);
            if (!found.isEmpty()) {
                Rectangle r = found.get(0);
                // Matches come in zone coordinates and are shifted back by x0,y0 into screenshot
                // coordinates.
                return new Rectangle(r.getX() + x0, r.getY() + y0, r.getWidth(), r.getHeight());
            }
        }

        // No level matches in the zone: the first rectangle of the group stands.
        return group.get(0);
    }

    /** The levels tried around a place, strictest first. */
    private static final double[] REFINE_PERCENTS = { 0, 3, 6, 10, 15, 20, 26 };

    /** The blobs matching the template at the default level. */
    private ArrayList<Rectangle> strictMatches(BufferedImage screenshot) {
        return new ImageTemplateMatchingMS(templateImage).findOccurrences(screenshot);
    }

    /**
     * The candidates kept, in the order the model listed them, without impossible numbers.
     */
    private static ArrayList<Rectangle> pick(List<Rectangle> candidates, List<Integer> numbers) {
        ArrayList<Rectangle> result = new ArrayList<>();

        for (Integer number : numbers) {
            // The model numbers from 1. Zero, negative, out-of-range and null entries are dropped,
            // and duplicates are kept as they come.
            if (number != null && number >= 1 && number <= candidates.size()) {
                result.add(candidates.get(number - 1));
            }
        }

        return result;
    }

    /** Same screen, same candidates: a place that did not move has the same coordinates. */
    private static String signature(List<Rectangle> candidates) {
        // Only the integer x,y of each candidate, in order, make the signature. A list of
        // candidates that moved, or that came back in another order, no longer matches a stored
        // verdict. An empty list gives an empty signature, but that case never reaches the verdict
        // check.
        StringBuilder signature = new StringBuilder();
        for (Rectangle candidate : candidates) {
            signature.append((int) candidate.getX()).append(',').append((int) candidate.getY()).append(';');
        }
        return signature.toString();
    }

    /**
     * Ask the provider which numbered candidates show the target.
     *
     * @return the numbers chosen (possibly empty: the model rejected them all), or
     *         {@code null} when no answer could be obtained or read
     */
    private List<Integer> choose(AiProvider provider, BufferedImage screenshot, List<Rectangle> candidates) {
        double scale = scale(screenshot);
        BufferedImage shown = resize(screenshot, scale);

        Graphics2D g = shown.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));

        for (int i = 0; i < candidates.size(); i++) {
            Rectangle r = candidates.get(i);

            // Candidates are in screenshot pixels and are scaled into the downscaled picture.
            // Width and height are at least 2 so a tiny match still shows a visible frame.
            int x = (int) Math.round(r.getX() * scale);
            int y = (int) Math.round(r.getY() * scale);
            int w = Math.max(2, (int) Math.round(r.getWidth() * scale));
            int h = Math.max(2, (int) Math.round(r.getHeight() * scale));

            g.setColor(new Color(230, 20, 60));
            g.setStroke(new BasicStroke(2.0f));
            g.drawRect(x - 2, y - 2, w + 4, h + 4);

            String label = String.valueOf(i + 1);
            int labelWidth = g.getFontMetrics().stringWidth(label) + 8;
            // The label sits above the frame, and moves below it when it would leave the top edge
            // of the picture.
            int labelTop   = y - 20 >= 0 ? y - 20 : y + h + 3;

            g.fillRect(x - 2, labelTop, labelWidth, 17);
            g.setColor(Color.WHITE);
            g.drawString(label, x + 2, labelTop + 13);
        }
        g.dispose();

        // The target picture is sent along with the screenshot.
        String prompt = "This picture has two parts. BOTTOM, in the grey band: the TARGET, a picture of one user-interface element. "
                + "TOP: a screenshot of an application, where " + candidates.size() + " candidate areas are framed in red and numbered.\n"
                + "Which numbered areas show the same element as the TARGET? "
                + sameElementRule() + "\n"
                + "Answer with JSON only, no other text: {\"matches\": [numbers]} \u2014 an empty list if none of them is the TARGET.";

        JsonObject answer = ask(provider, withTarget(shown), prompt);
        if (answer == null) {
            return null;
        }

        List<Integer> result = new ArrayList<>();

        JsonElement matches = answer.get("matches");
        if (matches != null && matches.isJsonArray()) {
            for (JsonElement number : matches.getAsJsonArray()) {
                try {
                    // getAsInt on a non-numeric entry throws, and that entry alone is skipped.
                    result.add(number.getAsInt());
                } catch (Exception e) {
                    // a malformed entry is skipped, not fatal
                }
            }
        }
        return result;
    }

    /**
     * Ask the model for freehand boxes around the element, each refined on the screenshot.
     */
    private ArrayList<Rectangle> locate(AiProvider provider, BufferedImage screenshot) {
        ArrayList<Rectangle> result = new ArrayList<>();

        double scale = scale(screenshot);
        BufferedImage shown = resize(screenshot, scale);

        String prompt = "This picture has two parts. BOTTOM, in the grey band: the TARGET, a picture of one user-interface element. "
                + "TOP: a screenshot of an application, " + shown.getWidth() + " x " + shown.getHeight() + " pixels.\n"
                + "Find every place in the TOP screenshot showing the same element as the TARGET. "
                + sameElementRule() + "\n"
                + "Answer with JSON only, no other text: {\"boxes\": [{\"x\": left, \"y\": top, \"w\": width, \"h\": height}]} "
                + "in pixels of the TOP screenshot \u2014 an empty list if the element is not there.";

        JsonObject answer = ask(provider, withTarget(shown), prompt);
        if (answer == null) {
            return result;
        }

        JsonElement boxes = answer.get("boxes");
        if (boxes == null || !boxes.isJsonArray()) {
            return result;
        }

        for (JsonElement item : boxes.getAsJsonArray()) {
            try {
                JsonObject b = item.getAsJsonObject();

                // The model answers in pixels of the downscaled picture. Dividing by scale maps
                // the box back, e.g. x=400 at scale 0.5 becomes 800.
                Rectangle guess = new Rectangle(
                        b.get("x").getAsDouble() / scale,
                        b.get("y").getAsDouble() / scale,
                        b.get("w").getAsDouble() / scale,
                        b.get("h").getAsDouble() / scale);

                // Boxes under 2 pixels after rescaling are too small to refine and are dropped.
                if (guess.getWidth() < 2 || guess.getHeight() < 2) {
                    continue;
                }

                // The guessed box is refined on the real screenshot.
                result.add(refine(screenshot, guess));
            } catch (Exception e) {
                // malformed box: ignored
            }
        }
        return result;
    }

    /**
     * The exact place of a guessed box: the closest match of the template in a generous
     * neighborhood, or the clamped guess when nothing matches nearby.
     */
    private Rectangle refine(BufferedImage screenshot, Rectangle guess) {
        // The search zone extends one full template side beyond the guess on every edge, so a
        // guess shifted by up to that much still contains the real match.
        int margin = Math.max(templateImage.getWidth(), templateImage.getHeight());

        int x0 = clamp((int) guess.getX() - margin, 0, screenshot.getWidth() - 1);
        int y0 = clamp((int) guess.getY() - margin, 0, screenshot.getHeight() - 1);
        int x1 = clamp((int) (guess.getX() + guess.getWidth()) + margin, x0 + 1, screenshot.getWidth());
        int y1 = clamp((int) (guess.getY() + guess.getHeight()) + margin, y0 + 1, screenshot.getHeight());

        // A zone clipped at the screen edge can end up smaller than the template. No match can fit
        // in it, so the clamped guess is kept.
        if (x1 - x0 < templateImage.getWidth() || y1 - y0 < templateImage.getHeight()) {
            return clampInto(guess, screenshot);
        }

        ImageTemplateMatchingMS blobs = new ImageTemplateMatchingMS(templateImage);
        blobs.setPercentError(33.0);

        ArrayList<Rectangle> near = blobs.findOccurrences(screenshot.getSubimage(x0, y0, x1 - x0, y1 - y0));
        if (near.isEmpty()) {
            return clampInto(guess, screenshot);
        }

        // Several matches nearby (a repeated icon): the one whose center is closest to
        // the guessed center is the one the model indicated.
        double cx = guess.getX() + guess.getWidth() / 2 - x0;
        double cy = guess.getY() + guess.getHeight() / 2 - y0;

        Rectangle best = near.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (Rectangle candidate : near) {
            double dx = candidate.getX() + candidate.getWidth() / 2 - cx;
            double dy = candidate.getY() + candidate.getHeight() / 2 - cy;
            double distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }

        return new Rectangle(best.getX() + x0, best.getY() + y0, best.getWidth(), best.getHeight());
    }

    /**
     * One stateless vision request, recorded against the provider's usage.
     */
    private JsonObject ask(AiProvider provider, BufferedImage picture, String prompt) {
        try {
            byte[] png = png(picture);

            AiProviderManager manager = AtsSingleton.getInstance().getAts().getAiProviderManager();

            // With a fixed provider the IMAGE chain is never consulted, even when a manager
            // exists.
            if (fixedProvider != null || manager == null) {
                // A fixed provider (or no manager): the single-provider request.
                String encoded = provider.encodeScreenshot(png);
                if (encoded == null) {
                    return null;
                }

                AiRequestResult answer = provider.sendRequest(prompt, encoded, null, null, null, null);

                try {
                    if (manager != null) {
                        manager.recordUsage(provider, AiPurpose.IMAGE, answer.usage());
                    }
                } catch (Exception e) {
                    // Accounting never alters the outcome.
                }

                return json(answer.text());
            }

            // Otherwise the first vision provider of the IMAGE chain that answers.
            AiProviderManager.Answer<AiRequestResult> answer = manager.firstSuccessful(AiNeed.IMAGE,
                    AiProvider::supportsVision, candidate -> {
                String encoded = candidate.encodeScreenshot(png);
                if (encoded == null) {
                    // Throwing here, rather than returning null, lets firstSuccessful go on to the
                    // next vision provider.
                    throw new AiProviderException(candidate.getLabel() + " cannot read this picture");
                }
                return candidate.sendRequest(prompt, encoded, null, null, null, null);
            });

            try {
                manager.recordUsage(answer.provider(), AiPurpose.IMAGE, answer.value().usage());
            } catch (Exception e) {
                // Accounting never alters the outcome.
            }

            return json(answer.value().text());
        } catch (Exception e) {
            // The failure reads as no answer: the caller reports its own not-found.
            AtsLogger.printWarning("AI image search", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            return null;
        }
    }

    /**
     * The JSON object embedded in a model answer, read leniently from its first opening brace.
     */
    static JsonObject json(String text) {
        if (text == null) {
            return null;
        }

        // Any text the model writes before the first brace is skipped. Lenient parsing reads the
        // first value and ignores what follows it.
        int start = text.indexOf('{');
        if (start < 0) {
            return null;
        }

        try {
            JsonReader reader = new JsonReader(new StringReader(text.substring(start)));
            reader.setStrictness(Strictness.LENIENT);
            // A non-object value (e.g. an array) throws in getAsJsonObject and yields null.
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The screenshot with the target pasted in a band under it, so the model reads both pictures
     * at once.
     */
    private BufferedImage withTarget(BufferedImage shown) {
        int width  = templateImage.getWidth();
        int height = templateImage.getHeight();

        double zoom = 1.0;
        // The target is zoomed so its height falls between 40 and 160 pixels, e.g. a 20-pixel icon
        // is drawn at twice its size.
        if (height < 40) {
            zoom = 40.0 / height;
        } else if (height > 160) {
            zoom = 160.0 / height;
        }
        // A wide target must still fit next to its label.
        if (width * zoom > shown.getWidth() - 120) {
            zoom = Math.max(0.1, (shown.getWidth() - 120) / (double) width);
        }

        int w = Math.max(1, (int) Math.round(width * zoom));
        int h = Math.max(1, (int) Math.round(height * zoom));
        int band = h + 24;

        BufferedImage result = new BufferedImage(shown.getWidth(), shown.getHeight() + band, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(shown, 0, 0, null);

        g.setColor(new Color(200, 200, 205));
        g.fillRect(0, shown.getHeight(), shown.getWidth(), band);

        g.setColor(new Color(40, 40, 50));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        g.drawString("TARGET", 12, shown.getHeight() + band / 2 + 5);

        g.drawImage(templateImage, 96, shown.getHeight() + 12, w, h, null);
        g.dispose();

        return result;
    }

    private static double scale(BufferedImage screenshot) {
        int longest = Math.max(screenshot.getWidth(), screenshot.getHeight());
        // Only pictures whose longest side is over 1568 are scaled down. For example 3136x1764
        // gives 0.5, and smaller pictures are never enlarged.
        return longest > MAX_SIMPLE_SIDE ? (double) MAX_SIMPLE_SIDE / longest : 1.0;
    }

    private static BufferedImage resize(BufferedImage source, double scale) {
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));

        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();

        return result;
    }

    private static Rectangle clampInto(Rectangle r, BufferedImage screenshot) {
        double x = Math.max(0, Math.min(r.getX(), screenshot.getWidth() - 1));
        double y = Math.max(0, Math.min(r.getY(), screenshot.getHeight() - 1));
        // Width and height are cut so the box ends inside the screenshot after its corner has been
        // clamped.
        double w = Math.min(r.getWidth(), screenshot.getWidth() - x);
        double h = Math.min(r.getHeight(), screenshot.getHeight() - y);
        return new Rectangle(x, y, w, h);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static BufferedImage read(byte[] image) {
        if (image == null) {
            return null;
        }
        try (ByteArrayInputStream input = new ByteArrayInputStream(image)) {
            // ImageIO.read returns null for an unknown format, and findOccurrences then returns an
            // empty list.
            return ImageIO.read(input);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * What was decided for an element: the last verdict with the candidates it applies to,
     * and the number of freehand-box requests made.
     */
    private static final class Memory {

        /**
         * Expiry counts from creation and is not renewed on use, so after 30 s the verdict and the
         * locate budget are both reset.
         */
        private final long    created = System.currentTimeMillis();
        private String        signature;
        private List<Integer> verdict;
        private int           locateCalls;

        boolean expired() {
            return System.currentTimeMillis() - created > MEMORY_MS;
        }

        boolean hasVerdictFor(String signature) {
            return verdict != null && signature.equals(this.signature);
        }

        void remember(String signature, List<Integer> verdict) {
            this.signature = signature;
            this.verdict   = verdict;
        }
    }
}
