package com.ats.executor;

import com.ats.AtsSingleton;

/**
 * Tells the editor that follows a run, through the run's logger, how the network declarations of
 * the script fare: a failed check or an alert is a warning, a passed check an information.
 */
public class EditorNotifier {

	private static final String TYPE = "network-check";

	/**
	 * @param declaration the declaration as written in the script
	 * @param state       "passed", "failed+stop", "failed+continue", "failed+ignored", "alert" or "alert+failed"
	 */
	public static void checkOutcome(String declaration, String state) {
		// Only "passed" is sent as information; any other state, even an unknown one or null, is
		// sent as a warning.
		if ("passed".equals(state)) {
			AtsSingleton.getInstance().getLogger().sendInfo(TYPE, state + " -> " + declaration);
		} else {
			AtsSingleton.getInstance().getLogger().sendWarning(TYPE, state + " -> " + declaration);
		}
	}
}
