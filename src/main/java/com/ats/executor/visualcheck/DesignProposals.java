/*
 * Turns the review's hints into redrawn screens plus a JSON record of each attempt. draw groups
 * the hints by timeLine through remarksByScreen and picks an image-drawing provider from the
 * shared manager. For each grouped screen it then writes the capture, asks the provider to edit it
 * with the text built by instructions, and writes the returned picture into a folder beside the
 * result file. Every attempt, drawn or skipped, becomes one object in the returned array, holding
 * the picture paths or an error, in the shape DesignReport reads back.
 */
package com.ats.executor.visualcheck;

import com.ats.driver.ai.AiImageResult;
import com.ats.driver.ai.AiNeed;
import com.ats.driver.ai.AiProvider;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.ai.AiPurpose;
import com.ats.tools.logger.levels.AtsLogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The visual redesign proposals: one redrawing per flagged screen, asked of a provider that can draw pictures. */
final class DesignProposals {

    /** How many proposals may be drawn per test. */
    static final int MAX_SCREENS = 5;
    /** The folder of the pictures, next to the result file. */
    static final String FOLDER_SUFFIX = "_design";

    /**
     * The single %s receives the bullet list built by instructions. Percent signs inside the
     * remarks are the argument, not the format, so they pass through unchanged.
     */
    static final String INSTRUCTIONS = """
            This is a screenshot of one screen of an application under test. Redraw this exact screen with the presentation problems below fixed, and nothing else.

            Problems to fix:
            %s

            Keep everything else exactly as it is: the same texts word for word, the same data, the same logo, icons, colours and fonts of the application, the same window and the same size. Only move, align, resize or restyle what the problems name; when a problem says the screen differs from the other screens of the application, make it look like them. Do not add, remove or invent any element, text or data.""";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DesignProposals() {
    }

