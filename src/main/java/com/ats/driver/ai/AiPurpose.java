package com.ats.driver.ai;

/**
 * What an AI call was FOR, for the token-usage breakdown.
 */
public enum AiPurpose {
    /**
     * Declaration order is the iteration order of the EnumMap breakdowns in AiUsageTracker.
     */
    HEAL,
    ASSERT,
    PROPERTY,
    RGAA,
    SECURITY,
    ANALYSIS,
    IMAGE,
    VISUAL,
    DESIGN,
    MEDIA,
    AUDIO,
    OTHER;

    /** Lower-case, human label. */
    public String label() {
        // Example: RGAA becomes "rgaa".
        return name().toLowerCase();
    }
}
