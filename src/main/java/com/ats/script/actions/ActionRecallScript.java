/*
 * Restarts the running test script for a number of loops, optionally with updated parameters. It
 * is built either from generated Java code (a loop count and calculated values) or from an ATS
 * script (parameter updaters, then registered through the options). The execute method hands the
 * loop count, this action, the channel and the line to the script's restart. getRecallData formats
 * the loop state as JSON. A caller stores that JSON with updateRecallDataCache, and getXmlElement
 * writes it out.
 */
package com.ats.script.actions;

import com.ats.executor.ActionTestScript;
import com.ats.generator.variables.CalculatedValue;
import com.ats.generator.variables.parameter.ParameterUpdater;
import com.ats.script.AtsScript;
import com.ats.script.Script;
import com.ats.script.ScriptHeader;
import com.ats.script.actions.condition.ExecuteOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionRecallScript extends ActionCondition {
	
	public final static Predicate<String> PREDICATE = (p) -> "recall".equals(p);
	
	private List<ParameterUpdater> updaters;
	/**
	 * Stays 2 when the constructor taking ParameterUpdater values is used, unless setLoop is
	 * called.
	 */
	private int loop = 2;
	private String recallDataCache;

	public ActionRecallScript(Script script, ExecuteOptions options, int loop, CalculatedValue... calculated) {
		super(script, options);
		
		this.loop = loop;
		
		// With no calculated values, updaters stays null, so getRecallData writes no params and
		// getJavaCode adds no arguments after the loop.
		if(calculated.length > 0) {
			updaters = new ArrayList<ParameterUpdater>();
			for(CalculatedValue c : calculated) {
				updaters.add(new ParameterUpdater(c));
			}
		}
	}

	public ActionRecallScript(AtsScript script, ExecuteOptions options, ParameterUpdater[] parameters) {
		super(script, options);
		
		if(parameters.length > 0) {
			updaters = Arrays.asList(parameters);
		}
		
		options.updateCallScript(this, null);
	}

	@Override
	public void execute(ActionTestScript ts, String nodeScript, int line, int tryIndex) {
		// The try index is always passed as 0, whatever the caller gives.
		super.execute(ts, nodeScript, line, 0);
		
		status.setNoError();
		
		if(ts.getRecallDepth() == 0) {
			ts.restart(loop, this, getCurrentChannel(), line, ts.getTestName());
		}else {
			// The recall depth is not zero and this recall sits on another line, so the recall
			// line is saved before the restart and put back after it.
			if(ts.getRecallLine() != line) {
				int previousRecallLine = ts.getRecallLine();
				ts.restart(loop, this, getCurrentChannel(), line, ts.getTestName());
				ts.updateRecallLine(previousRecallLine);
			}else {
				ts.restart(loop, this, getCurrentChannel(), line, ts.getTestName());
			}
		}
		
		status.endDuration();
	}

	@Override
	public Element getXmlElement(Document doc, ScriptHeader header, int line) {
		Element e = super.getXmlElement(doc, header, line);
		
		Element dataElement = doc.createElement("data");
		// Without cached recall data, an empty data element is still written.
		dataElement.setTextContent(recallDataCache != null ? recallDataCache : "");
		e.appendChild(dataElement);
		
		return e;
	}
	
	/**
	 * Build the recall loop state as a JSON string stored in the action DATA.
	 * @param currentLoop the loop number being executed
	 * @param maxLoop the max loop number
	 * @return JSON string with loop, maxLoop and params
	 */
	public String getRecallData(int currentLoop, int maxLoop) {
		StringBuilder data = new StringBuilder();
		data.append("{\"loop\":").append(currentLoop);
		data.append(",\"maxLoop\":").append(maxLoop);
		
		if (updaters != null) {
			data.append(",\"params\":[");
			for (int i = 0; i < updaters.size(); i++) {
				if(i > 0) data.append(",");
				String val = updaters.get(i).getValue().getCalculated();
				// Backslashes are escaped before quotes so the added escapes are not doubled: a"b
				// becomes "a\"b".
				data.append("\"").append(val.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
			}
			data.append("]");
		}
		
		data.append("}");
		return data.toString();
	}
	
	@Override
	public StringBuilder getJavaCode() {
		StringBuilder codeBuilder = getConditionJavaCode();
		
		// The loop count is written first, then each updater's code, matching the argument order
		// of the first constructor.
		codeBuilder.append(loop);
		if (updaters != null) {
			for (ParameterUpdater pu : updaters) {
				codeBuilder.append(", ");
				codeBuilder.append(pu.getJavaCode());
			}
		}
		
		codeBuilder.append(")");
		
		return codeBuilder;
	}

	public List<ParameterUpdater> getUpdaters() {
		return updaters;
	}

	public void setUpdaters(List<ParameterUpdater> updaters) {
		this.updaters = updaters;
	}

	public int getLoop() {
		return loop;
	}

	public void setLoop(int loop) {
		this.loop = loop;
	}

	public String getRecallDataCache() {
		return recallDataCache;
	}

	/**
	 * Update the recall data stored for XML serialization
	 * @param data JSON string
	 */
	public void updateRecallDataCache(String data) {
		this.recallDataCache = data;
	}

}
