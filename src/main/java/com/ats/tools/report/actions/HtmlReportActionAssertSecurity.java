/*
 * Renders one security-check action of a test report as HTML by filling markers in a given
 * template. The action's value is a JSON object with counts, level, threshold, AI fields and a
 * details array. Each details entry is a tab-separated line whose first field starts with SEC!,
 * SEC. or SEC? and may carry [ai] and [A]/[AA]/[AAA] tags. The action's data is a comma-separated
 * list of check types. Each builder parses the JSON on its own and returns an empty string if
 * parsing fails, so a bad value empties the output instead of failing the constructor.
 */
package com.ats.tools.report.actions;

import com.ats.tools.logger.levels.AtsLogger;
import com.ats.tools.report.models.Action;
import com.ats.tools.report.utils.ReportLabels;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Output goes into the inherited result field and JSON is read with the inherited gson. Text taken
 * from the JSON passes through escapeHtml before it is placed in markup.
 */
public class HtmlReportActionAssertSecurity extends HtmlReportActionAssert {

	/**
	 * Used as search text, not as a marker: the constructor keeps every occurrence of this text in
	 * the template and appends the level/threshold badges and the summary after it.
	 */
	private static final String HEADER_LABEL = "Security check";
	/**
	 * Markers in the template that the constructor replaces with the type badges and the results
	 * body.
	 */
	private static final String TYPE_BADGES = "${typeBadges}";
	private static final String SECURITY_RESULTS = "${securityResults}";

	// Type badges
	private static final String BADGE_ACTIVE = "<span style='display:inline-block;padding:3px 10px;margin:0 3px;border-radius:12px;font-size:11px;font-weight:600;background:%s;color:#fff;'>%s</span>";
	/**
	 * Takes only the type name; a disabled type gets one fixed muted, struck-through style instead
	 * of a per-type color.
	 */
	private static final String BADGE_DISABLED = "<span style='display:inline-block;padding:3px 10px;margin:0 3px;border-radius:12px;font-size:11px;font-weight:600;background:#ccc;color:#888;text-decoration:line-through;'>%s</span>";

	// Level + threshold badges in header
	private static final String LEVEL_BADGE = "<span style='display:inline-block;padding:3px 10px;margin:0 3px;border-radius:12px;font-size:11px;font-weight:700;background:#1f2937;color:#fff;' title='Conformance level'>Level %s</span>";
	/**
	 * %d is the integer threshold, &#8805; renders a greater-or-equal sign and %% a literal
	 * percent, so threshold 80 reads as "≥ 80%".
	 */
	private static final String THRESHOLD_BADGE = "<span style='display:inline-block;padding:3px 10px;margin:0 3px;border-radius:12px;font-size:11px;font-weight:600;background:#e5e7eb;color:#374151;' title='Pass threshold'>&#8805; %d%%</span>";
	/**
	 * Arguments are background color, text color and level text; only buildLevelTag fills it.
	 */
	private static final String LEVEL_TAG = "<span style='display:inline-block;padding:1px 6px;border-radius:4px;font-size:9px;font-weight:700;background:%s;color:%s;flex-shrink:0;min-width:28px;text-align:center;'>%s</span>";

	// Summary
	private static final String SUMMARY_ISSUES = "<span style='margin-left:10px;font-size:12px;font-weight:600;color:#dc2626;'>&#9888; %d issue(s)</span><span style='margin-left:6px;font-size:11px;color:#777;'>%d passed%s</span>";
	/**
	 * Takes the static pass count and the AI suffix; SUMMARY_ISSUES above takes the issue count,
	 * the static pass count and the same suffix.
	 */
	private static final String SUMMARY_OK = "<span style='margin-left:10px;font-size:12px;font-weight:600;color:#16a34a;'>&#10003; %d passed%s</span>";
	/**
	 * Returned by buildSummary when issues plus passed is zero, whatever details contains.
	 */
	private static final String SUMMARY_EMPTY = "<span style='margin-left:10px;font-size:12px;font-weight:600;color:#d97706;'>&#9888; Skipped (no runnable checks)</span>";
	/**
	 * Appended only when at least one SEC. details line carries the [ai] marker.
	 */
	private static final String AI_PASSED_SUFFIX = " <span style='color:#7c3aed;font-weight:600;'>(+%d AI)</span>";

