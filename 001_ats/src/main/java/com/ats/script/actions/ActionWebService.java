package com.ats.script.actions;

import com.ats.executor.ActionTestScript;
import com.ats.executor.drivers.engines.webservices.AtsWebService;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.function.Predicate;

/**
 * A check-point of a web service of the project: <code>call-ws -&gt; name</code>.
 */
public class ActionWebService extends ActionCondition {

	public static final String SCRIPT_LABEL = "call-ws";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private final String name;

	public ActionWebService(Script script, ExecuteOptions options, String name) {
		super(script, options);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static AtsWebService load(ActionTestScript script, String name) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public StringBuilder getJavaCode() {
		return getConditionJavaCode().append(Script.javaString(name)).append(")");
	}
}
