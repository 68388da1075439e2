/*
 * Records a script comment as an action whose status is set to no error, with the calculated text
 * as its message. The type and the text feed the generated constructor call and the keywords.
 */
package com.ats.script.actions;

import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.CalculatedValue;
import com.ats.script.Script;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * A comment of the script: <code>comment</code> (a script comment), <code>comment-step</code>,
 * <code>comment-summary</code>... The type is what follows the first dash.
 */
public class ActionComment extends Action {

	public static final String SCRIPT_LABEL = "comment";

	/**
	 * Matches any label that starts with "comment", so "comment-step" and "comment-summary" both
	 * select this class, as would any other label with that start.
	 */
	public static final Predicate<String> PREDICATE = p -> p.startsWith(SCRIPT_LABEL);

	public static final String STEP_TYPE = "step";
	public static final String SUMMARY_TYPE = "summary";

	private final String type;
	private final CalculatedValue text;

	public ActionComment(Script script, String type, CalculatedValue text) {
		super(script);
		this.type = type;
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public CalculatedValue getText() {
		return text;
	}

	@Override
	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		super.execute(ts, testName, line, tryNum);
		status.setNoError(text.getCalculated());
		status.endDuration();
	}

	@Override
	public StringBuilder getJavaCode() {
		// Appends the type and the text to the inherited start of the call and closes the
		// parenthesis.
		return super.getJavaCode().append(Script.javaString(type)).append(", ").append(text.getJavaCode()).append(")");
	}

	@Override
	public ArrayList<String> getKeywords() {
		final ArrayList<String> keywords = super.getKeywords();
		// The raw data of the text, not its calculated value, becomes a keyword.
		keywords.add(text.getData());
		return keywords;
	}
}
