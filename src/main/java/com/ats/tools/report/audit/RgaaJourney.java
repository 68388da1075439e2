package com.ats.tools.report.audit;

import com.ats.tools.report.models.Action;
import com.ats.tools.report.models.ActionElement;
import com.ats.tools.report.utils.ReportLabels;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered step journey of each test of the execution, for the audit report. Every
 * action taken is fed in; the report shows each journey that carries at least one
 * RGAA check. Non-audit actions become one-line labels giving the checks their context.
 */
public final class RgaaJourney {

    private static final RgaaJourney EXECUTION = new RgaaJourney();
    /**
     * Template placeholder, kept as a literal string for later substitution.
     */
    public static final String ANCHOR = "${rgaaWcagAnchor}";

    public static RgaaJourney execution() { return EXECUTION; }

    /**
     * One line of the journey: either an RGAA check (with its URL, its JSON verdicts
     * and its link anchor) or a labelled action with its kind.
     */
    public record Step(String label, String url, JsonObject rgaa,
                       String anchor, String kind) {
        /** True for an RGAA check step. */
        public boolean isCheck() { return rgaa != null; }
    }

    /** Kind of a non-check step, derived from the action type; unlisted types are "other". */
    private static String kind(String type) {
        return switch (type) {
            case "ActionChannelStart", "ActionChannelClose", "ActionChannelSwitch" -> "browser";
            case "ActionGotoUrl" -> "goto";
            case "ActionText" -> "text";
            case "ActionMouseKey", "ActionMouse" -> "click";
            case "ActionMouseScroll" -> "scroll";
            case "ActionMouseSwipe", "ActionMouseDragDrop" -> "drag";
            case "ActionSelect" -> "select";
            case "ActionWindowSwitch", "ActionWindowResize", "ActionWindowState" -> "window";
            default -> "other";
        };
    }

    /** Journey key is suite + " / " + test; steps in execution order. */
    private final Map<String, List<Step>> journeys = new LinkedHashMap<>();

    /** Clear every journey. */
    public synchronized void reset() { journeys.clear(); }

    /** Begin the journey of a test with a fresh step list. */
    public synchronized void start(String suite, String test) {
        // Restarting a test replaces its earlier steps; the key keeps its first insertion position
        // in the LinkedHashMap.
        journeys.put(suite + " / " + test, new ArrayList<>());
    }

    /**
     * The anchor the next check step of this journey will carry: a hash of
     * suite + test plus the 1-based rank of the check in its journey.
     */
    public synchronized String nextAnchor(String suite, String test) {
        List<Step> steps = journeys.get(suite + " / " + test);
        // Counts checks the same way add does, so the anchor given here matches the one the next
        // check step receives.
        return anchor(suite + " / " + test, steps == null ? 1 : (int) steps.stream().filter(Step::isCheck).count() + 1);
    }

    private static String anchor(String journey, int check) {
        // String.hashCode can collide between journeys; the hex form keeps the anchor usable in
        // HTML ids.
        return "rg-check-" + Integer.toHexString(journey.hashCode()) + "-" + check;
    }

    /** Record one taken action in its journey: ActionAssertRgaa with RGAA verdicts as a
     *  check step, other actions as a one-line label unless {@link #label} drops them. */
    public synchronized void add(String suite, String test, Action action) {
        // Actions for a test never started still get a journey, created here.
        List<Step> steps = journeys.computeIfAbsent(suite + " / " + test, k -> new ArrayList<>());
        String type = action.getType() == null ? "" : action.getType();
        if (AuditScores.RGAA_ACTION.equals(type)) {
            try {
                JsonObject json = JsonParser.parseString(action.getValue()).getAsJsonObject();
                // Only the per-criterion format becomes a step; legacy RGAA payloads are skipped
                // here.
                if (json.has("rgaa") && json.get("rgaa").isJsonObject()) {
                    String key = suite + " / " + test;
                    steps.add(new Step(ReportLabels.get("rgaa.step.check"),
                            json.has("url") ? json.get("url").getAsString() : "",
                            json.getAsJsonObject("rgaa"),
                            anchor(key, (int) steps.stream().filter(Step::isCheck).count() + 1),
                            "check"));
                }
            } catch (Exception e) { /* unparsable asserted value: no step */ }
            // RGAA actions never fall through to a label, even when they add no step.
            return;
        }
        String label = label(type, action);
        if (label != null) steps.add(new Step(label, null, null, null, kind(type)));
    }

    /**
     * The journeys that recorded at least one check, in execution order, each as an
     * immutable copy of its steps.
     */
    public synchronized Map<String, List<Step>> withChecks() {
        Map<String, List<Step>> out = new LinkedHashMap<>();
        journeys.forEach((k, v) -> {
            // List.copyOf gives an unmodifiable snapshot, so later steps do not change what a
            // caller holds.
            if (v.stream().anyMatch(Step::isCheck)) out.put(k, List.copyOf(v));
        });
        return out;
    }

    /** One-line label of a non-check action, or null when it is dropped (internal
     *  actions and other assertions). */
    private static String label(String type, Action a) {
        ActionElement e = a.getActionElement();
        String element = e != null && e.getTag() != null
                // Element tag, followed by its criterias when present.
                ? e.getTag() + (e.getCriterias() == null || e.getCriterias().isBlank()
                                ? "" : " [" + e.getCriterias() + "]")
                : "";
        String value = a.getValue() == null ? "" : a.getValue();
        String data = a.getData() == null ? "" : a.getData();
        // Types handled here should match kind(), or a labelled step is shown as "other".
        return switch (type) {
            case "ActionGotoUrl" -> ReportLabels.get("rgaa.step.goto", value);
            case "ActionChannelStart" ->
                    ReportLabels.get("rgaa.step.start", value);
            case "ActionChannelClose" ->
                    ReportLabels.get("rgaa.step.close", value);
            case "ActionChannelSwitch" ->
                    ReportLabels.get("rgaa.step.switch", value);
            case "ActionText" ->
                    ReportLabels.get("rgaa.step.text",
                            data.isEmpty() ? value : data, element);
            case "ActionMouseKey", "ActionMouse" ->
                    ReportLabels.get("rgaa.step.click",
                            element.isEmpty() ? value : element);
            case "ActionWindowSwitch", "ActionWindowResize", "ActionWindowState" ->
                    ReportLabels.get("rgaa.step.window", value);
            case "ActionMouseScroll" -> ReportLabels.get("rgaa.step.scroll", element);
            case "ActionMouseSwipe", "ActionMouseDragDrop" ->
                    ReportLabels.get("rgaa.step.drag", element);
            case "ActionSelect" -> ReportLabels.get("rgaa.step.select",
                    data.isEmpty() ? value : data, element);
            case "ActionCallScript", "ActionRecallScript", "ActionScripting",
                 "ActionProperty", "ActionPropertyAi", "ActionComment" -> null;
            // Every other assertion is dropped, so only RGAA checks appear as assertions in the
            // journey.
            default -> (type.startsWith("ActionAssert") ? null
                    : ReportLabels.get("rgaa.step.other",
                            type.replace("Action", ""), element.isEmpty() ? value : element));
        };
    }

}
