/*
 * Closes a channel as a script action and records the outcome in the shared status before ending
 * its duration. getJavaCode writes the constructor call that rebuilds the action in generated
 * Java.
 */
package com.ats.script.actions;

import com.ats.executor.ActionTestScript;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.function.Predicate;

/**
 * Closes a channel, the current one when no name is given: <code>channel-close [-&gt; name]</code>.
 */
public class ActionChannelClose extends ActionExecute {

	public static final String SCRIPT_LABEL = "channel-close";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private final String name;

	public ActionChannelClose(Script script, ExecuteOptions options, String name) {
		// The stop policy is fixed to TEST_STOP_FAIL here instead of being taken from the script.
		super(script, options, TEST_STOP_FAIL);
		this.name = name;
	}

	@Override
	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		super.execute(ts, testName, line, tryNum);
		ts.closeChannel(status, name);
		status.endDuration();
	}

	@Override
	public StringBuilder getJavaCode() {
		// Builds the whole call itself rather than extending super.getJavaCode(), so no stop
		// policy argument is written; the constructor supplies it.
		return new StringBuilder("new ActionChannelClose(this, ").append(options.getJavaCode()).append(", ")
				.append(Script.javaString(name)).append(")");
	}
}
