package com.ats.executor;

import com.ats.executor.channels.Channel;
import com.ats.generator.variables.Variable;
import com.ats.generator.variables.parameter.ParameterList;
import com.ats.script.Project;
import com.ats.script.Script;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionRecallScript;
import com.ats.tools.logger.ExecutionLogger;
import java.util.Map;

public class ActionTestScript extends Script {

	public ActionTestScript() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ActionTestScript(ExecutionLogger logger) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void runProjectExecutionScript(String script, String moment) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void testMain() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ExecutionLogger getLogger() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Channel getCurrentChannel() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Variable getVariable(String name, boolean create) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void exec(int line, Action action) {
		throw new UnsupportedOperationException("not written yet");
	}

	public ActionTestScript getTopScript() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setTopScript(ActionTestScript script) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void actionFinished(String testName, int line, Action action, int code) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setParameterList(ParameterList list) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String[] getReturnValues() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getRecallDepth() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getRecallLine() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateRecallLine(int line) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void restart(int loop, ActionRecallScript action, Channel channel, int line, String testName) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getTestName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ActionTestScript.Recorder getRecorder() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Map<String, String> getTestParameters() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ActionTestScript.TestStatus getStatus() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Project getProjectData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getEnvironmentValue(String name, String defaultValue) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getChannelStartBrowserProvider() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class Recorder {

		public void update(int code, long duration, String value) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void update(int code, long duration, String value, String data) {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class TestStatus {

		public String getSuiteName() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
