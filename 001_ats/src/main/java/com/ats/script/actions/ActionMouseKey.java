package com.ats.script.actions;

import com.ats.element.SearchedElement;
import com.ats.generator.objects.mouse.Mouse;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;

public class ActionMouseKey extends ActionMouse {

	public ActionMouseKey(Script script, ExecuteOptions options, int stopPolicy, int maxTry, int delay, SearchedElement element, Mouse mouse) {
		super(script, options, stopPolicy, maxTry, delay, element, mouse);
		throw new UnsupportedOperationException("not written yet");
	}
}