	// Score bar
	private static final String SCORE_BAR = com.ats.tools.report.utils.ReportLabels.translate(
			"<div style=\"display:flex;align-items:center;gap:10px;padding:8px 14px;margin:4px 12px;flex-wrap:wrap;\">\n"
					+ "    <span style=\"font-size:12px;font-weight:600;color:#555;\">${lbl.audit.score}</span>\n"
					+ "    <div style=\"flex:1;min-width:120px;height:8px;background:#e5e7eb;border-radius:4px;overflow:hidden;\">\n"
					+ "        <div style=\"width:%d%%;height:100%%;background:%s;border-radius:4px;\"></div>\n"
					+ "    </div>\n"
					+ "    <span style=\"font-size:13px;font-weight:700;color:%s;\">%d%%</span>\n"
					+ "    <span style=\"font-size:11px;color:#555;\">${lbl.audit.threshold} <strong>%d%%</strong>%s</span>\n"
					+ "    <span style=\"font-size:11px;color:#555;\">${lbl.audit.level} <strong>%s</strong>%s</span>\n</div>");
	/**
	 * Arguments are background color, tooltip and label; sourceBadge uses it to show whether the
	 * level or threshold came from the action or from a suite parameter.
	 */
	private static final String SOURCE_TAG = "<span style='display:inline-block;margin-left:5px;padding:1px 6px;border-radius:8px;font-size:9px;font-weight:700;background:%s;color:#fff;vertical-align:middle;' title='%s'>%s</span>";

	// Empty state
	private static final String EMPTY_STATE =
			// Shown when no check could run at all, instead of a flat
			// "no issues found" message.
			"<div style=\"display:flex;align-items:center;gap:10px;padding:14px 18px;margin:8px 12px;background:#fffbeb;border:1px solid #fde68a;border-radius:8px;\">\n"
					+ "    <span style=\"font-size:18px;line-height:1;\">&#9888;</span>\n"
					+ "    <div style=\"font-size:12px;color:#92400e;\">\n"
					+ "        <div style=\"font-weight:700;margin-bottom:2px;\">Security check skipped &mdash; no runnable checks available.</div>\n"
					+ "        <div>The requested check types could not run in this configuration. For <code>http</code>/<code>network</code>, add <code>[net]</code> on <code>channel-start</code> to enable the network proxy. For client-side checks that work without a proxy, add <code>dom</code> to the check types (or use <code>check-security</code> alone to enable all types).</div>\n"
					+ "    </div>\n"
					+ "</div>";

	// Category group
	private static final String CATEGORY_GROUP = "<details %s style=\"display:block;width:100%%;box-sizing:border-box;margin:3px 0;background:%s;border:1px solid %s;border-radius:6px;overflow:hidden;\">\n"
			+ "    <summary style=\"display:flex;align-items:center;gap:10px;padding:8px 14px;cursor:pointer;list-style:none;user-select:none;\">\n"
			+ "        <span style=\"display:inline-block;min-width:18px;height:18px;line-height:18px;text-align:center;border-radius:50%%;background:%s;color:#fff;font-size:11px;font-weight:700;flex-shrink:0;\">%s</span>\n"
			+ "        <span style=\"font-size:12px;font-weight:700;color:%s;flex-shrink:0;\">%s</span>\n"
			+ "        <span style=\"font-size:11px;color:#6b7280;font-style:italic;flex-shrink:0;\">%s</span>\n"
			+ "        <span style=\"font-size:11px;color:#555;flex:1;min-width:0;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;text-align:right;\">%s</span>\n"
			+ "    </summary>\n"
			+ "    <div style=\"padding:2px 14px 10px 40px;display:flex;flex-direction:column;gap:3px;border-top:1px solid rgba(0,0,0,0.05);\">%s</div>\n</details>";

