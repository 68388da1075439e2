package com.ats.executor.healing;

/**
 * Outcome of one healing try; the SKIPPED values mean no AI request was made.
 */
public enum HealResult {

	HEALED,

	FAILED,

	SKIPPED_NO_PROVIDER,

	SKIPPED_DISABLED,

	SKIPPED_BUDGET_EXHAUSTED,

	SKIPPED_UNSUPPORTED_ACTION,

	SKIPPED_PAGE_BROKEN
}
