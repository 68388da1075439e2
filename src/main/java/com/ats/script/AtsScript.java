/*
 * Reads an .ats file into a Script and turns it into Java source. The qualified name comes from
 * the file's path under src/main/ats. Each bracketed marker line switches the current section, and
 * every other non-blank line goes to the header, variable, network or action reader of that
 * section. While actions are read, counters by kind, locator and browser are filled, along with
 * parallel lists of script and web service calls. The getters hand out these lists and arrays
 * themselves. getJavaCode then writes the variables, network declarations, actions and returns as
 * a TestNG class. An unreadable file leaves every list empty and only error set.
 */
package com.ats.script;

import com.ats.element.SearchedElement;
import com.ats.generator.parsers.Lexer;
import com.ats.generator.variables.CalculatedValue;
import com.ats.generator.variables.Variable;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionAssertCount;
import com.ats.script.actions.ActionAssertProperty;
import com.ats.script.actions.ActionAssertUsingAI;
import com.ats.script.actions.ActionCallScript;
import com.ats.script.actions.ActionChannelClose;
import com.ats.script.actions.ActionChannelStart;
import com.ats.script.actions.ActionComment;
import com.ats.script.actions.ActionExecuteElement;
import com.ats.script.actions.ActionGotoUrl;
import com.ats.script.actions.ActionMouse;
import com.ats.script.actions.ActionProperty;
import com.ats.script.actions.ActionPropertyMedia;
import com.ats.script.actions.ActionRecallScript;
import com.ats.script.actions.ActionSelect;
import com.ats.script.actions.ActionText;
import com.ats.script.actions.ActionWebService;
import com.ats.script.actions.IActionCondition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A script read from its <code>.ats</code> file: the <code>[ats-header]</code> (with the return
 * lines <code>return -&gt; value -&gt; value</code>), the <code>[ats-variables]</code>
 * (<code>var -&gt; NAME [-&gt; default]</code>), the <code>[ats-network]</code> declarations and the
 * <code>[ats-actions]</code>, one action per non-blank line, a line starting with "//" being a
 * disabled action. The rank of an action among the non-blank lines of the actions section is its
 * line number in the generated code.
 */
public class AtsScript extends Script {

	/**
	 * The constructor matches these markers against a lowercased line, so each must stay all
	 * lowercase. Lines under any other [ats-...] marker fall into the default branch and are
	 * dropped.
	 */
	public static final String HEADER = "[ats-header]";
	public static final String VARIABLES = "[ats-variables]";
	public static final String NETWORK = "[ats-network]";
	public static final String ACTIONS = "[ats-actions]";

	/**
	 * Matched as a suffix of the path text with '/' separators, so a Windows path matches as well.
	 */
	private static final String SOURCE_FOLDER = "src/main/ats";

	/**
	 * Written as import lines, in this order, at the head of every class built by getJavaCode.
	 */
	private static final List<String> GENERATED_IMPORTS = List.of("com.ats.element.SearchedElement", "com.ats.executor.ActionTestScript",
			"com.ats.generator.objects.mouse.Mouse", "com.ats.generator.variables.CalculatedProperty", "com.ats.generator.variables.CalculatedValue",
			"com.ats.generator.variables.Variable", "com.ats.script.actions.*", "com.ats.script.actions.condition.ExecuteOptions",
			"java.util.ArrayList", "java.util.List", "org.testng.annotations.Test");

	private final Project project;
	private final Path file;
	private final ScriptHeader header;
	/**
	 * In file order; each action's rank is its index here, set through setSource before it is
	 * added.
	 */
	private final List<Action> actions = new ArrayList<>();
	/**
	 * Declaration order is kept; a repeated name replaces the default but keeps its first
	 * position.
	 */
	private final Map<String, CalculatedValue> declaredVariables = new LinkedHashMap<>();
	private final List<CalculatedValue> returns = new ArrayList<>();
	/**
	 * Parallel with networkLines: entry i was read from 1-based file line networkLines.get(i).
	 */
	private final List<String> networkDeclarations = new ArrayList<>();
	private final List<Integer> networkLines = new ArrayList<>();

