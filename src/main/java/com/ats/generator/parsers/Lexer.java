/*
 * Turns script lines into action objects and adds each script's load error to the shared report.
 * createAction splits a line on "->" and lets ExecuteOptions read the keyword with its bracketed
 * options. It then tries the action kinds in a fixed order, and the first whose keyword test and
 * part count fit builds the action from the remaining parts. When parse returns null or throws a
 * RuntimeException, the whole line becomes a comment of type unknown, so callers get an action
 * rather than null. Kinds that need no data part are tested before the data part is taken off the
 * list.
 */
package com.ats.generator.parsers;

import com.ats.element.SearchedElement;
import com.ats.generator.GeneratorReport;
import com.ats.generator.objects.mouse.Mouse;
import com.ats.generator.variables.CalculatedProperty;
import com.ats.generator.variables.CalculatedValue;
import com.ats.generator.variables.Variable;
import com.ats.generator.variables.parameter.ParameterUpdater;
import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionAssertCount;
import com.ats.script.actions.ActionAssertProperty;
import com.ats.script.actions.ActionAssertRgaa;
import com.ats.script.actions.ActionAssertSecurity;
import com.ats.script.actions.ActionCallScript;
import com.ats.script.actions.ActionChannelClose;
import com.ats.script.actions.ActionChannelStart;
import com.ats.script.actions.ActionComment;
import com.ats.script.actions.ActionGotoUrl;
import com.ats.script.actions.ActionMouse;
import com.ats.script.actions.ActionMouseKey;
import com.ats.script.actions.ActionProperty;
import com.ats.script.actions.ActionPropertyMedia;
import com.ats.script.actions.ActionRecallScript;
import com.ats.script.actions.ActionSelect;
import com.ats.script.actions.ActionText;
import com.ats.script.actions.ActionWebService;
import com.ats.script.actions.condition.ExecuteOptions;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads script files and turns each action line, <code>keyword[options] -&gt; data -&gt; element...</code>,
 * into its action. A line that is no known action becomes a comment of type {@link #UNKNOWN}.
 */
public class Lexer {

	/** Comment type of a line that is no known action. */
	public static final String UNKNOWN = "unknown";

	/**
	 * Every occurrence splits the line, so only comment lines rejoin the parts to keep arrows in
	 * their text.
	 */
	private static final String SEPARATOR = "->";
	/**
	 * Marks the variables that receive results, inside the data part or the last part of a
	 * callscript line.
	 */
	private static final String RETURN_SEPARATOR = "=>";

	/**
	 * The first group is greedy, so with several bracket pairs it takes all but the last pair,
	 * whose content goes to the second group.
	 */
	private static final Pattern ACTION_PATTERN = Pattern.compile("(.*)\\[(.*?)\\]", Pattern.CASE_INSENSITIVE);
	/**
	 * Count data is digits, an optional space, then an optional sign.
	 */
	private static final Pattern COUNT_PATTERN = Pattern.compile("(\\d+)\\s?([-+!]?)");

	private final Project project;
	private final GeneratorReport report;
	private final Charset charset;

	public Lexer(Project project, GeneratorReport report, Charset charset) {
		this.project = project;
		this.report = report;
		this.charset = charset;
	}

	public Project getProject() {
		return project;
	}

	public Charset getCharset() {
		return charset;
	}

	/**
	 * A load error is reported with the script's qualified name, and the script is returned
	 * anyway.
	 */
	public AtsScript loadScript(File file) {
		final AtsScript script = new AtsScript(this, file.toPath());
		if (script.getError() != null) {
			report.addProblem(script.getQualifiedName() + ": " + script.getError());
		}
		return script;
	}

	/**
	 * The action of a line of the actions section; never null.
	 *
	 * @param script the script the line belongs to
	 * @param code the line, without the "//" of a disabled line
	 */
	public Action createAction(AtsScript script, String code) {
		try {
			final Action action = parse(script, code);
			if (action != null) {
				return action;
			}
		} catch (RuntimeException e) {
			// the line is kept as a comment, reported like an unknown action
		}
		// The raw line, arrows included, becomes the comment's value.
		return new ActionComment(script, UNKNOWN, new CalculatedValue(script, code));
	}

	private Action parse(AtsScript script, String code) {
		// The list is copied into an ArrayList because parts are removed from it as they are read.
		// "text -> hello -> input" gives "text ", " hello " and " input".
		final ArrayList<String> parts = new ArrayList<>(Arrays.asList(code.split(SEPARATOR)));
		final ExecuteOptions options = new ExecuteOptions();
		// Lower-cased, so a keyword written "Click" still matches the lower-case mouse constants
		// below.
		final String keyword = options.init(script, parts.remove(0).trim(), ACTION_PATTERN).toLowerCase();

		final int stopPolicy = options.getStopPolicy();
		final int maxTry = options.getTryAndDelay().getMaxTry();
		final int delay = options.getTryAndDelay().getDelay();

		// Tested first, so a comment keeps any text. A keyword such as comment-step gives the type
		// step, and a keyword with no dash gives script.
		if (ActionComment.PREDICATE.test(keyword)) {
			final String type = keyword.contains("-") ? keyword.substring(keyword.indexOf('-') + 1) : "script";
			return new ActionComment(script, type, new CalculatedValue(script, parts.isEmpty() ? "" : String.join(SEPARATOR, parts).trim()));
		}
		// Needs at least a name part and a browser part; any later parts are passed on trimmed.
		// With fewer parts, the line falls through to the later tests.
		if (ActionChannelStart.PREDICATE.test(keyword) && parts.size() >= 2) {
			final String name = parts.remove(0).trim();
			final CalculatedValue browser = new CalculatedValue(script, parts.remove(0).trim());
			return new ActionChannelStart(script, options, name, browser, trimmed(parts));
		}
		if (ActionChannelClose.PREDICATE.test(keyword)) {
			return new ActionChannelClose(script, options, parts.isEmpty() ? "" : parts.get(0).trim());
		}
		// The text comes before the element, and the element is optional: "text -> hello" gives a
		// null element.
		if (ActionText.PREDICATE.test(keyword) && !parts.isEmpty()) {
			final CalculatedValue text = new CalculatedValue(script, parts.remove(0).trim());
			return new ActionText(script, options, stopPolicy, maxTry, delay, element(script, parts), text, options.getWaitChar());
		}
		if (Mouse.PREDICATE_OVER.test(keyword)) {
			return new ActionMouse(script, options, stopPolicy, maxTry, delay, required(script, parts), new Mouse(Mouse.OVER));
		}
		// The prefix test alone would accept a keyword like "click-left"; the list limits it to
		// the three known kinds.
		if (Mouse.PREDICATE_CLICK.test(keyword) && Arrays.asList(Mouse.CLICK, Mouse.DOUBLE_CLICK, Mouse.RIGHT_CLICK).contains(keyword)) {
			// required throws when no element part is left, and createAction turns that into an
			// unknown comment.
			return new ActionMouseKey(script, options, stopPolicy, maxTry, delay, required(script, parts), new Mouse(keyword));
		}
		// Every part becomes an updater, even an empty one, and zero parts are allowed.
		if (ActionRecallScript.PREDICATE.test(keyword)) {
			final ParameterUpdater[] updaters = parts.stream().map(p -> new ParameterUpdater(new CalculatedValue(script, p.trim())))
					.toArray(ParameterUpdater[]::new);
			return new ActionRecallScript(script, options, updaters);
		}
		if (ActionCallScript.PREDICATE.test(keyword) && !parts.isEmpty()) {
			return callScript(script, options, parts);
		}
		if (ActionWebService.PREDICATE.test(keyword) && !parts.isEmpty()) {
			return new ActionWebService(script, options, parts.get(0).trim());
		}
		// These two accept a line with no data part and use the empty text instead.
		if (ActionAssertRgaa.PREDICATE.test(keyword)) {
			return new ActionAssertRgaa(script, options, stopPolicy, parts.isEmpty() ? "" : parts.get(0).trim());
		}
		if (ActionAssertSecurity.PREDICATE.test(keyword)) {
			return new ActionAssertSecurity(script, options, stopPolicy, parts.isEmpty() ? "" : parts.get(0).trim());
		}
		// Every kind tested from here needs a data part, so a lone keyword here becomes unknown.
		if (parts.isEmpty()) {
			return null;
		}
		// Removed before the tests below, so parts now holds only the element.
		final String data = parts.remove(0).trim();

		if (ActionGotoUrl.PREDICATE.test(keyword)) {
			return new ActionGotoUrl(script, options, stopPolicy, new CalculatedValue(script, data));
		}
		if (ActionAssertCount.PREDICATE.test(keyword)) {
			final Matcher m = COUNT_PATTERN.matcher(data);
			// Data that is not a count, such as "abc", makes the line unknown.
			if (!m.matches()) {
				return null;
			}
			// For "5 +", group 1 is "5" and group 2 is "+", giving the operator ">=" with a count
			// of 5. A bare "5" gives "=".
			final String operator = switch (m.group(2)) {
			case "+" -> ">=";
			case "-" -> "<=";
			case "!" -> "<>";
			default -> "=";
			};
			return new ActionAssertCount(script, options, stopPolicy, maxTry, delay, required(script, parts), operator, Integer.parseInt(m.group(1)));
		}
		if (ActionAssertProperty.PREDICATE.test(keyword)) {
			return new ActionAssertProperty(script, options, stopPolicy, maxTry, delay, required(script, parts), new CalculatedProperty(script, data));
		}
		// Without "=>", the line is not read as a property read and moves on to the later tests.
		// Only the first "=>" splits the data, so "text => out" reads text into the variable out.
		if (ActionProperty.PREDICATE.test(keyword) && data.contains(RETURN_SEPARATOR)) {
			final String[] property = data.split(RETURN_SEPARATOR, 2);
			final Variable variable = script.getVariable(property[1].trim(), true);
			return new ActionProperty(script, options, stopPolicy, maxTry, delay, required(script, parts), property[0].trim(), variable);
		}
		if (ActionPropertyMedia.PREDICATE.test(keyword)) {
			// With no "=>" there is one piece and no variables. Names are comma separated and
			// blank ones are skipped, so "img => a, ,b" gives a and b. The remaining parts are
			// passed on as trimmed text, not as an element.
			final String[] media = data.split(RETURN_SEPARATOR, 2);
			final List<Variable> variables = new ArrayList<>();
			if (media.length > 1) {
				for (String name : media[1].split(",")) {
					if (!name.isBlank()) {
						variables.add(script.getVariable(name.trim(), true));
					}
				}
			}
			return new ActionPropertyMedia(script, options, stopPolicy, media[0].trim(), variables, trimmed(parts));
		}
		if (ActionSelect.PREDICATE.test(keyword)) {
			return new ActionSelect(script, options, stopPolicy, maxTry, delay, required(script, parts), new CalculatedProperty(script, data));
		}
		return null;
	}

	/** <code>callscript -&gt; name [-&gt; parameter]... [=&gt; variable, ...]</code> */
	private static Action callScript(AtsScript script, ExecuteOptions options, ArrayList<String> parts) {
		// Only the last part can hold returns: in "sub -> 1 -> 2 => x, y" the last part becomes
		// "2", with returns x and y. A lone "sub => x" leaves the name sub.
		final List<Variable> returns = new ArrayList<>();
		final int last = parts.size() - 1;
		if (parts.get(last).contains(RETURN_SEPARATOR)) {
			final String[] split = parts.get(last).split(RETURN_SEPARATOR, 2);
			parts.set(last, split[0]);
			for (String name : split[1].split(",")) {
				if (!name.isBlank()) {
					returns.add(script.getVariable(name.trim(), true));
				}
			}
		}
		final CalculatedValue name = new CalculatedValue(script, parts.remove(0).trim());
		final List<String> values = trimmed(parts);
		// Empty parameters, as in "sub -> -> 2", are dropped, so later parameters move down one
		// place.
		values.removeIf(String::isEmpty);

		CalculatedValue dataFile = null;
		// A value is only checked as a data file when it is the single one left; with two or more
		// values, all of them are parameters.
		if (values.size() == 1 && ActionCallScript.isDataFile(values.get(0))) {
			dataFile = new CalculatedValue(script, values.remove(0));
		}
		final CalculatedValue[] parameters = values.stream().map(v -> new CalculatedValue(script, v)).toArray(CalculatedValue[]::new);
		return new ActionCallScript(script, options, name, parameters, dataFile, returns.toArray(new Variable[0]));
	}

	private static ArrayList<String> trimmed(List<String> parts) {
		final ArrayList<String> list = new ArrayList<>();
		// Builds a new list, so the caller's parts are left untrimmed.
		parts.forEach(p -> list.add(p.trim()));
		return list;
	}

	/** The element made of the remaining parts, null when there is none. */
	private static SearchedElement element(AtsScript script, ArrayList<String> parts) {
		// All remaining parts, trimmed, become the element's search path.
		return parts.isEmpty() ? null : new SearchedElement(script, trimmed(parts));
	}

	private static SearchedElement required(AtsScript script, ArrayList<String> parts) {
		if (parts.isEmpty()) {
			// Throwing rather than returning null makes actions that need an element fall back to
			// an unknown comment.
			throw new IllegalArgumentException("missing element");
		}
		return element(script, parts);
	}
}