    /**
     * Draws, for every screen the review flagged, a version of the screen that fixes what the remarks point out,
     * and writes the capture and the drawn version next to the result file. At most {@link #MAX_SCREENS} screens
     * are drawn per test, and none once the deadline has passed.
     */
    static JsonArray draw(String testName, List<VisualCheck.Frame> frames, JsonArray hints, Path resultFile) {
        JsonArray proposals = new JsonArray();
        // Screens with no non-blank remark are absent from this map, so an empty map means nothing
        // to draw, and no provider is even looked up.
        Map<Long, List<String>> byScreen = remarksByScreen(hints);
        if (byScreen.isEmpty()) {
            return proposals;
        }
        AiProviderManager manager = VisualCheck.manager();
        // With no manager, or no provider able to generate images, drawer stays null; the run then
        // records one error entry instead of failing.
        AiProvider drawer = manager == null ? null
                : manager.capableFor(AiNeed.IMAGE_GENERATION, AiProvider::supportsImageGeneration);
        if (drawer == null) {
            // This entry has no timeLine on purpose: DesignReport uses such an entry as the error
            // for every screen that lacks a proposal of its own.
            JsonObject none = new JsonObject();
            none.addProperty("error", "no AI provider that draws pictures (image-generation need: gpt-image or gemini-*-image)");
            proposals.add(none);
            AtsLogger.printWarning("AI design report", testName + " -> no AI provider that draws pictures");
            return proposals;
        }
        // For testName Login and a result file in reports/, the pictures go to
        // reports/Login_design.
        Path folder = resultFile.resolveSibling(testName + FOLDER_SUFFIX);
        int drawn = 0;
        // The LinkedHashMap keeps the order in which screens first appear in the hints, so the
        // earliest flagged screens are the ones drawn when the cap is reached.
        for (Map.Entry<Long, List<String>> screen : byScreen.entrySet()) {
            VisualCheck.Frame frame = VisualCheckAnalysis.frameAt(frames, screen.getKey());
            // A timeLine with no matching captured frame produces no entry at all.
            if (frame == null) {
                continue;
            }
            JsonObject proposal = new JsonObject();
            proposal.addProperty("timeLine", frame.timeLine());
            proposal.addProperty("line", frame.line());
            proposal.addProperty("script", frame.script());
            proposal.addProperty("model", drawer.getReportedModel());
            JsonArray remarks = new JsonArray();
            screen.getValue().forEach(remarks::add);
            proposal.add("remarks", remarks);
            // The proposal is added before the cap and deadline checks, so skipped screens still
            // appear with their remarks and an error.
            proposals.add(proposal);
            // drawn counts attempts, not successes, so a failed request still uses up a slot. With
            // MAX_SCREENS at 5, the sixth screen and every later one get this error.
            if (drawn >= MAX_SCREENS) {
                proposal.addProperty("error", "not drawn: " + MAX_SCREENS + " screens at most per test");
                continue;
            }
            if (System.currentTimeMillis() >= VisualCheck.deadline()) {
                proposal.addProperty("error", "not drawn before the reports");
                continue;
            }
            drawn++;
            try {
                Files.createDirectories(folder);
                String mediaType = VisualCheckAnalysis.mediaType(frame.type());
                // The extension is the subtype of the media type. For example, image/png gives
                // 12-before.png for timeLine 12.
                String before = frame.timeLine() + "-before." + mediaType.substring(mediaType.indexOf('/') + 1);
                // The capture is written before the request, so a failed draw still leaves a
                // before picture and its path.
                Files.write(folder.resolve(before), frame.image());
                // Stored paths are relative to the result file's folder: the design folder's name,
                // a slash, then the file name.
                proposal.addProperty("before", folder.getFileName() + "/" + before);
                AiImageResult image = drawer.editImage(frame.image(), mediaType, instructions(screen.getValue()));
                // Usage is recorded only after editImage returns; if it throws, this step is
                // skipped.
                manager.recordUsage(drawer, AiPurpose.DESIGN, image.usage());
                String after = frame.timeLine() + "-after." + image.mediaType().substring(image.mediaType().indexOf('/') + 1);
                Files.write(folder.resolve(after), image.image());
                proposal.addProperty("after", folder.getFileName() + "/" + after);
            } catch (Exception e) {
                // A failure from the disk or the provider is kept on this proposal, falling back
                // to the exception's simple class name when the message is null. The loop then
                // carries on with the next screen.
                proposal.addProperty("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                AtsLogger.printWarning("AI design report", testName + " line " + frame.line() + " -> " + proposal.get("error").getAsString());
            }
        }
        return proposals;
    }

    /** The remarks of the review, grouped by the screen they point at. */
    static Map<Long, List<String>> remarksByScreen(JsonArray hints) {
        // Insertion order follows the hints, so screens keep the order the review gave them.
        Map<Long, List<String>> byScreen = new LinkedHashMap<>();
        if (hints == null) {
            return byScreen;
        }
        for (JsonElement element : hints) {
            // Entries that are not objects, or that lack timeLine or message, point at no screen
            // and are skipped.
            if (!element.isJsonObject() || !element.getAsJsonObject().has("timeLine") || !element.getAsJsonObject().has("message")) {
                continue;
            }
            String message = element.getAsJsonObject().get("message").getAsString();
            // Blank messages are dropped. For example, two hints on timeLine 12 with messages A
            // and B give 12 mapped to [A, B].
            if (!message.isBlank()) {
                byScreen.computeIfAbsent(element.getAsJsonObject().get("timeLine").getAsLong(), k -> new ArrayList<>()).add(message);
            }
        }
        return byScreen;
    }

    /** The instructions sent to the model. */
    static String instructions(List<String> remarks) {
        StringBuilder list = new StringBuilder();
        for (String remark : remarks) {
            // Remarks become dash bullets joined by newlines, with no trailing newline: [A, B]
            // gives "- A", a newline, then "- B". An empty list leaves the problem list empty.
            list.append(list.length() > 0 ? "\n" : "").append("- ").append(remark);
        }
        return INSTRUCTIONS.formatted(list);
    }
}
