package com.ats.tools.report.audit;

import java.util.Map;

/**
 * Maps each check id of the RGAA audit to its RGAA criterion, its WCAG success
 * criterion and its WCAG level.
 */
public final class RgaaChecks {

    /** Total number of RGAA criteria, for percentages. */
    public static final int RGAA_CRITERIA = 106;

    /**
     * RGAA criterion (e.g. "3.2"), WCAG success criterion (e.g. "1.4.3") and
     * WCAG level of one check.
     */
    public record Meta(String rgaa, String wcag, String level) { }

    /**
     * The known check ids and their meta; {@link #of} returns null for any other id.
     */
    private static final Map<String, Meta> CHECK_META = Map.ofEntries(
            // Images & media
            Map.entry("img-alt", new Meta("1.1", "1.1.1", "A")),
            Map.entry("img-decorative", new Meta("1.2", "1.1.1", "A")),
            Map.entry("svg-name", new Meta("1.1", "1.1.1", "A")),
            Map.entry("inline-styles", new Meta("10.1", "1.4.10", "AAA")),
            Map.entry("color-contrast", new Meta("3.2", "1.4.3", "AA")),
            Map.entry("motion-reduced", new Meta("13.8", "2.3.3", "AAA")),
            // Forms
            Map.entry("form-labels", new Meta("11.1", "3.3.2", "A")),
            Map.entry("form-error-feedback", new Meta("11.10", "3.3.1", "A")),
            Map.entry("form-required-indicated", new Meta("11.10", "3.3.2", "A")),
            // Navigation & links
            Map.entry("skip-nav", new Meta("12.7", "2.4.1", "A")),
            Map.entry("main-landmark", new Meta("12.6", "2.4.1", "A")),
            Map.entry("link-text", new Meta("6.1", "2.4.4", "A")),
            Map.entry("button-name", new Meta("11.9", "4.1.2", "A")),
            Map.entry("focus-visible", new Meta("10.7", "2.4.7", "AA")),
            Map.entry("tabindex", new Meta("12.8", "2.4.3", "AAA")),
            // Structure & language
            Map.entry("lang", new Meta("8.3", "3.1.1", "A")),
            Map.entry("headings", new Meta("9.1", "1.3.1", "A")),
            Map.entry("heading-h1", new Meta("9.1", "2.4.6", "AA")),
            Map.entry("heading-hierarchy", new Meta("9.1", "1.3.1", "A")),
            Map.entry("page-title", new Meta("8.5", "2.4.2", "A")),
            // ARIA & valid markup
            Map.entry("aria-roles", new Meta("7.1", "4.1.2", "A")),
            Map.entry("aria-required", new Meta("7.1", "4.1.2", "A")),
            Map.entry("duplicate-ids", new Meta("8.2", "4.1.1", "A")),
            // Tables & live regions
            Map.entry("table-headers", new Meta("5.6", "1.3.1", "A")),
            Map.entry("live-regions", new Meta("7.5", "4.1.3", "AA")),
            // Video & audio
            Map.entry("video-captions", new Meta("4.1", "1.2.2", "A")),
            Map.entry("audio-controls", new Meta("4.4", "1.4.2", "A")),
            Map.entry("autoplay", new Meta("13.6", "2.2.2", "A")));

    /**
     * Holds only static data; not meant to be instantiated.
     */
    private RgaaChecks() { }

    /** Meta of a check id; null when unknown. */
    public static Meta of(String checkId) {
        // Map.ofEntries maps reject a null lookup key, so null is handled before the get.
        return checkId == null ? null : CHECK_META.get(checkId);
    }
}
