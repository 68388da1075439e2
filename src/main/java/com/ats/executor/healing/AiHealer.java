package com.ats.executor.healing;

import com.ats.AtsSingleton;
import com.ats.driver.ai.AiAgentLoop;
import com.ats.driver.ai.AiProvider;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.ai.AiRequestResult;
import com.ats.driver.ai.tools.AgentTools;
import com.ats.element.SearchedElement;
import com.ats.executor.ActionTestScript;
import com.ats.executor.channels.Channel;
import com.ats.generator.variables.CalculatedProperty;
import com.ats.generator.variables.CalculatedValue;
import com.ats.script.actions.Action;
import com.ats.script.actions.ActionExecuteElement;
import com.ats.script.actions.ActionMouse;
import com.ats.script.actions.ActionSelect;
import com.ats.script.actions.ActionText;
import com.ats.tools.diagnostics.PageContext;
import com.ats.tools.logger.levels.AtsLogger;
import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AI-driven self-healing entry point. Decides whether to attempt a heal,
 * runs the agent loop and returns one of {@link HealResult}.
 */
public final class AiHealer {

	private AiHealer() {}

	/** Healing budget per top script, created lazily on the first heal. */
	private static final Map<ActionTestScript, HealingBudget> BUDGETS = new ConcurrentHashMap<>();

	/** Ensures the healing state is logged at most once per process. */
	private static final AtomicBoolean STATE_LOGGED = new AtomicBoolean(false);

	/** Suite-parameter that lets a suite force healing off for its scripts
	 *  while keeping the AI provider available for other uses. */
	public static final String SUITE_PARAMETER = "ats.healing";

	/** Lowest iteration cap given to the heal agent loop. */
	static final int MIN_HEAL_ITERATIONS = 12;

	/** True when healing is enabled for this script, the action kind is
	 *  supported and its failure is one the heal path can address. */
	public static boolean isApplicable(final ActionTestScript ts, final Action action) {
		if (!isEnabled(ts)) {
			return false;
		}
		if (!isSupportedAction(action)) {
			return false;
		}
		if (!isHealableError(action)) {
			return false;
		}
		return true;
	}

