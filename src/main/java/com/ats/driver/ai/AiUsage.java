package com.ats.driver.ai;

/**
 * The token cost of one or more AI round-trips, normalised across providers so it can be aggregated.
 *
 * <p>Immutable and additive: per-provider, per-purpose and grand totals are sums of these records.</p>
 *
 * @param inputTokens  tokens the model read
 * @param cachedTokens the {@code inputTokens} portion billed at the cached rate. It is a PART of
 *                     {@code inputTokens}, never added to it.
 * @param outputTokens tokens the model generated
 * @param callCount    number of round-trips folded into this record (1 for a single call)
 */
public record AiUsage(long inputTokens, long cachedTokens, long outputTokens, int callCount) {

    /** The neutral element: no tokens, no calls. */
    public static final AiUsage ZERO = new AiUsage(0, 0, 0, 0);

    /** Adds another usage (used to roll per-call records up into purpose and provider totals). */
    public AiUsage add(AiUsage other) {
        // A null other leaves this record unchanged, so callers need not check for null.
        if (other == null) {
            return this;
        }
        // The fields are summed with plain long and int addition, with no overflow check.
        return new AiUsage(this.inputTokens + other.inputTokens,
                this.cachedTokens + other.cachedTokens,
                this.outputTokens + other.outputTokens,
                this.callCount + other.callCount);
    }

    /** Total tokens for this usage (input + output). */
    public long totalTokens() {
        // Cached tokens are part of inputTokens, so they are not added again.
        return inputTokens + outputTokens;
    }

    /** True when no call and no input or output tokens were recorded. */
    public boolean isEmpty() {
        // cachedTokens is ignored because it can never exceed inputTokens in a valid record.
        return callCount == 0 && inputTokens == 0 && outputTokens == 0;
    }

    /** A fresh usage for a single completed round-trip with the given token counts. */
    public static AiUsage ofSingleCall(long inputTokens, long outputTokens) {
        return ofSingleCall(inputTokens, 0, outputTokens);
    }

    /** A fresh usage for a single round-trip with the given token counts and cached-input portion;
     *  negative counts become zero. */
    public static AiUsage ofSingleCall(long inputTokens, long cachedTokens, long outputTokens) {
        // Negatives are clamped, but a cached count larger than the input count is kept as given.
        return new AiUsage(Math.max(0, inputTokens), Math.max(0, cachedTokens), Math.max(0, outputTokens), 1);
    }

    /**
     * The usage to record for a round-trip whose token counts were NOT reported: counted once, with zero
     * tokens.
     */
    public static AiUsage ofUncountedCall() {
        // Example: two such calls added together give callCount 2 with every token count zero.
        return new AiUsage(0, 0, 0, 1);
    }
}
