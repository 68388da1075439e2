package com.ats.script.actions.condition;

import com.ats.script.Script;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionCallScript;
import com.ats.script.actions.ActionExecute;
import com.ats.script.actions.ActionRecallScript;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The options of an action, written between brackets after its keyword and separated by commas:
 * <code>click[try = 3, delay = 500, nofail] -&gt; ...</code>.
 * <ul>
 * <li>a number, or <code>try = N</code>: how many times the element is searched;</li>
 * <li><code>delay = N</code>: milliseconds between two searches;</li>
 * <li><code>wait-char = N</code>: milliseconds between two typed characters;</li>
 * <li><code>nofail</code>: a failure is reported and the test goes on, passed;
 * <code>testfail</code>: the test goes on and fails at its end;</li>
 * <li><code>loop = N</code>, <code>range = first-last</code>, <code>random</code>: iterations of a
 * called script;</li>
 * <li><code>if(left op right)</code>: the action runs only when the condition is true;</li>
 * <li>any other word is an option that the action may ask for (<code>ai</code>...).</li>
 * </ul>
 */
public class ExecuteOptions {

	/**
	 * Matched against the lower-case option, so the name must start with a letter; the value is
	 * whatever follows the first '='.
	 */
	private static final Pattern NAME_VALUE = Pattern.compile("([a-z][a-z-]*)\\s*=\\s*(.*)");

	/**
	 * Kept as written, so getJavaCode can rebuild the same options in a generated script.
	 */
	private String data = "";
	private final List<String> flags = new ArrayList<>();

	private int stopPolicy;
	private int maxTry;
	private int delay;
	private int waitChar;
	private int loop;
	private String range;
	private boolean random;
	private String condition;

	public ExecuteOptions() {
	}

	/**
	 * Options created by a generated script.
	 *
	 * @param data the text that stood between the brackets
	 */
	public ExecuteOptions(String data) {
		parse(data);
	}

	/**
	 * Reads the options of an action line head.
	 *
	 * @param script the script the action belongs to
	 * @param head the keyword of the action, with its options between brackets
	 * @param pattern splits the keyword from its options
	 * @return the keyword of the action
	 */
	public String init(Script script, String head, Pattern pattern) {
		final Matcher m = pattern.matcher(head);
		if (m.matches()) {
			parse(m.group(2));
			return m.group(1).trim();
		}
		return head.trim();
	}

	private void parse(String text) {
		data = text.trim();
		for (String item : split(data)) {
			final String option = item.trim();
			// Names are matched in lower case, but the condition and the values are taken from the
			// original text to keep their case.
			final String lower = option.toLowerCase(Locale.ROOT);
			if (lower.startsWith("if(") && lower.endsWith(")")) {
				// "IF(...)" is also accepted; when several conditions are given, the last one is
				// kept.
				condition = option.substring(3, option.length() - 1).trim();
				continue;
			}
			// A bare number is the try count: "click[3]" gives maxTry 3.
			if (lower.matches("\\d+")) {
				maxTry = Integer.parseInt(lower);
				continue;
			}
			final Matcher m = NAME_VALUE.matcher(lower);
			if (m.matches()) {
				final String value = option.substring(option.indexOf('=') + 1).trim();
				switch (m.group(1)) {
				// A value that is not a number becomes 0 (see toInt).
				case "try" -> maxTry = toInt(value);
				case "delay" -> delay = toInt(value);
				case "wait-char" -> waitChar = toInt(value);
				case "loop" -> loop = toInt(value);
				case "range" -> range = value;
				// Unknown name = value options are kept whole and in lower case; getValue reads
				// them back.
				default -> flags.add(lower);
				}
				continue;
			}
			switch (lower) {
			case "nofail" -> stopPolicy = ActionExecute.TEST_CONTINUE_PASS;
			case "testfail" -> stopPolicy = ActionExecute.TEST_CONTINUE_FAIL;
			case "random" -> random = true;
			// Empty items come from empty options or a trailing comma and are ignored.
			case "" -> {
			}
			default -> flags.add(lower);
			}
		}
	}

	/** The items of the options, split at the commas that are not between parentheses. */
	private static List<String> split(String text) {
		final List<String> items = new ArrayList<>();
		// Commas inside parentheses do not split: "if(a, b), nofail" gives two items. An unmatched
		// ')' makes the depth negative, and no later comma splits.
		int depth = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				items.add(text.substring(start, i));
				start = i + 1;
			}
		}
		// Always at least one item; empty text gives a single empty item.
		items.add(text.substring(start));
		return items;
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The options as a Java expression of a generated script. */
	public StringBuilder getJavaCode() {
		return new StringBuilder("new ExecuteOptions(").append(Script.javaString(data)).append(")");
	}

	public int getStopPolicy() {
		return stopPolicy;
	}

	public ExecuteOptions.TryAndDelay getTryAndDelay() {
		return new TryAndDelay(maxTry, delay);
	}

	public int getWaitChar() {
		return waitChar;
	}

	public boolean hasOption(String option) {
		// Flags are stored in lower case, so the lookup is lowercased too.
		return flags.contains(option.toLowerCase(Locale.ROOT));
	}

	/** The value of an option <code>name = value</code> the action asks for (lower case), null when it is not given. */
	public String getValue(String name) {
		for (String flag : flags) {
			final Matcher m = NAME_VALUE.matcher(flag);
			// The name is compared as given and only matches when it is in lower case.
			if (m.matches() && m.group(1).equals(name)) {
				return m.group(2).trim();
			}
		}
		return null;
	}

	/** The condition written in the options, null when there is none. */
	public String getCondition() {
		return condition;
	}

	/**
	 * Gives the iteration options to a called or recalled script.
	 *
	 * @param action the call or the recall
	 * @param dataFile the data file the call iterates on, null when there is none: the range and
	 *        the random order apply to its rows only
	 */
	public void updateCallScript(Action action, String dataFile) {
		// A recall takes only the loop. A loop of 0 or less is never passed on, so the call or
		// recall keeps its own.
		if (action instanceof ActionRecallScript recall && loop > 0) {
			recall.setLoop(loop);
		} else if (action instanceof ActionCallScript call) {
			if (loop > 0) {
				call.setLoop(loop);
			}
			// Range and random order are given only when the call iterates on a data file.
			if (dataFile != null) {
				call.setRange(range);
				call.setRandom(random);
			}
		}
	}

	public static class TryAndDelay {

		private final int maxTry;
		private final int delay;

		public TryAndDelay(int maxTry, int delay) {
			this.maxTry = maxTry;
			this.delay = delay;
		}

		public int getMaxTry() {
			return maxTry;
		}

		public int getDelay() {
			return delay;
		}
	}
}
