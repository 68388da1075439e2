package com.ats.tools.logger.levels;

import java.io.PrintStream;
import java.nio.file.Path;

public class AtsLogger {

	public AtsLogger(PrintStream out, String prefix, String level, Path folder) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void printLog(String... messages) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void printWarning(String title, String message) {
		throw new UnsupportedOperationException("not written yet");
	}
}
