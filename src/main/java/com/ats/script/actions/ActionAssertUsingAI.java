package com.ats.script.actions;

import com.ats.AtsSingleton;
import com.ats.driver.AtsRemoteWebDriver;
import com.ats.driver.ai.AbstractAiProvider;
import com.ats.driver.ai.AiAgentLoop;
import com.ats.driver.ai.AiNeed;
import com.ats.driver.ai.AiProvider;
import com.ats.driver.ai.AiProviderManager;
import com.ats.driver.ai.tools.AgentTools;
import com.ats.element.SearchedElement;
import com.ats.executor.ActionStatus;
import com.ats.executor.ActionTestScript;
import com.ats.executor.channels.Channel;
import com.ats.executor.drivers.engines.DriverEngine;
import com.ats.executor.drivers.engines.IDriverEngine;
import com.ats.recorder.VisualAction;
import com.ats.script.AtsScript;
import com.ats.script.Script;
import com.ats.script.ScriptHeader;
import com.ats.script.actions.condition.ExecuteOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.openqa.selenium.Keys;
import org.openqa.selenium.interactions.Actions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ActionAssertUsingAI extends ActionExecute {

	private boolean ai = false;
	private SearchedElement searchElement;

	protected ActionTestScript testScript;

	public static final String AI_ERROR_CATEGORY = "ai-error";

	// Status classification — populated during execute()
	protected List<String> notCounted = List.of(); // ai-error: not scored
	protected List<String> issues = List.of();   // failed checks
	protected List<String> passed = List.of();   // passed checks
	protected List<String> notApplicable = List.of(); // checks that did not apply
	protected List<String> open = List.of();   // open results, not scored

	// Resolved at execute() time
	private String pageUrl = "";
	private boolean aiUsed = false;
	private String aiProviderName = "";
	private String aiModelName = "";
	protected List<String> aiTrace = new ArrayList<>();

	protected static final String EFFICIENCY_CLAUSE =
		"\n\nEFFICIENCY RULES — read every turn :\n"
		+ "* The page does NOT change between your tool calls. A query that returned N earlier still returns N. NEVER call execute_js with a query you have already run — go back and read the earlier result.\n"
		+ "* BATCH related checks in a single execute_js. Do not run three separate queries when one script that returns {lang, imagesWithoutAlt, headings} would do the same job in one call.\n"
		+ "* CRITICAL — after you batch : once you ran a batched query returning {lang, headings, images, ...}, EVERY piece of it is already known. Do NOT then ask lang again as a separate query, do NOT ask headings again as a separate query. Read your own batched result and cite it. Repeating pieces of a batch you just ran is the single most wasteful pattern to avoid.\n"
		+ "* SCREENSHOTS are expensive. Take AT MOST 4 screenshots in the whole session : one initial (if not already vision-attached), one after your first Tab, and one after your last Tab. Do not screenshot between every Tab — three keyboard events prove keyboard navigation just as well as seven.\n"
		+ "* Do not verify things you already know. If you took a screenshot at step 2, do not take another until the page has plausibly changed (after a keyboard event, a click, a navigation).\n"
		+ "* When in doubt whether you already asked something, DO NOT ask again — trust your prior result.\n"
		+ "* Stop as soon as every requested check has a verdict. Continuing costs tokens and never adds a finding.";

	public ActionAssertUsingAI() {}

	public ActionAssertUsingAI(AtsScript script, ExecuteOptions options, int stopPolicy, ArrayList<String> element) {
		super(script, options, stopPolicy);
		// The AI pass is enabled only by the "ai" option. An empty element list leaves
		// searchElement null, which appendElementCode writes as "null".
		ai = options.hasOption("ai");
		if (element != null && !element.isEmpty()) {
			searchElement = new SearchedElement(script, element);
		}
	}

	public ActionAssertUsingAI(Script script, ExecuteOptions options, int stopPolicy, boolean ai, SearchedElement element) {
		super(script, options, stopPolicy);
		this.ai = ai;
		searchElement = element;
	}

	// --- Abstract methods (subclasses must implement) ---

	protected abstract String getCheckLabel();

	protected abstract String getTypesString();

	/** The known types a comma-separated list names, in its order and once each; all of them when it names none. */
	protected static List<String> askedTypes(String types, List<String> known) {
		final List<String> list = new ArrayList<>();
		for (String type : types == null ? new String[0] : types.split(",")) {
			final String t = type.trim().toLowerCase(Locale.ROOT);
			if (known.contains(t) && !list.contains(t)) {
				list.add(t);
			}
		}
		return list.isEmpty() ? known : list;
	}

	protected abstract List<String> runChecks(Channel channel);

	protected abstract boolean isIssue(String result);

	protected abstract boolean isPassed(String result);

	/** Minimum score to pass. */
	protected abstract int getAssertThreshold();

	// --- Virtual method: subclasses can override for custom prefix ---

	/** Returns the prefix base for category names in results. */
	protected String getPrefixBase() {
		return getCheckLabel().toUpperCase();
	}

	/**
	 * Returns the WCAG level for this action (A, AA, or AAA).
	 * Default is AAA (all checks enabled).
	 */
	public String resolveLevel() {
		return "AAA";
	}

	/**
	 * Returns true if the given check level is enabled by the requested level.
	 * AAA = all checks (superset), AA = A + AA checks, A = A checks only.
	 */
	protected static boolean levelEnabled(String requestedLevel, String checkLevel) {
		// Any value other than "A" or "AA", including null, enables every level.
		if ("A".equals(requestedLevel)) {
			return "A".equals(checkLevel);
		}
		if ("AA".equals(requestedLevel)) {
			return "A".equals(checkLevel) || "AA".equals(checkLevel);
		}
		return true; // AAA = all checks
	}

	public void execute(ActionTestScript ts, String testName, int testLine) {
		execute(ts, testName, testLine, 0);
	}

	@Override
	public void execute(ActionTestScript ts, String testName, int testLine, int tryNum) {
		super.execute(ts, testName, testLine, tryNum);
		testScript = ts;

		Channel channel = getCurrentChannel();
		if (channel == null) {
			status.setError(ActionStatus.CHANNEL_NOT_FOUND, "no channel available");
			ts.getRecorder().update(status.getCode(), status.endDuration(), getTypesString(), "no channel");
			return;
		}

		try {
			String url = channel.getUrl();
			pageUrl = url != null ? url : "";
		}
		catch (Exception e) {
			pageUrl = "";
		}

		List<String> allResults = new ArrayList<>(runChecks(channel));

		// Run AI analysis if enabled — one independent agent loop per configured provider
		if (ai) {
			AiProviderManager aiMgr = AtsSingleton.getInstance().getAts().getAiProviderManager();
			if (aiMgr != null && aiMgr.isProjectConfigured()) {
				List<AiProvider> provs = aiMgr.providersFor(aiNeed());
				// Names are joined with " + " in provider order; the model name is read only after
				// the agent runs, when providers may report the model actually used.
				aiProviderName = String.join(" + ", provs.stream().map(AiProvider::getName).toList());
				aiUsed = true;
				// Categories already answered by the static pass; the agent is told to skip them.
				Set<String> staticCovered = extractCoveredCategories(allResults);
				// runChecks output is copied into a mutable list first because AI results are
				// appended to it here.
				allResults.addAll(runAiChecks(ts, channel, staticCovered));
				aiModelName = String.join(" + ", provs.stream().map(AiProvider::getReportedModel).toList());
			}
		}

		// ai-error lines are kept out of the scored lists but still reported, through notCounted.
		notCounted = allResults.stream().filter(ActionAssertUsingAI::isAiError).toList();

		// The same line may match several predicates, so it can appear in more than one list; the
		// lists are not exclusive.
		issues = allResults.stream().filter(r -> isIssue(r) && !isAiError(r)).toList();
		passed = allResults.stream().filter(r -> isPassed(r) && !isAiError(r)).toList();
		notApplicable = allResults.stream().filter(r -> isNotApplicable(r) && !isAiError(r)).toList();
		open = allResults.stream().filter(r -> isOpen(r) && !isAiError(r)).toList();

		// Insufficient coverage takes precedence: the run is reported as not judged
		// instead of passed or failed. A run with no runnable checks is reported as skipped.
		int[] coverage = getInsufficientCoverage();
		// Coverage is checked before verdictCode(), which also returns 0 when coverage is
		// insufficient, so such a run never reports -6.
		if (coverage != null) {
			status.setNoError(getCheckLabel() + " check not judged: insufficient coverage ("
				+ coverage[0] + "/" + coverage[1] + " concluded)");
		}
		else if (verdictCode() == 0) {
			// A zero verdict covers both a score at or above threshold and nothing scored; the
			// empty case is split out here so it reads as skipped, not passed.
			status.setNoError(getCheckLabel() + (issues.size() + passed.size() == 0
				? " check skipped (no runnable checks)"
				: " check passed"));
		}
		else {
			status.setError(-6, failureMessage(), getTypesString());
		}

		ts.getRecorder().update(verdictCode(), status.endDuration(), getResultsJson(), getTypesString());
		// the recorded action carries the same results, which the report reads
		status.setValue(getResultsJson());
		status.setData(getTypesString());
	}

	/** Failure message for the status card; subclasses may override. */
	protected String failureMessage() {
		return issues.size() + " " + getCheckLabel() + " issue(s) found";
	}

	/** Build the system prompt for AI analysis. Subclasses must customize this. */
	protected abstract String buildAiSystemPrompt();

	/** Capability the project's AI provider must have for this check. RGAA by default. */
	protected AiNeed aiNeed() { return AiNeed.RGAA; }

	/**
	 * Run the agent with each provider configured for {@link #aiNeed()}. A single provider's
	 * findings are returned as-is. With several providers, each finding is suffixed with the
	 * label of the provider that raised it and the opinions are combined by category.
	 */
	protected List<String> runAiChecks(ActionTestScript ts, Channel channel, Set<String> staticCovered) {
		AiProviderManager aiManager = AtsSingleton.getInstance().getAts().getAiProviderManager();
		if (aiManager == null || !aiManager.isProjectConfigured()) {
			// Only reached when called directly; execute() already checks the same configuration
			// before calling this.
			return List.of(getPrefixBase() + "?\tai\tNo AI provider declared in .atsProjectProperties");
		}
		List<AiProvider> providers = aiManager.providersFor(aiNeed());
		// With one provider the lines stay untagged, so categories and messages match the static
		// lines exactly. An empty provider list falls through to combineOpinions and returns an
		// empty list.
		if (providers.size() == 1) {
			// Single provider : no provider tag added to the results.
			return runAiChecksWith(providers.get(0), ts, channel, staticCovered);
		}
		List<List<String>> opinions = new ArrayList<>();
		for (AiProvider provider : providers) {
			// Each provider's trace is prefixed with a header line so trace entries from several
			// agents can be told apart in one shared aiTrace.
			aiTrace.add("--- " + provider.getLabel() + " ---");
			List<String> tagged = new ArrayList<>();
			for (String line : runAiChecksWith(provider, ts, channel, staticCovered)) {
				// The provider label goes at the end of the whole line, so it becomes part of the
				// message field and leaves tag and category parsing unchanged.
				tagged.add(line + " (" + provider.getLabel() + ")");
			}
			opinions.add(tagged);
		}
		return combineOpinions(opinions);
	}

	/**
	 * Combine several providers' findings into one list, one line per category (2nd TAB field).
	 * The first line seen for a category is kept, unless a later one is an issue while the kept
	 * one is not : an issue always wins. Errors ({@code ai-error}) are appended untouched.
	 */
	List<String> combineOpinions(List<List<String>> opinions) {
		LinkedHashMap<String, String> byCategory = new LinkedHashMap<>();
		List<String> errors = new ArrayList<>();
		for (List<String> opinion : opinions) {
			for (String line : opinion) {
				// Errors from every provider are kept, even duplicates, and always land after the
				// combined findings.
				if (isAiError(line)) {
					errors.add(line);
					continue;
				}
				String[] parts = line.split("\t", 3);
				// A line with no TAB is keyed by the whole line, so each such line counts as its
				// own category.
				String category = parts.length > 1 ? parts[1] : line;
				String kept = byCategory.get(category);
				// A kept issue is never replaced; a kept pass is replaced only by a later issue.
				// Example: provider 1 passes "contrast", provider 2 fails it, so the fail line is
				// kept in first-seen category order.
				if (kept != null && (isIssue(kept) || !isIssue(line))) {
					continue;
				}
				byCategory.put(category, line);
			}
		}
		List<String> combined = new ArrayList<>(byCategory.values());
		combined.addAll(errors);
		return combined;
	}

	/**
	 * Extract the set of top-level finding categories that the static pass already reported.
	 * Each line is {@code tag<TAB>category<TAB>message} (see {@link #runChecks}), possibly
	 * followed by additional TAB fields. We take the 2nd field only — the category bucket.
	 */
	static Set<String> extractCoveredCategories(List<String> staticResults) {
		Set<String> covered = new LinkedHashSet<>();
		for (String line : staticResults) {
			if (line == null) continue;
			int firstTab = line.indexOf('\t');
			// Lines without any TAB carry no category and are skipped.
			if (firstTab < 0) continue;
			int secondTab = line.indexOf('\t', firstTab + 1);
			// A line with only one TAB takes the rest of the line as category. Example:
			// "IMG!\tlang\tmissing" gives "lang"; "X\tlang" also gives "lang".
			String category = secondTab < 0 ? line.substring(firstTab + 1) : line.substring(firstTab + 1, secondTab);
			category = category.trim();
			if (!category.isEmpty()) {
				covered.add(category);
			}
		}
		return covered;
	}

	/**
	 * Build a closing clause telling the AI agent which static-check categories have already
	 * been covered. It is appended after the subclass prompt.
	 *
	 * <p>Null or empty covered set → empty string.
	 */
	protected static String staticCoverageClause(Set<String> covered) {
		// An empty clause leaves the subclass prompt as the last workflow, so the agent runs every
		// category.
		if (covered == null || covered.isEmpty()) {
			return "";
		}
		// Lists the covered categories together with their common aliases.
		return "\n\nYOUR MISSION — OVERRIDES the workflow above :\n"
			+ "A deterministic static pass has ALREADY answered these categories : "
			+ String.join(", ", covered) + ".\n"
			+ "Those categories are DONE. The workflow above may list them ; ignore that part. You are NOT to re-check them, NOT to observe them, NOT to touch them.\n\n"
			+ "Category name aliases that ALSO count as covered (do NOT report them even under a different name) :\n"
			+ "  static → forbidden AI synonyms\n"
			+ "  img-alt / img-decorative → image-alt-text, images-have-alt, alt-text\n"
			+ "  link-text → link-purpose, meaningful-links, link-clarity\n"
			+ "  form-labels → form-labels, input-labels, label-associations\n"
			+ "  video-captions / audio-controls / autoplay → video-audio-elements, media-controls, media-accessibility\n"
			+ "  dom-js-href → js-href, javascript-links, javascript-protocol\n"
			+ "  dom-svg-script → third-party-scripts, inline-scripts, svg-scripts\n"
			+ "  dom-csrf → csrf-tokens, form-csrf\n"
			+ "  dom-mixed-content / dom-form-action → mixed-content, insecure-forms\n"
			+ "  lang → language-declaration, html-lang\n"
			+ "  heading-hierarchy → headings-hierarchy, heading-structure\n"
			+ "  aria-roles / aria-required → aria-attributes, aria-compliance\n"
			+ "  page-title → page-has-title, document-title\n"
			+ "  duplicate-ids → duplicate-ids, unique-ids\n\n"
			+ "Your ONLY job is the residual categories that need judgment the static pass cannot give :\n"
			+ "* VISUAL CONTRAST — look at the screenshot, judge whether text on background is readable. One check, one report_finding.\n"
			+ "* COLOR-ONLY INFORMATION — from the screenshot and the DOM, judge whether any status/state is conveyed ONLY by color (green = ok, red = error, no icon, no text). One check, one report_finding.\n"
			+ "* KEYBOARD FOCUS VISIBILITY — Tab twice, take a screenshot after each, judge whether the focus indicator is visibly moved. One check total, one report_finding.\n"
			+ "* SEMANTIC QUALITY (only if the target profile is semantic or interactive) — pick 2 or 3 links / table headers / form placeholders, judge whether their text is meaningful (« Read more » is bad, « Download invoice PDF » is good). One report_finding per category examined.\n"
			+ "* RUNTIME SECURITY (only for security-type checks) — postMessage origin verification, open-redirect patterns, dom-xss-vectors (dynamic sinks a static scan misses).\n\n"
			+ "LEVEL GATE — the requested WCAG level bounds what you may report. If the run asks for level A, every report_finding you emit MUST be tagged level A ; findings tagged AA or AAA are REJECTED upstream. Do not try : you spend a tool call for nothing. When in doubt, tag A and let the upstream take it. Higher levels are only for AA or AAA runs.\n\n"
			+ "You should end with 3 to 6 report_finding calls TOTAL — not more. Once you have addressed the residual list, STOP. Do not explore, do not batch-query things the static already answered.";
	}

	/**
	 * Register the tools shared across AI-powered checks (screenshot when supported, get_dom,
	 * get_active_element, keyboard, execute_js, report_finding) and run the AI agent loop
	 * with the given provider.
	 */
	private List<String> runAiChecksWith(AiProvider provider, ActionTestScript ts, Channel channel, Set<String> staticCovered) {
		// Providers outside AbstractAiProvider get a fixed cap of 20 agent iterations.
		int maxIter = provider instanceof AbstractAiProvider ap ? ap.getMaxIterations() : 20;
		boolean vision = provider.supportsVision();

		AiAgentLoop loop = new AiAgentLoop(provider, maxIter, aiNeed().getPurpose());
		List<String> aiResults = new ArrayList<>();

		// The screenshot tool is offered only when the provider accepts images in tool results;
		// the ATS_IMAGE_PNG_B64 prefix marks the result as an image for the loop.
		if (provider.supportsToolsWithImages()) {
			loop.registerTool("screenshot",
				"Take a screenshot of the current page. Requires 'reason' : one short sentence saying what you expect to see or verify (e.g. \"check focus indicator on the login button\", \"see if the modal actually appeared\"). If you cannot articulate a reason, don't call this. The picture comes back attached to the next message.",
				"{\"type\":\"object\",\"properties\":{\"reason\":{\"type\":\"string\"}},\"required\":[\"reason\"]}",
				input -> {
					String reason = "";
					try {
						JsonObject obj = JsonParser.parseString(input).getAsJsonObject();
						if (obj.has("reason")) reason = obj.get("reason").getAsString();
					}
					catch (Exception ignored) { }
					aiTrace.add(reason.isEmpty() ? "screenshot" : "screenshot: " + reason);
					String b64 = provider.encodeScreenshot(channel.getPageScreenShot());
					return b64 != null ? "ATS_IMAGE_PNG_B64:" + b64 : "screenshot unavailable";
				});
		}

		// get_dom — shared implementation in AgentTools
		AgentTools.registerGetDom(loop, channel, 12000, aiTrace::add);

		// get_active_element
		loop.registerTool("get_active_element", "Get tag name, attributes, and text of the currently focused element.",
			"{\"type\":\"object\",\"properties\":{}}",
			input -> {
				try {
					aiTrace.add("get_active_element");
					Object result = channel.executeScript(channel.newActionStatus(),
						"var e=document.activeElement; if(!e) return 'none';" +
						"var attrs={}; for(var a of e.attributes||[]){attrs[a.name]=a.value;}" +
						"return JSON.stringify({tag:e.tagName,id:e.id,text:e.textContent?.substring(0,200),attrs:attrs});");
					return result != null ? result.toString() : "none";
				}
				catch (Exception e) { return "error: " + e.getMessage(); }
			});

		// keyboard — send a real key via Selenium
		loop.registerTool("keyboard",
			"Send keyboard keys. Supported: Tab, Shift+Tab, Enter, Escape, Space, ArrowDown, ArrowUp, ArrowLeft, ArrowRight.",
			"{\"type\":\"object\",\"properties\":{\"key\":{\"type\":\"string\",\"description\":\"Key to press\"}},\"required\":[\"key\"]}",
			input -> {
				try {
					String key = JsonParser.parseString(input).getAsJsonObject().get("key").getAsString();
					aiTrace.add("keyboard: " + key);
					sendKey(channel, key);
					return "key sent: " + key;
				}
				catch (Exception e) { return "keyboard error: " + e.getMessage(); }
			});

		// execute_js — general-purpose JavaScript execution in page
		loop.registerTool("execute_js",
			"Execute JavaScript in the page and return the result (truncated to 5000 chars). DO NOT repeat a query you already ran — the page has not changed between calls; a query that returned N earlier still returns N. Read your previous results before running a similar query. Repeating wastes tokens and adds nothing. IMPORTANT: After this returns, you MUST IMMEDIATELY call report_finding to record the result of this check. Without report_finding, the check is INVISIBLE in the report. Use targeted queries like document.querySelectorAll('script').length, or Array.from(...).map(...). Return only what you need — compact strings, counts, short summaries. Avoid returning full HTML.",
			"{\"type\":\"object\",\"properties\":{\"script\":{\"type\":\"string\",\"description\":\"JavaScript code to execute\"}},\"required\":[\"script\"]}",
			input -> {
				try {
					String script = JsonParser.parseString(input).getAsJsonObject().get("script").getAsString();
					// Only a one-line snippet of at most 120 characters is traced, while the full
					// script is run.
					String snippet = script.replaceAll("\\s+", " ").trim();
					if (snippet.length() > 120) snippet = snippet.substring(0, 120) + "…";
					aiTrace.add("execute_js: " + snippet);
					Object result = channel.executeScript(channel.newActionStatus(), script);
					if (result == null) return "null";
					String s = result.toString();
					// Results over 5000 characters are cut to keep tool replies small, matching
					// the limit stated in the tool description.
					return s.length() > 5000 ? s.substring(0, 5000) + "\n... [truncated]" : s;
				}
				catch (Exception e) { return "js error: " + e.getMessage(); }
			});

		// report_finding — shared: status + level + category + message
		// Level gating: checks above the requested level are REJECTED.
		//   A   → accept only "A"
		//   AA  → accept "A" and "AA"
		//   AAA → accept all (default)
		String prefix = getPrefixBase();
		String requestedLevel = resolveLevel();
		loop.registerTool("report_finding",
			"REQUIRED after each check — report the result with status='pass' or 'fail'. "
			+ "You must call this for EVERY single check you perform, including when nothing suspicious was found (status='pass'). "
			+ "Without report_finding, the check is not recorded in the report. "
			+ "Example: after checking for eval() usage, call report_finding(status='pass', level='AA', category='eval-usage', message='No eval/Function/setTimeout-with-string found in page scripts'). "
			+ "You MUST provide a severity level: "
			+ "A = direct exploitable vulnerability/data leak, "
			+ "AA = important hardening/dangerous code patterns, "
			+ "AAA = best practice/defense in depth. "
			+ "Current requested level: " + requestedLevel + ".",
			"{\"type\":\"object\",\"properties\":{" +
				"\"status\":{\"type\":\"string\",\"enum\":[\"pass\",\"fail\"]}," +
				"\"level\":{\"type\":\"string\",\"enum\":[\"A\",\"AA\",\"AAA\"],\"description\":\"Severity level of this finding\"}," +
				"\"category\":{\"type\":\"string\",\"description\":\"Check category (e.g. dom-clobber, proto-pollution, eval-usage)\"}," +
				"\"message\":{\"type\":\"string\",\"description\":\"Brief description of what was checked and the result\"}" +
				"},\"required\":[\"status\",\"level\",\"category\",\"message\"]}",
			input -> {
				try {
					JsonObject obj = JsonParser.parseString(input).getAsJsonObject();
					String status = obj.get("status").getAsString();
					// A missing or unknown level is treated as AAA, so on an A or AA run such a
					// finding is rejected, not accepted.
					String findingLevel = obj.has("level") ? obj.get("level").getAsString().toUpperCase() : "AAA";
					String cat = obj.get("category").getAsString();
					String msg = obj.get("message").getAsString();
					Set<String> vl = Set.of("A", "AA", "AAA");
					if (!vl.contains(findingLevel)) findingLevel = "AAA";
					// Reject checks above the requested level
					if (!levelEnabled(requestedLevel, findingLevel)) {
						aiTrace.add("report_finding: [" + findingLevel + "] " + cat + " REJECTED (above level " + requestedLevel + ")");
						return "REJECTED: this check is level " + findingLevel + " but requested level is " + requestedLevel + ". "
							+ "Do not perform checks above the requested level. Move to the next check in the allowed list.";
					}
					aiTrace.add("report_finding: [" + findingLevel + "] " + status + " " + cat);
					// Lines are shaped like the static ones: prefix plus "." for pass or "!" for
					// fail, then the level and [ai] tag, category and message split by TABs.
					// Example: "RGAA![AA][ai]\tcontrast\tlow contrast".
					String p = "pass".equals(status) ? prefix + "." : prefix + "!";
					String tag = "[" + findingLevel + "][ai]";
					// aiResults is filled by the tool callback during loop.run(), so the list is
					// complete only after the run returns.
					aiResults.add(p + tag + "\t" + cat + "\t" + msg);
					return "finding recorded (level=" + findingLevel + ", status=" + status + ")";
				}
				catch (Exception e) { return "report error: " + e.getMessage(); }
			});

		try {
			String screenshotBase64 = null;
			// An initial screenshot failure is ignored and the agent starts without an image;
			// text-only providers are told to use get_dom and execute_js instead.
			if (vision) {
				try {
					screenshotBase64 = provider.encodeScreenshot(channel.getPageScreenShot());
				}
				catch (Exception ignored) { }
			}
			String initialText = "Analyze this page for " + getCheckLabel().toUpperCase() + " compliance. Types to check: "
				+ getTypesString() + "."
				+ (vision ? "" : " Use get_dom and execute_js to inspect the page.")
				+ " Be efficient: one query per fact. If a previous tool call already gave you the answer, reuse it instead of repeating the same query — the page does not change between your calls. Group related checks in a single execute_js when possible.";
			String initialContent = AiAgentLoop.buildInitialContent(initialText, screenshotBase64);

			// The coverage clause comes after the subclass prompt so it can override its workflow;
			// the efficiency rules are always last.
			loop.run(buildAiSystemPrompt() + staticCoverageClause(staticCovered) + EFFICIENCY_CLAUSE, initialContent);
		}
		catch (Exception e) {
			System.err.println("[AI-AGENT-ERROR] " + getCheckLabel() + ": " + e.getMessage());
			e.printStackTrace(System.err);
			// An agent failure becomes a single ai-error line, which is reported but kept out of
			// the score. Findings already recorded before the failure are still returned.
			aiResults.add(getPrefixBase() + "?\tai-error\tAI agent failed: " + e.getMessage());
		}

		return aiResults;
	}

	// --- Shared keyboard helper (used by keyboard tool) ---

	private static void sendKey(Channel channel, String key) {
		AtsRemoteWebDriver driver = null;
		IDriverEngine engine = channel.getDriverEngine();
		if (engine instanceof DriverEngine de) {
			AtsRemoteWebDriver atsDriver = de.getAtsRemoteDriver();
			if (atsDriver != null) {
				driver = atsDriver;
			}
		}
		// When the engine exposes no remote WebDriver, the key is silently dropped while the tool
		// still answers "key sent".
		if (driver == null) return;

		// Keys are matched case-insensitively and without spaces, so "Shift + Tab" and "ShiftTab"
		// both become a reverse Tab.
		String normalized = key.toLowerCase().replace(" ", "");
		if (normalized.equals("shift+tab") || normalized.equals("shifttab")) {
			new Actions(driver)
				.keyDown(Keys.SHIFT)
				.sendKeys(Keys.TAB)
				.keyUp(Keys.SHIFT)
				.perform();
		}
		else {
			Keys seleniumKey = mapKey(normalized);
			if (seleniumKey == null) {
				// An unmapped key is typed as its literal text, with its original case and
				// spacing.
				new Actions(driver).sendKeys(key).perform();
				return;
			}
			new Actions(driver).sendKeys(seleniumKey).perform();
		}
	}

	static Keys mapKey(String key) {
		return switch (key) {
			case "tab" -> Keys.TAB;
			case "enter" -> Keys.ENTER;
			case "escape", "esc" -> Keys.ESCAPE;
			case "space" -> Keys.SPACE;
			case "arrowdown", "down" -> Keys.ARROW_DOWN;
			case "arrowup", "up" -> Keys.ARROW_UP;
			case "arrowleft", "left" -> Keys.ARROW_LEFT;
			case "arrowright", "right" -> Keys.ARROW_RIGHT;
			default -> null;
		};
	}

	protected String getSuiteParameter(String name) {
		if (testScript != null) {
			Map<String, String> params = testScript.getTopScript().getTestParameters();
			if (params != null) return params.get(name);
		}
		return null;
	}

	// --- Shared helpers ---

	protected static boolean isAiError(String result) {
		if (result == null) return false;
		String[] parts = result.split("\t", 3);
		// Only the second TAB field is compared, so "ai-error" inside the message does not count.
		return parts.length > 1 && AI_ERROR_CATEGORY.equals(parts[1]);
	}

	protected String getResultsJson() {
		JsonObject json = new JsonObject();
		json.addProperty("types", getTypesString());
		json.addProperty("issues", issues.size());
		json.addProperty("passed", passed.size());
		json.addProperty("notApplicable", notApplicable.size());
		json.addProperty("open", open.size());
		json.addProperty("url", pageUrl);
		if (ai) {
			json.addProperty("aiEnabled", true);
			json.addProperty("aiUsed", aiUsed);
			json.addProperty("aiProvider", aiProviderName);
			json.addProperty("aiModel", aiModelName);
			if (!aiTrace.isEmpty()) {
				JsonArray traceArr = new JsonArray();
				for (String t : aiTrace) {
					traceArr.add(t);
				}
				json.add("aiTrace", traceArr);
			}
		}
		enrichResultsJson(json);
		// Details are grouped in a fixed order: issues, passed, not applicable, open, then
		// ai-error lines. A line that matches several predicates appears once per list.
		JsonArray allDetails = new JsonArray();
		for (String s : issues) {
			allDetails.add(s);
		}
		for (String s : passed) {
			allDetails.add(s);
		}
		for (String s : notApplicable) {
			allDetails.add(s);
		}
		for (String s : open) {
			allDetails.add(s);
		}
		// ai-error lines : reported, but not scored. See AI_ERROR_CATEGORY.
		for (String s : notCounted) {
			allDetails.add(s);
		}
		json.add("details", allDetails);
		return json.toString();
	}

	/**
	 * Result is an open result, not scored.
	 * Subclasses override to detect their open results.
	 */
	protected boolean isOpen(String result) { return false; }

	/**
	 * Result is a not-applicable check.
	 * Subclasses override to detect their not-applicable checks.
	 */
	protected boolean isNotApplicable(String result) { return false; }

	protected void enrichResultsJson(JsonObject json) {
	}

	@Override
	public StringBuilder getJavaCode() {
		return super.getJavaCode();
	}

	protected StringBuilder appendElementCode(StringBuilder sb) {
		if (searchElement == null) {
			sb.append("null");
		}
		else {
			sb.append(searchElement.getJavaCode());
		}
		return sb;
	}

	@Override
	public ArrayList<String> getKeywords() {
		ArrayList<String> list = super.getKeywords();
		list.add(getTypesString());
		if (searchElement != null) {
			list.addAll(searchElement.getKeywords());
		}
		return list;
	}

	@Override
	public StringBuilder getActionLogs(String scriptName, int scriptLine, JsonObject data) {
		data.addProperty("types", getTypesString());
		data.addProperty("issueCount", issues.size());
		data.addProperty("passedCount", passed.size());
		JsonArray issueArray = new JsonArray();
		for (String issue : issues) {
			issueArray.add(issue);
		}
		data.add("issues", issueArray);

		return super.getActionLogs(scriptName, scriptLine, data);
	}

	/** Denominator used for the score: issues + passed. */
	protected int scoreTotal() {
		return issues.size() + passed.size();
	}

	/**
	 * Returns {concluded, total} when too few checks concluded for the run to be judged,
	 * null otherwise (default).
	 */
	public int[] getInsufficientCoverage() {
		return null;
	}

	/**
	 * Maps score vs threshold to an error code : 0 when nothing was scored or coverage
	 * is insufficient, -6 when the score is below the threshold.
	 */
	protected int verdictCode() {
		// Nothing scored yields 0, so a run where every check is not applicable or open never
		// fails.
		if (scoreTotal() == 0 || getInsufficientCoverage() != null) return 0;
		return getScore() < getAssertThreshold() ? -6 : 0;
	}

	@Override
	public VisualAction getVisualAction() {
		VisualAction va = new VisualAction(this, timeLine);
		va.setValue(getResultsJson());
		va.setData(getTypesString());
		va.setError(verdictCode());
		return va;
	}

	@Override
	public Element getXmlElement(Document doc, ScriptHeader header, int numDisplay) {
		Element action = super.getXmlElement(doc, header, numDisplay);

		Element types = doc.createElement("types");
		action.appendChild(types);
		types.setTextContent(getTypesString());

		Element count = doc.createElement("issueCount");
		action.appendChild(count);
		count.setTextContent(String.valueOf(issues.size()));

		Element passedCount = doc.createElement("passedCount");
		action.appendChild(passedCount);
		passedCount.setTextContent(String.valueOf(passed.size()));

		for (String issue : issues) {
			Element el = doc.createElement("issue");
			action.appendChild(el);
			el.setTextContent(issue);
		}
		return action;
	}

	public boolean isAi() {
		return ai;
	}

	public void setAi(boolean ai) {
		this.ai = ai;
	}

	public SearchedElement getSearchElement() {
		return searchElement;
	}

	public void setSearchElement(SearchedElement se) {
		searchElement = se;
	}

	public List<String> getIssues() {
		return issues;
	}

	public List<String> getPassed() {
		return passed;
	}

	public int getThresholdValue() {
		return getAssertThreshold();
	}

	/** Score as percentage (0-100). */
	public int getScore() {
		int total = issues.size() + passed.size();
		// Integer division truncates: 2 passed out of 3 gives 66. An empty run scores 0 but is not
		// judged, see verdictCode().
		return total > 0 ? (passed.size() * 100 / total) : 0;
	}
}
