package com.ats.script.actions;

import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.executor.channels.Channel;
import com.ats.script.Script;
import com.ats.script.ScriptHeader;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Action {

	protected ActionStatus status;

	protected long timeLine;

	public Action() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Action(Script script) {
		throw new UnsupportedOperationException("not written yet");
	}

	public ActionStatus getStatus() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setStatus(ActionStatus status) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getLine() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Script getScript() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Channel getCurrentChannel() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void execute(ActionTestScript ts, String testName, int line, int tryNum) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StringBuilder getJavaCode() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ArrayList<String> getKeywords() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StringBuilder getActionLogs(String scriptName, int scriptLine, JsonObject data) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Element getXmlElement(Document document, ScriptHeader header, int line) {
		throw new UnsupportedOperationException("not written yet");
	}
}
