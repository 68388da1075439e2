package com.ats.script.actions;

import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import java.util.function.Predicate;

public class ActionChannelClose extends ActionExecute {

	public static final Predicate<String> PREDICATE = null;

	public ActionChannelClose(Script script, ExecuteOptions options, String name) {
		throw new UnsupportedOperationException("not written yet");
	}
}
