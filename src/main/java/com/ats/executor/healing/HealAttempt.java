package com.ats.executor.healing;

import java.time.Instant;

/**
 * One AI healing try that brought no usable fix, for the action at a given script line.
 *
 * @param actionName       simple class name of the failing action
 * @param originalSelector the selector that found nothing
 * @param proposedSelector the selector the AI proposed, null when it proposed none
 * @param reason           why the try failed, null when unknown
 * @param providerLang     language set for the provider, also used for the report texts
 * @param providerName     provider that was asked
 * @param providerModel    model that was asked
 * @param scriptName       script of the action, without its iteration suffix
 * @param line             line of the action in the script
 * @param timestamp        when the try was recorded
 */
public record HealAttempt(

		String actionName,

		String originalSelector,

		String proposedSelector,

		HealFailureReason reason,

		String providerLang,

		String providerName,

		String providerModel,

		String scriptName,

		int line,

		Instant timestamp)

{
}
