package com.ats.script.network;

import com.ats.tools.Operators;
import com.ats.tools.performance.proxy.recorder.NetworkTrafficRecorder;

import java.util.List;

/**
 * Evaluates the <code>occurrences</code> check declarations against all the exchanges held by a recorder.
 */
public final class NetworkCheckEvaluator {
	
	/** Property counted over the matching exchanges (the <code>&lt; 5</code> style cap declarations). */
	public static final String OCCURRENCES = "occurrences";
	
	private NetworkCheckEvaluator() {
	}
	
	/**
	 * Counts the <code>occurrences</code> declarations against the recorded exchanges; other properties are ignored.
	 *
	 * @param declarations check declarations
	 * @param recorder     recorder holding the exchanges (nothing is done when it is not active)
	 */
	public static void evaluate(List<NetworkCheck> declarations, NetworkTrafficRecorder recorder) {
		// Leaves every counter untouched when there is nothing to check or the recorder is not
		// active.
		if (declarations == null || declarations.isEmpty() || recorder == null || !recorder.isActive()) {
			return;
		}
		for (NetworkCheck check : declarations) {
			// Other properties are appraised per exchange by NetworkExchangeWatcher.
			if (OCCURRENCES.equalsIgnoreCase(check.getProperty())) {
				countOccurrences(check, recorder);
			}
		}
	}
	
	/**
	 * An <code>occurrences</code> declaration has no per-request status: it compares the number of matching exchanges
	 * against its expected value.
	 */
	private static void countOccurrences(NetworkCheck check, NetworkTrafficRecorder recorder) {
		int matching = 0;
		// Rescans every recorded exchange, so a second call adds a second pass or failure to the
		// same check.
		for (int index = 0; index < recorder.getRequestCount(); index++) {
			NetworkTrafficRecorder.NetworkRequestDetail detail = recorder.getRequestDetail(index);
			if (detail != null && check.covers(detail.url(), detail.method())) {
				matching++;
			}
		}
		Operators operator = new Operators(check.getOperator());
		operator.updatePattern(check.getExpected());
		// The count is compared as decimal text: 3 matches against "< 5" checks "3" against "5". A
		// null error means passed.
		String error = operator.check(String.valueOf(matching), check.getExpected());
		if (error == null) {
			check.countPass();
		} else {
			// Example: "POST .* : 7 occurrence(s), " followed by the operator message.
			check.countFailure(check.getSelector() + " : " + matching + " occurrence(s), " + error);
		}
	}
	
}
