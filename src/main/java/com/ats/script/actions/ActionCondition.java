package com.ats.script.actions;

import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteCondition;
import com.ats.script.actions.condition.ExecuteOptions;

/**
 * An action that runs scripts (a call, a recall) and may hold a condition in its options.
 */
public class ActionCondition extends Action implements IActionCondition {

	protected ExecuteOptions options;
	private ExecuteCondition condition;

	public ActionCondition(Script script, ExecuteOptions options) {
		super(script);
		this.options = options;
		// The condition exists only when the options carry one; otherwise it stays null until
		// setCondition.
		if (options.getCondition() != null) {
			condition = new ExecuteCondition(script, options.getCondition());
		}
	}

	@Override
	public void setCondition(ExecuteCondition condition) {
		this.condition = condition;
	}

	@Override
	public ExecuteCondition getCondition() {
		return condition;
	}

	/** The start of the generated constructor call, up to the options: <code>new X(this, options, </code>. */
	public StringBuilder getConditionJavaCode() {
		// Subclasses append their own arguments and the closing parenthesis after this.
		return super.getJavaCode().append(options.getJavaCode()).append(", ");
	}
}
