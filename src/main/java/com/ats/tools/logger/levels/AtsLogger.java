package com.ats.tools.logger.levels;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Locale;

/**
 * The console logger of the tools: the one created last, usually by a <code>main</code>, is the one
 * the static methods write to (System.out when none was created). Level <code>SILENT</code> writes
 * nothing, <code>WARNING</code> the warnings only, any other level everything.
 */
public class AtsLogger {

	private static AtsLogger installed;

	private final PrintStream out;
	private final String prefix;
	private final String level;

	/**
	 * Creates the logger and makes it the one the static methods write to.
	 *
	 * @param folder the folder of the run; the console logger writes no file there
	 */
	public AtsLogger(PrintStream out, String prefix, String level, Path folder) {
		this.out = out;
		this.prefix = prefix == null ? "" : prefix;
		// Upper-cased, so "warning" and "silent" given in any case still match below.
		this.level = level == null ? "" : level.toUpperCase(Locale.ROOT);
		// Not locked: the last logger constructed, on any thread, replaces the previous one for
		// every static call.
		installed = this;
	}

	private static AtsLogger current() {
		// The default created here installs itself through the constructor, so later calls reuse
		// it.
		return installed != null ? installed : new AtsLogger(System.out, "", "INFO", null);
	}

	/** Writes the messages on one line, separated by " | ". */
	public static void printLog(String... messages) {
		final AtsLogger logger = current();
		if (!"SILENT".equals(logger.level) && !"WARNING".equals(logger.level)) {
			logger.out.println(logger.prefix + "[ATS] " + String.join(" | ", messages));
		}
	}

	public static void printWarning(String title, String message) {
		final AtsLogger logger = current();
		if (!"SILENT".equals(logger.level)) {
			logger.out.println(logger.prefix + "[ATS-WARNING] " + title + " -> " + message);
		}
	}
}
