/*
 * Loads a calculated address in the remote driver of the current channel and records the outcome
 * in the status. Without a current channel the action fails with CHANNEL_NOT_FOUND and nothing is
 * loaded. A runtime exception from loading becomes UNREACHABLE_GOTO_URL with its message, and the
 * duration ends on every path.
 */
package com.ats.script.actions;

import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.CalculatedValue;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * Loads a page in the current channel: <code>goto-url -&gt; url</code>.
 */
public class ActionGotoUrl extends ActionExecute {

	public static final String SCRIPT_LABEL = "goto-url";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private final CalculatedValue url;

	public ActionGotoUrl(Script script, ExecuteOptions options, int stopPolicy, CalculatedValue url) {
		super(script, options, stopPolicy);
		this.url = url;
	}

	@Override
	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		super.execute(ts, testName, line, tryNum);
		if (getCurrentChannel() == null) {
			status.setError(ActionStatus.CHANNEL_NOT_FOUND, "no channel started");
		} else {
			// Computed once, so the address that is loaded and the one that is reported are the
			// same.
			final String address = url.getCalculated();
			try {
				getCurrentChannel().getDriverEngine().getAtsRemoteDriver().get(address);
				status.setNoError(address);
			} catch (RuntimeException e) {
				status.setError(ActionStatus.UNREACHABLE_GOTO_URL, "cannot load " + address + ": " + e.getMessage());
			}
		}
		status.endDuration();
	}

	@Override
	public StringBuilder getJavaCode() {
		// The url follows the options and the stop policy written by ActionExecute, then the call
		// is closed.
		return super.getJavaCode().append(", ").append(url.getJavaCode()).append(")");
	}

	@Override
	public ArrayList<String> getKeywords() {
		final ArrayList<String> keywords = super.getKeywords();
		// The raw data of the url, not the calculated address, becomes a keyword.
		keywords.add(url.getData());
		return keywords;
	}
}