	/**
	 * Holds only the first problem: either an unreadable file or the first unknown action.
	 */
	private String error;
	private long size;
	private int callscripts;
	private int apiActions;
	private int elements;
	private int fragileLocators;
	private int commentSteps;
	private int commentSummaries;
	/**
	 * Indexed 0 to 5 by countAction's branches; locatorCounts is indexed by getLocatorType, which
	 * must therefore return 0 to 3.
	 */
	private final int[] actionTypeCounts = new int[6];
	private final int[] locatorCounts = new int[4];
	private final Map<String, Integer> browsers = new LinkedHashMap<>();

	private final Calls scriptCalls = new Calls();
	private final Calls webServiceCalls = new Calls();
	/**
	 * Gets one entry per script call, in the same order as scriptCalls.
	 */
	private final List<CallDetail> callDetails = new ArrayList<>();

	public AtsScript(Lexer lexer, Path file) {
		this.project = lexer.getProject();
		this.file = file;

		// Splits at the last dot: "a.b.c" gives package "a.b" and name "c", while "login" has no
		// dot and gives package "" and name "login".
		final String qualified = qualifiedNameOf(file);
		final int dot = qualified.lastIndexOf('.');
		this.header = new ScriptHeader(dot < 0 ? "" : qualified.substring(0, dot), qualified.substring(dot + 1));

		final List<String> lines;
		try {
			lines = Files.readAllLines(file, lexer.getCharset());
			// size is the file length in bytes. On failure the early return leaves every section
			// unread.
			size = Files.size(file);
		} catch (IOException e) {
			error = "unreadable file: " + e.getMessage();
			return;
		}

		// Starts in the header section, so lines before any marker are read as header lines.
		String section = HEADER;
		for (int i = 0; i < lines.size(); i++) {
			final String text = lines.get(i).trim();
			// Blank lines are skipped, so they neither become actions nor shift the ranks of later
			// actions.
			if (text.isEmpty()) {
				continue;
			}
			// Any trimmed line starting "[ats-" and ending "]" is a marker. It is lowercased, so
			// "[ATS-Actions]" selects the actions section.
			if (text.startsWith("[ats-") && text.endsWith("]")) {
				section = text.toLowerCase();
				continue;
			}
			switch (section) {
			case HEADER -> readHeaderLine(text);
			case VARIABLES -> readVariable(text);
			case NETWORK -> {
				networkDeclarations.add(text);
				networkLines.add(i + 1);
			}
			// i + 1 is the 1-based file line, used in error text and in the call lists. The rank
			// comes from the count of actions instead.
			case ACTIONS -> readAction(lexer, text, i + 1);
			default -> {
			}
			}
		}
	}

	/** The qualified name of a script file: its path under the nearest "src/main/ats" folder. */
	private static String qualifiedNameOf(Path file) {
		// Walks up from the file's folder and stops at the nearest ancestor ending in
		// src/main/ats. For example, .../src/main/ats/a/b/c.ats gives relative path a/b/c.ats, and
		// then "a.b.c".
		final Path absolute = file.toAbsolutePath().normalize();
		for (Path folder = absolute.getParent(); folder != null; folder = folder.getParent()) {
			if (folder.toString().replace('\\', '/').endsWith(SOURCE_FOLDER)) {
				final String relative = folder.relativize(absolute).toString().replace('\\', '/');
				return relative.substring(0, relative.length() - ".ats".length()).replace('/', '.');
			}
		}
		// With no such ancestor, the qualified name is the bare file name without ".ats", so the
		// package is empty.
		final String fileName = absolute.getFileName().toString();
		return fileName.endsWith(".ats") ? fileName.substring(0, fileName.length() - 4) : fileName;
	}

	private void readHeaderLine(String text) {
		// "return -> a -> b" adds two returns. Any other line with "->" sets the key before the
		// first arrow to all text after it, so "description -> x -> y" sets "x -> y". A line
		// without "->" is ignored.
		final String[] parts = text.split("->");
		if ("return".equalsIgnoreCase(parts[0].trim())) {
			for (int i = 1; i < parts.length; i++) {
				returns.add(new CalculatedValue(this, parts[i].trim()));
			}
		} else if (parts.length > 1) {
			header.set(parts[0].trim(), text.substring(text.indexOf("->") + 2).trim());
		}
	}

