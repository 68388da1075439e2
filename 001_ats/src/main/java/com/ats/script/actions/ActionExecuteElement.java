package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.element.test.TestElement;
import com.ats.executor.ActionTestScript;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import java.util.ArrayList;

public class ActionExecuteElement extends ActionExecute {

	public ActionExecuteElement() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ActionExecuteElement(Script script, ExecuteOptions options, int stopPolicy, ArrayList<String> element) {
		throw new UnsupportedOperationException("not written yet");
	}

	public ActionExecuteElement(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element) {
		throw new UnsupportedOperationException("not written yet");
	}

	public SearchedElement getSearchElement() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setSearchElement(SearchedElement element) {
		throw new UnsupportedOperationException("not written yet");
	}

	public TestElement getTestElement() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void terminateExecution(ActionTestScript ts) {
		throw new UnsupportedOperationException("not written yet");
	}
}
