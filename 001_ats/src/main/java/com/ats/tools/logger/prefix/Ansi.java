package com.ats.tools.logger.prefix;

public class Ansi {

	public static String colorize(String text, String colorCode) {
		throw new UnsupportedOperationException("not written yet");
	}
}