	/** Attempts to heal the failed action, within the budget of its top
	 *  script. Never throws: internal errors are reported as
	 *  {@link HealResult#FAILED}. */
	public static HealResult tryHeal(final ActionTestScript ts, final Action action) {
		if (!isEnabled(ts)) {
			return HealResult.SKIPPED_DISABLED;
		}
		if (!isSupportedAction(action)) {
			return HealResult.SKIPPED_UNSUPPORTED_ACTION;
		}
		if (!isHealableError(action)) {
			return HealResult.SKIPPED_UNSUPPORTED_ACTION;
		}
		// The budget key is the top script, falling back to the script itself. Every sub-script
		// called from the same top script draws on one shared budget, and computeIfAbsent creates
		// it at most once per key even when several threads heal at once.
		final HealingBudget budget = BUDGETS.computeIfAbsent(
				ts.getTopScript() == null ? ts : ts.getTopScript(),
				k -> new HealingBudget());
		// The budget is consumed before the agent runs. An attempt that fails or throws still
		// counts against the budget.
		if (!budget.tryConsume()) {
			AtsLogger.printLog("AI healing", "budget exhausted", "action skipped");
			return HealResult.SKIPPED_BUDGET_EXHAUSTED;
		}
		// Any exception from the agent round is turned into FAILED here, so a heal never aborts
		// the caller's action flow.
		try {
			return performAiRound(ts, action);
		} catch (final Exception e) {
			AtsLogger.printWarning("AI healing failed internally",
					e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
			return HealResult.FAILED;
		}
	}

	/** Logs the healing state, once per process. */
	public static void logStateIfNeeded() {
		logStateOnce(AtsSingleton.getInstance().getAts().getAiProviderManager());
	}

	/** True when the provider manager has healing enabled, whatever the suite says. */
	public static boolean isEnabled() {
		return isGloballyEnabled();
	}

	/** True when healing is enabled globally AND not suppressed by the suite
	 *  (parameter {@value #SUITE_PARAMETER} set to {@code false}). */
	public static boolean isEnabled(final ActionTestScript ts) {
		return isGloballyEnabled() && !isOffForSuite(ts);
	}

	/** True when the resolved top-script carries the {@value #SUITE_PARAMETER}
	 *  parameter set to {@code false}. Walks to the top so a sub-script
	 *  honours the suite's choice. */
	static boolean isOffForSuite(final ActionTestScript ts) {
		// A null script has no parameters, so the suite cannot switch healing off and the result
		// is false.
		final ActionTestScript top = ts == null ? null
				: (ts.getTopScript() == null ? ts : ts.getTopScript());
		final Map<String, String> parameters = top == null ? null : top.getTestParameters();
		// String.valueOf turns a missing parameter into the text "null", which never equals
		// "false". Only the exact value false, in any case and with surrounding spaces trimmed,
		// turns healing off.
		return parameters != null && "false".equalsIgnoreCase(
				String.valueOf(parameters.get(SUITE_PARAMETER)).trim());
	}

	private static boolean isGloballyEnabled() {
		final AiProviderManager mgr = AtsSingleton.getInstance().getAts().getAiProviderManager();
		// Each global check also tries the one-time state log, so the state is logged on the first
		// enable check even when logStateIfNeeded is never called.
		logStateOnce(mgr);
		return mgr != null && mgr.isHealingEnabled();
	}

	/** One-time log line describing the AI healing state.
	 *  Three distinct messages depending on what the user has configured:
	 *  <ul>
	 *    <li>{@code provider + healing="true"} → "enabled" with provider info</li>
	 *    <li>{@code provider but no healing="true"} → "disabled" with a hint
	 *        explaining that explicit opt-in is required</li>
	 *    <li>{@code no provider at all} → "disabled" without hint</li>
	 *  </ul> */
	private static void logStateOnce(final AiProviderManager mgr) {
		// compareAndSet lets exactly one caller win the race and log. Every later caller returns
		// here, even if the manager's configuration has changed since.
		if (!STATE_LOGGED.compareAndSet(false, true)) {
			return;
		}
		final boolean configured = mgr != null && mgr.isConfigured();
		final boolean enabled = mgr != null && mgr.isHealingEnabled();
		if (enabled) {
			final com.ats.driver.ai.AiProvider p = mgr.firstFor(com.ats.driver.ai.AiNeed.HEALING);
			AtsLogger.printLog("AI healing", "enabled",
					"provider=" + (p != null ? p.getName() : "?")
					+ " model=" + (p != null ? p.getReportedModel() : "?"));
		} else if (configured) {
			AtsLogger.printLog("AI healing", "disabled", "AI provider configured but healing=\"true\" not set on <aiproviders>");
		} else {
			AtsLogger.printLog("AI healing", "disabled", "no AI provider configured in .atsProjectProperties");
		}
	}

	/** Is this kind of action a heal-eligible target?
	 * Supports any action extending {@link com.ats.script.actions.ActionExecuteElement},
	 * {@link com.ats.script.actions.ActionAssertCount} only with the {@code =}
	 * operator and value {@code 1}, and {@link com.ats.script.actions.ActionSelect}
	 * only when its option is not the missing part. */
	static boolean isSupportedAction(final Action action) {
		if (!(action instanceof com.ats.script.actions.ActionExecuteElement)) {
			return false;
		}
		// ActionAssertCount falls under ActionExecuteElement (checked above), yet it is only
		// eligible as "= 1". Counting assertions such as "> 0" or "= 3" are left alone, because a
		// single healed selector cannot meet them.
		if (action instanceof com.ats.script.actions.ActionAssertCount count) {
			return expectsExactlyOne(count);
		}
		// A missing option is not a selector problem.
		if (action instanceof com.ats.script.actions.ActionSelect select && select.optionMissing()) {
			return false;
		}
		return true;
	}

	/** Did this action fail in a way the heal path can address?
	 * <ul>
	 *   <li>{@link com.ats.script.actions.ActionAssertCount} with
	 *       {@code code == -8} AND {@code data} a Number equal to 0:
	 *       the selector found no element at all.</li>
	 *   <li>Any other action with {@code code == -1}.</li>
	 * </ul> */
	static boolean isHealableError(final Action action) {
		if (action == null || action.getStatus() == null) {
			return false;
		}
		if (action instanceof com.ats.script.actions.ActionAssertCount) {
			// For a count assertion only code -8 with a found count of 0 qualifies. A count of 2
			// against an expected 1 is a different failure, and a new selector would not address
			// it. Data that is not a Number also disqualifies.
			return action.getStatus().getCode() == com.ats.executor.ActionStatus.ELEMENT_COUNT_FAIL
					&& action.getStatus().getData() instanceof Number n
					&& n.intValue() == 0;
		}
		// Every other supported action is healable only with status code -1. Any other code is
		// left to the normal failure path.
		return action.getStatus().getCode() == com.ats.executor.ActionStatus.OBJECT_NOT_FOUND;
	}

	/** Copy of a candidates payload in which every {@code ancestors} entry,
	 *  and the {@code parent} string, carrying a generated value is removed.
	 *  Anything that is not a list of maps is returned as is. */
	static Object withoutGeneratedAncestors(final Object candidates) {
		// Candidates come back from the page script as a list of maps. Any other shape, such as an
		// error string, is passed through untouched so the agent still sees it.
		if (!(candidates instanceof java.util.List<?> list)) {
			return candidates;
		}
		final java.util.List<Object> out = new java.util.ArrayList<>();
		for (final Object c : list) {
			if (!(c instanceof java.util.Map<?, ?> m)) {
				out.add(c);
				continue;
			}
			// The map is copied before being edited, so the page result passed in is not changed
			// by the filtering.
			final java.util.Map<Object, Object> copy = new java.util.LinkedHashMap<>(m);
			if (copy.get("ancestors") instanceof java.util.List<?> ancestors) {
				copy.put("ancestors", ancestors.stream()
						.filter(a -> !(a instanceof String s && hasGeneratedValue(s)))
						.toList());
			}
			// The parent is an ancestor too, rendered as a string.
			if (copy.get("parent") instanceof String p && hasGeneratedValue(p)) {
				// The key is kept with a null value rather than removed, so each candidate still
				// shows a parent field.
				copy.put("parent", null);
			}
			out.add(copy);
		}
		return out;
	}

	/** True when any {@code [attribute = value]} criterion of an ATS selector
	 *  carries a value flagged {@link com.ats.tools.selectors.SelectorStability.Verdict#GENERE}. */
	static boolean hasGeneratedValue(final String selector) {
		final java.util.Map<String, String> criteria = new java.util.LinkedHashMap<>();
		// A selector that cannot be parsed counts as not generated, so it is kept rather than
		// filtered out.
		if (parseTargetSelector(selector, criteria) == null) {
			return false;
		}
		return criteria.entrySet().stream().anyMatch(e ->
				com.ats.tools.selectors.SelectorStability.verdict(e.getKey(), e.getValue())
						== com.ats.tools.selectors.SelectorStability.Verdict.GENERE);
	}

	/** The text block describing what the team recorded about the element
	 *  this action targets, or {@code null} when nothing is recorded. */
	static String skillOf(final ActionTestScript ts, final Action action) {
		if (action == null || action.getStatus() == null) {
			return null;
		}
		// The status test name wins over the script's own name, so a skill is looked up under the
		// name recorded when the action ran.
		final String script = action.getStatus().getTestName() != null
				? action.getStatus().getTestName()
				: (ts == null ? null : ts.getTestName());
		final com.ats.executor.healing.ElementSkills.Skill skill =
				com.ats.executor.healing.ElementSkills.find(script, action.getStatus().getTestLine());
		return skill == null ? null : skillText(skill);
	}

	/** The skill, as the block given to the model. */
	static String skillText(final com.ats.executor.healing.ElementSkills.Skill skill) {
		return "\nWhat the team recorded about the element this action targets"
				+ " (project file ai-memory/elements.md, " + skill.saidBy() + ", " + skill.on() + "):"
				+ "\n  " + skill.element()
				+ "\n  (recorded while the selector was: " + skill.selector() + ")"
				+ "\nSeveral elements of the page may match the broken selector: choose the one this"
				+ " describes. It is a description written when an earlier heal was validated, not a"
				+ " selector to propose as is — search the page for it like any other candidate. If"
				+ " no element of the page fits it, the page has changed: judge as usual.\n";
	}

	/** One-line rendering of the element a proposal pinpoints, in ATS syntax
	 *  with the generated criteria omitted. {@code null} when the proposal
	 *  cannot be parsed or the page cannot describe the element. */
	static String describeElement(final Channel channel, final String proposedSelector) {
		try {
			// The proposal may carry an ancestor chain ("X -> Y"): the first
			// segment is the target, the second its ancestor.
			final String[] segments = proposedSelector.split("\\s*->\\s*");
			final java.util.Map<String, String> criteria = new java.util.LinkedHashMap<>();
			final String tag = parseTargetSelector(segments[0], criteria);
			if (tag == null) {
				return null;
			}
			// The ancestor, passed to the page as [tag, pairs] so twins under
			// different ancestors are told apart.
			com.google.gson.JsonElement parent = com.google.gson.JsonNull.INSTANCE;
			if (segments.length > 1) {
				final java.util.Map<String, String> parentCriteria = new java.util.LinkedHashMap<>();
				final String parentTag = parseTargetSelector(segments[1], parentCriteria);
				// An unparsable ancestor is ignored, and the element is then described as if no
				// ancestor had been given.
				if (parentTag != null) {
					final com.google.gson.JsonArray pair = new com.google.gson.JsonArray();
					pair.add(parentTag.toUpperCase(java.util.Locale.ROOT));
					pair.add(enCouples(parentCriteria));
					parent = pair;
				}
			}
			final String js = com.ats.tools.ResourceContent.getHealingMatchJavaScript()
					+ "\nresult = atsHealDescribe(atsHealFind("
					+ new com.google.gson.Gson().toJson(tag.toUpperCase(java.util.Locale.ROOT))
					+ ", " + enCouples(criteria) + ", " + parent + "));";
			final Object res = channel.executeScript(channel.newActionStatus(), js);
			// Any exception while running or parsing the script, including a missing field, leads
			// to null. The proposal is then registered without a description instead of failing
			// the heal.
			return res == null ? null : formatElement(
					com.google.gson.JsonParser.parseString(res.toString()).getAsJsonObject());
		} catch (final Exception e) {
			return null;
		}
	}

	/** Renders the descriptor returned by the page: tag, non-generated
	 *  attributes, text, then the non-generated ancestors. */
	static String formatElement(final com.google.gson.JsonObject describe) {
		final StringBuilder sb = new StringBuilder(describe.get("tag").getAsString().toUpperCase(java.util.Locale.ROOT));
		final java.util.List<String> criteria = new java.util.ArrayList<>();
		for (final com.google.gson.JsonElement a : describe.getAsJsonArray("attrs")) {
			final String k = a.getAsJsonArray().get(0).getAsString();
			final String v = a.getAsJsonArray().get(1).getAsString();
			// Attributes whose value is judged GENERE are left out, so the description only shows
			// values likely to survive a re-render.
			if (com.ats.tools.selectors.SelectorStability.verdict(k, v)
					!= com.ats.tools.selectors.SelectorStability.Verdict.GENERE) {
				criteria.add(k + " = " + v);
			}
		}
		final String text = describe.has("text") ? describe.get("text").getAsString() : "";
		// Empty text adds no "text =" criterion. If no attribute survives either, no bracket part
		// is written at all: just the tag.
		if (!text.isEmpty()) {
			criteria.add("text = " + text);
		}
		if (!criteria.isEmpty()) {
			sb.append(" [").append(String.join(", ", criteria)).append(']');
		}
		// Ancestors in the ATS syntax: "in DIV [data-testid = panel]" — this is
		// what tells two identical twins apart, where the target alone cannot.
		for (final com.google.gson.JsonElement a : describe.getAsJsonArray("ancestors")) {
			final com.google.gson.JsonArray t = a.getAsJsonArray();
			final String k = t.get(1).getAsString();
			final String v = t.get(2).getAsString();
			if (com.ats.tools.selectors.SelectorStability.verdict(k, v)
					!= com.ats.tools.selectors.SelectorStability.Verdict.GENERE) {
				sb.append(" in ").append(t.get(0).getAsString().toUpperCase(java.util.Locale.ROOT))
						.append(" [").append(k).append(" = ").append(v.trim()).append(']');
			}
		}
		return sb.toString();
	}

	/** The open class trap: a whole class string of three tokens or more and
	 *  no ancestor to tell things apart. It breaks silently at the next
	 *  restyle — possibly by pointing at a different element. */
	static boolean wholeClassWithoutParent(final java.util.Map<String, String> criteria, final String parent) {
		// Any non-blank ancestor counts as disambiguation, whatever it names.
		if (parent != null && !parent.isBlank()) {
			return false;
		}
		final String cls = criteria == null ? null : criteria.get("class");
		// The class string is split on whitespace after trimming. "btn btn-primary active" has 3
		// tokens and triggers the refusal, while "btn btn-primary" does not.
		return cls != null && cls.trim().split("\\s+").length >= 3;
	}

	/** True when the assertion expects exactly one element ("=", 1). */
	static boolean expectsExactlyOne(final com.ats.script.actions.ActionAssertCount count) {
		// Both the "=" operator and the value 1 are required. For example "=" with 2, or ">=" with
		// 1, returns false.
		return "=".equals(count.getOperator()) && count.getValue() == 1;
	}

	/** Runs the agent loop on the current channel, retries the original
	 *  action with the proposed element, and only reports
	 *  {@link HealResult#HEALED} when the retry passes. A failed retry puts
	 *  back the original element and failure status; a successful one
	 *  updates the status (code, duration) and the visual record of the
	 *  action so reports reflect the post-heal state. */
	private static HealResult performAiRound(final ActionTestScript ts,
			final Action action) {
		final java.util.List<AiProvider> providers = AtsSingleton.getInstance().getAts()
				.getAiProviderManager().providersFor(com.ats.driver.ai.AiNeed.HEALING);
		final Channel channel = AtsSingleton.getInstance().getCurrentChannel();
		// Only the providers listed for HEALING are used. With none, or with no live driver
		// engine, the action is skipped rather than failed, and no attempt is recorded.
		if (providers.isEmpty() || channel == null || channel.getDriverEngine() == null) {
			return HealResult.SKIPPED_NO_PROVIDER;
		}
		// Only actions that carry a searched element can be healed.
		if (!(action instanceof com.ats.script.actions.ActionExecuteElement elem)
				|| elem.getSearchElement() == null) {
			return HealResult.SKIPPED_UNSUPPORTED_ACTION;
		}
		final com.ats.element.SearchedElement searched = elem.getSearchElement();
		final String originalSelector = searched.getAtsLearningCode();
		// The first run's duration is read before the retry resets the status. It is later added
		// to the heal time.
		final long originalDuration = action.getStatus() != null
				? action.getStatus().endDuration() : 0L;
		final long healStartMs = System.currentTimeMillis();

		// Run the agent loop with fallback across providers: when a provider
		// throws a recoverable error, the next one is tried. An interrupted
		// thread or an unrecoverable provider error stops the search.
		AgentRunOutcome answered = null;
		AiProvider tried = providers.get(0);
		// Providers are tried in order. A successful runAgent ends the loop at the trailing break,
		// and a recoverable exception moves on to the next provider. "tried" ends as the last
		// provider reached, which is the one credited in the records.
		for (final AiProvider candidate : providers) {
			tried = candidate;
			try {
				answered = runAgent(candidate, channel, ts, action, searched, originalSelector);
			} catch (final Exception e) {
				AtsLogger.printWarning("AI healing: " + candidate.getLabel() + " failed", e.getMessage());
				// The interrupt flag is checked after the failure, so a cancelled run stops trying
				// the remaining providers instead of calling each one in turn.
				if (Thread.currentThread().isInterrupted()
						|| (e instanceof com.ats.driver.ai.AiProviderException ape && !ape.isRecoverable())) {
					break;
				}
				continue;
			}
			break;
		}
		final AiProvider provider = tried;
		if (answered == null) {
			recordFailure(provider, action, ts, originalSelector, null, HealFailureReason.AGENT_LOOP_THREW);
			return HealResult.FAILED;
		}
		final AgentRunOutcome outcome = answered;
		// A broken page returns before any attempt is recorded, so it never shows up among the
		// heal failures.
		if (outcome.pageBrokenReason() != null) {
			// Page is in a state where the search would not help (4xx,
			// stacktrace, unexpected login…). Already logged in runAgent.
			// Reported as a distinct outcome so reports can distinguish
			// "page broken" from a regular selector heal failure.
			return HealResult.SKIPPED_PAGE_BROKEN;
		}
		final String proposedSelector = outcome.proposal();
		if (proposedSelector == null || proposedSelector.isBlank()) {
			AtsLogger.printLog("AI healing", "no usable proposal from agent",
					"original: " + originalSelector);
			recordFailure(provider, action, ts, originalSelector, null,
					outcome.failureReason() != null
					? outcome.failureReason()
					: HealFailureReason.NO_PROPOSAL_SILENT);
			return HealResult.FAILED;
		}
		final SearchedElement healedElement;
		try {
			healedElement = parseSelectorProposal(proposedSelector, searched);
		} catch (final Exception e) {
			AtsLogger.printWarning("AI healing: could not parse proposal",
					proposedSelector + " — " + e.getMessage());
			recordFailure(provider, action, ts, originalSelector, proposedSelector,
					HealFailureReason.PARSE_FAILED);
			return HealResult.FAILED;
		}
		if (healedElement == null) {
			recordFailure(provider, action, ts, originalSelector, proposedSelector,
					HealFailureReason.PARSE_FAILED);
			return HealResult.FAILED;
		}

		AtsLogger.printLog("AI healing", "proposal received",
				originalSelector + " => " + proposedSelector,
				"retrying action...");

		// Retry the action with the new selector. If it passes, we keep
		// the success status AND update the visual record so reports
		// show the action as passed.
		final String actionTestName = elem.getStatus().getTestName() != null
				? elem.getStatus().getTestName()
				: ts.getTestName();
		// The status object, code, message and data are captured before setNoError clears them. A
		// failed retry can then put back the exact original failure.
		final com.ats.executor.ActionStatus originalStatus = elem.getStatus();
		final int originalCode = originalStatus.getCode();
		final String originalMessage = originalStatus.getMessage();
		final Object originalData = originalStatus.getData();

		// The new element and a clean status must be in place before execute, because the retry
		// runs through the action's normal path and reads both.
		elem.setSearchElement(healedElement);
		elem.getStatus().setNoError();
		try {
			// The retry is run with the value 1 as its last argument, using the test name and line
			// of the original status.
			elem.execute(ts, actionTestName, elem.getStatus().getTestLine(), 1);
		} catch (final Exception e) {
			AtsLogger.printWarning("AI healing: retry threw",
					e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
			elem.setSearchElement(searched);
			restoreFailure(elem, originalStatus, originalCode, originalMessage, originalData);
			recordFailure(provider, action, ts, originalSelector, proposedSelector,
					HealFailureReason.RETRY_THREW);
			return HealResult.FAILED;
		}
		AtsLogger.printLog("AI healing", "retry completed",
				"passed=" + elem.getStatus().isPassed(),
				"code=" + elem.getStatus().getCode(),
				"message=" + (elem.getStatus().getFailMessage() == null ? "(null)" : elem.getStatus().getFailMessage()));
		// A retry that completed but did not pass is handled like one that threw. The original
		// element and failure go back, so nothing from the heal attempt reaches the report.
		if (!elem.getStatus().isPassed()) {
			// Retry failed — restore the original element and failure so
			// report and stats keep operating on the canonical state.
			elem.setSearchElement(searched);
			restoreFailure(elem, originalStatus, originalCode, originalMessage, originalData);
			recordFailure(provider, action, ts, originalSelector, proposedSelector,
					HealFailureReason.RETRY_DID_NOT_PASS);
			return HealResult.FAILED;
		}

		// Retry passed — register the proposal so the user can review and
		// apply it later.
		final int line = elem.getStatus().getTestLine();
		// Strip the iteration suffix so iterations of the same script match.
		final String actionScript = actionTestName.replaceAll("\\-iter\\d*$", "");
		final HealProposal proposal = new HealProposal(
				action.getClass().getSimpleName(),
				originalSelector,
				proposedSelector,
				actionScript,
				null,
				line,
				provider.getName(),
				provider.getReportedModel(),
				Instant.now(),
				describeElement(channel, proposedSelector));
		// When the script runs in a named suite, the proposal goes only to that suite's slot.
		// Otherwise it goes to the global registry.
		final String suite = ts.getStatus() != null ? ts.getStatus().getSuiteName() : null;
		if (suite != null && !suite.isEmpty()) {
			HealProposalRegistry.registerForSuite(suite, proposal);
		} else {
			HealProposalRegistry.register(proposal);
		}
		// Mark the action as passed and propagate it to the visual record
		// that backs the report.
		elem.getStatus().setCode(1);
		// The duration covers both the failed first run and the heal: shift
		// the start back so the status reflects the total time spent.
		final long totalDuration = originalDuration + (System.currentTimeMillis() - healStartMs);
		final long now = System.currentTimeMillis();
		elem.getStatus().setStartedAt(now - totalDuration);
		elem.getStatus().setDuration(totalDuration);
		// A failure here only logs. The action stays HEALED even if the visual record keeps the
		// old values.
		try {
			channel.updateVisualAction(1, totalDuration);
		} catch (final Exception e) {
			AtsLogger.printWarning("AI healing: could not update visual record",
					e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
		}
		AtsLogger.printLog("AI healing succeeded",
				action.getClass().getSimpleName() + " at line " + line,
				originalSelector + " => " + proposedSelector,
				provider.getName() + "/" + provider.getReportedModel(),
				"total " + totalDuration + " ms (orig " + originalDuration
						+ " + heal " + (totalDuration - originalDuration) + ")");
		return HealResult.HEALED;
	}

	// ===================== Agent loop machinery =====================

	/** Regex for the ATS selector textual format produced by the agent's
	 *  proposal: {@code TAG [k=v, k2=v2]}. The bracket section is optional;
	 *  whitespace around tag and inside the brackets is tolerated. */
	private static final Pattern SELECTOR_PATTERN = Pattern.compile(
			"^\\s*([A-Za-z][A-Za-z0-9_-]*)\\s*(?:\\[(.*)\\])?\\s*$");

	/** Separator between the criteria of an ATS selector: only a comma
	 *  followed by something that looks like a criterion name and an
	 *  {@code =}, so commas inside a value are kept. */
	private static final Pattern SEPARATEUR_DE_CRITERES = Pattern.compile(
			",\\s*(?=[A-Za-z][A-Za-z0-9_-]*\\s*=)");

	/** System prompt of the heal agent loop. */
	private static final String SYSTEM_PROMPT =
			"You are an ATS test selector-fixer. A UI test action has just failed\n"
			+ "because the target element could not be located by its original\n"
			+ "selector. The page itself is fully loaded — the element is likely\n"
			+ "still there, just described with a stale/typo'd criterion.\n"
			+ "\n"
			+ "Your job: find the element the test author actually meant, then call\n"
			+ "propose_target_element with a CSS selector pointing to it. The\n"
			+ "deterministic suggester decides the final ATS selector — your only\n"
			+ "job is to POINT AT THE RIGHT ELEMENT.\n"
			+ "\n"
			+ "EVERYTHING YOU DECIDE MUST COME FROM THE OPEN PAGE. The task text\n"
			+ "quotes the surrounding script lines, but they are context, not\n"
			+ "evidence: they say what the test is trying to achieve, never what\n"
			+ "the page currently holds. Read the page, search it, confirm what\n"
			+ "you found — and only then propose.\n"
			+ "\n"
			+ "WORKFLOW (follow it in order, be efficient):\n"
			+ "  1. MANDATORY FIRST STEP: call get_candidates. It returns the\n"
			+ "     top-20 elements of the same tag as the broken selector,\n"
			+ "     pre-ranked by resemblance, each with its attributes and a\n"
			+ "     ready-to-use unique `css`. This is your candidate set.\n"
			+ "     Each carries `underOriginalParent`: true means it sits inside\n"
			+ "     the parent the original selector named — strong evidence, see\n"
			+ "     principle 3.\n"
			+ "     Each also carries `parent`: the nearest ancestor that names\n"
			+ "     itself, already written in ATS syntax. When several candidates\n"
			+ "     share the same attributes and only their label differs, THAT is\n"
			+ "     what tells them apart without depending on the language — read\n"
			+ "     it before you even think of using the text.\n"
			+ "     And each carries `ancestors`: its ancestors from the nearest up,\n"
			+ "     up to five, in ATS syntax — by name when they have one, by class\n"
			+ "     otherwise. When twins share the same named parent, the first\n"
			+ "     ancestor that differs between them is the one to pass as\n"
			+ "     'parent' to try_selector, then to propose_selector. No need to\n"
			+ "     walk the DOM with execute_js for that.\n"
			+ "  2. FIND THE BROKEN CRITERION BY SEARCHING, NOT BY GUESSING. Call\n"
			+ "     try_selector with the ORIGINAL criteria, then again with them\n"
			+ "     taken apart. It searches the live page exactly as the engine\n"
			+ "     will, and when nothing matches it tells you how many elements\n"
			+ "     each criterion retains ON ITS OWN. The criterion that retains\n"
			+ "     0 is the stale one; every other one is still valid and MUST BE\n"
			+ "     KEPT. This is the whole method — the answer is on the page, and\n"
			+ "     try_selector reads it out for you.\n"
			+ "       Original: BUTTON [data-testid = base-dropdown-toggle, text = Codexxxx]\n"
			+ "       try_selector {tag: BUTTON, criteria: {data-testid: base-dropdown-toggle}}\n"
			+ "         → engine matches: 1        the data-testid is intact\n"
			+ "       try_selector {tag: BUTTON, criteria: {text: Codexxxx}}\n"
			+ "         → engine matches: 0        the text is the stale part\n"
			+ "       The report also prints what the closest element really says\n"
			+ "       (\"the page says Code\"), so you now hold the fix, measured.\n"
			+ "  3. MANDATORY BEFORE PROPOSING: try_selector on the EXACT criteria\n"
			+ "     you are about to propose. It must say \"engine matches: 1\".\n"
			+ "     Never propose something you have not searched for — a proposal\n"
			+ "     that matches nothing costs the test the full search timeout and\n"
			+ "     is reported to the user as a failed heal.\n"
			+ "     AND, when the criterion that singles the element out is a label\n"
			+ "     (text, aria-label, placeholder, title): before proposing it, try\n"
			+ "     the combinations that owe nothing to the language — a second\n"
			+ "     identity attribute, then the element under a parent that names\n"
			+ "     itself, passing that ancestor in try_selector's own 'parent'\n"
			+ "     argument. get_candidates gives you the parents to try. Propose\n"
			+ "     the label only once you have SEEN those fail; a proposal built\n"
			+ "     on a label while a structural one exists is refused anyway, and\n"
			+ "     the refusal costs you a round trip.\n"
			+ "  4. Propose: propose_target_element with the candidate's `css`, or\n"
			+ "     propose_selector with the criteria you just confirmed — and,\n"
			+ "     when you confirmed them under an ancestor, that same ancestor\n"
			+ "     in propose_selector's 'parent' argument.\n"
			+ "  get_dom and execute_js are FORBIDDEN until get_candidates has\n"
			+ "  been called at least once. They exist only as a fallback for the\n"
			+ "  rare case where get_candidates' top-20 clearly does not contain\n"
			+ "  the element — never as your first move. Your first tool call\n"
			+ "  MUST be get_candidates.\n"
			+ "\n"
			+ "HEALING PROCEDURE — 7 principles:\n"
			+ "\n"
			+ "1. TAG IS INVARIANT. The element keeps its HTML tag. get_candidates\n"
			+ "   already restricts to the right tag — never look for another tag.\n"
			+ "\n"
			+ "2. THE PAGE DECIDES, THE SCRIPT ARBITRATES. Narrow the field on the\n"
			+ "   page first — candidates, then try_selector. Bring in the\n"
			+ "   surrounding script lines only to choose between elements that\n"
			+ "   ALREADY match: the actions that FOLLOW say where the click must\n"
			+ "   lead — a form, a title, an element count — and a candidate that\n"
			+ "   cannot lead there is wrong however much it resembles the broken\n"
			+ "   selector. Never let those lines invent a criterion you have not\n"
			+ "   searched for: they describe a page as it once was.\n"
			+ "   Judging resemblance: typos (\"Codesx\" vs \"Code\") and stale\n"
			+ "   attribute values are normal, look past them, and weigh text,\n"
			+ "   attributes and position together rather than one attribute.\n"
			+ "\n"
			+ "3. THE PARENT IS EVIDENCE UNTIL PROVEN STALE. A candidate with\n"
			+ "   `underOriginalParent: true` sits where the test author said the\n"
			+ "   element lives — prefer it, and prefer the ATS selector that keeps\n"
			+ "   that parent. Only when NO candidate is under the original parent\n"
			+ "   is that parent the stale part: then drop it and judge on the\n"
			+ "   target alone. Never keep a parent that matches nothing, and never\n"
			+ "   discard one that still matches.\n"
			+ "\n"
			+ "4. SMALLEST REPAIR, MINIMAL SELECTOR. Fix the broken criterion, do\n"
			+ "   not replace the selector. A criterion that still retains elements\n"
			+ "   is knowledge you already have — keep it. Dropping the whole\n"
			+ "   original and picking some other element that happens to be unique\n"
			+ "   is how a heal ends up clicking the wrong button.\n"
			+ "   Then keep it short: propose the SHORTEST selector that resolves\n"
			+ "   to exactly one element. If the target alone is unique, propose it\n"
			+ "   with no parent at all. Add a parent only when the target alone\n"
			+ "   matches several elements — and only as many as needed.\n"
			+ "\n"
			+ "   WHICH TERMINAL TOOL. propose_target_element hands the writing to\n"
			+ "   a deterministic suggester, which is the right move when ONE\n"
			+ "   attribute singles the element out. But it writes single-attribute\n"
			+ "   selectors first, so when the element needs TWO criteria — the\n"
			+ "   common case of a reused component, several buttons under the same\n"
			+ "   data-testid — say so yourself with propose_selector, giving the\n"
			+ "   criteria you confirmed with try_selector, and the ancestor in its\n"
			+ "   'parent' argument when that is what tells the twins apart. Never\n"
			+ "   accept a five-token class string as the price of not writing two\n"
			+ "   criteria.\n"
			+ "\n"
			+ "5. A LABEL ONLY WHEN NOTHING ELSE ISOLATES — and you must have\n"
			+ "   LOOKED. text, aria-label, placeholder and title are words written\n"
			+ "   for a human: they change with the interface language and with any\n"
			+ "   rewording. Before putting one in a proposal you must have tried,\n"
			+ "   with try_selector, every combination that does not depend on\n"
			+ "   words:\n"
			+ "     a. one identity attribute alone — data-testid, id, name, type;\n"
			+ "     b. two identity attributes together;\n"
			+ "     c. an identity attribute plus a parent that names itself.\n"
			+ "   Only when none of those isolates the element does a label become\n"
			+ "   the right answer — and then it must SIT BESIDE a stable attribute,\n"
			+ "   never stand alone: the attribute carries the identity, the label\n"
			+ "   only says WHICH of several twins.\n"
			+ "   This is checked, not merely advised: a proposal carrying a label\n"
			+ "   is refused when the page offers a selector that does not need one,\n"
			+ "   and the refusal names it.\n"
			+ "   Ranking of what carries the identity:\n"
			+ "   data-testid > stable id > name/role > parent chain > semantic\n"
			+ "   class > label > nth-of-type (last resort). A full class string is\n"
			+ "   the weakest of all: the engine compares it ENTIRE and character\n"
			+ "   for character, so one state class added on hover, one token\n"
			+ "   renamed by a design system bump, and the selector finds nothing\n"
			+ "   ever again — and worse, after a restyle it may silently point at\n"
			+ "   a DIFFERENT element.\n"
			+ "\n"
			+ "6. REJECT VOLATILE VALUES. Whatever you pick runs on the NEXT\n"
			+ "   execution — it must survive a re-render. Reject auto-generated\n"
			+ "   values: id ending in '-'+digits ('btn-45'), hex/UUID chunks,\n"
			+ "   CSS-in-JS classes ('css-1abc2def', '_foo_xyz123', 'sc-abc12'),\n"
			+ "   framework artefacts ('ng-tns-c123', 'ember-1234'). The `css`\n"
			+ "   returned by get_candidates is fine as an anchor even if volatile\n"
			+ "   — the suggester re-derives a stable selector from the element.\n"
			+ "\n"
			+ "7. OPTIMISTIC, NOT RECKLESS. If a candidate matches the intent and\n"
			+ "   is unique, propose it and move on — no over-caution. But a\n"
			+ "   candidate that merely resembles the broken selector while leading\n"
			+ "   somewhere else is worse than no fix at all: the click succeeds,\n"
			+ "   the heal is reported as a success, and the test fails two actions\n"
			+ "   later far from its cause. Call no_fix when nothing serves the\n"
			+ "   intent (element truly removed).\n"
			+ "\n"
			+ "HOW THE ENGINE COMPARES — this is what try_selector applies, and\n"
			+ "what will run at retry:\n"
			+ "  - Every criterion is compared with STRICT EQUALITY on the WHOLE\n"
			+ "    value. Never a substring, never case-insensitive.\n"
			+ "  - So [class = btn-confirm] does NOT match class=\"btn btn-confirm\".\n"
			+ "    Give the complete class attribute, or use another criterion.\n"
			+ "  - text is the element's full textContent, trimmed. A partial\n"
			+ "    label never matches, and the text of the children counts too.\n"
			+ "\n"
			+ "On validation failure:\n"
			+ "  - \"engine matches: 0\" → read the breakdown: the criterion showing\n"
			+ "    0 alone is the one to fix or drop, the others are confirmed.\n"
			+ "  - \"N elements match\" → not discriminant enough; add ONE criterion,\n"
			+ "    or a candidate `css` that already resolves to one element.\n"
			+ "\n"
			+ "Budget: 10 iterations max. Normally: get_candidates → try_selector\n"
			+ "to locate the stale criterion → try_selector to confirm the fix →\n"
			+ "propose. Three cheap round-trips beat one wrong proposal.\n";

	/** Convierte el cuerpo de un selector ATS en sus criterios, conservando las
	 *  comas de los valores. */
	private static List<String[]> criteresDuCorps(final String body) {
		final List<String[]> criteres = new ArrayList<>();
		if (body == null || body.isBlank()) {
			return criteres;
		}
		// The split happens only at a comma followed by a name and "=". So "text = Save, close, id
		// = x" gives two criteria, and the first keeps the value "Save, close". A piece with no
		// "=", or with "=" as its first character, is dropped without an error.
		for (final String morceau : SEPARATEUR_DE_CRITERES.split(body)) {
			final int egal = morceau.indexOf('=');
			// egal >= 1 requires at least one character before "=". A piece such as "=foo" is
			// skipped, while "x=" keeps an empty value.
			if (egal >= 1) {
				final String nom = morceau.substring(0, egal).trim();
				final String valeur = morceau.substring(egal + 1).trim();
				if (!nom.isBlank()) {
					criteres.add(new String[] { nom, valeur });
				}
			}
		}
		return criteres;
	}

	/** Parse the agent's proposal into a {@link SearchedElement} chain.
	 *  Accepts a chain joined by {@code " -> "}, target first, then its
	 *  ancestors. The index of the target is reused from the original
	 *  SearchedElement; ancestors take the first match. The shadow-root
	 *  flag of the original is kept on the target. */
	static SearchedElement parseSelectorProposal(final String proposal, final SearchedElement original) {
		if (proposal == null) {
			return null;
		}
		final String[] segments = proposal.split("\\s*->\\s*");
		if (segments.length == 0) {
			return null;
		}
		SearchedElement built = null;
		final boolean shadow = original != null && original.isShadowRoot();
		// The chain is built from the last segment (the outermost ancestor) back to the first,
		// because each SearchedElement takes its already-built parent. For "A -> B -> C", C is
		// built with no parent, then B under C, then A under B. A is returned.
		for (int i = segments.length - 1; i >= 0; i--) {
			final Matcher m = SELECTOR_PATTERN.matcher(segments[i].trim());
			// One malformed segment anywhere in the chain rejects the whole proposal, rather than
			// dropping the bad ancestor.
			if (!m.matches()) {
				return null;
			}
			final String tag = m.group(1);
			final String body = m.group(2);
			final java.util.List<CalculatedProperty> criteria = new java.util.ArrayList<>();
			for (final String[] critere : criteresDuCorps(body)) {
				criteria.add(new CalculatedProperty(critere[0], critere[1]));
			}
			// Reuse the original index on the target to preserve the
			// disambiguation the user had set up. Ancestors are anchors
			// — first match is fine.
			CalculatedValue index = (i == 0 && original != null) ? original.getIndex() : null;
			if (index == null) {
				index = new CalculatedValue(0);
			}
			built = new SearchedElement(
					built,
					index,
					(i == 0) && shadow,
					tag,
					criteria.toArray(new CalculatedProperty[0]));
		}
		return built;
	}

	private static AgentRunOutcome runAgent(final AiProvider provider,
			final Channel channel,
			final ActionTestScript ts,
			final Action action,
			final SearchedElement searched,
			final String originalSelector) throws Exception {
		// Floor the heal loop's iteration cap at 12; a provider configured
		// with more iterations keeps its own value.
		int maxIter = MIN_HEAL_ITERATIONS;
		if (provider instanceof com.ats.driver.ai.AbstractAiProvider ap) {
			// The cap is raised to at least 12 but never lowered. A provider set to 30 keeps 30.
			// Providers that are not AbstractAiProvider always get 12.
			maxIter = Math.max(ap.getMaxIterations(), MIN_HEAL_ITERATIONS);
		}
		final AiAgentLoop loop = new AiAgentLoop(provider, maxIter, com.ats.driver.ai.AiPurpose.HEAL);
		final AtomicReference<String> proposal = new AtomicReference<>(null);
		final AtomicReference<String> noFixReason = new AtomicReference<>(null);
		// Each refusal (label, whole class string) is given at most once: a
		// proposal repeated after it is accepted.
		final AtomicBoolean libelleDejaConteste = new AtomicBoolean(false);
		final AtomicBoolean classAlreadyContested = new AtomicBoolean(false);
		// When the agent reports the page itself is broken (4xx, stacktrace,
		// unexpected login…), we capture the reason.
		final AtomicReference<String> pageBrokenReason = new AtomicReference<>(null);

		// Shared base tools.
		AgentTools.registerGetDom(loop, channel, 20000, null);
		// Recent actions are taken from the top script, not from the failing sub-script.
		AgentTools.registerRecentActions(loop, ts.getTopScript(), 10, null);
		AgentTools.registerGetHar(loop, channel, 50, null);

		// ---- Pre-filtered candidates: the main search tool ----
		// Returns the top-20 elements of the same tag as the original
		// selector, ranked by resemblance to its criteria.
		loop.registerTool(
				"get_candidates",
				"Returns the top-20 DOM elements of the same tag as the broken selector, "
				+ "ranked by resemblance to the original criteria, each with its discriminant "
				+ "attributes and a unique CSS selector. PREFER this over get_dom — it is "
				+ "the pre-filtered candidate set you should choose from.",
				"{\"type\":\"object\",\"properties\":{}}",
				input -> {
					try {
						final java.util.Map<String, String> criteria = new java.util.LinkedHashMap<>();
						final String tag = parseTargetSelector(originalSelector, criteria);
						if (tag == null) {
							return "error: could not parse original selector";
						}
						// Candidates are ranked against the original selector and its recorded
						// parent. The tool takes no input, so the agent cannot change what is
						// ranked.
						final String script = buildCandidatesScript(tag, criteria, searched.getParent());
						final Object res = channel.executeScript(channel.newActionStatus(), script);
						if (res == null) {
							return "null";
						}
						final String s = withoutGeneratedAncestors(res).toString();
						// Example: a 20000-character result is cut to its first 14000 characters
						// plus a truncation marker, which bounds the size of a single tool reply.
						return s.length() > 14000
								? s.substring(0, 14000) + "\n... [truncated]" : s;
					} catch (final Exception e) {
						return "error: " + e.getMessage();
					}
				});

		// ---- Fallback exploratory tool ----
		loop.registerTool(
				"execute_js",
				"Execute JavaScript in the page and return the result (truncated to 5000 chars). "
				+ "CRITICAL: assign your answer to a top-level variable named `result`. "
				+ "Do NOT use `return` at top level — it hangs. "
				+ "Example that works: result = Array.from(document.querySelectorAll('button')).map(b => "
				+ "({text: b.textContent.trim(), id: b.id, testid: b.dataset.testid}));. "
				+ "Return only what you need — compact strings, short arrays. "
				+ "Avoid returning full HTML.",
				"{\"type\":\"object\",\"properties\":{\"script\":{\"type\":\"string\","
				+ "\"description\":\"JavaScript code that assigns its answer to a top-level `result` variable\"}},"
				+ "\"required\":[\"script\"]}",
				input -> {
					try {
						final com.google.gson.JsonObject obj = com.google.gson.JsonParser.parseString(input).getAsJsonObject();
						// Several alternative key names are accepted for the script, and "script"
						// wins when more than one is present. A missing key returns an error
						// string rather than throwing.
						final String script = obj.has("script") ? obj.get("script").getAsString()
								: obj.has("code") ? obj.get("code").getAsString()
								: obj.has("js_code") ? obj.get("js_code").getAsString()
								: obj.has("javascript") ? obj.get("javascript").getAsString()
								: obj.has("expression") ? obj.get("expression").getAsString()
								: null;
						if (script == null) {
							return "js error: missing 'script' parameter";
						}
						String wrapped = script;
						// Code that never mentions "result" is wrapped in a function whose return
						// value is assigned to result. A bare "return x" then still produces an
						// answer. Code that does mention result runs as given.
						if (!wrapped.contains("result")) {
							wrapped = "result = (function(){ " + wrapped + " \n})();";
						}
						final Object res = channel.executeScript(channel.newActionStatus(), wrapped);
						if (res == null) {
							return "null";
						}
						final String s = res.toString();
						// Replies are capped at 5000 characters, as the tool description promises
						// the model.
						return s.length() > 5000 ? s.substring(0, 5000) + "\n... [truncated]" : s;
					} catch (final Exception e) {
						return "js error: " + e.getMessage();
					}
				});

		// ---- Shared selector search ----
		// The same semantics the engine applies at retry (strict equality on
		// the whole value), plus the measurement that makes it possible to
		// locate the stale criterion: when nothing matches, how many elements
		// does each criterion retain on its own?
		loop.registerTool(
				"try_selector",
				"Search the live page with an ATS selector, exactly as the engine "
				+ "would, and get the result BEFORE proposing anything. Pass 'tag' "
				+ "and 'criteria' — the same shape as propose_selector. Returns "
				+ "how many elements the engine finds; when it finds none, it also "
				+ "reports how many elements each criterion retains ON ITS OWN and "
				+ "what the closest element actually carries. That is how you "
				+ "locate the stale criterion: the one that retains 0 elements "
				+ "alone is the broken one, every other one is still valid and "
				+ "must be kept. To try a selector that names an ancestor, pass "
				+ "'parent' in ATS syntax (e.g. \"DIV [data-testid = code-dropdown]\") "
				+ "— do NOT put 'parent' inside 'criteria', it is not an attribute. "
				+ "Call this as often as you need — it is cheap, it changes nothing "
				+ "on the page, and it is the only way to know.",
				"{\"type\":\"object\",\"properties\":{"
				+ "\"tag\":{\"type\":\"string\",\"description\":\"Uppercase HTML tag\"},"
				+ "\"criteria\":{\"type\":\"object\",\"description\":\"Key/value pairs to try\"},"
				+ "\"parent\":{\"type\":\"string\",\"description\":\"Optional ancestor, "
				+ "ATS syntax: TAG [k = v]\"}"
				+ "},\"required\":[\"tag\"]}",
				input -> {
					try {
						final com.google.gson.JsonObject obj = com.google.gson.JsonParser
								.parseString(input).getAsJsonObject();
						if (!obj.has("tag")) {
							return "error: missing 'tag' parameter";
						}
						final String tag = obj.get("tag").getAsString().trim();
						final java.util.Map<String, String> crit = new java.util.LinkedHashMap<>();
						if (obj.has("criteria") && obj.get("criteria").isJsonObject()) {
							for (final var e : obj.getAsJsonObject("criteria").entrySet()) {
								// getAsString on a non-primitive value (a nested object or an
								// array) throws. The error is reported to the agent as a tool
								// error string.
								crit.put(e.getKey(), e.getValue().getAsString());
							}
						}
						// A 'parent' nested in the criteria is not an attribute: it is
						// used as the ancestor when none is given in 'parent'.
						String parent = obj.has("parent") && !obj.get("parent").isJsonNull()
								? obj.get("parent").getAsString().trim() : null;
						// A "parent" key placed in the criteria is always removed from them, so it
						// is never searched as an attribute. It is only used when no top-level
						// parent was given.
						final String egare = crit.remove("parent");
						if (parent == null) {
							parent = egare;
						}
						return chercherSurLaPage(channel, tag, crit, parent).rapport();
					} catch (final Exception e) {
						return "error: " + e.getMessage();
					}
				});

		// ---- Primary proposal terminal tool ----
		// Agent provides a CSS selector pointing to an element on the live
		// page; the system itself derives a stable ATS selector via the
		// deterministic SelectorSuggester.
		loop.registerTool(
				"propose_target_element",
				"PREFERRED terminal tool. Pass 'css_selector' — any CSS selector that "
				+ "resolves to EXACTLY ONE element on the current page. Use anything "
				+ "that works as an anchor (even a long querySelector string with "
				+ "nth-of-type, etc.) — stability is NOT your concern at this step. "
				+ "The system then chooses the most stable ATS-syntax selector for that "
				+ "element by evaluating its attributes. If the css_selector resolves to "
				+ "0 or >1 elements, the call is rejected and you retry with a "
				+ "tighter selector. If the resolved element has only volatile "
				+ "attributes (auto-generated ids, framework class hashes, etc.), "
				+ "the call is rejected with that reason — try a different element "
				+ "or fall back to no_fix.",
				"{\"type\":\"object\",\"properties\":{"
				+ "\"css_selector\":{\"type\":\"string\","
				+ "\"description\":\"CSS selector matching exactly one element on the live page\"}"
				+ "},\"required\":[\"css_selector\"]}",
				input -> {
					try {
						final com.google.gson.JsonObject obj = com.google.gson.JsonParser
								.parseString(input).getAsJsonObject();
						final String css = obj.has("css_selector")
								? obj.get("css_selector").getAsString().trim()
								: obj.has("selector") ? obj.get("selector").getAsString().trim()
								: null;
						if (css == null) {
							return "error: missing 'css_selector' parameter";
						}
						// Resolve the driver from the channel; fall back to a
						// clear error if unavailable.
						org.openqa.selenium.WebDriver driver = null;
						if (channel != null && channel.getDriverEngine() != null) {
							driver = channel.getDriverEngine().getAtsRemoteDriver();
						}
						if (driver == null) {
							return "error: no live web driver available — propose_target_element "
									+ "requires a browser channel.";
						}
						final java.util.Optional<org.openqa.selenium.WebElement> resolved =
								com.ats.tools.selectors.SelectorSuggester.resolveUnique(driver, css);
						// resolveUnique returning nothing covers both zero and several matches.
						// The extra count tells the agent which case it hit. A failing count (-1)
						// is reported as zero matches.
						if (resolved.isEmpty()) {
							// Differentiate 0 vs >1 matches by counting.
							int n;
							try {
								n = driver.findElements(org.openqa.selenium.By.cssSelector(css)).size();
							} catch (final Exception ex) {
								n = -1;
							}
							if (n <= 0) {
								return "REJECTED: css_selector matches 0 elements. Retry with a "
										+ "selector that anchors the right element.";
							}
							return "REJECTED: css_selector matches " + n + " elements. Tighten it "
									+ "to exactly 1 (use nth-of-type, parent context, attribute filters).";
						}
						final java.util.Optional<String> suggestion =
								com.ats.tools.selectors.SelectorSuggester.suggest(driver, resolved.get());
						if (suggestion.isEmpty()) {
							return "REJECTED: the resolved element has only volatile attributes "
									+ "(auto-generated id/class/name, no stable text or data-testid). "
									+ "Either anchor a different element with a clearer purpose, or "
									+ "call no_fix if no plausible target exists.";
						}
						// The derived ATS selector is measured the way the engine
						// will read it before being accepted.
						final java.util.Map<String, String> deriveCrit = new java.util.LinkedHashMap<>();
						final String deriveTag = parseTargetSelector(suggestion.get(), deriveCrit);
						// If the suggester's output cannot be parsed, the engine check is skipped
						// and the suggestion is accepted as it is.
						if (deriveTag != null) {
							final Essai epreuve = chercherSurLaPage(channel, deriveTag, deriveCrit);
							// A count of -1 (evaluation error) is not 0, so an error in the check
							// does not reject the derived selector.
							if (epreuve.compte() == 0) {
								return "REJECTED: the ATS selector derived from this element ("
										+ suggestion.get() + ") finds nothing when searched the way the "
										+ "engine searches. Anchor a different element, or use "
										+ "propose_selector with criteria you checked yourself via try_selector.\n"
										+ epreuve.rapport();
							}
							// The same hidden-element refusal applies to both proposal tools, so a
							// type, click or select action never heals onto an invisible element.
							final String refus = refusCache(action, epreuve, suggestion.get());
							if (refus != null) {
								return refus;
							}
						}
						// Accepting overwrites any earlier proposal, so the last accepted proposal
						// in the loop is the one returned.
						proposal.set(suggestion.get());
						return "ACCEPTED: stable ATS selector derived: " + suggestion.get();
					} catch (final Exception e) {
						return "error: " + e.getMessage();
					}
				},
				true);

		// ---- Terminal proposal tool (manual ATS selector composition) ----
		loop.registerTool(
				"propose_selector",
				"Terminal tool. Pass your proposal as 'tag' (uppercase HTML tag) and "
				+ "'criteria' (object of key/value pairs). The tool validates against "
				+ "the live DOM: it accepts only proposals matching EXACTLY ONE element. "
				+ "If the response says 'too many matches' or 'no match', retry with "
				+ "FEWER or DIFFERENT criteria. Use the MINIMUM number of criteria "
				+ "needed — every extra criterion is a chance to fail. Allowed keys: "
				+ "id, class, name, text, placeholder, aria-label, data-testid, href, type. "
				+ "Avoid 'class' unless nothing else uniquely identifies the element. "
				+ "When the element is told apart by an ancestor, pass it in 'parent' in "
				+ "ATS syntax (e.g. \"DIV [data-testid = code-dropdown]\"), exactly as you "
				+ "tried it with try_selector — never inside 'criteria'.",
				"{\"type\":\"object\",\"properties\":{"
				+ "\"tag\":{\"type\":\"string\",\"description\":\"Uppercase HTML tag\"},"
				+ "\"criteria\":{\"type\":\"object\",\"description\":\"Key/value pairs narrowing the element\"},"
				+ "\"parent\":{\"type\":\"string\",\"description\":\"Optional ancestor, "
				+ "ATS syntax: TAG [k = v]\"}"
				+ "},\"required\":[\"tag\"]}",
				input -> {
					try {
						final com.google.gson.JsonObject obj = com.google.gson.JsonParser
								.parseString(input).getAsJsonObject();
						final String tag = obj.get("tag").getAsString().trim();
						final java.util.Map<String, String> crit = new java.util.LinkedHashMap<>();
						if (obj.has("criteria") && obj.get("criteria").isJsonObject()) {
							for (final var e : obj.getAsJsonObject("criteria").entrySet()) {
								crit.put(e.getKey(), e.getValue().getAsString());
							}
						}
						// A 'parent' put inside 'criteria' is taken as the ancestor
						// when no non-empty 'parent' argument is given.
						String parent = obj.has("parent") && !obj.get("parent").isJsonNull()
								? obj.get("parent").getAsString().trim() : null;
						final String misplaced = crit.remove("parent");
						// An empty top-level parent also gives way to one found in the criteria,
						// and an empty result from either source becomes no parent.
						if (parent == null || parent.isEmpty()) {
							parent = misplaced;
						}
						if (parent != null && parent.isEmpty()) {
							parent = null;
						}
						final StringBuilder sb = new StringBuilder(tag);
						if (!crit.isEmpty()) {
							sb.append(" [");
							boolean first = true;
							for (final java.util.Map.Entry<String, String> e : crit.entrySet()) {
								if (!first) {
									sb.append(", ");
								}
								first = false;
								// Criteria are joined as "k=v" with no spaces. SELECTOR_PATTERN
								// and the criteria splitter accept this form when the proposal is
								// parsed back. The parent is appended after " -> ", in the chain
								// form parseSelectorProposal expects.
								sb.append(e.getKey()).append('=').append(e.getValue());
							}
							sb.append(']');
						}
						if (parent != null) {
							sb.append(" -> ").append(parent);
						}
						final String selectorString = sb.toString();
						final Essai essai = chercherSurLaPage(channel, tag, crit, parent);
						// The hidden check comes before the count branches. A unique but hidden
						// element is refused even though the count is 1.
						final String refus = refusCache(action, essai, selectorString);
						if (refus != null) {
							return refus;
						}
						if (essai.compte() == 1) {
							// A verbatim class string without an ancestor is refused
							// once: the engine compares it character for character,
							// so one class added or renamed breaks the selector.
							if (wholeClassWithoutParent(crit, parent) && !classAlreadyContested.get()) {
								classAlreadyContested.set(true);
								return "REJECTED: this proposal relies on the whole class string of the "
										+ "element (" + crit.get("class") + "). The engine compares it "
										+ "character for character: one class added or renamed by a "
										+ "restyle, and the selector finds nothing. Look at this "
										+ "candidate's `ancestors` in get_candidates: when one of them tells it apart from "
										+ "its twins, try_selector the target's identity criteria with that ancestor in "
										+ "'parent', then propose_selector the same way. If none does, propose this again "
										+ "and it will be accepted.";
							}
							// A label changes with the interface language and with any
							// rewording: when the page offers a selector without one,
							// the proposal is refused once and that selector is named.
							final boolean traduit = crit.keySet().stream()
									.anyMatch(com.ats.tools.selectors.SelectorSuggester::critereTraduit);
							// When no word-free alternative exists, the flag is still set. A later
							// label proposal is then accepted without asking the page again.
							if (traduit && !libelleDejaConteste.get()) {
								final String mieux = alternativeSansLibelle(channel, tag, crit, parent);
								if (mieux != null) {
									libelleDejaConteste.set(true);
									// An alternative with an ancestor chain must be proposed
									// with the ancestor in 'parent', not in the criteria.
									final boolean chaineParente = mieux.contains("->");
									return "REJECTED: this proposal relies on " + selectorString
											+ ", whose value is displayed text — it changes with the "
											+ "interface language and with any rewording. "
											+ "The page offers a selector that does not depend on words: "
											+ mieux + "\n"
											+ (chaineParente
											? "That one names a parent: check it with try_selector, then "
													+ "propose_selector with the target's criteria and the "
													+ "ancestor in its own 'parent' argument, never inside "
													+ "'criteria'."
											: "Check it with try_selector, then propose_selector with "
													+ "exactly those criteria.")
											+ "\nIf you have a concrete reason to keep the label anyway, "
											+ "propose again and it will be accepted.";
								}
								// Nothing without words reaches this element: the label
								// is the only way, so it is not refused again.
								libelleDejaConteste.set(true);
								AtsLogger.printLog("AI healing", "label kept: no language-independent"
										+ " selector isolates this element", selectorString);
							}
							proposal.set(selectorString);
							return "ACCEPTED: the engine finds exactly 1 element. Proposal recorded.";
						}
						if (essai.compte() == 0) {
							return "REJECTED: the engine finds no element for " + selectorString
									+ ". Read the breakdown below — a criterion that retains 0 "
									+ "elements alone is the one to fix or drop; keep the others.\n"
									+ essai.rapport();
						}
						return "REJECTED: " + essai.compte() + " elements match " + selectorString
								+ ". Add ONE discriminating criterion.\n" + essai.rapport();
					} catch (final Exception e) {
						return "error: " + e.getMessage();
					}
				},
				true);

		// ---- Terminal "no fix" tool ----
		loop.registerTool(
				"no_fix",
				"Call this only as a last resort if the DOM truly contains no plausible "
				+ "candidate. 'reason' explains briefly why (feature removed, page replaced, etc.).",
				"{\"type\":\"object\",\"properties\":{\"reason\":{\"type\":\"string\"}},\"required\":[\"reason\"]}",
				input -> {
					try {
						final com.google.gson.JsonObject obj = com.google.gson.JsonParser.parseString(input).getAsJsonObject();
						// A reason only records no_fix. The loop stopping on it comes from the
						// terminal flag. Any later proposal accepted in the same run still takes
						// precedence in the outcome.
						noFixReason.set(obj.has("reason") ? obj.get("reason").getAsString() : "unspecified");
						return "noted";
					} catch (final Exception e) {
						return "error: " + e.getMessage();
					}
				},
				true);

		// ---- Terminal "page is broken" tool ----
		loop.registerTool(
				"report_page_broken",
				"Call this when the current page is in a broken state and no element "
				+ "search would help: HTTP 4xx/5xx response, blank page, server stacktrace "
				+ "exposed, unexpected redirect to a login/error page, app-level error UI "
				+ "('Something went wrong', 'Service unavailable', etc.). 'reason' explains "
				+ "what you observed. Use this BEFORE searching for the element when the "
				+ "page state makes searching pointless — saves tokens and gives the user "
				+ "a clearer diagnostic.",
				"{\"type\":\"object\",\"properties\":{\"reason\":{\"type\":\"string\"}},\"required\":[\"reason\"]}",
				input -> {
					try {
						final com.google.gson.JsonObject obj = com.google.gson.JsonParser.parseString(input).getAsJsonObject();
						final String reason = obj.has("reason") ? obj.get("reason").getAsString() : "unspecified";
						// Refuse the call when the agent's own reason describes a
						// normal page, and tell it to search for the element instead.
						final String low = reason.toLowerCase();
						final boolean selfContradictory =
								low.contains("normal working state") || low.contains("normal state")
								|| low.contains("appears to be working") || low.contains("appears to be functional")
								|| low.contains("appears normal") || low.contains("loaded successfully")
								|| (low.contains("page is fine") && !low.contains("not fine"))
								|| (low.contains("no obvious") && low.contains("error"))
								|| (low.contains("looks normal") && !low.contains("doesn"));
						if (selfContradictory) {
							return "REJECTED: your reason itself says the page is in a normal state. "
									+ "report_page_broken is for HTTP 4xx/5xx, blank page, server "
									+ "stacktrace, or app-level 'something went wrong' UI ONLY. If "
									+ "the page looks normal, the action failure is a stale "
									+ "selector — call get_dom and execute_js to find the right "
									+ "element, then call propose_target_element.";
						}
						pageBrokenReason.set(reason);
						return "noted";
					} catch (final Exception e) {
						return "error: " + e.getMessage();
					}
				},
				true);

		// Optional screenshot — used two ways:
		// 1. if the provider supports images with tools, the image goes into
		//    the agent's first user message;
		// 2. otherwise, if it supports vision, a one-shot vision call gives a
		//    text narration that is fed to the agent as context.
		byte[] screenshotBytes = null;
		try {
			screenshotBytes = channel.getPageScreenShot();
		} catch (final Exception ignored) {
			// screenshot is best-effort
		}
		String visualDescription = null;
		// The vision pre-pass runs only for providers that can see images but cannot take them in
		// tool calls. Providers that take images in tool calls get the screenshot attached
		// directly below.
		if (screenshotBytes != null && provider.supportsVision() && !provider.supportsToolsWithImages()) {
			try {
				final String screenshotB64 = provider.encodeScreenshot(screenshotBytes);
				final String visionPrompt = "You are describing a screenshot of a page where "
						+ "the ATS test action just failed. The failing selector was: "
						+ originalSelector + ". Describe the visible interactive elements "
						+ "(buttons, links, inputs, form fields, dialogs, menus) with their "
						+ "exact visible text/labels and approximate location. Highlight any "
						+ "element that could plausibly be the intended target of the failing "
						+ "action. If the page is in an error or loading state, say so. Plain "
						+ "prose, no markdown, no code fences, ≤ 300 words.";
				String pageUrl = null;
				try { pageUrl = channel.getUrl(); } catch (final Exception ignored) { }
				final AiRequestResult visionResult = provider.sendRequest(visionPrompt,
						screenshotB64, null, null, null, pageUrl);
				// The vision call's usage is recorded under the HEAL purpose, like the agent
				// loop's own usage.
				AtsSingleton.getInstance().getAts().getAiProviderManager()
						.recordUsage(provider, com.ats.driver.ai.AiPurpose.HEAL, visionResult.usage());
				visualDescription = visionResult.text();
				if (visualDescription != null) {
					visualDescription = visualDescription.trim();
				}
			} catch (final Exception ignored) {
				// Vision pre-pass is best-effort: if anything fails we just
				// run the agent without the visual narration.
			}
		}

		// Initial user message: the heal-specific context.
		final PageContext.PageFacts facts =
				PageContext.capture(channel.getDriverEngine().getAtsRemoteDriver());
		final StringBuilder taskText = new StringBuilder();
		taskText.append("Failing ATS action: ").append(action.getClass().getSimpleName()).append("\n");
		// An assertion that expects exactly one element: say so, a selector
		// matching several elements would fail the retry.
		if (action instanceof com.ats.script.actions.ActionAssertCount) {
			taskText.append("This action checks that exactly ONE element matches the selector, "
					+ "and it found none.\n")
					.append("Propose a selector for that single element only: one that matches "
					+ "several elements fails the retry.\n");
		}
		// What the team already recorded about this element, when a skill
		// exists for the action's script and line.
		final String skill = skillOf(ts, action);
		if (skill != null) {
			taskText.append(skill);
		}
		taskText.append("Original selector (ATS syntax): ").append(originalSelector).append("\n");
		// The full selector with its parent chain, when it has one.
		if (searched != null && searched.getParent() != null) {
			taskText.append("Full selector with its parent chain: ")
					.append(searched.getAtsLearning()).append("\n");
		}
		taskText.append("\n");
		// What the test does around the failing action — the intent.
		final String neighbours = describeNeighbourActions(ts, action);
		if (neighbours != null) {
			taskText.append(neighbours).append("\n");
		}
		taskText.append("Page facts at the moment of failure:\n");
		taskText.append("  url: ").append(facts.url()).append("\n");
		taskText.append("  title: ").append(facts.title()).append("\n");
		if (facts.httpStatus() != null) {
			taskText.append("  HTTP status: ").append(facts.httpStatus()).append("\n");
		}
		taskText.append("  body length: ").append(facts.bodyLength()).append(" chars\n");
		taskText.append("  DOM nodes: ").append(facts.domNodeCount()).append("\n");
		if (facts.bodyExcerpt() != null && !facts.bodyExcerpt().isBlank()) {
			taskText.append("  body excerpt: ").append(summarise(facts.bodyExcerpt())).append("\n");
		}
		if (visualDescription != null && !visualDescription.isBlank()) {
			// Narration from the pre-pass (only on providers without images
			// in tool calls).
			taskText.append("\nVisual narration of the page (from a vision model that just looked at the screenshot):\n");
			taskText.append(visualDescription).append("\n");
		}
		taskText.append("\nFIRST: judge whether the page is in a normal working state. If it is\n");
		taskText.append("clearly broken (HTTP error, server stacktrace exposed, unexpected login\n");
		taskText.append("redirect, app-level 'something went wrong' UI, blank page, etc.), call\n");
		taskText.append("report_page_broken with what you observed — DO NOT search for the\n");
		taskText.append("element because the failure is the app, not the selector.\n\n");
		taskText.append("If the page looks normal: get_candidates, then try_selector to find which\n");
		taskText.append("criterion of the original selector no longer matches anything, then try_selector\n");
		taskText.append("again to confirm your fix, and only then propose. Call no_fix only if the page\n");
		taskText.append("is fine but truly contains no plausible target.");

		String systemPrompt = SYSTEM_PROMPT;

		// Providers with a context window of at least 64k tokens also get the
		// project knowledge docs appended to the system prompt.
		if (provider.getMaxContextTokens() >= 64_000) {
			systemPrompt = systemPrompt + projectContext();
		}

		// Multimodal mode: if the provider supports images with tool calls,
		// attach the captured screenshot to the first user message.
		//
		// {@code ATS_AI_HEALING_NO_IMAGE=1}: keep the screenshot captured
		// but DO NOT inject it into the agent's first message.
		final boolean disableImage = "1".equals(System.getenv("ATS_AI_HEALING_NO_IMAGE"));
		// The screenshot is encoded only when it will be sent. Setting ATS_AI_HEALING_NO_IMAGE to
		// exactly "1" turns it off, and any other value leaves it on.
		final String agentImageB64 = (provider.supportsToolsWithImages() && screenshotBytes != null && !disableImage)
				? provider.encodeScreenshot(screenshotBytes) : null;

		final com.ats.driver.ai.AiAgentLoop.AiAgentResult result =
				loop.run(systemPrompt, com.ats.driver.ai.AiAgentLoop.buildInitialContent(taskText.toString(), agentImageB64));

		// Optional debugging hook. When the env var ATS_AI_HEALING_DUMP_DIR
		// is set, persist the full conversation + final outcome as a JSON
		// file named after a hash of the selector, status and time.
		try {
			final String dumpDir = System.getenv("ATS_AI_HEALING_DUMP_DIR");
			if (dumpDir != null && !dumpDir.isBlank()) {
				final com.google.gson.JsonObject dump = new com.google.gson.JsonObject();
				dump.addProperty("system_prompt", systemPrompt);
				dump.add("tools", result.toolsSchema());
				dump.addProperty("user_initial", taskText.toString());
				dump.add("conversation", result.conversation());
				dump.addProperty("iterations", result.iterations());
				dump.addProperty("max_iterations_reached", result.maxReached());
				// Terminal status: which terminal tool recorded an outcome, or
				// how the loop ended when none did.
				final String status;
				// The order mirrors how the outcome is diagnosed: a proposal wins over no_fix,
				// which wins over page-broken.
				if (proposal.get() != null) {
					status = "PROPOSE";
					dump.addProperty("final_selector", proposal.get());
				} else if (noFixReason.get() != null) {
					status = "NO_FIX";
					dump.addProperty("no_fix_reason", noFixReason.get());
				} else if (pageBrokenReason.get() != null) {
					status = "PAGE_BROKEN";
					dump.addProperty("page_broken_reason", pageBrokenReason.get());
				} else if (result.maxReached()) {
					status = "MAX_ITER_NO_TERMINAL";
				} else {
					status = "ENDED_WITHOUT_PROPOSAL";
				}
				dump.addProperty("result_status", status);
				// Provider metadata.
				dump.addProperty("provider", provider.getName());
				dump.addProperty("model", provider.getReportedModel());
				dump.addProperty("original_selector", originalSelector);
				dump.addProperty("action_class", action.getClass().getSimpleName());
				// Page state captured by {@link PageContext} at trigger time,
				// as separate top-level fields.
				dump.addProperty("url", facts.url());
				dump.addProperty("title", facts.title());
				if (facts.httpStatus() != null) {
					dump.addProperty("http_status", facts.httpStatus());
				}
				dump.addProperty("body_length", facts.bodyLength());
				dump.addProperty("dom_nodes", facts.domNodeCount());
				if (visualDescription != null && !visualDescription.isBlank()) {
					dump.addProperty("visual_narration", visualDescription);
				}
				// Mixing in nanoTime gives each dump its own file name, even for the same selector
				// and status.
				final String hashSeed = originalSelector + "|" + status + "|" + System.nanoTime();
				final String hash = Integer.toHexString(hashSeed.hashCode());
				final java.nio.file.Path dumpFile = java.nio.file.Paths.get(
						dumpDir, "healing_" + hash + ".json");
				// The directory is created on demand. Any IO failure is swallowed by the catch
				// below.
				java.nio.file.Files.createDirectories(dumpFile.getParent());
				java.nio.file.Files.writeString(dumpFile, dump.toString());
			}
		} catch (final Exception e) {
			// Dump is best-effort — never break the heal call because of
			// disk issues or JSON serialisation edge cases.
		}

		// Diagnose why there's no proposal. A broken page is checked first:
		// it carries no failure reason, the caller handles it apart.
		HealFailureReason failureReason = null;
		// The diagnosis only applies when no proposal was accepted. With a proposal, failureReason
		// stays null even if no_fix or page-broken was also called.
		if (proposal.get() == null) {
			// A broken page is checked first and leaves failureReason null. performAiRound then
			// returns SKIPPED_PAGE_BROKEN without recording an attempt.
			if (pageBrokenReason.get() != null) {
				AtsLogger.printLog("AI healing", "agent reported page broken",
						"reason: " + pageBrokenReason.get());
			} else if (noFixReason.get() != null) {
				AtsLogger.printLog("AI healing", "agent returned no_fix",
						"reason: " + noFixReason.get());
				failureReason = HealFailureReason.NO_FIX;
			} else if (result.maxReached()) {
				AtsLogger.printLog("AI healing", "agent exhausted iterations",
						"iterations=" + result.iterations() + " last text: "
								+ summarise(result.text()));
				failureReason = HealFailureReason.MAX_ITERATIONS;
			} else {
				AtsLogger.printLog("AI healing", "agent ended without proposal",
						"iterations=" + result.iterations() + " last text: "
								+ summarise(result.text()));
				failureReason = HealFailureReason.NO_PROPOSAL_SILENT;
			}
		}
		return new AgentRunOutcome(proposal.get(), pageBrokenReason.get(), failureReason);
	}

	/** Outcome of one {@link #runAgent} call. Either carries a usable
	 *  selector proposal, a page-broken reason, or neither — in which case
	 *  {@code failureReason} classifies why the loop didn't end with a
	 *  proposal (NO_FIX, MAX_ITERATIONS or NO_PROPOSAL_SILENT). */
	record AgentRunOutcome(String proposal, String pageBrokenReason,
			HealFailureReason failureReason) { }

	/** Compact one-line truncation for log output. Collapses whitespace and
	 *  caps at 200 chars. */
	static String summarise(final String s) {
		if (s == null) {
			return "(empty)";
		}
		// Example: a 500-character multi-line text is flattened to single spaces and cut to 200
		// characters plus "...".
		final String flat = s.strip().replaceAll("\\s+", " ");
		return flat.length() > 200 ? flat.substring(0, 200) + "..." : flat;
	}

	/** Puts the original failure back on the status and the status back on
	 *  the action, so a failed retry doesn't change the report. */
	private static void restoreFailure(final ActionExecuteElement elem,
			final com.ats.executor.ActionStatus originalStatus,
			final int originalCode,
			final String originalMessage,
			final Object originalData) {
		// The error is set again on the same original status object, which is then reattached. The
		// action then holds the object captured before the retry, not one the retry may have
		// replaced.
		originalStatus.setError(originalCode, originalMessage, originalData);
		elem.setStatus(originalStatus);
	}

	/** Persist a HealAttempt for the observability layer. Best-effort —
	 *  never propagates an exception. */
	private static void recordFailure(final com.ats.driver.ai.AiProvider provider,
			final Action action,
			final ActionTestScript ts,
			final String originalSelector,
			final String proposedSelector,
			final HealFailureReason reason) {
		try {
			// Actions that are not ActionExecuteElement, or have no status, are recorded at line
			// 0.
			final int line = action instanceof ActionExecuteElement aee
					&& aee.getStatus() != null ? aee.getStatus().getTestLine() : 0;
			// The iteration suffix is removed here too, so failures group under the same script
			// name as proposals.
			final String script = (action instanceof ActionExecuteElement aee2
					&& aee2.getStatus() != null
					&& aee2.getStatus().getTestName() != null)
					? aee2.getStatus().getTestName().replaceAll("\\-iter\\d*$", "")
					: (ts != null ? ts.getTestName() : null);
			final HealAttempt attempt = new HealAttempt(
					action.getClass().getSimpleName(),
					originalSelector,
					proposedSelector,
					reason,
					provider != null ? provider.getLang() : null,
					provider != null ? provider.getName() : null,
					provider != null ? provider.getReportedModel() : null,
					script,
					line,
					java.time.Instant.now());
			// Always registered globally, and also in the suite-scoped slot
			// when the script runs in a suite.
			final String suite = ts != null && ts.getStatus() != null
					? ts.getStatus().getSuiteName() : null;
			// Unlike proposals, attempts always go to the global registry, and to the suite slot
			// in addition when there is a suite.
			HealAttemptRegistry.register(attempt);
			if (suite != null && !suite.isEmpty()) {
				HealAttemptRegistry.registerForSuite(suite, attempt);
			}
		} catch (final Exception ignored) {
			// best-effort — never break the failure path
		}
	}

	// ===================== Project knowledge injection =====================
	// Project knowledge docs shipped on the classpath under /healing-context/,
	// appended to the system prompt of providers with a large context window.
	// Built once per JVM on first use, then cached.

	/** Lazy-built block-of-knowledge string. Built on first call to
	 *  {@link #projectContext()} and re-used thereafter. */
	private static volatile String CACHED_CONTEXT = null;

	private static String projectContext() {
		// The volatile field is read once into a local before the lock. The unlocked fast path
		// returns either null or a fully built string.
		final String c = CACHED_CONTEXT;
		if (c != null) {
			return c;
		}
		synchronized (AiHealer.class) {
			// A second check under the lock stops two threads from both building the context when
			// they both saw null.
			if (CACHED_CONTEXT != null) {
				return CACHED_CONTEXT;
			}
			final StringBuilder sb = new StringBuilder();
			sb.append("\n\n=== ATS PROJECT KNOWLEDGE (read carefully — same context the REPL Claude has) ===\n\n");

			final String memory = readClasspathResource("/healing-context/MEMORY.md");
			if (memory != null && !memory.isBlank()) {
				sb.append("--- /healing-context/MEMORY.md ---\n");
				sb.append(memory).append("\n\n");
			}
			for (final String resource : new String[] {
					"/healing-context/ai-memory/repl.md",
					"/healing-context/ai-memory/actions.md",
			}) {
				final String content = readClasspathResource(resource);
				if (content != null && !content.isBlank()) {
					sb.append("--- ").append(resource).append(" ---\n");
					sb.append(content).append("\n\n");
				}
			}
			sb.append("=== END ATS PROJECT KNOWLEDGE ===\n");
			// The block is cached even when every resource is missing. It is then just the header
			// and footer, and the resources are never read again in this JVM.
			CACHED_CONTEXT = sb.toString();
			return CACHED_CONTEXT;
		}
	}

	/** Reads a UTF-8 resource from the classpath. Returns null when it is
	 *  missing or cannot be read. */
	private static String readClasspathResource(final String path) {
		try (InputStream in = AiHealer.class.getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (final Exception e) {
			return null;
		}
	}

	/** Finds on the page the element a labelled proposal designates (under
	 *  its ancestor when one is given) and returns the suggester's selector
	 *  for it, or {@code null} when there is none or when that selector
	 *  relies on a label too. */
	private static String alternativeSansLibelle(final Channel channel, final String tag,
			final java.util.Map<String, String> criteres, final String parent) {
		try {
			final org.openqa.selenium.WebDriver driver = channel != null && channel.getDriverEngine() != null
					? channel.getDriverEngine().getAtsRemoteDriver() : null;
			// A driver that cannot run JavaScript gives no alternative, and the label proposal is
			// then accepted.
			if (!(driver instanceof org.openqa.selenium.JavascriptExecutor js)) {
				return null;
			}
			final java.util.List<java.util.List<String>> couples = new java.util.ArrayList<>();
			for (final java.util.Map.Entry<String, String> e : criteres.entrySet()) {
				couples.add(java.util.List.of(e.getKey(), e.getValue() == null ? "" : e.getValue()));
			}
			// The same ancestor the proposal names: the element is looked for
			// under it.
			java.util.List<Object> underParent = null;
			if (parent != null && !parent.isBlank()) {
				final java.util.Map<String, String> parentCriteria = new java.util.LinkedHashMap<>();
				final String parentTag = parseTargetSelector(parent, parentCriteria);
				if (parentTag == null) {
					return null;
				}
				final java.util.List<java.util.List<String>> parentPairs = new java.util.ArrayList<>();
				for (final java.util.Map.Entry<String, String> e : parentCriteria.entrySet()) {
					parentPairs.add(java.util.List.of(e.getKey(),
							e.getValue() == null ? "" : e.getValue()));
				}
				// The ancestor travels as [TAG, [[k, v], ...]], the same shape chercherSurLaPage
				// sends to the page script.
				underParent = java.util.List.of(parentTag.toUpperCase(java.util.Locale.ROOT), parentPairs);
			}
			final Object trouve = js.executeScript(
					com.ats.tools.ResourceContent.getHealingMatchJavaScript()
							+ "\nreturn atsHealFind(arguments[0], arguments[1], arguments[2]);",
					tag.toUpperCase(java.util.Locale.ROOT), couples, underParent);
			if (!(trouve instanceof org.openqa.selenium.WebElement element)) {
				return null;
			}
			final String suggere = com.ats.tools.selectors.SelectorSuggester
					.suggest(driver, element).orElse(null);
			if (suggere == null) {
				return null;
			}
			final java.util.Map<String, String> critSuggere = new java.util.LinkedHashMap<>();
			parseTargetSelector(suggere, critSuggere);
			final boolean traduit = critSuggere.keySet().stream()
					.anyMatch(com.ats.tools.selectors.SelectorSuggester::critereTraduit);
			// A suggestion that needs a label too is no better than the proposal, so null is
			// returned and the label is accepted.
			return traduit ? null : suggere;
		} catch (final Exception e) {
			return null;
		}
	}

	/** Refusal for a selector that finds exactly one element which is not
	 *  displayed, when the action types into, clicks or selects its target;
	 *  {@code null} otherwise. */
	static String refusCache(final Action action, final Essai essai, final String selecteur) {
		// All three conditions are required. Hidden elements are still accepted for actions other
		// than type, click or select, and for searches that matched zero or several elements.
		if (essai.compte() == 1 && essai.cache()
				&& (action instanceof ActionText || action instanceof ActionMouse
						|| action instanceof ActionSelect)) {
			return "REJECTED: " + selecteur + " finds exactly one element, but it is not "
					+ "displayed (no size): the action types into or clicks its target, and "
					+ "cannot act on a hidden element. The intended target is another element "
					+ "— maybe one the page has not shown yet. Look for it; if it is not on "
					+ "the page, call no_fix.\n" + essai.rapport();
		}
		return null;
	}

	/** Resultado de buscar un selector en la página: cuántos elementos responde
	 *  el motor, un informe para el modelo, y si el elemento se encontró oculto. */
	record Essai(int compte, String rapport, boolean cache) {

		/**
		 * A search result built with this constructor is never flagged as hidden.
		 */
		Essai(final int compte, final String rapport) {
			this(compte, rapport, false);
		}
	}

	/** Lista de criterios como pares [clave, valor] para el JS de la página,
	 *  escapados por Gson como cualquier otro valor. */
	private static com.google.gson.JsonArray enCouples(final java.util.Map<String, String> criteria) {
		final com.google.gson.JsonArray couples = new com.google.gson.JsonArray();
		if (criteria != null) {
			for (final java.util.Map.Entry<String, String> e : criteria.entrySet()) {
				final com.google.gson.JsonArray couple = new com.google.gson.JsonArray();
				couple.add(e.getKey());
				// A null value is sent as an empty string, so the page script never receives a
				// JSON null inside a pair.
				couple.add(e.getValue() == null ? "" : e.getValue());
				couples.add(couple);
			}
		}
		return couples;
	}

	/** How many elements the page finds with these criteria, searched the
	 *  way the engine searches. {@code count = -1} signals that the
	 *  evaluation failed. */
	private static Essai chercherSurLaPage(final Channel channel, final String tag,
			final java.util.Map<String, String> criteria) {
		return chercherSurLaPage(channel, tag, criteria, null);
	}

	/** Same search as {@link #chercherSurLaPage(Channel, String,
	 *  java.util.Map)}, with the element looked for under an ancestor given
	 *  in ATS syntax. */
	private static Essai chercherSurLaPage(final Channel channel, final String tag,
			final java.util.Map<String, String> criteria,
			final String parent) {
		if (tag == null || tag.isBlank()) {
			// A count of -1 marks an error and is never 0 or 1. Callers checking for 0 or 1
			// therefore take the "N elements match" path or skip the check.
			return new Essai(-1, "error: no tag");
		}
		// The criteria travel as a LIST OF PAIRS, as in the engine.
		final com.google.gson.Gson gson = new com.google.gson.Gson();
		final com.google.gson.JsonArray criteres = enCouples(criteria);
		// The ancestor travels as a single pair — tag plus criteria — or null when
		// there is none: [tag, [[key, value], ...]].
		com.google.gson.JsonElement parentJson = com.google.gson.JsonNull.INSTANCE;
		if (parent != null && !parent.isBlank()) {
			final java.util.Map<String, String> critParent = new java.util.LinkedHashMap<>();
			final String tagParent = parseTargetSelector(parent, critParent);
			// An unreadable parent fails the whole search instead of searching without it, so the
			// agent cannot confirm a selector whose ancestor would be dropped.
			if (tagParent == null) {
				return new Essai(-1, "error: could not read the parent selector '" + parent
						+ "' — expected ATS syntax, e.g. DIV [data-testid = code-dropdown]");
			}
			final com.google.gson.JsonArray couple = new com.google.gson.JsonArray();
			couple.add(tagParent.toUpperCase(java.util.Locale.ROOT));
			couple.add(enCouples(critParent));
			parentJson = couple;
		}
		final String js = com.ats.tools.ResourceContent.getHealingMatchJavaScript()
				+ "\nresult = atsHealMatch(" + gson.toJson(tag.toUpperCase(java.util.Locale.ROOT))
				+ ", " + criteres + ", " + parentJson + ");";
		try {
			final Object res = channel.executeScript(channel.newActionStatus(), js);
			if (res == null) {
				return new Essai(-1, "error: the page returned nothing");
			}
			final com.google.gson.JsonObject obj = com.google.gson.JsonParser
					.parseString(res.toString()).getAsJsonObject();
			// A page reply without count or text throws here and becomes a -1 result. A missing
			// hidden field reads as not hidden.
			return new Essai(obj.get("count").getAsInt(), obj.get("text").getAsString(),
					obj.has("hidden") && obj.get("hidden").getAsBoolean());
		} catch (final Exception e) {
			return new Essai(-1, "error: " + e.getMessage());
		}
	}

	/** Parses an ATS selector received as text ({@code TAG [k = v, k' = v']})
	 *  into its criteria map. Only the first segment (the target, before any
	 *  {@code -> parent}) is considered. Returns the parsed tag, or
	 *  {@code null} if the selector does not follow the expected syntax. */
	static String parseTargetSelector(final String selector,
			final java.util.Map<String, String> outCriteria) {
		if (selector == null) {
			return null;
		}
		// Only the text before the first "->" is read, so "BUTTON [id = ok] -> DIV [id = form]"
		// yields tag BUTTON and criteria {id=ok}. The ancestor never reaches outCriteria. Entries
		// already in the map are overwritten, never cleared.
		final String target = selector.split("\\s*->\\s*", 2)[0].trim();
		final Matcher m = SELECTOR_PATTERN.matcher(target);
		if (!m.matches()) {
			return null;
		}
		for (final String[] critere : criteresDuCorps(m.group(2))) {
			outCriteria.put(critere[0], critere[1]);
		}
		return m.group(1);
	}

	/** Script returning the top-20 page elements of the given tag, ranked by
	 *  resemblance to {@code criteria}, with a strong bonus for those under
	 *  {@code parent}. Each entry carries its main attributes, its named
	 *  parent, up to five ancestors and a CSS selector unique on the page. */
	static String buildCandidatesScript(final String tag, final Map<String, String> criteria,
			final SearchedElement parent) {
		final Gson gson = new Gson();
		// The tag is sent in lowercase for querySelectorAll, while describeParent also lowercases
		// the parent tag to compare with tagName.toLowerCase.
		final String tagJson = gson.toJson(tag.toLowerCase(Locale.ROOT));
		// Gson writes the maps as JSON object literals, so quotes and backslashes in values cannot
		// break out of the script.
		final String critJson = gson.toJson(criteria);
		final String parentJson = gson.toJson(describeParent(parent));
		return "result = (function(){\n"
				+ "  var TAG = " + tagJson + ";\n"
				+ "  var CRIT = " + critJson + ";\n"
				+ "  var PARENT = " + parentJson + ";\n"
				+ "  function uniqueCss(el){\n"
				+ "    if (el.id && document.querySelectorAll('#'+CSS.escape(el.id)).length === 1) return '#'+CSS.escape(el.id);\n"
				+ "    var parts = [];\n"
				+ "    var node = el;\n"
				+ "    while (node && node.nodeType === 1 && node !== document.documentElement){\n"
				+ "      var t = node.tagName.toLowerCase();\n"
				+ "      var i = 1, sib = node;\n"
				+ "      while ((sib = sib.previousElementSibling)){ if (sib.tagName === node.tagName) i++; }\n"
				+ "      parts.unshift(t + ':nth-of-type(' + i + ')');\n"
				+ "      var css = parts.join(' > ');\n"
				+ "      try { if (document.querySelectorAll(css).length === 1) return css; } catch(e){}\n"
				+ "      node = node.parentElement;\n"
				+ "    }\n"
				+ "    return parts.join(' > ');\n"
				+ "  }\n"
				+ "  function matchesParent(el){\n"
				+ "    if (!PARENT) return false;\n"
				+ "    var node = el.parentElement;\n"
				+ "    while (node && node.nodeType === 1){\n"
				+ "      if (node.tagName.toLowerCase() === PARENT.tag){\n"
				+ "        var ok = true;\n"
				+ "        for (var k in PARENT.crit){\n"
				+ "          var want = (PARENT.crit[k] || '').trim();\n"
				+ "          if (!want) continue;\n"
				+ "          var have = k.toLowerCase() === 'text'\n"
				+ "              ? (node.textContent || '').trim() : (node.getAttribute(k) || '').trim();\n"
				+ "          if (have !== want){ ok = false; break; }\n"
				+ "        }\n"
				+ "        if (ok) return true;\n"
				+ "      }\n"
				+ "      node = node.parentElement;\n"
				+ "    }\n"
				+ "    return false;\n"
				+ "  }\n"
				+ "  function score(el){\n"
				+ "    var s = matchesParent(el) ? 500 : 0;\n"
				+ "    for (var k in CRIT){\n"
				+ "      var want = (CRIT[k] || '').trim();\n"
				+ "      if (k.toLowerCase() === 'text'){\n"
				+ "        var txt = (el.textContent || '').trim();\n"
				+ "        if (want && txt === want) s += 100;\n"
				+ "        else if (want && txt.indexOf(want) >= 0) s += 40;\n"
				+ "        continue;\n"
				+ "      }\n"
				+ "      if (!el.hasAttribute(k)) continue;\n"
				+ "      var have = (el.getAttribute(k) || '').trim();\n"
				+ "      if (want && have === want) s += 100;\n"
				+ "      else if (want && (have.indexOf(want) >= 0 || want.indexOf(have) >= 0)) s += 50;\n"
				+ "      else s += 10;\n"
				+ "    }\n"
				+ "    return s;\n"
				+ "  }\n"
				+ "  var els = Array.from(document.querySelectorAll(TAG));\n"
				+ "  els.sort(function(a,b){ return score(b) - score(a); });\n"
				+ "  function parentNomme(el){\n"
				+ "    var n = el.parentElement, saut = 0;\n"
				+ "    while (n && saut < 6 && n !== document.body) {\n"
				+ "      var cles = ['data-testid','id','name','aria-label'];\n"
				+ "      for (var i = 0; i < cles.length; i++) {\n"
				+ "        var v = n.getAttribute(cles[i]);\n"
				+ "        if (v) return n.tagName + ' [' + cles[i] + ' = ' + v + ']';\n"
				+ "      }\n"
				+ "      n = n.parentElement; saut++;\n"
				+ "    }\n"
				+ "    return null;\n"
				+ "  }\n"
				+ "  function ancestorsOf(el){\n"
				+ "    var out = [], n = el.parentElement, hops = 0;\n"
				+ "    var keys = ['data-testid','id','name','aria-label'];\n"
				+ "    while (n && hops < 5 && n !== document.body && n !== document.documentElement) {\n"
				+ "      var named = null;\n"
				+ "      for (var i = 0; i < keys.length && !named; i++) {\n"
				+ "        var v = n.getAttribute(keys[i]);\n"
				+ "        if (v) named = n.tagName + ' [' + keys[i] + ' = ' + v + ']';\n"
				+ "      }\n"
				+ "      if (!named) {\n"
				+ "        var cls = n.getAttribute('class');\n"
				+ "        if (cls && cls.trim() && cls.length <= 80 && !/[\\n\\r\\t]/.test(cls)) named = n.tagName + ' [class = ' + cls + ']';\n"
				+ "      }\n"
				+ "      if (named) out.push(named);\n"
				+ "      n = n.parentElement; hops++;\n"
				+ "    }\n"
				+ "    return out;\n"
				+ "  }\n"
				+ "  return els.slice(0, 20).map(function(el){\n"
				+ "    var txt = (el.textContent || '').trim();\n"
				+ "    return {\n"
				+ "      score: score(el),\n"
				+ "      underOriginalParent: matchesParent(el),\n"
				+ "      parent: parentNomme(el),\n"
				+ "      ancestors: ancestorsOf(el),\n"
				+ "      tag: el.tagName.toLowerCase(),\n"
				+ "      id: el.id || null,\n"
				+ "      'data-testid': el.getAttribute('data-testid'),\n"
				+ "      name: el.getAttribute('name'),\n"
				+ "      'aria-label': el.getAttribute('aria-label'),\n"
				+ "      'class': el.getAttribute('class'),\n"
				+ "      text: txt.length > 80 ? txt.slice(0, 80) : txt,\n"
				+ "      css: uniqueCss(el)\n"
				+ "    };\n"
				+ "  });\n"
				+ "})();";
	}

	/** The original parent as {@code {tag, crit}} for the candidates script,
	 *  or {@code null} when there is none — the script then gives no bonus. */
	static Map<String, Object> describeParent(final SearchedElement parent) {
		// A parent without a tag gives null, and the script then grants no +500 bonus to any
		// candidate.
		if (parent == null || parent.getTag() == null) {
			return null;
		}
		final Map<String, String> criteria = new LinkedHashMap<>();
		if (parent.getCriterias() != null) {
			for (final CalculatedProperty prop : parent.getCriterias()) {
				if (prop.getName() != null && !prop.getName().isBlank()) {
					// A criterion with no value becomes "". The script skips empty values, so that
					// criterion does not constrain the parent match.
					criteria.put(prop.getName(), prop.getValue() == null ? "" : prop.getValue().getCalculated());
				}
			}
		}
		final Map<String, Object> described = new LinkedHashMap<>();
		described.put("tag", parent.getTag().toLowerCase(Locale.ROOT));
		described.put("crit", criteria);
		return described;
	}

	/** Renders the script lines around the failing action — up to three
	 *  before and three after, the failing one marked — read from the
	 *  {@code [ats-actions]} section of its {@code .ats} source. Best-effort:
	 *  returns {@code null} as soon as anything is missing. */
	private static String describeNeighbourActions(final ActionTestScript ts, final Action action) {
		// A negative line means the action has no source position, so no neighbouring lines can be
		// shown.
		if (ts == null || action == null || action.getLine() < 0) {
			return null;
		}
		try {
			final com.ats.script.Project project = ts.getProjectData();
			final String qualified = action.getScript() != null
					? action.getScript().getClass().getName() : null;
			if (project == null || qualified == null || qualified.isBlank()) {
				return null;
			}
			java.nio.file.Path source = project.getAtsSourceFolder();
			for (final String segment : qualified.split("\\.")) {
				source = source.resolve(segment);
			}
			// The class name maps to a path under the source folder. For "a.b.Login" the file is
			// <src>/a/b/Login.ats.
			source = source.getParent().resolve(source.getFileName() + ".ats");
			if (!java.nio.file.Files.exists(source)) {
				return null;
			}
			final java.util.List<String> actionLines = new java.util.ArrayList<>();
			boolean inActions = false;
			for (final String line : java.nio.file.Files.readAllLines(source,
					java.nio.charset.StandardCharsets.UTF_8)) {
				final String trimmed = line.trim();
				if (trimmed.startsWith("[ats-actions]")) {
					inActions = true;
					continue;
				}
				// Blank lines are skipped, so action.getLine() is read as an index among the
				// non-empty lines after [ats-actions].
				if (inActions && !trimmed.isEmpty()) {
					actionLines.add(trimmed);
				}
			}
			final int index = action.getLine();
			if (index < 0 || index >= actionLines.size()) {
				return null;
			}
			final int from = Math.max(0, index - 3);
			// Example: index 5 shows lines 2 to 8, three before and three after, and index 1 shows
			// lines 0 to 4. "to" is exclusive and clamped to the list size.
			final int to = Math.min(actionLines.size(), index + 4);
			final StringBuilder sb = new StringBuilder();
			sb.append("What the test does around the failing action — this is the INTENT you must\n");
			sb.append("preserve. The actions AFTER the failing one say where the click must lead:\n");
			for (int i = from; i < to; i++) {
				sb.append(i == index ? "  >> " : "     ").append(actionLines.get(i)).append("\n");
			}
			return sb.toString();
		} catch (final Exception e) {
			return null;
		}
	}
}
