package com.ats.executor.scripts;

import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.parameter.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscript given by its source, run as a script: a JavaScript subscript runs in a GraalVM
 * context where <code>ats_parameter(index)</code> reads its parameters, <code>ats_return(value or
 * array)</code> gives its returned values and <code>ats_comment(text)</code> writes a comment.
 */
public class AtsCallSubscriptScript extends ActionTestScript {

	/**
	 * Empty by default, so testMain runs an empty script when no code was set.
	 */
	private String scriptCode = "";
	private String projectFolder;

	public void setScripCode(String code) {
		this.scriptCode = code;
	}

	public String getScriptCode() {
		return scriptCode;
	}

	/** The folder where the subscript finds the modules it imports. */
	public void setProjectFolder(String folder) {
		this.projectFolder = folder;
	}

	public String getProjectFolder() {
		return projectFolder;
	}

	/** The values of the parameters, in the order of their index. */
	protected List<String> getParameterValues() {
		final List<String> values = new ArrayList<>();
		// Values are sorted by index, not kept in list order, and gaps are closed up. Indexes 2
		// and 0 give [value of 0, value of 2], and ats_parameter(1) then reads the value of index
		// 2.
		getParameterList().getParameters().stream().sorted((a, b) -> Integer.compare(a.getIndex(), b.getIndex()))
				.map(Parameter::getValue).forEach(values::add);
		return values;
	}

	/**
	 * JavaScript runs in-process, with each ats_comment text sent to the logger as an info.
	 * Subclasses replace this to run other languages.
	 */
	public void testMain() {
		setReturnValues(SubscriptUnitTests.runJavascript(scriptCode, getParameterValues(),
				comment -> getLogger().sendInfo("javascript comment", comment)));
	}
}