	// Category descriptions
	private static final Map<String, String> CATEGORY_DESCRIPTIONS = new HashMap<>();
	static {
		// http / network
		CATEGORY_DESCRIPTIONS.put("header", "Missing HTTP security headers on main documents");
		// Keys must match the category field of a details line exactly; a category missing here is
		// rendered with an empty description.
		CATEGORY_DESCRIPTIONS.put("cookie", "First-party cookies lacking security flags");
		CATEGORY_DESCRIPTIONS.put("set-cookie", "Set-Cookie responses lacking security flags");
		CATEGORY_DESCRIPTIONS.put("http", "Insecure HTTP requests (mixed content risk)");
		CATEGORY_DESCRIPTIONS.put("query", "Sensitive data exposed in URL query strings");
		CATEGORY_DESCRIPTIONS.put("auth-header", "Authentication credentials leaked in requests");
		CATEGORY_DESCRIPTIONS.put("server-info", "Server technology disclosed in response headers");
		CATEGORY_DESCRIPTIONS.put("cors", "Permissive CORS policy (access control weakness)");
		CATEGORY_DESCRIPTIONS.put("origin", "First-party origin detection");
		// console
		CATEGORY_DESCRIPTIONS.put("console-leak", "Sensitive data leaked in browser console logs");
		CATEGORY_DESCRIPTIONS.put("console-stack", "Stack traces or file paths exposed in console");
		// dom
		CATEGORY_DESCRIPTIONS.put("dom-csrf", "POST forms without anti-CSRF tokens");
		CATEGORY_DESCRIPTIONS.put("dom-form-action", "Forms with insecure HTTP action on HTTPS page");
		CATEGORY_DESCRIPTIONS.put("dom-get-sensitive", "GET forms transmitting sensitive data in URL");
		CATEGORY_DESCRIPTIONS.put("dom-mixed-content", "HTTP sub-resources on HTTPS page");
		CATEGORY_DESCRIPTIONS.put("dom-js-href", "Links using javascript: protocol (XSS vector)");
		CATEGORY_DESCRIPTIONS.put("dom-svg-script", "Inline SVGs containing <script> tags");
		CATEGORY_DESCRIPTIONS.put("dom-base-href", "External <base href> tag (URL hijacking)");
		CATEGORY_DESCRIPTIONS.put("dom-data-uri", "Iframes/objects using data: URI (CSP bypass)");
		CATEGORY_DESCRIPTIONS.put("dom-autocomplete", "Password fields without explicit autocomplete policy");
		CATEGORY_DESCRIPTIONS.put("dom-inline-handlers", "Inline event handlers (CSP-incompatible)");
		CATEGORY_DESCRIPTIONS.put("dom-iframe-sandbox", "Iframes without sandbox attribute");
		CATEGORY_DESCRIPTIONS.put("dom-storage", "Sensitive keys in localStorage/sessionStorage");
		CATEGORY_DESCRIPTIONS.put("dom-sensitive-attr", "Potential secrets in DOM data attributes");
		CATEGORY_DESCRIPTIONS.put("dom-ws-insecure", "Insecure WebSocket connections (ws:// instead of wss://)");
		CATEGORY_DESCRIPTIONS.put("dom-tabnapping", "Links target=_blank without rel=noopener");
		CATEGORY_DESCRIPTIONS.put("dom-sri", "External scripts/styles without Subresource Integrity");
		CATEGORY_DESCRIPTIONS.put("dom-comments", "Sensitive keywords in HTML comments");
		CATEGORY_DESCRIPTIONS.put("dom-referrer", "Missing or permissive referrer policy");
	}

	/**
	 * Returns the description with an em dash prefix, e.g. "cors" gives "— Permissive CORS policy
	 * (access control weakness)"; an unknown category gives an empty string.
	 */
	static String getCategoryDescription(String category) {
		String desc = CATEGORY_DESCRIPTIONS.get(category);
		return desc != null ? "— " + desc : "";
	}

	/**
	 * The first %s is the marker, an optional level tag and a trailing space; the second is the
	 * escaped message, which may wrap at any point.
	 */
	private static final String DETAIL_ROW = "<div style=\"display:flex;align-items:flex-start;gap:8px;padding:4px 0;font-size:11px;color:#4b5563;\">\n"
			+ "    %s<span style=\"flex:1;min-width:0;overflow-wrap:anywhere;word-break:break-word;\">%s</span>\n"
			+ "</div>";

	// Network not active warning
	private static final String NET_DISABLED_WARN = "<div style=\"display:flex;align-items:center;gap:8px;padding:8px 14px;margin:4px 12px;background:#fffbeb;border:1px solid #fde68a;border-radius:8px;\">\n"
			+ "    <span style=\"font-size:14px;line-height:1;\">&#9888;</span>\n"
			+ "    <span style=\"font-size:12px;color:#92400e;\">Network capture not active &mdash; <b>http</b> and <b>network</b> checks skipped. Use <code>[net]</code> on <code>channel-start</code> to enable.</span>\n"
			+ "</div>";

	/**
	 * Color set for a category group, passed to CATEGORY_GROUP as background, border, icon circle,
	 * icon text and title color. PASS is used for groups without issues; the other values come
	 * from getSeverity.
	 */
	private enum Severity {
		ERROR("#fff5f5", "#fecaca", "#dc2626", "!", "#991b1b"),
		WARN("#fffbeb", "#fde68a", "#d97706", "!", "#92400e"),
		INFO("#eff6ff", "#bfdbfe", "#2563eb", "i", "#1e40af"),
		PASS("#f0fdf4", "#bbf7d0", "#16a34a", "&#10003;", "#166534");

		final String bg;
		final String border;
		final String iconBg;
		final String icon;
		final String titleColor;

		Severity(String bg, String border, String iconBg, String icon, String titleColor) {
			this.bg = bg;
			this.border = border;
			this.iconBg = iconBg;
			this.icon = icon;
			this.titleColor = titleColor;
		}
	}

