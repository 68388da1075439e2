/*
 * Holds an immutable probe result that is built only through the static factories, one per
 * verdict, and read back through getters; no field changes after construction.
 */
package com.ats.executor.drivers.engines;

/**
 * The outcome of a cover probe: the probed selector, its verdict and the click offset.
 */
public final class CoverProbe {
    private final String selector;
    private final Verdict verdict;
    private final int offsetX;
    private final int offsetY;

    public enum Verdict {
        CLICKABLE,
        GRAY,
        /** Carries no click offset. */
        BLOCKED
    }

    /**
     * Private, so each verdict is paired with its offsets only by the matching factory.
     */
    private CoverProbe(String selector, Verdict verdict, int offsetX, int offsetY) {
        this.selector = selector;
        this.verdict = verdict;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public static CoverProbe clickable(String selector, int offsetX, int offsetY) {
        return new CoverProbe(selector, Verdict.CLICKABLE, offsetX, offsetY);
    }

    public static CoverProbe gray(String selector, int offsetX, int offsetY) {
        return new CoverProbe(selector, Verdict.GRAY, offsetX, offsetY);
    }

    /**
     * Fills both offsets with zero, so a zero offset is ambiguous unless the verdict is checked
     * first.
     */
    public static CoverProbe blocked(String selector) {
        return new CoverProbe(selector, Verdict.BLOCKED, 0, 0);
    }

    public String getSelector() {
        return selector;
    }

    public Verdict getVerdict() {
        return verdict;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
