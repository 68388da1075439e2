package com.ats.tools.rgaa;

/**
 * The state categories of an RGAA result.
 *
 * <p>The categories are <em>mutually exclusive</em>: a criterion is decided <em>only</em> by its measured
 * tests, with no deduction between criteria of a theme.</p>
 *
 * <ol>
 *   <li>{@link Category#ESTABLISHED}: a non-conformity taken as final.</li>
 *   <li>{@link Category#REQUESTED}: more information is needed (machine heuristic, AI suspicion,
 *       conflict, to confirm).</li>
 *   <li>{@link Category#MANDATORY}: open test reserved for a human.</li>
 *   <li>{@link Category#VALIDATED}: a conformity taken as final.</li>
 *   <li>{@link Category#NOT_APPLICABLE}: out of scope for this page.</li>
 * </ol>
 */
public final class RgaaCategory {

    /** Where a criterion stands. */
    public enum Category { VALIDATED, ESTABLISHED, REQUESTED, MANDATORY, NOT_APPLICABLE }

    /**
     * The <em>kind</em> of work a REQUESTED entry expects from an agent.
     */
    public enum Request { CONFLICT, SUSPICION, AI_CHECK, AUTO_CONFIRM, MACHINE_OPEN }

    /** What the analysis worker should do about an entry. */
    public enum Action {
        /** Nothing: resolved. */
        NONE,
        /** Worth a sampling on this page. */
        SAMPLE,
        /** Result to confirm for the page. */
        CONFIRM,
        /** Several sources disagree: settle the conflict. */
        ARBITRATE,
        /** Handed out for inspection by a human. */
        AUDIT
    }

    /**
     * A classification of a measured test.
     *
     * @param category   where the criterion stands.
     * @param request    the kind of work expected when the category is REQUESTED; {@code null} otherwise.
     * @param confidence reading confidence, 0 (unread) up to 5.
     * @param action     what the analysis worker should do.
     */
    public record Classification(Category category, Request request, int confidence, Action action) {
        /** A validated or established verdict with full confidence: no more work. */
        public boolean automatic() {
            // Confidence 5 is only produced by a human source or by a plain automatic verdict, so
            // an AI_DOUBLE conformity (confidence 4) is final but not automatic.
            return (category == Category.VALIDATED || category == Category.ESTABLISHED) && confidence == 5;
        }

        /** The verdict is final: validated, established or not applicable. */
        public boolean concluded() {
            // MANDATORY and REQUESTED are the only categories left open; presumed() in the engine
            // relies on this set.
            return category == Category.VALIDATED || category == Category.ESTABLISHED
                    || category == Category.NOT_APPLICABLE;
        }
    }

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private RgaaCategory() {
    }

    /**
     * Classifies a measured test.
     *
     * @param result    {@code C}, {@code NC}, {@code NA} or anything else / {@code null} (open).
     * @param source    recorded source: {@code HUMAN}, {@code AI_DOUBLE}, {@code AI_SINGLE}, {@code ARBITRATE},
     *                  {@code AUTO}, {@code TODO}, empty or {@code null} (the last three count as {@code AUTO}).
     * @param heuristic interpreted result → stays REQUESTED to confirm.
     * @param human     test reserved to a human → MANDATORY if open.
     */
    public static Classification classify(String result, String source, boolean heuristic, boolean human) {
        // The TODO marker is an absence of source, not a distinct source.
        final String src = (source == null || source.isEmpty() || "TODO".equals(source)) ? "AUTO" : source;
        // Conflicting sources: requires arbitration regardless of the verdict.
        if ("ARBITRATE".equals(src)) {
            // Checked before the verdict, so an arbitrated C, NC, NA or open result all land here
            // with confidence 1.
            return new Classification(Category.REQUESTED, Request.CONFLICT, 1, Action.ARBITRATE);
        }
        // A null result is mapped to a value matching no case, so it falls to the open branch like
        // any unknown string.
        switch (result == null ? "O" : result) {
            case "C":
                if ("HUMAN".equals(src)) {
                    return new Classification(Category.VALIDATED, null, 5, Action.NONE);
                }
                // Two agreeing AI reads accept a conformity but still ask for sampling; a single
                // read is only a request to confirm.
                if ("AI_DOUBLE".equals(src)) {
                    return new Classification(Category.VALIDATED, null, 4, Action.SAMPLE);
                }
                if ("AI_SINGLE".equals(src)) {
                    return new Classification(Category.REQUESTED, Request.AI_CHECK, 3, Action.CONFIRM);
                }
                // heuristic confirmation still required
                return heuristic
                        ? new Classification(Category.REQUESTED, Request.AUTO_CONFIRM, 2, Action.CONFIRM)
                        : new Classification(Category.VALIDATED, null, 5, Action.NONE);
            // Non-conformities are treated more strictly than conformities: any AI source, even
            // doubled, stays a SUSPICION and never becomes ESTABLISHED.
            case "NC":
                if ("HUMAN".equals(src)) {
                    return new Classification(Category.ESTABLISHED, null, 5, Action.NONE);
                }
                if ("AI_DOUBLE".equals(src)) {
                    return new Classification(Category.REQUESTED, Request.SUSPICION, 4, Action.CONFIRM);
                }
                if ("AI_SINGLE".equals(src)) {
                    return new Classification(Category.REQUESTED, Request.SUSPICION, 3, Action.CONFIRM);
                }
                return heuristic
                        ? new Classification(Category.REQUESTED, Request.SUSPICION, 2, Action.CONFIRM)
                        : new Classification(Category.ESTABLISHED, null, 5, Action.NONE);
            // The source still sets the confidence of a non-heuristic N/A: AI_DOUBLE gives 4,
            // AI_SINGLE gives 3, anything else gives 5.
            case "NA":
                // a heuristic N/A needs confirming
                return heuristic
                        ? new Classification(Category.REQUESTED, Request.AUTO_CONFIRM, 2, Action.CONFIRM)
                        : new Classification(Category.NOT_APPLICABLE, null,
                                "AI_DOUBLE".equals(src) ? 4 : "AI_SINGLE".equals(src) ? 3 : 5,
                                Action.NONE);
            // Open verdicts get confidence 0; only the human flag chooses between MANDATORY and a
            // machine request.
            default:
                return human
                        ? new Classification(Category.MANDATORY, null, 0, Action.AUDIT)
                        : new Classification(Category.REQUESTED, Request.MACHINE_OPEN, 0, Action.CONFIRM);
        }
    }

    /** Classification of a {@link RgaaEngine.TestResult} relative to the reference. */
    public static Classification of(final RgaaEngine.TestResult t) {
        // The reference may not know the test id; every use of ref below checks for null, and an
        // unknown test counts as non-human and not confirmC.
        final RgaaReference.Test ref = RgaaReference.get().test(t.test());
        // an automatic C on a test flagged confirmC is treated like a heuristic result
        final boolean toConfirm = t.heuristic()
                || (t.result() == RgaaEngine.Result.C && (t.source() == null || t.source().isEmpty()
                || "TODO".equals(t.source()))
                && ref != null && ref.confirmC());
        // The enum is turned back into the string codes expected by classify, with OPEN as "O" so
        // that it reaches the default branch.
        return classify(
                switch (t.result()) {
                    case C -> "C"; case NC -> "NC"; case NA -> "NA"; default -> "O";
                },
                t.source(), toConfirm, ref != null && ref.mode() == RgaaReference.Mode.HUMAN);
    }
}