	/**
	 * Each replace works on the output of the step before it. A marker missing from the template
	 * makes its replace do nothing, and that part is dropped.
	 */
	public HtmlReportActionAssertSecurity(String template, Action action) {
		super();
		result = template.replace(HEADER_LABEL, HEADER_LABEL + buildLevelThresholdBadges(action) + buildSummary(action));
		result = result.replace(TYPE_BADGES, buildTypeBadges(action));
		result = result.replace(SECURITY_RESULTS, buildResults(action));
	}

	/**
	 * Blank value or invalid JSON gives nothing; otherwise a badge is added only for each key
	 * present, e.g. {"level":"AA","threshold":80} gives "Level AA" followed by "≥ 80%".
	 */
	private String buildLevelThresholdBadges(Action action) {
		if (StringUtils.isBlank(action.getValue())) return "";
		try {
			JsonObject json = gson.fromJson(action.getValue(), JsonObject.class);
			StringBuilder sb = new StringBuilder();
			if (json.has("level")) sb.append(String.format(LEVEL_BADGE, escapeHtml(json.get("level").getAsString())));
			if (json.has("threshold")) sb.append(String.format(THRESHOLD_BADGE, json.get("threshold").getAsInt()));
			return sb.toString();
		} catch (JsonSyntaxException e) {
			return "";
		}
	}

	/**
	 * The issues and passed fields only decide between empty, issue and OK layouts. The pass count
	 * shown is recounted from the details lines.
	 */
	private String buildSummary(Action action) {
		if (StringUtils.isBlank(action.getValue())) return "";
		try {
			JsonObject json = gson.fromJson(action.getValue(), JsonObject.class);
			int issueCount = json.has("issues") ? json.get("issues").getAsInt() : 0;
			int passedCount = json.has("passed") ? json.get("passed").getAsInt() : 0;
			int total = issueCount + passedCount;
			// Example: issues 0 and passed 0 return the skipped badge at once, without looking at
			// details.
			if (total == 0) return SUMMARY_EMPTY;

			// Compute AI passes from details: AI checks live in details with [ai] marker on passes.
			int aiPassed = 0;
			int staticPassed = 0;
			// Only lines whose first field starts with SEC. are counted, split by the [ai] marker.
			// Example: three plain SEC. lines and two tagged ones give staticPassed 3 and aiPassed
			// 2.
			if (json.has("details") && json.get("details").isJsonArray()) {
				for (JsonElement el : json.getAsJsonArray("details")) {
					String line = el.getAsString();
					// A limit of 3 keeps any tabs in the message inside the last part; only the
					// first part is read here.
					String[] parts = line.split("\t", 3);
					if (parts.length < 1 || !parts[0].startsWith("SEC.")) continue;
					if (parts[0].contains("[ai]")) aiPassed++;
					else staticPassed++;
				}
			}
			String aiSuffix = aiPassed > 0 ? String.format(AI_PASSED_SUFFIX, aiPassed) : "";

			// With issues 2 and the counts above, the header reads "⚠ 2 issue(s) 3 passed (+2
			// AI)"; with issues 0 it reads "✓ 3 passed (+2 AI)".
			if (issueCount > 0) {
				return String.format(SUMMARY_ISSUES, issueCount, staticPassed, aiSuffix);
			} else {
				return String.format(SUMMARY_OK, staticPassed, aiSuffix);
			}
		} catch (JsonSyntaxException e) {
			return "";
		}
	}

