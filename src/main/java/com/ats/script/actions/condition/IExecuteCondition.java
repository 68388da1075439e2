/*
 * Contract for an execution condition that renders Java code as a StringBuilder, fills a Gson
 * JsonObject log, and keeps passed and escape-quote flags.
 */
package com.ats.script.actions.condition;

import com.google.gson.JsonObject;

public interface IExecuteCondition {

	public abstract void updateLegacy();

	public abstract StringBuilder getJavaCode();

	public abstract JsonObject getLog(JsonObject log);
	
	public abstract boolean isPassed();

	public abstract void setPassed(boolean passed);

	public abstract boolean isEscapeQuote();

	public abstract void setEscapeQuote(boolean escapeQuote);
	
}
