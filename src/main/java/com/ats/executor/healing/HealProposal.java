/*
 * Holds one AI-proposed replacement selector for a failed action at a script line, with the
 * provider, model, time and an optional element. The nine-argument constructor leaves element
 * null.
 */
package com.ats.executor.healing;

import java.time.Instant;

public record HealProposal(

		String actionName,

		String originalSelector,

		String proposedSelector,

		String scriptName,

		String scriptPath,

		int line,

		String provider,

		String model,

		Instant timestamp,

		String element)

{

	public HealProposal(String actionName, String originalSelector, String proposedSelector, String scriptName,
			String scriptPath, int line, String provider, String model, Instant timestamp) {
		this(actionName, originalSelector, proposedSelector, scriptName, scriptPath, line, provider, model, timestamp,
				null);
	}

	public boolean isOption() {
		// The regex needs whitespace after "=" or "=~". So "text = Paris" and "value =~ ab" match,
		// but "text=Paris" does not.
		return "ActionSelect".equals(actionName) && proposedSelector != null
				&& proposedSelector.matches("^(text|value)\\s*=~?\\s.*");
	}
}