	/**
	 * Data is split on commas, each entry is trimmed and empty entries are skipped, so "http,
	 * dom," yields two badges. Blank data yields none.
	 */
	private String buildTypeBadges(Action action) {
		String types = StringUtils.isNotBlank(action.getData()) ? action.getData() : "";
		StringBuilder sb = new StringBuilder();
		for (String t : types.split(",")) {
			String type = t.trim();
			if (type.isEmpty()) continue;
			// Any entry containing "(disabled)" is struck through with " (disabled)" removed, so
			// "network (disabled)" shows as "network". Active types outside the four listed get
			// the default color.
			if (type.contains("(disabled)")) {
				sb.append(String.format(BADGE_DISABLED, type.replace(" (disabled)", "")));
			} else {
				String color = switch (type) {
					case "http" -> "#2563eb";
					case "network" -> "#7c3aed";
					case "dom" -> "#059669";
					case "console" -> "#0891b2";
					default -> "#6b7280";
				};
				sb.append(String.format(BADGE_ACTIVE, color, type));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns empty when issues plus passed is zero, so buildResults then shows no bar at all.
	 */
	private String buildScoreBar(JsonObject json) {
		int issueCount = json.has("issues") ? json.get("issues").getAsInt() : 0;
		int passedCount = json.has("passed") ? json.get("passed").getAsInt() : 0;
		int total = issueCount + passedCount;
		if (total == 0) return "";
		// Integer division truncates: passed 7 and issues 2 give 700/9 = 77. Without a threshold
		// key the threshold is 100, so any issue puts the score below it.
		int score = (passedCount * 100) / total;
		int threshold = json.has("threshold") ? json.get("threshold").getAsInt() : 100;
		String level = json.has("level") ? json.get("level").getAsString() : "A";
		String levelSource = json.has("levelSource") ? json.get("levelSource").getAsString() : "default";
		String thresholdSource = json.has("thresholdSource") ? json.get("thresholdSource").getAsString() : "default";
		// Both the bar and the number use the passing color only when score >= threshold; score 77
		// against threshold 80 takes the failing color.
		String color = score >= threshold ? "#16a34a" : "#dc2626";

		// Argument order follows the template's placeholders: bar width, bar color, text color,
		// score, threshold, threshold source tag, level, level source tag.
		return String.format(SCORE_BAR,
				score, color, color, score, threshold,
				sourceBadge(thresholdSource, "ats.security.threshold"),
				escapeHtml(level),
				sourceBadge(levelSource, "ats.security.level"));
	}

	/**
	 * Only the sources "action" and "suite" produce a tag; "default" or any other value gives
	 * nothing. suiteParameter appears only in the suite tooltip.
	 */
	private String sourceBadge(String source, String suiteParameter) {
		if ("action".equals(source)) {
			return String.format(SOURCE_TAG, "#7c3aed", "Overridden in action via [level=...] / [threshold=...]", com.ats.tools.report.utils.ReportLabels.get("audit.override"));
		}
		if ("suite".equals(source)) {
			return String.format(SOURCE_TAG, "#2563eb", "Set via suite parameter (" + suiteParameter + ")", "suite");
		}
		return "";
	}

	/**
	 * Builds the body: the score bar, the optional network warning, then either the empty state or
	 * a list holding the AI block and the category groups, always ending with a spacer.
	 */
	private String buildResults(Action action) {
		if (StringUtils.isBlank(action.getValue())) {
			return com.ats.tools.report.utils.ReportLabels.translate("<div style='padding:12px 14px;color:#888;font-size:13px;'>${lbl.audit.nodata.security}</div>");
		}

		try {
			JsonObject json = gson.fromJson(action.getValue(), JsonObject.class);
			// A missing networkActive key counts as active, so the warning shows only when the key
			// is present and false.
			boolean networkActive = !json.has("networkActive") || json.get("networkActive").getAsBoolean();

			StringBuilder sb = new StringBuilder();

			// Score bar
			sb.append(buildScoreBar(json));

			// Network disabled warning
			if (!networkActive) {
				sb.append(NET_DISABLED_WARN);
			}

			// A missing or non-array details field becomes an empty array, so the code below needs
			// no null checks.
			JsonArray details = json.has("details") && json.get("details").isJsonArray()
					? json.getAsJsonArray("details") : new JsonArray();
			int detailsCount = details.size();
			boolean hasAi = json.has("aiUsed") && json.get("aiUsed").getAsBoolean();

			// Nothing to show at all → empty state
			if (!hasAi && detailsCount <= 0) {
				// The empty state is used only when no AI leg ran and details is empty; an AI run
				// with no details still gets the AI block.
				sb.append(EMPTY_STATE);
			} else {
				sb.append("<div class='security-results-list' style='display:block;width:100%;box-sizing:border-box;padding:8px 12px;'>");

				// AI summary block — rendered above static groups when an AI leg ran.
				sb.append(buildAiSummary(json, details));

				// Groups are skipped only when details is empty; the list wrapper still opens and
				// closes around the AI block.
				if (detailsCount > 0) {
					sb.append(buildGroupedResults(details));
				}

				sb.append("</div>");
			}
			sb.append("<div style='height:8px;'></div>");
			return sb.toString();
		} catch (JsonSyntaxException e) {
			// Parse failures are logged with the action's script and line, and no results body is
			// produced.
			AtsLogger.printLog("cannot parse security results",
					String.format("script %s, line %d; error msg %s", action.getScript(), action.getLine(), e.getMessage()));
			return "";
		}
	}

	/**
	 * Build an AI summary block shown above category groups when an AI leg executed.
	 * Shows: model used, number of checks the AI advanced, and a per-call tool trail.
	 * If the AI agent failed, surfaces the failure reason from details.
	 */
	private String buildAiSummary(JsonObject json, JsonArray details) {
		boolean aiUsed = json.has("aiUsed") && json.get("aiUsed").getAsBoolean();
		if (!aiUsed) return "";

		// Count AI checks by parsing details (header carries [ai] tag)
		int aiTotal = 0;
		int aiIssues = 0;
		int aiPasses = 0;
		Set<String> categories = new LinkedHashSet<>();
		// aiErrors keeps failure messages in details order; categories is a LinkedHashSet, so each
		// AI category is listed once, in first-seen order.
		java.util.List<String> aiErrors = new java.util.ArrayList<>();

		for (JsonElement el : details) {
			String line = el.getAsString();
			String[] parts = line.split("\t", 3);
			// Lines with fewer than three tab fields are ignored, failure lines included.
			if (parts.length < 3) continue;
			// Capture AI agent failures (status SEC?).
			if (parts[0].startsWith("SEC?") && parts.length >= 3 && parts[1].contains("ai")) {
				// A SEC? line whose category contains "ai" counts as an agent failure: its message
				// is kept and the line is not counted as a check.
				aiErrors.add(parts[2]);
				continue;
			}
			// Only lines tagged [ai] are counted. A tagged line starting with neither SEC! nor
			// SEC. still adds to aiTotal and to categories, but to neither issues nor passes.
			if (!parts[0].contains("[ai]")) continue;
			aiTotal++;
			if (parts[0].startsWith("SEC!")) aiIssues++;
			else if (parts[0].startsWith("SEC.")) aiPasses++;
			categories.add(parts[1]);
		}

		// Trace entries are read as strings; a missing or non-array aiTrace leaves the trail empty
		// and hides its section.
		java.util.List<String> trace = new java.util.ArrayList<>();
		if (json.has("aiTrace") && json.get("aiTrace").isJsonArray()) {
			for (JsonElement el : json.getAsJsonArray("aiTrace")) trace.add(el.getAsString());
		}

		String provider = json.has("aiProvider") ? json.get("aiProvider").getAsString() : "";
		String model = json.has("aiModel") ? json.get("aiModel").getAsString() : "";
		String providerLabel = provider;
		if (!model.isEmpty()) providerLabel += " / " + model;

		StringBuilder sb = new StringBuilder();
		sb.append("<div style='display:block;width:100%;box-sizing:border-box;margin-bottom:8px;padding:10px 14px;background:linear-gradient(135deg,#f5f3ff,#ede9fe);border:1px solid #ddd6fe;border-radius:8px;'>");
		sb.append("<div style='display:flex;align-items:center;gap:10px;'>");
		sb.append("<span style='font-size:16px;line-height:1;color:#6d28d9;flex-shrink:0;'>&#9889;</span>");
		sb.append("<div style='font-size:12px;font-weight:700;color:#4c1d95;'>AI analysis");
		// Model is appended after " / " only when non-empty; if provider and model are both empty,
		// no label span is written.
		if (!providerLabel.isEmpty()) {
			sb.append(" &mdash; <span style='font-weight:500;color:#6d28d9;'>").append(escapeHtml(providerLabel)).append("</span>");
		}
		sb.append("</div></div>");

		// Surface AI agent failures.
		if (!aiErrors.isEmpty()) {
			sb.append("<div style='margin-top:6px;padding:8px 12px;background:#fef2f2;border:1px solid #fecaca;border-radius:6px;color:#991b1b;font-size:12px;'>");
			sb.append("<b>&#9888; AI agent failed:</b><br>");
			for (String err : aiErrors) {
				sb.append("<div style='margin-top:3px;font-family:monospace;font-size:11px;word-break:break-word;'>").append(escapeHtml(err)).append("</div>");
			}
			sb.append("</div>");
		}

		sb.append("<div style='font-size:12px;color:#4c1d95;padding-left:26px;margin-top:4px;'>");

		// With no [ai]-tagged lines the text explains why, in this order of priority: a recorded
		// failure, then no tool calls, then tool calls without findings.
		if (aiTotal == 0) {
			if (!aiErrors.isEmpty()) {
				sb.append("AI agent failed before reporting any findings (see error above).");
			} else if (trace.isEmpty()) {
				sb.append("AI agent did not perform any tool calls. The model may have replied with text only or stopped early.");
			} else {
				sb.append("AI reported no explicit findings. See tool calls below for what was inspected.");
			}
		} else {
			sb.append("Performed <b>").append(aiTotal).append("</b> advanced check(s): ");
			// Both counts are shown only when AI issues exist; otherwise only the localized
			// all-passed label is written.
			if (aiIssues > 0) {
				sb.append("<span style='color:#991b1b;font-weight:700;'>").append(aiIssues).append(" issue(s)</span>");
				sb.append(", <span style='color:#166534;'>").append(aiPasses).append(" passed</span>");
			} else {
				sb.append("<span style='color:#166534;font-weight:700;'>" + com.ats.tools.report.utils.ReportLabels.get("audit.allpassed") + "</span>");
			}
		}
		sb.append("</div>");

		// Categories exercised by the AI leg
		if (!categories.isEmpty()) {
			sb.append("<div style='padding-left:26px;margin-top:4px;font-size:11px;color:#6d28d9;'>");
			sb.append(com.ats.tools.report.utils.ReportLabels.translate("<b>${lbl.audit.categories}</b> "));
			boolean first = true;
			for (String cat : categories) {
				if (!first) sb.append(" ");
				sb.append("<code style='background:#ede9fe;padding:1px 6px;border-radius:3px;font-size:10px;'>").append(escapeHtml(cat)).append("</code>");
				first = false;
			}
			sb.append("</div>");
		}

		// Per-tool trail (collapsed by default)
		if (!trace.isEmpty()) {
			// The trail is a collapsed details element whose list follows aiTrace order, with its
			// size in the summary.
			sb.append("<details style='margin-top:6px;margin-left:26px;'>");
			sb.append("<summary style='font-size:11px;color:#6d28d9;cursor:pointer;user-select:none;'><b>Tool calls (").append(trace.size()).append(")</b> &mdash; click to expand</summary>");
			sb.append("<ol style='margin:4px 0 0 0;padding-left:22px;font-size:11px;color:#4c1d95;line-height:1.6;'>");
			for (String t : trace) {
				// Render "name: code" as two code chips for tool name + code body.
				String label = t;
				String code = "";
				// Splits at the first ": " only when something comes before it, so "tool: a: b"
				// gives label "tool" and code "a: b". An entry without the separator is shown
				// whole as the label.
				int colonIdx = t.indexOf(": ");
				if (colonIdx > 0) {
					label = t.substring(0, colonIdx);
					code = t.substring(colonIdx + 2);
				}
				sb.append("<li><code style='background:#ede9fe;padding:1px 5px;border-radius:3px;font-size:10px;font-weight:700;'>").append(escapeHtml(label)).append("</code>");
				if (!code.isEmpty()) {
					sb.append(" <code style='font-size:10px;color:#6d28d9;word-break:break-all;'>").append(escapeHtml(code)).append("</code>");
				}
				sb.append("</li>");
			}
			sb.append("</ol></details>");
		}

		sb.append("</div>");
		return sb.toString();
	}

	// ── Grouped Results ──

	private static class Entry {
		/**
		 * One parsed SEC! or SEC. details line; levelTag holds ready-made HTML from buildLevelTag,
		 * or an empty string.
		 */
		final boolean isIssue;     // true = SEC!, false = SEC.
		final String category;
		final String message;
		final String levelTag;
		final boolean fromAi;      // entry came from an AI-executed check (details line carries [ai] marker)

		Entry(boolean isIssue, String category, String message, String levelTag, boolean fromAi) {
			this.isIssue = isIssue;
			this.category = category;
			this.message = message;
			this.levelTag = levelTag;
			this.fromAi = fromAi;
		}
	}

	/**
	 * Collects one category's entries in details order, with running issue and pass counts; filled
	 * by buildGroupedResults.
	 */
	private static class Group {
		final String category;
		int issues = 0;
		int passed = 0;
		final List<Entry> entries = new ArrayList<>();

		Group(String category) {
			this.category = category;
		}
	}

	/**
	 * Parses every details line, drops unrecognised ones, puts the rest into groups by category
	 * and renders one collapsible block per group.
	 */
	private String buildGroupedResults(JsonArray details) {
		List<Entry> entries = new ArrayList<>();
		for (int i = 0; i < details.size(); i++) {
			// parseEntry returns null for lines with fewer than three fields or a header other
			// than SEC! or SEC., so AI failure lines never form a group.
			Entry e = parseEntry(details.get(i).getAsString());
			if (e != null) entries.add(e);
		}

		// Group by category, preserving first-seen order
		Map<String, Group> groups = new LinkedHashMap<>();
		for (Entry e : entries) {
			// Group::new receives the category key as its constructor argument.
			Group g = groups.computeIfAbsent(e.category, Group::new);
			g.entries.add(e);
			if (e.isIssue) g.issues++;
			else g.passed++;
		}

		// Groups with issues first, then passed-only groups
		List<Group> sorted = new ArrayList<>(groups.values());
		// Groups with issues sort by descending issue count, and passed-only groups compare equal.
		// List.sort is stable, so ties keep first-seen order. Example: a(0), b(2), c(5), d(0)
		// become c, b, a, d.
		sorted.sort((a, b) -> {
			if (a.issues > 0 && b.issues == 0) return -1;
			if (a.issues == 0 && b.issues > 0) return 1;
			return Integer.compare(b.issues, a.issues);
		});

		StringBuilder sb = new StringBuilder();
		for (Group g : sorted) {
			sb.append(buildCategoryGroup(g));
		}
		return sb.toString();
	}

	/**
	 * Example: "SEC![A]\theader\tmissing X" gives an issue in category "header" with message
	 * "missing X", an A level tag and fromAi false.
	 */
	private Entry parseEntry(String line) {
		String[] parts = line.split("\t", 3);
		if (parts.length < 3) return null;
		String header = parts[0];
		boolean isIssue = header.startsWith("SEC!");
		boolean isPass = header.startsWith("SEC.");
		// SEC! is tested before SEC., and any other header, including SEC?, is rejected.
		if (!isIssue && !isPass) return null;
		boolean fromAi = header.contains("[ai]");
		return new Entry(isIssue, parts[1], parts[2], buildLevelTag(header), fromAi);
	}

	/**
	 * Groups with issues render open and take getSeverity colors for their category; passed-only
	 * groups use PASS and stay collapsed.
	 */
	private String buildCategoryGroup(Group g) {
		// Category severity for color. If no issues, use PASS colors (green).
		Severity sev;
		String icon;
		String open;
		if (g.issues > 0) {
			sev = getSeverity(g.category);
			icon = sev.icon;
			open = "open";
		} else {
			sev = Severity.PASS;
			icon = Severity.PASS.icon;
			open = "";
		}

		// Summary text
		String summaryText;
		// Example: 2 issues and 3 passes read "2 issue(s), 3 passed". The counts include AI-tagged
		// entries, even though buildDetailRow renders nothing for them.
		if (g.issues > 0 && g.passed > 0) {
			summaryText = g.issues + " issue(s), " + g.passed + " passed";
		} else if (g.issues > 0) {
			summaryText = g.issues + " issue(s)";
		} else {
			summaryText = g.passed + " check(s) passed";
		}

		// Detail rows: issues first then passes
		StringBuilder inner = new StringBuilder();
		for (Entry e : g.entries) {
			if (e.isIssue) inner.append(buildDetailRow(e));
		}
		for (Entry e : g.entries) {
			if (!e.isIssue) inner.append(buildDetailRow(e));
		}

		// Arguments follow CATEGORY_GROUP's placeholders: open attribute, background, border, icon
		// background, icon, title color, category, description, summary, rows. Doubled %% in the
		// template stay literal percent signs.
		return String.format(CATEGORY_GROUP,
				open,
				sev.bg, sev.border,
				sev.iconBg, icon, sev.titleColor,
				escapeHtml(g.category), escapeHtml(getCategoryDescription(g.category)),
				escapeHtml(summaryText),
				inner.toString());
	}

	private String buildDetailRow(Entry e) {
		// AI-detected findings are summarized in the AI summary block above,
		// so they are not listed again here.
		if (e.fromAi) return "";
		String marker = e.isIssue
				? "<span style='color:#dc2626;font-weight:700;'>&bull;</span>"
				: "<span style='color:#16a34a;font-weight:700;'>&#10003;</span>";
		// The level tag follows the marker only when the header carried [A], [AA] or [AAA];
		// otherwise the marker stands alone.
		String levelPart = e.levelTag.isEmpty() ? marker : marker + " " + e.levelTag;
		return String.format(DETAIL_ROW, levelPart + " ", escapeHtml(e.message));
	}

	// ── Helpers ──

	static String buildLevelTag(String header) {
		// Tests the tags from highest to lowest, so a header with several tags shows the highest
		// one; with no tag it returns an empty string.
		if (header.contains("[AAA]")) return String.format(LEVEL_TAG, "#dbeafe", "#1e40af", "AAA");
		if (header.contains("[AA]")) return String.format(LEVEL_TAG, "#fef3c7", "#92400e", "AA");
		if (header.contains("[A]")) return String.format(LEVEL_TAG, "#fee2e2", "#991b1b", "A");
		return "";
	}

	/**
	 * Maps a category to its group colors; any category not listed here, including every dom-
	 * category, falls to WARN.
	 */
	static Severity getSeverity(String type) {
		return switch (type) {
			// Issues by category
			case "query", "cookie", "set-cookie", "auth-header", "http", "console-leak" -> Severity.ERROR;
			case "header", "cors", "console-stack" -> Severity.WARN;
			case "server-info" -> Severity.INFO;
			default -> Severity.WARN;
		};
	}

	/**
	 * Null becomes an empty string. & is replaced first so the entities added by later
	 * replacements are not escaped again: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	static String escapeHtml(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
