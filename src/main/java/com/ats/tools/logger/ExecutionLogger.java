package com.ats.tools.logger;

import com.ats.executor.ActionStatus;

import java.io.PrintStream;
import java.util.Locale;

/**
 * The logger of a test run. Its level says what is written: <code>silent</code>, <code>error</code>,
 * <code>warning</code>, <code>info</code> (the default) or <code>all</code>. Its format is
 * <code>term</code> for a program reading the output (one tab-separated record per line:
 * <code>I</code>, <code>W</code> or <code>E</code>, the time, the type, the message) or plain text
 * for a person.
 */
public class ExecutionLogger {

	public static final String TERM_FORMAT = "term";

	private static final int SILENT = 0;
	private static final int ERROR = 1;
	private static final int WARNING = 2;
	private static final int INFO = 3;
	private static final int ALL = 4;

	private final PrintStream out;
	private final int level;
	private final boolean term;

	/** A logger that writes nothing. */
	public ExecutionLogger() {
		this(null, "silent", "");
	}

	/**
	 * @param out where the logs are written
	 * @param level what is written
	 * @param format <code>term</code> for records, anything else for text
	 */
	public ExecutionLogger(PrintStream out, String level, String format) {
		this.out = out;
		// The level is matched ignoring case; null or an unknown name gives info.
		this.level = switch (level == null ? "" : level.toLowerCase(Locale.ROOT)) {
		case "silent" -> SILENT;
		case "error" -> ERROR;
		case "warning" -> WARNING;
		case "all" -> ALL;
		default -> INFO;
		};
		// A null format means plain text.
		this.term = TERM_FORMAT.equalsIgnoreCase(format);
	}

	public void sendInfo(String type, String message) {
		write(INFO, "I", type, message);
	}

	/** Details of a script run, written at the <code>all</code> level only. */
	public void sendScriptInfo(String type, String message) {
		write(ALL, "I", type, message);
	}

	public void sendWarning(String type, String message) {
		write(WARNING, "W", type, message);
	}

	public void sendError(String type, String message) {
		write(ERROR, "E", type, message);
	}

	/** The result of an action: an info when it passed, an error when it failed. */
	public void sendAction(String type, int line, ActionStatus status) {
		// The status must not be null.
		final String message = "line " + line + ": ";
		if (status.isPassed()) {
			final String value = status.getValue();
			sendInfo(type, message + (value != null ? value : "passed") + " (" + status.getDuration() + " ms)");
		} else {
			sendError(type, message + status.getFailMessage());
		}
	}

	private void write(int messageLevel, String kind, String type, String message) {
		// A message is written when its level is at most the logger's. At warning, errors and
		// warnings pass. At silent (0), nothing passes, since the lowest message level is 1.
		if (out == null || messageLevel > level) {
			return;
		}
		final String text = message == null ? "" : message;
		if (term) {
			// Newlines and tabs in the message become spaces, so they neither split the record nor
			// add a field.
			out.println(kind + "\t" + System.currentTimeMillis() + "\t" + type + "\t" + text.replace('\n', ' ').replace('\t', ' '));
		} else {
			out.println("[" + switch (kind) {
			case "E" -> "ERROR";
			case "W" -> "WARNING";
			default -> "INFO";
			} + "] " + type + " -> " + text);
		}
		// Flushed after each message, so a reader of the stream sees it at once.
		out.flush();
	}
}
