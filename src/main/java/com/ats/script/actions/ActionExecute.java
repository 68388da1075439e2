package com.ats.script.actions;

import com.ats.recorder.VisualAction;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteCondition;
import com.ats.script.actions.condition.ExecuteOptions;

/**
 * An action that does something in a channel; its stop policy tells what a failure does to the test.
 */
public class ActionExecute extends Action implements IActionCondition {

	/** A failure stops the test, failed. */
	public static final int TEST_STOP_FAIL = 1;
	/** A failure is reported and the test goes on, passed ("nofail" option). */
	public static final int TEST_CONTINUE_PASS = 2;
	/** A failure is reported and the test goes on, then fails at its end ("testfail" option). */
	public static final int TEST_CONTINUE_FAIL = 3;

	protected ExecuteOptions options = new ExecuteOptions();
	private int stopPolicy = TEST_STOP_FAIL;
	private ExecuteCondition condition;

	/**
	 * Keeps the default options and TEST_STOP_FAIL.
	 */
	public ActionExecute() {
	}

	public ActionExecute(Script script, ExecuteOptions options, int stopPolicy) {
		super(script);
		this.options = options;
		setStopPolicy(stopPolicy);
		// As in ActionCondition, the condition stays null when the options hold none.
		if (options.getCondition() != null) {
			condition = new ExecuteCondition(script, options.getCondition());
		}
	}

	public int getStopPolicy() {
		return stopPolicy;
	}

	public void setStopPolicy(int stopPolicy) {
		// 0, the value of an unset int, means TEST_STOP_FAIL; any other value is kept as given.
		this.stopPolicy = stopPolicy == 0 ? TEST_STOP_FAIL : stopPolicy;
	}

	@Override
	public void setCondition(ExecuteCondition condition) {
		this.condition = condition;
	}

	@Override
	public ExecuteCondition getCondition() {
		return condition;
	}

	/** Ends with the options and the stop policy: <code>new X(this, options, 1</code>. */
	@Override
	public StringBuilder getJavaCode() {
		// The policy is written after the mapping of 0, so the generated code never carries 0.
		return super.getJavaCode().append(options.getJavaCode()).append(", ").append(stopPolicy);
	}

	/** The action as the visual recording keeps it. */
	public VisualAction getVisualAction() {
		return new VisualAction(this, timeLine);
	}
}