	private void readVariable(String text) {
		// The limit of 3 keeps later arrows in the default: "var -> X -> a -> b" gives default "a
		// -> b", while "var -> X" gives an empty default.
		final String[] parts = text.split("->", 3);
		if (parts.length > 1 && "var".equalsIgnoreCase(parts[0].trim())) {
			final String name = parts[1].trim();
			final CalculatedValue value = new CalculatedValue(this, parts.length > 2 ? parts[2].trim() : "");
			declaredVariables.put(name, value);
			// The script's variable of that name receives the calculated default as its data.
			getVariable(name, true).setData(value.getCalculated());
		}
	}

	private void readAction(Lexer lexer, String text, int sourceLine) {
		// A disabled line is still parsed without its "//", so it keeps a rank, appears in the
		// generated code and is counted.
		final boolean disabled = text.startsWith("//");
		final String code = disabled ? text.substring(2).trim() : text;
		final Action action = lexer.createAction(this, code);
		action.setSource(code, actions.size(), disabled);
		actions.add(action);

		// The lexer's unknown lines come back as comments of type UNKNOWN. Only the first one is
		// reported, and never over a read error.
		if (error == null && action instanceof ActionComment comment && Lexer.UNKNOWN.equals(comment.getType())) {
			error = "line " + sourceLine + ": unknown action: " + code;
		}
		countAction(action, sourceLine, disabled);
	}

	private void countAction(Action action, int sourceLine, boolean disabled) {
		// Null when the action has no condition. Calls.add derives its conditional flag from this.
		final String condition = action instanceof IActionCondition c && c.getCondition() != null ? c.getCondition().getText() : null;
		// The else-if chain puts each action in exactly one of the six slots. For example, an
		// ActionCallScript lands in slot 1 and nowhere else.
		if (action instanceof ActionChannelStart || action instanceof ActionChannelClose || action instanceof ActionGotoUrl) {
			actionTypeCounts[0]++;
			if (action instanceof ActionChannelStart start) {
				// Counts channel starts per browser value, in first-seen order.
				browsers.merge(start.getBrowser().getData(), 1, Integer::sum);
			}
		} else if (action instanceof ActionCallScript || action instanceof ActionRecallScript || action instanceof ActionWebService) {
			actionTypeCounts[1]++;
			if (action instanceof ActionCallScript call) {
				callscripts++;
				scriptCalls.add(call.getName().getCalculated(), disabled, condition, sourceLine);
				final List<String> params = new ArrayList<>();
				call.getParameters().forEach(p -> params.add(p.getData()));
				// The literal table and the element are always null when the detail comes from
				// this reader.
				callDetails.add(new CallDetail(params, call.getParameterFilePath() != null ? call.getParameterFilePath().getData() : null,
						null, call.getLoop(), call.getRange(), call.isRandom(), null));
			} else if (action instanceof ActionWebService ws) {
				apiActions++;
				webServiceCalls.add(ws.getName(), disabled, condition, sourceLine);
			}
		} else if (action instanceof ActionText || action instanceof ActionMouse || action instanceof ActionSelect) {
			actionTypeCounts[2]++;
		} else if (action instanceof ActionAssertCount || action instanceof ActionAssertProperty || action instanceof ActionAssertUsingAI) {
			actionTypeCounts[3]++;
		} else if (action instanceof ActionProperty || action instanceof ActionPropertyMedia) {
			actionTypeCounts[4]++;
		} else {
			actionTypeCounts[5]++;
			if (action instanceof ActionComment comment) {
				if (ActionComment.STEP_TYPE.equals(comment.getType())) {
					commentSteps++;
				} else if (ActionComment.SUMMARY_TYPE.equals(comment.getType())) {
					commentSummaries++;
				}
			}
		}
		// Counted apart from the kind slots, so a click on an element adds to both slot 2 and
		// elements.
		if (action instanceof ActionExecuteElement element && element.getSearchElement() != null) {
			final SearchedElement searched = element.getSearchElement();
			elements++;
			locatorCounts[searched.getLocatorType()]++;
			if (searched.isFragile()) {
				fragileLocators++;
			}
		}
	}

