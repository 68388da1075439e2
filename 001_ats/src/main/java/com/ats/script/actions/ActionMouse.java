package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.generator.objects.mouse.Mouse;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

public class ActionMouse extends ActionExecuteElement {

	public ActionMouse(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, Mouse mouse) {
		throw new UnsupportedOperationException("not written yet");
	}
}
