/*
 * Builds a standalone HTML page from the redesign results left under the output folder. write
 * calls read, which walks the folder for every file ending in _ai-visual.json. For each file it
 * pairs each screen's grouped remarks with that screen's proposal entry and with the line and
 * script of its first hint, then groups the resulting Screen records by test. html renders one
 * section per test and one card per screen, with the before and after pictures side by side. Any
 * exception while reading or writing is logged as a warning rather than thrown.
 */
package com.ats.executor.visualcheck;

import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.report.utils.ReportLabels;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The design document of the review: one card per screen, the capture and, where it could be drawn, the reworked version, with the remarks that motivate the change. */
public final class DesignReport {

    /**
     * Written directly in the output folder, which is also the base every picture path is made
     * relative to.
     */
    public static final String FILE = "ats-design-report.html";

    private DesignReport() {
    }

    /** Regenerates the document from the pairs written next to the results. Never fails the run. */
    public static void write(Path output) {
        // read and html both run inside the try, so a single malformed result file stops the page
        // from being written at all. Any earlier page is left untouched, and only a warning is
        // logged.
        try {
            Map<String, List<Screen>> tests = read(output);
            Path file = output.resolve(FILE);
            Files.writeString(file, html(tests), StandardCharsets.UTF_8);
            AtsLogger.printLog("design report", file.toString());
        } catch (Exception e) {
            AtsLogger.printWarning("design report", e.getMessage());
        }
    }

    /** One screen of a test. */
    record Screen(String test, int line, String script, List<String> remarks,
                  String before, String after, String error, String model) {
    }

    /**
     * Reads every redesign found under the output folder, including its subfolders, grouped by test.
     */
    static Map<String, List<Screen>> read(Path output) throws Exception {
        Map<String, List<Screen>> tests = new LinkedHashMap<>();
        // A missing output folder yields an empty map, which html turns into the empty-state page.
        if (!Files.isDirectory(output)) {
            return tests;
        }
        List<Path> results;
        // walk is closed by try-with-resources. Sorting the full paths gives a stable order of
        // tests and screens from one run to the next.
        try (Stream<Path> files = Files.walk(output)) {
            results = files.filter(path -> path.getFileName().toString().endsWith("_ai-visual.json")).sorted().toList();
        }
        for (Path result : results) {
            // A file whose content is not a JSON object throws here and ends the whole read.
            JsonObject o = JsonParser.parseString(Files.readString(result, StandardCharsets.UTF_8)).getAsJsonObject();
            String test = text(o, "test");
            // Backslashes become slashes so the path works in a URL. A result in output/run1 gives
            // the prefix run1/, while one directly in output gives an empty relative path and no
            // prefix.
            String folder = output.relativize(result.getParent()).toString().replace('\\', '/');
            String prefix = folder.isEmpty() ? "" : folder + "/";
            List<Screen> screens = new ArrayList<>();
            Map<Long, JsonObject> proposals = new LinkedHashMap<>();
            String drawError = null;
            // A missing or non-array proposals field leaves the map empty. An entry with an error
            // but no timeLine is the provider-wide error; if there are several, the last one wins.
            if (o.get("proposals") instanceof JsonArray all) {
                for (JsonElement element : all) {
                    JsonObject proposal = element.getAsJsonObject();
                    if (proposal.has("timeLine")) {
                        // When two proposals share a timeLine, the later one replaces the earlier.
                        proposals.put(proposal.get("timeLine").getAsLong(), proposal);
                    } else if (proposal.has("error")) {
                        drawError = text(proposal, "error");
                    }
                }
            }
            // Remarks are regrouped with the same rule used when drawing, so the screens here line
            // up with those that received proposals.
            Map<Long, List<String>> remarks = DesignProposals.remarksByScreen(
                    o.get("hints") instanceof JsonArray hints ? hints : null);
            Map<Long, int[]> lines = new LinkedHashMap<>();
            Map<Long, String> scripts = new LinkedHashMap<>();
            if (o.get("hints") instanceof JsonArray hints) {
                for (JsonElement element : hints) {
                    // hints that point at no screen carry no line or script
                    if (!element.isJsonObject() || !element.getAsJsonObject().has("timeLine")) {
                        continue;
                    }
                    JsonObject hint = element.getAsJsonObject();
                    // putIfAbsent keeps the first hint's line and script for each screen. A
                    // missing line reads as 0, and a missing script as an empty string.
                    lines.putIfAbsent(hint.get("timeLine").getAsLong(), new int[] {hint.has("line") ? hint.get("line").getAsInt() : 0});
                    scripts.putIfAbsent(hint.get("timeLine").getAsLong(), text(hint, "script"));
                }
            }
            // Every screen with remarks becomes a card, even when it has no proposal. lines.get
            // never returns null here: each remark key comes from an object hint that has a
            // timeLine, and so was also entered into lines.
            for (Map.Entry<Long, List<String>> screen : remarks.entrySet()) {
                JsonObject p = proposals.get(screen.getKey());
                screens.add(new Screen(test,
                        lines.get(screen.getKey())[0],
                        scripts.get(screen.getKey()),
                        screen.getValue(),
                        p != null && p.has("before") ? prefix + text(p, "before") : null,
                        p != null && p.has("after") ? prefix + text(p, "after") : null,
                        p == null ? drawError : (p.has("error") ? text(p, "error") : null),
                        p == null ? null : text(p, "model")));
            }
            // Files with no remarked screen add nothing, so a test appears only if some screen was
            // flagged. Two files naming the same test merge into one list.
            if (!screens.isEmpty()) {
                tests.computeIfAbsent(test, k -> new ArrayList<>()).addAll(screens);
            }
        }
        return tests;
    }

