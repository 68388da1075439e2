package com.ats.driver.ai;

import java.util.Locale;

/**
 * Every AI call made by ATS, expressed as a named need rather than as a provider.
 *
 * <p>Each need belongs to a {@link Family}, which sets how many providers are
 * tried for it, and to the {@link AiPurpose} its calls are accounted under.</p>
 */
public enum AiNeed {
    HEALING("healing", Family.PRODUCTION, AiPurpose.HEAL),
    ASSERT("assert", Family.JUDGMENT, AiPurpose.ASSERT),
    PROPERTY("property", Family.PRODUCTION, AiPurpose.PROPERTY),
    RGAA("rgaa", Family.JUDGMENT, AiPurpose.RGAA),
    SECURITY("security", Family.JUDGMENT, AiPurpose.SECURITY),
    IMAGE("image", Family.PRODUCTION, AiPurpose.IMAGE),
    ANALYSIS("analysis", Family.PRODUCTION, AiPurpose.ANALYSIS),
    /**
     * Both visual needs share the VISUAL purpose, so their calls are reported together.
     */
    VISUAL_CHECK("visual-check", Family.JUDGMENT, AiPurpose.VISUAL),
    VISUAL_CONSISTENCY("visual-consistency", Family.JUDGMENT, AiPurpose.VISUAL),
    IMAGE_GENERATION("image-generation", Family.PRODUCTION, AiPurpose.DESIGN),
    MEDIA("media", Family.PRODUCTION, AiPurpose.MEDIA),
    AUDIO("audio", Family.PRODUCTION, AiPurpose.AUDIO);

    /**
     * A model that must not be used. This is not one more family and not one
     * more value of an axis: it is a model written so nothing can be chosen.
     */
    public static final String DISABLED = "#disabled";

    /**
     * What a family is for, and how many connections it tries before it stops
     * asking: judgment gets a fallback, production a single provider.
     */
    public enum Family {
        /**
         * JUDGMENT allows a fallback model; PRODUCTION uses a single provider.
         */
        JUDGMENT(2), PRODUCTION(1);

        private final int maxProviders;

        Family(int maxProviders) {
            this.maxProviders = maxProviders;
        }

        /** The most models ranked for this family. */
        public int getMaxProviders() {
            return maxProviders;
        }
    }

    private final String id;
    private final Family family;
    private final AiPurpose purpose;

    AiNeed(String id, Family family, AiPurpose purpose) {
        this.id = id;
        this.family = family;
        this.purpose = purpose;
    }

    /** The name written in the configuration. */
    public String getId() {
        return id;
    }

    public Family getFamily() {
        return family;
    }

    /**
     * The {@link AiPurpose} accounted when calls of this need run. The two vocabularies
     * overlap but are not the same thing — a healing call is a call of purpose
     * {@code heal}, and several needs can share one purpose.
     */
    public AiPurpose getPurpose() {
        return purpose;
    }

    public static AiNeed fromId(String value) {
        if (value == null) return null;
        // Matching trims and lowercases with the root locale, so " Visual-Check " finds
        // VISUAL_CHECK in any default locale.
        String wanted = value.trim().toLowerCase(Locale.ROOT);
        for (AiNeed need : values()) {
            if (need.id.equals(wanted)) return need;
        }
        // Unknown and null ids both give null, never an exception; callers must check for it.
        return null;
    }
}
