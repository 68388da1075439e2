package com.ats.script.actions.condition;

import com.ats.script.Script;
import com.ats.script.actions.Action;
import java.util.regex.Pattern;

public class ExecuteOptions {

	public ExecuteOptions() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String init(Script script, String head, Pattern pattern) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getStopPolicy() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ExecuteOptions.TryAndDelay getTryAndDelay() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getWaitChar() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean hasOption(String option) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateCallScript(Action action, Object unknown2) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class TryAndDelay {

		public int getMaxTry() {
			throw new UnsupportedOperationException("not written yet");
		}

		public int getDelay() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
