package com.ats.tools.logger;

import java.io.PrintStream;

public class ExecutionLogger {

	public ExecutionLogger() {
		throw new UnsupportedOperationException("not written yet");
	}

	public ExecutionLogger(PrintStream out, String unknown2, String unknown3) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendInfo(String type, String message) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendScriptInfo(String type, String message) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendWarning(String type, String message) {
		throw new UnsupportedOperationException("not written yet");
	}
}
