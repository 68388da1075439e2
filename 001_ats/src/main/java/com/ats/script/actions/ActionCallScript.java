package com.ats.script.actions;

import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.CalculatedValue;
import com.ats.generator.variables.Variable;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Calls another script: <code>callscript[loop = N, range = 1-3, random] -&gt; name [-&gt; parameter]...
 * [=&gt; variable, variable]</code>. The name is an ATS script (<code>package.Name</code>) or a
 * subscript (<code>java://</code>, <code>js://</code>, <code>py://</code>); a single parameter that
 * names a data file (<code>assets:///data.csv</code>, <code>.csv</code>, <code>.json</code>,
 * <code>.xlsx</code>...) runs the script once per row; the returned values go into the variables.
 */
public class ActionCallScript extends ActionCondition {

	public static final String SCRIPT_LABEL = "callscript";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private static final Pattern DATA_FILE = Pattern.compile("^(assets:|file:).*|.*\\.(csv|json|xlsx|xls|properties|txt|xml|api)(#.*)?$", Pattern.CASE_INSENSITIVE);

	private final CalculatedValue name;
	private final CalculatedValue[] parameters;
	private final CalculatedValue parameterFilePath;
	private final Variable[] returns;

	private int loop = 1;
	private String range;
	private boolean random;

	public ActionCallScript(Script script, ExecuteOptions options, CalculatedValue name, CalculatedValue[] parameters, CalculatedValue parameterFilePath, Variable... returns) {
		super(script, options);
		this.name = name;
		this.parameters = parameters;
		this.parameterFilePath = parameterFilePath;
		this.returns = returns;
		options.updateCallScript(this, parameterFilePath != null ? parameterFilePath.getData() : null);
	}

	/** Is a parameter of a call the reference of a data file? */
	public static boolean isDataFile(String value) {
		return DATA_FILE.matcher(value.trim().toLowerCase(Locale.ROOT)).matches();
	}

	public CalculatedValue getName() {
		return name;
	}

	public CalculatedValue getParameterFilePath() {
		return parameterFilePath;
	}

	public List<CalculatedValue> getParameters() {
		return Arrays.asList(parameters);
	}

	public Variable[] getReturns() {
		return returns;
	}

	public int getLoop() {
		return loop;
	}

	public void setLoop(int loop) {
		this.loop = loop;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public boolean isRandom() {
		return random;
	}

	public void setRandom(boolean random) {
		this.random = random;
	}

	@Override
	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public StringBuilder getJavaCode() {
		final StringBuilder code = getConditionJavaCode().append(name.getJavaCode()).append(", new CalculatedValue[] {");
		for (int i = 0; i < parameters.length; i++) {
			code.append(i > 0 ? ", " : "").append(parameters[i].getJavaCode());
		}
		code.append("}, ").append(parameterFilePath != null ? parameterFilePath.getJavaCode() : "null");
		for (Variable v : returns) {
			code.append(", ").append(v.getName());
		}
		return code.append(")");
	}

	@Override
	public ArrayList<String> getKeywords() {
		final ArrayList<String> keywords = super.getKeywords();
		keywords.add(name.getData());
		return keywords;
	}
}
