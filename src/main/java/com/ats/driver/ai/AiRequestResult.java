package com.ats.driver.ai;

/**
 * The text an AI provider returned, together with the token usage the round-trip cost.
 *
 * @param text  the model's raw answer
 * @param usage the tokens consumed to produce it ({@link AiUsage#ofUncountedCall()} when none was given)
 */
public record AiRequestResult(String text, AiUsage usage) {

    public AiRequestResult {
        // A usage-less result still counts as one call, with no token figures.
        if (usage == null) {
            usage = AiUsage.ofUncountedCall();
        }
    }

    /** Convenience for a single reported call. */
    public static AiRequestResult of(String text, long in, long out) {
        return new AiRequestResult(text, AiUsage.ofSingleCall(in, out));
    }
}
