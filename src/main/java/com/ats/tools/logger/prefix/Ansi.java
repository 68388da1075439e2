package com.ats.tools.logger.prefix;

/**
 * Colors of a terminal.
 */
public class Ansi {

	private static final String ESCAPE = "\u001B[";
	private static final String RESET = ESCAPE + "0m";

	/**
	 * @param colorCode an ANSI color code, e.g. "94" for light blue
	 */
	public static String colorize(String text, String colorCode) {
		// For example, colorize("x", "94") wraps "x" in ESC[94m and ESC[0m. The reset keeps the
		// color from running into the next text.
		return ESCAPE + colorCode + "m" + text + RESET;
	}
}