	/** The calls of one kind, in four lists read side by side. */
	private static final class Calls {
		final List<String> names = new ArrayList<>();
		final List<Boolean> disabled = new ArrayList<>();
		final List<Boolean> conditional = new ArrayList<>();
		final List<String> conditions = new ArrayList<>();
		final List<Integer> lines = new ArrayList<>();

		/**
		 * Appends to all five lists together, so index i in each describes the same call.
		 * conditional is true exactly when the condition text is not null.
		 */
		void add(String name, boolean isDisabled, String condition, int line) {
			names.add(name);
			disabled.add(isDisabled);
			conditional.add(condition != null);
			conditions.add(condition);
			lines.add(line);
		}
	}

	@Override
	public String getProjectVariableValue(String name) {
		// Null when there is no project, the project has no variable map, or the name is not in
		// it.
		return project != null && project.getVariables() != null ? project.getVariables().get(name) : null;
	}

	public Project getProject() {
		return project;
	}

	public Path getFile() {
		return file;
	}

	public String getPackageName() {
		return header.getPackageName();
	}

	public String getName() {
		return header.getName();
	}

	public String getQualifiedName() {
		return header.getQualifiedName();
	}

	public ScriptHeader getHeader() {
		return header;
	}

	public List<Action> getActions() {
		return actions;
	}

	public Map<String, CalculatedValue> getDeclaredVariables() {
		return declaredVariables;
	}

	public List<CalculatedValue> getReturns() {
		return returns;
	}

	public List<String> getNetworkDeclarations() {
		return networkDeclarations;
	}

	/**
	 * The Java class of the script: in its package, named after it, a TestNG test whose
	 * <code>testMain</code> declares the variables and the network declarations, runs the actions with
	 * <code>exec(rank, action)</code> (a disabled action stays as a comment) and gives the returned
	 * values.
	 */
	public String getJavaCode(Project project) {
		final StringBuilder code = new StringBuilder();
		// Classes in the default package get no package line.
		if (!getPackageName().isEmpty()) {
			code.append("package ").append(getPackageName()).append(";\n\n");
		}
		for (String imported : GENERATED_IMPORTS) {
			code.append("import ").append(imported).append(";\n");
		}
		code.append("\n/** Generated from the script ").append(getQualifiedName()).append(": edit the script, not this class. */\n")
				.append("public class ").append(getName()).append(" extends ActionTestScript {\n\n")
				.append("\tpublic static final String ATS_PROJECT_ID = ").append(javaString(project.getDomain() + "." + project.getName())).append(";\n")
				.append("\tpublic static final String ATS_PROJECT_UUID = ")
				.append(javaString(UUID.nameUUIDFromBytes(project.getGav().getBytes(DEFAULT_CHARSET)).toString())).append(";\n\n")
				.append("\t@Test\n\tpublic void testMain() {\n");

		// Every variable of the script is declared, including ones with no var line; those get an
		// empty default.
		for (Variable variable : getVariables()) {
			final CalculatedValue value = declaredVariables.getOrDefault(variable.getName(), new CalculatedValue(this, ""));
			code.append("\t\tfinal Variable ").append(variable.getName()).append(" = createVariable(").append(javaString(variable.getName()))
					.append(", ").append(value.getJavaCode()).append(");\n");
		}
		for (int i = 0; i < networkDeclarations.size(); i++) {
			code.append("\t\tnetwork(").append(networkLines.get(i)).append(", ").append(javaString(networkDeclarations.get(i))).append(");\n");
		}
		for (Action action : actions) {
			// A disabled action is written as a commented-out exec line, so it stays visible in
			// the class but never runs.
			code.append("\t\t").append(action.isDisabled() ? "// disabled: " : "").append("exec(").append(action.getLine()).append(", ")
					.append(action.getJavaCode()).append(");\n");
		}
		if (!returns.isEmpty()) {
			code.append("\t\tsetReturnValues(");
			// Two returns a and b give one setReturnValues call with both values, each read
			// through getCalculated.
			for (int i = 0; i < returns.size(); i++) {
				code.append(i > 0 ? ", " : "").append(returns.get(i).getJavaCode()).append(".getCalculated()");
			}
			code.append(");\n");
		}
		return code.append("\t\tendTest();\n\t}\n}\n").toString();
	}

