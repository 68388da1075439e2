package com.ats.script.actions;

import com.ats.AtsSingleton;
import com.ats.executor.channels.Channel;
import com.ats.script.Script;
import com.ats.script.actions.condition.ExecuteOptions;
import com.ats.tools.report.audit.AuditScores;
import com.ats.tools.rgaa.RgaaAi;
import com.ats.tools.rgaa.RgaaEngine;
import com.ats.tools.rgaa.RgaaReference;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Audits the page of the current channel with the RGAA 4.1 tests:
 * <code>check-rgaa[level = A, threshold = 80, ai] -&gt; semantic, visual</code>. The profiles
 * (<code>visual</code>, <code>semantic</code>, <code>interactive</code>, <code>media</code>, all when
 * none is given) choose the themes; the automatic engine answers first, then, with the
 * <code>ai</code> option, the AI judges the tests it left open. The score is the share of the
 * concluded tests found compliant.
 */
public class ActionAssertRgaa extends ActionAssertUsingAI {

	public static final String SCRIPT_LABEL = "check-rgaa";

	public static final Predicate<String> PREDICATE = p -> SCRIPT_LABEL.equals(p);

	private static final List<String> PROFILES = List.of("visual", "semantic", "interactive", "media");

	private final String types;
	private RgaaEngine.PageEvaluation evaluation;

	public ActionAssertRgaa(Script script, ExecuteOptions options, int stopPolicy, String types) {
		// The AI runs only when the action has the ai option.
		super(script, options, stopPolicy, options.hasOption("ai"), null);
		this.types = types;
	}

	@Override
	protected String getCheckLabel() {
		return "RGAA";
	}

	/** The profiles asked, all of them when none is. */
	@Override
	protected String getTypesString() {
		return String.join(",", askedTypes(types, PROFILES));
	}

	/**
	 * One line per test in scope: <code>RGAA.</code> compliant, <code>RGAA!</code> non compliant,
	 * <code>RGAA-</code> not applicable, <code>RGAA?</code> open, then the test and its message.
	 */
	@Override
	protected List<String> runChecks(Channel channel) {
		// The profile string is split again into a list to choose the themes.
		evaluation = RgaaEngine.run(channel, RgaaEngine.themesOf(List.of(getTypesString().split(","))), resolveLevel());
		// The AI gets the engine's evaluation and its answer replaces it, so the engine always
		// answers first.
		if (isAi()) {
			evaluation = RgaaAi.judge(channel, evaluation, AtsSingleton.getInstance().getAts().getAiProviderManager(), aiTrace);
		}
		final List<String> lines = new ArrayList<>();
		for (RgaaEngine.TestResult t : evaluation.tests()) {
			// Every result other than C, NC and NA is marked open.
			final String mark = switch (t.result()) {
			case C -> ".";
			case NC -> "!";
			case NA -> "-";
			default -> "?";
			};
			// The line is the mark and level, then the test and message, split by tabs. The
			// isIssue, isPassed, isNotApplicable and isOpen tests read only the first five
			// characters, so marks and prefixes must change together.
			lines.add("RGAA" + mark + "[" + RgaaReference.get().criterion(RgaaReference.criterionOf(t.test())).level() + "]\t" + t.test() + "\t" + t.message());
		}
		return lines;
	}

	@Override
	protected boolean isIssue(String result) {
		// The four prefixes differ in their fifth character, so a line matches at most one of
		// them.
		return result.startsWith("RGAA!");
	}

	@Override
	protected boolean isPassed(String result) {
		return result.startsWith("RGAA.");
	}

	@Override
	protected boolean isNotApplicable(String result) {
		return result.startsWith("RGAA-");
	}

	@Override
	protected boolean isOpen(String result) {
		return result.startsWith("RGAA?");
	}

	/** Too few tests concluded among those that apply, as the audit report counts them. */
	@Override
	public int[] getInsufficientCoverage() {
		// Not-applicable tests count on neither side. For example, 3 issues, 5 passed and 2 open
		// give 8 concluded out of 10 applicable.
		final int concluded = issues.size() + passed.size();
		final int applicable = concluded + open.size();
		// Null when no test applies or coverage is enough.
		return applicable == 0 || AuditScores.rgaaCovered(concluded, applicable) ? null : new int[] { concluded, applicable };
	}

	@Override
	public String resolveLevel() {
		final String level = options.getValue("level");
		// Upper-cased with the root locale so the result does not depend on the system language;
		// "aa" gives "AA".
		return level != null ? level.toUpperCase(Locale.ROOT) : super.resolveLevel();
	}

	/** The threshold of the action, else of the suite (<code>ats.rgaa.threshold</code>), else the audit's default. */
	@Override
	protected int getAssertThreshold() {
		// A null from thresholdOf means not given here, and the next source is tried.
		Integer threshold = AuditScores.thresholdOf(options.getValue("threshold"));
		if (threshold == null) {
			threshold = AuditScores.thresholdOf(getSuiteParameter("ats.rgaa.threshold"));
		}
		return threshold != null ? threshold : AuditScores.RGAA_DEFAULT_THRESHOLD;
	}

	/** The verdicts of the tests and the facts of the page, as the audit report reads them. */
	@Override
	protected void enrichResultsJson(JsonObject json) {
		json.addProperty("level", RgaaEngine.rgaaLevel(resolveLevel()));
		json.addProperty("threshold", getAssertThreshold());
		json.addProperty("score", getScore());
		// Before runChecks the evaluation is null, and only level, threshold and score are
		// written.
		if (evaluation != null) {
			final JsonArray tests = new JsonArray();
			evaluation.tests().forEach(t -> tests.add(t.toJson()));
			final JsonObject rgaa = new JsonObject();
			rgaa.add("tests", tests);
			rgaa.add("facts", evaluation.facts());
			json.add("rgaa", rgaa);
		}
	}

	@Override
	protected String buildAiSystemPrompt() {
		// The prompt states the same level that resolveLevel gives the engine.
		return "You are an RGAA 4.1 accessibility auditor. The page under test is open in a browser you drive with tools. "
				+ "Judge what the automatic tests cannot: the contrast seen on the screen, information given by colour only, "
				+ "the visibility of the keyboard focus, the relevance of link and heading texts. Report each check with "
				+ "report_finding, the RGAA test number as its category. Requested level: " + resolveLevel() + ".";
	}

	@Override
	public StringBuilder getJavaCode() {
		return super.getJavaCode().append(", ").append(Script.javaString(types)).append(")");
	}
}