    static String html(Map<String, List<Screen>> tests) {
        // The total number of screens across all tests, shown in the header.
        int count = tests.values().stream().mapToInt(List::size).sum();
        StringBuilder body = new StringBuilder();
        if (tests.isEmpty()) {
            body.append("<p class='vide'>").append(esc(ReportLabels.get("design.empty"))).append("</p>");
        }
        for (Map.Entry<String, List<Screen>> test : tests.entrySet()) {
            body.append("<section><h2>").append(esc(test.getKey())).append("</h2>");
            for (Screen screen : test.getValue()) {
                // Every label, remark and path goes through esc before entering the markup,
                // including values placed inside quoted attributes.
                body.append("<article><h3>").append(esc(ReportLabels.get("visual.check.at", screen.line(), screen.script()))).append("</h3><ul>");
                screen.remarks().forEach(r -> body.append("<li>").append(esc(r)).append("</li>"));
                body.append("</ul><div class='paire'>");
                body.append(figure(screen.before(), ReportLabels.get("design.before"), null));
                body.append(figure(screen.after(), ReportLabels.get("design.after"),
                        screen.after() == null ? ReportLabels.get("design.notDrawn", screen.error() == null ? "-" : screen.error()) : null));
                body.append("</div>");
                // The model line shows only when a picture was actually drawn, because skipped
                // screens also carry a model name.
                if (screen.model() != null && !screen.model().isEmpty() && screen.after() != null) {
                    body.append("<p class='modele'>").append(esc(ReportLabels.get("design.model", screen.model()))).append("</p>");
                }
                body.append("</article>");
            }
            body.append("</section>");
        }
        // STYLE is inserted unescaped, since it is a constant. The title label is escaped twice
        // because it appears in both the title and the heading.
        return "<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<title>" + esc(ReportLabels.get("design.title")) + "</title><style>" + STYLE + "</style></head><body>"
                + "<header><h1>" + esc(ReportLabels.get("design.title")) + "</h1>"
                + "<p>" + esc(ReportLabels.get("design.screens", count)) + "</p></header>"
                + "<p class='avertissement'>" + esc(ReportLabels.get("design.disclaimer")) + "</p>"
                + body + "</body></html>";
    }

    private static String figure(String image, String caption, String missing) {
        // A null image gives a dashed placeholder holding missing, or a dash when that is null
        // too. Otherwise the picture links to itself in a new tab and loads lazily.
        if (image == null) {
            return "<figure class='absente'><figcaption>" + esc(caption) + "</figcaption><div>" + esc(missing == null ? "-" : missing) + "</div></figure>";
        }
        return "<figure><figcaption>" + esc(caption) + "</figcaption>"
                + "<a href='" + esc(image) + "' target='_blank'><img src='" + esc(image) + "' alt='" + esc(caption) + "' loading='lazy'></a>"
                + "</figure>";
    }

    private static String text(JsonObject o, String key) {
        // Both a missing key and a JSON null give an empty string rather than null, so callers can
        // concatenate the result or store it without checks.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String esc(String value) {
        // Uses the same escaping routine as VisualCheckResult, so both reports encode text alike.
        return VisualCheckResult.escape(value);
    }

    /**
     * Custom properties hold the palette and are overridden in dark mode. The pair grid collapses
     * to one column below 760px wide, and the class names match those written by html and figure.
     */
    private static final String STYLE = """
            :root { --fond: #f5f7fa; --carte: #fff; --texte: #1d2733; --discret: #5b6878; --trait: #dde3ea; --note: #55708a; }
            @media (prefers-color-scheme: dark) { :root { --fond: #14181d; --carte: #1c2229; --texte: #e3e8ee; --discret: #9aa7b4; --trait: #2c343d; --note: #8fb0cc; } }
            * { box-sizing: border-box; }
            body { margin: 0; padding: 0 16px 40px; background: var(--fond); color: var(--texte); font: 14px/1.5 "Segoe UI", Roboto, Arial, sans-serif; }
            header { max-width: 1280px; margin: 0 auto; padding: 24px 0 8px; }
            h1 { margin: 0; font-size: 22px; } header p { margin: 2px 0 0; color: var(--discret); }
            .avertissement { max-width: 1280px; margin: 8px auto 20px; padding: 10px 14px; border-left: 4px solid var(--note); background: var(--carte); color: var(--discret); border-radius: 4px; }
            section { max-width: 1280px; margin: 0 auto 28px; }
            h2 { font-size: 16px; margin: 0 0 10px; }
            article { background: var(--carte); border: 1px solid var(--trait); border-radius: 8px; padding: 14px 16px; margin-bottom: 14px; }
            h3 { margin: 0 0 6px; font-size: 13px; color: var(--note); }
            ul { margin: 0 0 12px; padding-left: 18px; }
            .paire { display: grid; grid-template-columns: 1fr 1fr; gap: 14px; }
            @media (max-width: 760px) { .paire { grid-template-columns: 1fr; } }
            figure { margin: 0; } figcaption { font-size: 12px; font-weight: 600; color: var(--discret); margin-bottom: 4px; text-transform: uppercase; letter-spacing: .4px; }
            img { display: block; width: 100%; height: auto; border: 1px solid var(--trait); border-radius: 4px; }
            .absente div { display: flex; align-items: center; justify-content: center; min-height: 120px; padding: 12px; border: 1px dashed var(--trait); border-radius: 4px; color: var(--discret); text-align: center; }
            .modele { margin: 8px 0 0; font-size: 12px; color: var(--discret); }
            .vide { max-width: 1280px; margin: 0 auto; color: var(--discret); }
            """;
}