	/**
	 * The five getCalledScript lists and getCalledScriptDetails share indexes. Entry i of each is
	 * the i-th call in file order, disabled calls included.
	 */
	public List<String> getCalledScriptNames() {
		return scriptCalls.names;
	}

	public List<Boolean> getCalledScriptDisabled() {
		return scriptCalls.disabled;
	}

	public List<Boolean> getCalledScriptConditional() {
		return scriptCalls.conditional;
	}

	public List<Integer> getCalledScriptLineNumbers() {
		return scriptCalls.lines;
	}

	public List<String> getCalledScriptConditionText() {
		return scriptCalls.conditions;
	}

	public List<AtsScript.CallDetail> getCalledScriptDetails() {
		return callDetails;
	}

	/**
	 * The getCalledWebService lists share indexes the same way, one entry per ActionWebService.
	 */
	public List<String> getCalledWebServiceNames() {
		return webServiceCalls.names;
	}

	public List<Boolean> getCalledWebServiceDisabled() {
		return webServiceCalls.disabled;
	}

	public List<Boolean> getCalledWebServiceConditional() {
		return webServiceCalls.conditional;
	}

	public List<Integer> getCalledWebServiceLineNumbers() {
		return webServiceCalls.lines;
	}

	public List<String> getCalledWebServiceConditionText() {
		return webServiceCalls.conditions;
	}

	public int getActionsCount() {
		return actions.size();
	}

	/**
	 * Always equals the size of getCalledScriptNames. Recalled scripts count in the calls slot but
	 * not here.
	 */
	public int getCallscripts() {
		return callscripts;
	}

	/** The reading problem of the script, null when it was read whole. */
	public String getError() {
		return error;
	}

	public String getDescription() {
		return header.getDescription();
	}

	/**
	 * The actions by kind: navigation, calls, user actions, assertions, technical actions and others
	 * (comments among them).
	 */
	public int[] getActionTypeCounts() {
		// Index 0 is navigation, 1 calls, 2 user actions, 3 assertions, 4 technical actions and 5
		// everything else. The counts include disabled actions.
		return actionTypeCounts;
	}

	public int getCommentStepCount() {
		return commentSteps;
	}

	public int getCommentSummaryCount() {
		return commentSummaries;
	}

	public List<String> getGroups() {
		return header.getGroups();
	}

	public String getAuthor() {
		return header.getAuthor();
	}

	public Date getModifiedAt() {
		return header.getModifiedAt();
	}

	public String getModifiedBy() {
		return header.getModifiedBy();
	}

	public Date getCreatedAt() {
		return header.getCreatedAt();
	}

	public long getSize() {
		return size;
	}

	/** The elements searched by kind of locator: attributes, XPath, image, position. */
	public int[] getLocatorCounts() {
		return locatorCounts;
	}

	public int getApiActionsCount() {
		return apiActions;
	}

	/** How many channels each browser starts. */
	public Map<String, Integer> getBrowsers() {
		// Keys are the browser values as written in the channel start lines.
		return browsers;
	}

	public int getFragileLocatorCount() {
		return fragileLocators;
	}

	public int getElementCount() {
		// Counts only actions with a search element, disabled ones included.
		return elements;
	}

	/**
	 * How a call iterates: its parameters as written, its data file, its loop count, the range and
	 * order of the data rows.
	 */
	public record CallDetail(List<String> params, String dataFile, AtsScript.Split table, int loop, String range, boolean random, String element) {
	}

	/** A literal table given to a call, with its row and column separators. */
	public record Split(String value, String rowSeparator, String columnSeparator) {
	}
}
