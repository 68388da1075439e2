package com.ats;

import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.ProjectUser;
import com.ats.tools.report.dashboard.DashboardStyle;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.w3c.dom.NamedNodeMap;

public class ProjectDashboard {

	/**
	 * One script edit shown in the recent-modifications timeline. Ordering is by modification date
	 * only, newest first.
	 */
	static class ScriptModification implements Comparable<ScriptModification> {
		final String scriptName;
		final String packageName;
		final String modifiedBy;
		final Date   modifiedAt;
		final String picBase64;

		ScriptModification(String scriptName, String packageName, String modifiedBy, Date modifiedAt, String picBase64) {
			this.scriptName = scriptName;
			this.packageName = packageName;
			this.modifiedBy = modifiedBy;
			this.modifiedAt = modifiedAt;
			this.picBase64 = picBase64;
		}

		@Override
		public int compareTo(ScriptModification o) {
			// The operands are reversed so that sorting gives newest first. This dereferences both
			// dates, so modifiedAt must not be null on either side.
			return o.modifiedAt.compareTo(this.modifiedAt);
		}
	}

	/**
	 * A script name paired with one integer metric. The ranking tables reuse "actions" for
	 * whatever they rank: action count, subscript calls, size in bytes, complexity score or call
	 * depth.
	 */
	static class ScriptInfo {
		final String qualifiedName;
		final int actions;

		/**
		 * The meaning of "actions" depends on which list holds the instance, so read it through
		 * that list, not through the field name.
		 */
		ScriptInfo(String qualifiedName, int actions) {
			this.qualifiedName = qualifiedName;
			this.actions = actions;
		}
	}

	/**
	 * A script that failed analysis, with the message shown verbatim (escaped) in the errors
	 * table.
	 */
	static class ScriptError {
		final String qualifiedName;
		final String error;

		ScriptError(String qualifiedName, String error) {
			this.qualifiedName = qualifiedName;
			this.error = error;
		}
	}

	/**
	 * A script never modified since creation. createdAt is formatted directly, so it must be
	 * non-null.
	 */
	static class StaleScript {
		final String qualifiedName;
		final Date createdAt;

		StaleScript(String qualifiedName, Date createdAt) {
			this.qualifiedName = qualifiedName;
			this.createdAt = createdAt;
		}
	}

	/**
	 * Mutable counter per author or modifier name. picBase64 may be null, and the avatar helper
	 * receives it unchanged.
	 */
	static class AuthorInfo {
		int scriptCount;
		String picBase64;
	}

	// ========== GIT HISTORY ==========

	static class GitCommit {
		/**
		 * One git commit. filesChanged and lines are filled in after construction and stay 0 when
		 * unknown. dateIso is sliced by character position when displayed.
		 */
		final String hash;
		final String author;
		final String email;
		final String dateIso;
		final String message;
		int filesChanged;
		int lines;

		GitCommit(String hash, String author, String email, String dateIso, String message) {
			this.hash = hash;
			this.author = author;
			this.email = email;
			this.dateIso = dateIso;
			this.message = message;
		}
	}

	/**
	 * Aggregated git data. Every section built from it is skipped unless available is true and the
	 * relevant collection is non-empty.
	 */
	static class GitStats {
		boolean available;
		final List<String> heatmapDays = new ArrayList<>();
		/**
		 * One int[24] per entry of heatmapDays at the same index, indexed by hour of day. The
		 * renderer reads hours[0..23] without checking the length.
		 */
		final List<int[]> heatmapData = new ArrayList<>();
		int heatmapMax;
		final List<GitCommit> recentCommits = new ArrayList<>();
		/**
		 * The first value is used as the bar-scale maximum, so entries must be inserted in
		 * descending commit order.
		 */
		final LinkedHashMap<String, Integer> commitsByAuthor = new LinkedHashMap<>();
		int totalCommits;
		/**
		 * Keyed by month string. Keys are merged into a sorted set with the other timelines, so
		 * they must share the same sortable format.
		 */
		final LinkedHashMap<String, Integer> commitTimeline = new LinkedHashMap<>();
		final LinkedHashMap<String, AuthorActivity> authorActivity = new LinkedHashMap<>();
		int activeWeek;
		int activeMonth;
		final List<String> activityDays = new ArrayList<>();
		/**
		 * Each array must have exactly activityDays.size() entries to line up with the header row.
		 */
		final LinkedHashMap<String, int[]> authorDaily = new LinkedHashMap<>(); // author → per-activityDay counts
		int authorDailyMax;
	}

	/**
	 * Per-author git totals, keyed in GitStats by the author key (matched by email in the team
	 * table).
	 */
	static class AuthorActivity {
		String name;
		int total;
		int week;
		int month;
		int lines;
		String lastIso;
		/**
		 * 0 or negative means unknown, and the "last" tooltip is then omitted.
		 */
		long lastMillis; // epoch ms of the most recent commit
	}

	/**
	 * Data parsed from the editor's hist.log. Used as the heatmap source when git data is missing.
	 */
	static class EditorStats {
		boolean available;
		final LinkedHashMap<String, Integer> addTimeline = new LinkedHashMap<>();
		final LinkedHashMap<String, Integer> modifyTimeline = new LinkedHashMap<>();
		final List<String> heatmapDays = new ArrayList<>();
		final List<int[]> heatmapData = new ArrayList<>();
		int heatmapMax;
		int totalEvents;
		int adds;
		int updates;
		int deletes;
		/**
		 * Stored oldest first, and the table iterates from the end to show newest first.
		 */
		final List<String[]> recentEvents = new ArrayList<>(); // [date, action, key]
		final Map<String, Integer> editsByScript = new LinkedHashMap<>();
	}

	// ========== TRACKER ==========

	static class TrackerExecution {
		/**
		 * One tracker execution row. started is an ISO-like string truncated to 19 characters for
		 * display. duration is passed to DashboardStyle.formatDuration, and 0 or less shows "-".
		 */
		final String name;
		final String status;
		final String started;
		final int duration;
		final String host;

		TrackerExecution(String name, String status, String started, int duration, String host) {
			this.name = name;
			this.status = status;
			this.started = started;
			this.duration = duration;
			this.host = host;
		}
	}

	/**
	 * Tracker results. attempted without available means a connection was tried and failed, which
	 * shows the "unreachable" badge. Every execution section requires available.
	 */
	static class TrackerStats {
		boolean available = false;
		String url = null;
		boolean attempted = false;
		int totalExecutions = 0;
		int totalTests = 0;
		/**
		 * Index 0 counts passes, 1 failures and 2 other outcomes. Health gauges use passes over
		 * (passed + failed + other), while suite and group pies ignore index 2.
		 */
		final Map<String, int[]> scriptResults = new LinkedHashMap<>(); // [passed, failed, other]
		final List<Map.Entry<String, int[]>> flakyScripts = new ArrayList<>();
		final List<String> neverExecuted = new ArrayList<>();
		final Map<String, String[]> lastExecPerScript = new LinkedHashMap<>(); // script → [status, started]
		/**
		 * Newest status is at index 0. The "fixed" detection reads index 0 as latest and index 1
		 * as the run before.
		 */
		final Map<String, List<String>> last3Statuses = new LinkedHashMap<>(); // script → [status, status, status] newest first
		final List<TrackerExecution> executions = new ArrayList<>();
		final Map<String, String[]> lastSuiteExec = new LinkedHashMap<>(); // suite → [started, ...]
		/**
		 * The average is totalDuration / count in integer division, and count 0 yields an average
		 * of 0.
		 */
		final Map<String, int[]> scriptDurations = new LinkedHashMap<>(); // script → [totalDuration, count]
		/**
		 * Must be non-empty per script, because the renderer reads the last element
		 * unconditionally.
		 */
		final Map<String, List<Integer>> scriptDurationHistory = new LinkedHashMap<>(); // script → [d1, d2, ...] oldest first
		String fastestFixScript = null;
		/**
		 * -1 means no fix was measured.
		 */
		long fastestFixSeconds = -1;
	}

	// ========== ACTION INSIGHTS (locators, drivers, api) ==========

	static class ActionInsights {
		/**
		 * Locator counters. locTotal is the denominator for every percentage, so when it is 0 the
		 * whole locator section is skipped.
		 */
		int locAttribute;   // robust
		int locXpath;       // fragile
		int locImage;       // fragile
		int locPosition;    // position-only, fragile
		int locTotal;
		/**
		 * The first value is used as the bar maximum, so entries must be in descending start-count
		 * order.
		 */
		final LinkedHashMap<String, Integer> browsers = new LinkedHashMap<>(); // channel-start actions
		int apiActions;
		int apiScripts;
		/**
		 * Each row holds pre-formatted strings for name, fragile count and element total, in
		 * display order.
		 */
		final List<String[]> fragileScripts = new ArrayList<>(); // [script, fragile, total]
	}

	/**
	 * Builds the complete self-contained HTML dashboard in one pass. Sections are emitted in a
	 * fixed order, and each carries a data-theme read by the embedded sidebar script, so a new
	 * section needs an id and a known theme to appear in the table of contents. Empty inputs
	 * generally suppress their section, while distribution and summary sections are always
	 * emitted.
	 */
	private static String generateHtml(Project project, Stats stats,
			LinkedHashMap<String, Integer> suites, Set<String> suiteScriptNames,
			LinkedHashMap<String, Set<String>> suiteScriptsPerSuite,
			LinkedHashMap<String, Set<String>> suiteScriptsDirect,
			AtsScript[] scripts, List<String[]> crossSuiteOverlap,
			List<String> unusedVars,
			Map<String, Set<String>> callGraph,
			TrackerStats tracker, LinkedHashMap<String, Map<String, String>> suiteParams,
			GitStats gitStats, EditorStats editorStats) {
		final StringBuilder html = new StringBuilder();
		final ProjectUser[] users = project.getUsers();

		// A per-call instance, which keeps the non-thread-safe SimpleDateFormat from being shared
		// between concurrent generations. It formats in the JVM default time zone.
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		// ========== HTML HEAD ==========
		html.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n");
		html.append("<meta charset=\"UTF-8\">\n");
		html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n");
		// Every project- or user-supplied string goes through DashboardStyle.esc before insertion,
		// because the document is assembled as raw text.
		html.append("<title>Dashboard - ").append(DashboardStyle.esc(project.getName())).append("</title>\n");

		// ========== CSS ==========
		DashboardStyle.appendStyles(html);

		html.append("</head>\n<body>\n");

		// ========== SVG GRADIENT DEFS ==========
		html.append("<svg width=\"0\" height=\"0\" style=\"position:absolute\"><defs>");
		// A zero-size SVG that only carries the shared gradient referenced by id "sparkGrad" in
		// every sparkline further down. Removing it leaves the sparkline fills unpainted.
		html.append("<linearGradient id=\"sparkGrad\" x1=\"0\" y1=\"0\" x2=\"0\" y2=\"1\">");
		html.append("<stop offset=\"0%\" stop-color=\"var(--accent)\" stop-opacity=\"0.25\"/>");
		html.append("<stop offset=\"100%\" stop-color=\"var(--accent)\" stop-opacity=\"0\"/>");
		html.append("</linearGradient></defs></svg>\n");

		// ========== HEADER ==========
		html.append("<header class=\"header\">\n");
		html.append("<div class=\"header-row\">\n");
		html.append("<div class=\"header-content\">\n");
		html.append("<h1>").append(DashboardStyle.esc(project.getName())).append("</h1>\n");
		// Calls isBlank directly, so getVersion must return a non-null string.
		if (!project.getVersion().isBlank()) {
			html.append("<span class=\"badge version\">v").append(DashboardStyle.esc(project.getVersion())).append("</span>\n");
		}
		if (!project.getDescription().isBlank()) {
			html.append("<p class=\"description\">").append(DashboardStyle.esc(project.getDescription())).append("</p>\n");
		}
		html.append("<div class=\"meta\">\n");
		html.append("<span>GAV: <code>").append(DashboardStyle.esc(project.getGav())).append("</code></span>\n");
		html.append("<span>Generated: <strong>").append(dateFmt.format(new Date())).append("</strong></span>\n");
		html.append("</div>\n</div>\n");

		if (tracker.attempted) {
			html.append("<div class=\"tracker-status\">");
			if (tracker.available) {
				html.append("<span class=\"tracker-badge tracker-ok\">Tracker available</span>");
			} else {
				html.append("<span class=\"tracker-badge tracker-fail\">Tracker unreachable</span>");
			}
			// The same escaped URL serves as href and visible text. A null URL reaches esc when
			// attempted is true.
			html.append("<br><a href=\"").append(DashboardStyle.esc(tracker.url)).append("\" target=\"_blank\" class=\"tracker-url\">").append(DashboardStyle.esc(tracker.url)).append("</a>");
			html.append("</div>\n");
		}
		html.append("</div>\n</header>\n");

		// ========== SUMMARY (combined) ==========
		int refScripts = stats.totalScripts - stats.isolatedScripts.size();
		// Referenced figures are derived as total minus isolated, so both counters must cover the
		// same script population.
		int refActions = stats.totalActions - stats.isolatedActions;
		int refCalls = stats.totalCallscripts - stats.isolatedCallscripts;
		int isoScripts = stats.isolatedScripts.size();
		int isoActions = stats.isolatedActions;
		int isoCalls = stats.isolatedCallscripts;

		html.append("<section class=\"section summary-row\" id=\"sec-summary\" data-theme=\"overview\">\n");
		// Table
		html.append("<table class=\"summary-table\">\n");
		html.append("<thead><tr><th></th><th>Scripts</th><th>Actions</th><th>Avg actions</th><th>Subscript calls</th></tr></thead>\n");
		html.append("<tbody>\n");
		// An average guarded against division by zero. For example, 120 actions over 16 scripts
		// prints "7.5".
		html.append("<tr><td class=\"row-label\">Referenced</td><td>").append(refScripts).append("</td><td>").append(refActions).append("</td><td>").append(refScripts > 0 ? String.format("%.1f", (double) refActions / refScripts) : "0").append("</td><td>").append(refCalls).append("</td></tr>\n");
		html.append("<tr class=\"isolated-row\"><td class=\"row-label\">Isolated</td><td>").append(isoScripts).append("</td><td>").append(isoActions).append("</td><td>").append(isoScripts > 0 ? String.format("%.1f", (double) isoActions / isoScripts) : "0").append("</td><td>").append(isoCalls).append("</td></tr>\n");
		html.append("<tr class=\"total-row\"><td class=\"row-label\">Total</td><td><strong>").append(stats.totalScripts).append("</strong></td><td><strong>").append(stats.totalActions).append("</strong></td><td><strong>").append(stats.totalScripts > 0 ? String.format("%.1f", (double) stats.totalActions / stats.totalScripts) : "0").append("</strong></td><td><strong>").append(stats.totalCallscripts).append("</strong></td></tr>\n");
		html.append("</tbody>\n</table>\n");
		// Indicators
		html.append("<div class=\"summary-indicators\">\n");
		// 75 or more shows the success colour, 50–74 amber and below 50 the warning accent.
		String scoreColor = stats.healthScore >= 75 ? "var(--success)" : stats.healthScore >= 50 ? "#f0a030" : "var(--accent3)";
		html.append("<div class=\"indicator\"><div class=\"indicator-value\" style=\"color:").append(scoreColor).append("\">").append(stats.healthScore).append("%</div><div class=\"indicator-label\">Health</div></div>\n");
		html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(suites.size()).append("</div><div class=\"indicator-label\">Suites</div></div>\n");
		html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(stats.byGroup.size()).append("</div><div class=\"indicator-label\">Groups</div></div>\n");
		html.append("</div>\n");
		html.append("</section>\n");

		// ========== HEALTH SCORE DETAILS ==========
		int total = stats.totalScripts;
		// Documentation uses weighted totals, not script counts. The cast truncates, so a weighted
		// share of 66.9 shows 66.
		int pctDoc = stats.docWeightTotal > 0 ? (int) (stats.docWeightDocumented * 100.0 / stats.docWeightTotal) : 0;
		// Integer percentage with truncation. For example, 7 referenced of 9 gives 77.
		int pctRef = total > 0 ? ((total - stats.isolatedScripts.size()) * 100 / total) : 0;
		int pctErr = total > 0 ? ((total - stats.errors.size()) * 100 / total) : 0;
		int pctSuite = total > 0 ? (stats.suiteCoveredScripts * 100 / total) : 0;
		int pctMulti = total > 0 ? ((total - stats.singleContributorTotal) * 100 / total) : 0;
		int totalAct = Arrays.stream(stats.actionTypeDistribution).sum();
		// Indices 0, 2, 3 and 6 are Navigation, User action, Assertion and Documentation in the
		// typeLabels order further down. They must stay in sync with the Functional vs Technical
		// split.
		int funcAct = stats.actionTypeDistribution[0] + stats.actionTypeDistribution[2] + stats.actionTypeDistribution[3] + stats.actionTypeDistribution[6];
		int pctFunc = totalAct > 0 ? (funcAct * 100 / totalAct) : 0;

		html.append("<section class=\"section\" id=\"sec-health\" data-theme=\"overview\">\n");
		html.append("<h2>Health score details</h2>\n");
		html.append("<div class=\"health-grid\">\n");
		DashboardStyle.appendHealthBar(html, "Documentation", pctDoc);
		DashboardStyle.appendHealthBar(html, "Referenced", pctRef);
		DashboardStyle.appendHealthBar(html, "No errors", pctErr);
		DashboardStyle.appendHealthBar(html, "In suites", pctSuite);
		DashboardStyle.appendHealthBar(html, "Multi-contrib", pctMulti);
		DashboardStyle.appendHealthBar(html, "Functional ratio", pctFunc);
		html.append("</div>\n</section>\n");

		// ========== ACTIVITY HEATMAP ==========
		// git (preferred) → editor hist.log fallback → script timestamps fallback
		List<String> hmDays;
		List<int[]> hmData;
		int hmMax;
		String hmSource;
		// Sources are tried in order: git, then the editor log, then script timestamps. A source
		// counts only when it is available and has at least one day.
		if (gitStats.available && !gitStats.heatmapDays.isEmpty()) {
			hmDays = gitStats.heatmapDays;
			hmData = gitStats.heatmapData;
			hmMax = gitStats.heatmapMax;
			hmSource = "git";
		} else if (editorStats.available && !editorStats.heatmapDays.isEmpty()) {
			hmDays = editorStats.heatmapDays;
			hmData = editorStats.heatmapData;
			hmMax = editorStats.heatmapMax;
			hmSource = "editor";
		} else {
			hmDays = stats.heatmapDays;
			hmData = stats.heatmapData;
			hmMax = stats.heatmapMax;
			hmSource = "scripts";
		}

		if (!hmDays.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-heatmap\" data-theme=\"activity\">\n");
			html.append("<h2>Activity heatmap — ").append(hmSource).append(" (").append(hmDays.size()).append(" days)</h2>\n");
			html.append("<div class=\"heatmap-wrap\">\n");
			// Hour headers
			html.append("<div class=\"hm-row\">\n<div class=\"hm-label\"></div>\n");
			for (int h = 0; h < 24; h++) {
				html.append("<div class=\"hm-hdr\">").append(h).append("</div>\n");
			}
			html.append("</div>\n");
			// Keeps the level formula from dividing by zero when every cell is 0.
			int hMaxSafe = Math.max(hmMax, 1);
			for (int r = 0; r < hmDays.size(); r++) {
				html.append("<div class=\"hm-row\">\n");
				html.append("<div class=\"hm-label\">").append(DashboardStyle.esc(hmDays.get(r))).append("</div>\n");
				int[] hours = hmData.get(r);
				for (int h = 0; h < 24; h++) {
					int v = hours[h];
					// Zero stays at level 0, and any activity starts at level 1. With a maximum of
					// 10, a value of 1 gives level 1, 5 gives 1 + 12/10 = 2, and 10 gives 1 +
					// 27/10 = 3. The cap of 4 applies only to values above the stated maximum.
					int level = v == 0 ? 0 : Math.min(4, 1 + (v - 1) * 3 / hMaxSafe);
					html.append("<div class=\"hm-cell lv-").append(level).append("\" title=\"").append(v).append("\"></div>\n");
				}
				html.append("</div>\n");
			}
			html.append("</div>\n</section>\n");
		}

		// ========== RECENT COMMITS (git) ==========
		if (gitStats.available && !gitStats.recentCommits.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-recent-commits\" data-theme=\"activity\">\n");
			html.append("<h2>Recent commits (").append(gitStats.recentCommits.size());
			// Shows "x of y" only when the list is a truncated subset of all commits.
			if (gitStats.totalCommits > gitStats.recentCommits.size()) {
				html.append(" of ").append(gitStats.totalCommits);
			}
			html.append(")</h2>\n");
			// More than 10 rows are wrapped in a collapsed details element. The opening and
			// closing tags must use the same flag.
			boolean recentManyCommits = gitStats.recentCommits.size() > 10;
			if (recentManyCommits) {
				html.append("<details>\n<summary>Show all ").append(gitStats.recentCommits.size()).append(" commits</summary>\n");
			}
			html.append("<table class=\"tbl\">\n");
			html.append("<thead><tr><th>Hash</th><th>Author</th><th>Message</th><th>Files</th><th>Date</th></tr></thead>\n");
			html.append("<tbody>\n");
			for (GitCommit c : gitStats.recentCommits) {
				html.append("<tr>");
				html.append("<td><code>").append(DashboardStyle.esc(c.hash)).append("</code></td>");
				html.append("<td>");
				appendContributor(html, users, c.email, c.author);
				html.append("</td>");
				html.append("<td>").append(DashboardStyle.esc(c.message)).append("</td>");
				html.append("<td style=\"text-align:right\">").append(c.filesChanged).append("</td>");
				String dateDisplay = c.dateIso;
				// Turns an ISO timestamp into "date hour:minute" by taking characters 0–10 and
				// 11–16, skipping the separator at index 10. Shorter strings are shown unchanged.
				if (dateDisplay.length() >= 16) {
					dateDisplay = dateDisplay.substring(0, 10) + " " + dateDisplay.substring(11, 16);
				}
				html.append("<td>").append(DashboardStyle.esc(dateDisplay)).append("</td>");
				html.append("</tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			if (recentManyCommits) {
				html.append("</details>\n");
			}
			html.append("</section>\n");
		}

		// ========== GIT CONTRIBUTORS (git) ==========
		if (gitStats.available && !gitStats.commitsByAuthor.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-git-contributors\" data-theme=\"activity\">\n");
			html.append("<h2>Git contributors (").append(gitStats.commitsByAuthor.size()).append(")</h2>\n");
			html.append("<table class=\"tbl\">\n");
			html.append("<thead><tr><th>#</th><th>Author</th><th>Commits</th><th style=\"width:40%\"></th></tr></thead>\n");
			html.append("<tbody>\n");
			// Takes the first entry as the maximum, which relies on commitsByAuthor being in
			// descending order. The section is only reached when the map is non-empty, so next()
			// cannot fail.
			int maxCommits = gitStats.commitsByAuthor.values().iterator().next();
			int rank = 1;
			for (Map.Entry<String, Integer> e : gitStats.commitsByAuthor.entrySet()) {
				int pct = maxCommits > 0 ? e.getValue() * 100 / maxCommits : 0;
				html.append("<tr>");
				html.append("<td>").append(rank++).append("</td>");
				// The author key is passed both as the match key and as the display fallback.
				html.append("<td>"); appendContributor(html, users, e.getKey(), e.getKey()); html.append("</td>");
				html.append("<td style=\"text-align:right\">").append(e.getValue()).append("</td>");
				html.append("<td><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div></td>");
				html.append("</tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			html.append("</section>\n");
		}

		// ========== EDITOR ACTIVITY (hist.log) ==========
		if (editorStats.available && !editorStats.recentEvents.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-editor-activity\" data-theme=\"activity\">\n");
			html.append("<h2>Editor activity — hist.log (").append(editorStats.totalEvents)
				.append(" events: ").append(editorStats.adds).append(" add, ")
				.append(editorStats.updates).append(" update, ")
				.append(editorStats.deletes).append(" delete)</h2>\n");
			boolean recentManyEvents = editorStats.recentEvents.size() > 10;
			if (recentManyEvents) {
				html.append("<details>\n<summary>Show all ").append(editorStats.recentEvents.size()).append(" events</summary>\n");
			}
			html.append("<table class=\"tbl\">\n");
			html.append("<thead><tr><th>Date</th><th>Action</th><th>Script</th></tr></thead>\n");
			html.append("<tbody>\n");
			// Show most recent first
			for (int i = editorStats.recentEvents.size() - 1; i >= 0; i--) {
				String[] ev = editorStats.recentEvents.get(i);
				String dateDisplay = ev[0];
				if (dateDisplay.length() >= 16) {
					dateDisplay = dateDisplay.substring(0, 10) + " " + dateDisplay.substring(11, 16);
				}
				// Only ADD and DELETE get a colour. Any other action, including UPDATE, keeps the
				// default style.
				String actionClass = switch (ev[1]) {
					case "ADD" -> "color:#34d399";
					case "DELETE" -> "color:#f87171";
					default -> "";
				};
				html.append("<tr>");
				html.append("<td>").append(DashboardStyle.esc(dateDisplay)).append("</td>");
				html.append("<td style=\"").append(actionClass).append("\">").append(DashboardStyle.esc(ev[1])).append("</td>");
				html.append("<td>").append(DashboardStyle.esc(ev[2])).append("</td>");
				html.append("</tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			if (recentManyEvents) {
				html.append("</details>\n");
			}
			html.append("</section>\n");
		}

		// ========== TIMELINES ==========
		boolean hasGit = gitStats.available && !gitStats.commitTimeline.isEmpty();
		boolean hasCreation = !stats.creationTimeline.isEmpty();
		boolean hasModification = !stats.modificationTimeline.isEmpty();

		if (hasGit || hasCreation || hasModification) {
			// Merge all months, sorted ascending
			TreeSet<String> allMonths = new TreeSet<>();
			// A TreeSet sorts month keys lexically, which is chronological only for zero-padded
			// year-month strings.
			if (hasGit) allMonths.addAll(gitStats.commitTimeline.keySet());
			if (hasCreation) allMonths.addAll(stats.creationTimeline.keySet());
			if (hasModification) allMonths.addAll(stats.modificationTimeline.keySet());

			// Global max for consistent scale
			int globalMax = 1;
			if (hasGit) for (int v : gitStats.commitTimeline.values()) if (v > globalMax) globalMax = v;
			if (hasCreation) for (int v : stats.creationTimeline.values()) if (v > globalMax) globalMax = v;
			if (hasModification) for (int v : stats.modificationTimeline.values()) if (v > globalMax) globalMax = v;

			List<String> monthList = new ArrayList<>(allMonths);

			// Count how many graphs will render
			int totalGraphs = (hasGit ? 1 : 0) + (hasCreation ? 1 : 0) + (hasModification ? 1 : 0);
			int graphIndex = 0;

			if (hasGit) {
				graphIndex++;
				html.append("<section class=\"section\" id=\"sec-commit-timeline\" data-theme=\"activity\">\n");
				html.append("<h2>Commit timeline — git</h2>\n");
				html.append("<div class=\"timeline-bar\">\n");
				for (String m : monthList) {
					int v = gitStats.commitTimeline.getOrDefault(m, 0);
					// A month absent from one source counts as 0. The bar still gets 2% height so
					// empty months stay visible as a baseline. For example, 3 commits against a
					// maximum of 12 gives 25%.
					int pct = (v * 100) / globalMax;
					html.append("<div class=\"timeline-bar-item\" style=\"height:").append(Math.max(pct, 2)).append("%\" title=\"").append(DashboardStyle.esc(m)).append(": ").append(v).append(" commits\"></div>\n");
				}
				html.append("</div>\n");
				if (graphIndex == totalGraphs) {
					html.append("<div class=\"timeline-bar-label\">\n");
					for (String m : monthList) {
						html.append("<span>").append(DashboardStyle.esc(m)).append("</span>\n");
					}
					html.append("</div>\n");
				}
				html.append("</section>\n");
			}

			if (hasCreation) {
				graphIndex++;
				html.append("<section class=\"section\" id=\"sec-creation-timeline\" data-theme=\"activity\">\n");
				html.append("<h2>Creation timeline</h2>\n");
				html.append("<div class=\"timeline-bar\">\n");
				for (String m : monthList) {
					int v = stats.creationTimeline.getOrDefault(m, 0);
					int pct = (v * 100) / globalMax;
					html.append("<div class=\"timeline-bar-item\" style=\"height:").append(Math.max(pct, 2)).append("%\" title=\"").append(DashboardStyle.esc(m)).append(": ").append(v).append("\"></div>\n");
				}
				html.append("</div>\n");
				if (graphIndex == totalGraphs) {
					html.append("<div class=\"timeline-bar-label\">\n");
					for (String m : monthList) {
						html.append("<span>").append(DashboardStyle.esc(m)).append("</span>\n");
					}
					html.append("</div>\n");
				}
				html.append("</section>\n");
			}

			// This is always the last timeline when present, so it prints the month labels
			// unconditionally.
			if (hasModification) {
				graphIndex++;
				html.append("<section class=\"section\" id=\"sec-modification-timeline\" data-theme=\"activity\">\n");
				html.append("<h2>Modification timeline</h2>\n");
				html.append("<div class=\"timeline-bar\">\n");
				for (String m : monthList) {
					int v = stats.modificationTimeline.getOrDefault(m, 0);
					int pct = (v * 100) / globalMax;
					html.append("<div class=\"timeline-bar-item timeline-bar-mod\" style=\"height:").append(Math.max(pct, 2)).append("%\" title=\"").append(DashboardStyle.esc(m)).append(": ").append(v).append("\"></div>\n");
				}
				html.append("</div>\n");
				html.append("<div class=\"timeline-bar-label\">\n");
				for (String m : monthList) {
					html.append("<span>").append(DashboardStyle.esc(m)).append("</span>\n");
				}
				html.append("</div>\n");
				html.append("</section>\n");
			}
		}

		// ========== ACTION DISTRIBUTION ==========
		String[] labels = {"0", "1-10", "11-50", "51-100", "100+"};
		// orElse(1) only applies to an empty array. An all-zero array gives 0, which the guard
		// below turns into 0% bars.
		int distMax = Arrays.stream(stats.actionDistribution).max().orElse(1);
		html.append("<section class=\"section\" id=\"sec-action-distribution\" data-theme=\"content\">\n");
		html.append("<h2>Action distribution</h2>\n");
		html.append("<div class=\"dist\">\n");
		// Assumes actionDistribution has at least 5 buckets, matched one-to-one with labels.
		for (int d = 0; d < 5; d++) {
			int v = stats.actionDistribution[d];
			int pct = distMax > 0 ? (v * 100 / distMax) : 0;
			html.append("<div class=\"dist-row\">\n");
			html.append("<span class=\"dist-label\">").append(labels[d]).append("</span>\n");
			html.append("<div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div>\n");
			html.append("<span class=\"dist-val\">").append(v).append("</span>\n");
			html.append("</div>\n");
		}
		html.append("</div>\n</section>\n");

		// ========== ACTION TYPES ==========
		String[] typeLabels = {"Navigation", "Calls", "User action", "Assertion", "Technical", "Others", "Documentation"};
		String[] typeColors = {"#6c8cff", "#a78bfa", "#4ecdc4", "#f59e0b", "#8b8fa3", "#ff6b9d", "#34d399"};
		int typeMax = Arrays.stream(stats.actionTypeDistribution).max().orElse(1);
		int typeTotal = Arrays.stream(stats.actionTypeDistribution).sum();
		html.append("<section class=\"section\" id=\"sec-action-types\" data-theme=\"content\">\n");
		html.append("<h2>Action types</h2>\n");
		html.append("<div class=\"dist\">\n");
		// Assumes actionTypeDistribution has at least 7 entries, aligned with typeLabels and
		// typeColors.
		for (int d = 0; d < 7; d++) {
			int v = stats.actionTypeDistribution[d];
			int pct = typeMax > 0 ? (v * 100 / typeMax) : 0;
			// pct scales against the largest type for bar length, while pctTotal is the share of
			// all actions shown as text. For example, 30 of 200 with a largest value of 60 gives a
			// 50% bar labelled 15%.
			int pctTotal = typeTotal > 0 ? (v * 100 / typeTotal) : 0;
			html.append("<div class=\"dist-row\">\n");
			html.append("<span class=\"dist-label\" style=\"width:100px\">").append(typeLabels[d]).append("</span>\n");
			html.append("<div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%;background:").append(typeColors[d]).append("\"></div></div>\n");
			html.append("<span class=\"dist-val\" style=\"width:72px\">").append(v).append(" <small>(").append(pctTotal).append("%)</small></span>\n");
			html.append("</div>\n");
		}
		html.append("</div>\n</section>\n");

		// ========== LOCATOR ROBUSTNESS + BROWSER/DRIVER + API/DOMAIN USAGE ==========
		ActionInsights actionInsights = collectActionInsights(scripts);

		if (actionInsights.locTotal > 0) {
			// Integer division, so 2 attribute locators of 3 show 66%.
			int pctRobust = actionInsights.locAttribute * 100 / actionInsights.locTotal;
			html.append("<section class=\"section\" id=\"sec-locators\" data-theme=\"quality\">\n");
			html.append("<h2>Locator robustness <span class=\"var-count\">").append(pctRobust).append("% by attribute</span></h2>\n");
			html.append("<p class=\"section-hint\">How elements are targeted. Attribute/id selectors are stable; XPath, image and position-only are fragile and drive maintenance cost.</p>\n");
			html.append("<div class=\"dist\">\n");
			appendLocRow(html, "Attribute / id", actionInsights.locAttribute, actionInsights.locTotal, "#22c55e");
			appendLocRow(html, "XPath", actionInsights.locXpath, actionInsights.locTotal, "#f59e0b");
			appendLocRow(html, "Image", actionInsights.locImage, actionInsights.locTotal, "#ef4444");
			appendLocRow(html, "Position / tag only", actionInsights.locPosition, actionInsights.locTotal, "#ef4444");
			html.append("</div>\n");
			if (!actionInsights.fragileScripts.isEmpty()) {
				html.append("<h3 style=\"font-size:0.9em;margin:12px 0 6px;color:var(--text2)\">Most fragile scripts</h3>\n");
				int total1 = actionInsights.fragileScripts.size();
				boolean many = total1 > 12;
				if (many) html.append("<details>\n<summary>Show all ").append(total1).append(" fragile scripts</summary>\n");
				html.append("<table class=\"tbl\">\n<thead><tr><th>Script</th><th>Fragile</th><th>Elements</th></tr></thead>\n<tbody>\n");
				// Collapsed mode caps the list at 60 rows, while the summary still announces the
				// full count.
				int limit = many ? Math.min(total1, 60) : total1;
				for (int fi = 0; fi < limit; fi++) {
					String[] r = actionInsights.fragileScripts.get(fi);
					html.append("<tr><td>").append(DashboardStyle.esc(r[0])).append("</td><td style=\"text-align:right;color:#f59e0b\">").append(r[1]).append("</td><td style=\"text-align:right\">").append(r[2]).append("</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				if (many) html.append("</details>\n");
			}
			html.append("</section>\n");
		}

		if (!actionInsights.browsers.isEmpty()) {
			// The first value is used as the maximum, so the browsers map must be filled in
			// descending order.
			int bmax = actionInsights.browsers.values().iterator().next();
			html.append("<section class=\"section\" id=\"sec-browsers\" data-theme=\"organization\">\n");
			html.append("<h2>Browser / channel coverage <span class=\"var-count\">").append(actionInsights.browsers.size()).append("</span></h2>\n");
			html.append("<p class=\"section-hint\">Browsers / channels started across the project (channel-start actions).</p>\n");
			html.append("<table class=\"tbl\">\n<thead><tr><th>Browser / channel</th><th>Starts</th><th style=\"width:45%\"></th></tr></thead>\n<tbody>\n");
			for (Map.Entry<String, Integer> e : actionInsights.browsers.entrySet()) {
				int pct = bmax > 0 ? e.getValue() * 100 / bmax : 0;
				html.append("<tr><td>").append(DashboardStyle.esc(e.getKey())).append("</td><td style=\"text-align:right\">").append(e.getValue())
					.append("</td><td><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n</section>\n");
		}

		if (actionInsights.apiActions > 0) {
			html.append("<section class=\"section\" id=\"sec-action-domains\" data-theme=\"content\">\n");
			html.append("<h2>API / web-service usage <span class=\"var-count\">").append(actionInsights.apiScripts).append(" scripts</span></h2>\n");
			html.append("<p class=\"section-hint\">Scripts that call web services (api actions) versus pure GUI scripts.</p>\n");
			html.append("<div class=\"summary-indicators\">\n");
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(actionInsights.apiActions).append("</div><div class=\"indicator-label\">API actions</div></div>\n");
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(actionInsights.apiScripts).append("</div><div class=\"indicator-label\">API scripts</div></div>\n");
			// Clamped at 0 so a count mismatch can never print a negative number of GUI scripts.
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(Math.max(0, scripts.length - actionInsights.apiScripts)).append("</div><div class=\"indicator-label\">GUI scripts</div></div>\n");
			html.append("</div>\n</section>\n");
		}

		// ========== MAINTENANCE RISK INDEX ==========
		int maxActR = Math.max(1, Arrays.stream(scripts).mapToInt(AtsScript::getActionsCount).max().orElse(0));
		int maxCallR = Math.max(1, Arrays.stream(scripts).mapToInt(AtsScript::getCallscripts).max().orElse(0));
		long maxSzR = Math.max(1L, Arrays.stream(scripts).mapToLong(AtsScript::getSize).max().orElse(0));
		long nowR = System.currentTimeMillis();
		long maxAge = 1L;
		for (AtsScript s : scripts) {
			// maxAge is the age of the oldest dated script. Undated scripts are later treated as
			// being this old.
			if (s.getModifiedAt() != null) maxAge = Math.max(maxAge, nowR - s.getModifiedAt().getTime());
		}
		List<int[]> riskIdx = new ArrayList<>(); // [scriptIndex, riskScore, complexity, fragilePct, ageDays]
		for (int si = 0; si < scripts.length; si++) {
			AtsScript s = scripts[si];
			// Scripts without actions are left out of the risk ranking entirely.
			if (s.getActionsCount() == 0) continue;
			// Each term is normalised against the project maximum and weighted 40/30/30. For
			// example, a script at half the maximum actions, no calls and a quarter of the maximum
			// size scores 20 + 0 + 7 = 27, capped at 100.
			int complexity = Math.min(100, (s.getActionsCount() * 40 / maxActR) + (s.getCallscripts() * 30 / maxCallR) + (int) (s.getSize() * 30L / maxSzR));
			int elems = s.getElementCount();
			int fragilePct = elems > 0 ? s.getFragileLocatorCount() * 100 / elems : 0;
			long ageMs = s.getModifiedAt() != null ? (nowR - s.getModifiedAt().getTime()) : maxAge;
			// 100 means as old as the oldest script. A script with no modification date always
			// gets 100.
			int stalePct = (int) (ageMs * 100L / maxAge);
			// Weighted 45/30/25. For example, complexity 60, 50% fragile and staleness 80 give
			// (2700 + 1500 + 2000) / 100 = 62.
			int risk = (complexity * 45 + fragilePct * 30 + stalePct * 25) / 100;
			// The age in days is truncated to whole days and stored in an int.
			riskIdx.add(new int[]{si, risk, complexity, fragilePct, (int) (ageMs / 86400000L)});
		}
		// Sorted by risk score, highest first. Only the top 20 are rendered.
		riskIdx.sort((a, b) -> Integer.compare(b[1], a[1]));
		if (!riskIdx.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-risk\" data-theme=\"quality\">\n<h2>Maintenance risk</h2>\n");
			html.append("<p class=\"section-hint\">Scripts to refactor first, scored from complexity (45%), fragile locators (30%) and staleness (25%).</p>\n");
			int shown = Math.min(20, riskIdx.size());
			html.append("<table class=\"tbl\">\n<thead><tr><th>#</th><th>Script</th><th>Risk</th><th>Complexity</th><th>Fragile</th><th>Last modified</th></tr></thead>\n<tbody>\n");
			for (int i = 0; i < shown; i++) {
				int[] r = riskIdx.get(i);
				// 66 or more is red, 40–65 amber, and below 40 green.
				String color = r[1] >= 66 ? "#ef4444" : r[1] >= 40 ? "#f59e0b" : "#22c55e";
				html.append("<tr><td>").append(i + 1).append("</td>");
				html.append("<td>").append(DashboardStyle.esc(scripts[r[0]].getQualifiedName())).append("</td>");
				html.append("<td style=\"text-align:right;color:").append(color).append(";font-weight:600\">").append(r[1]).append("</td>");
				html.append("<td style=\"text-align:right\">").append(r[2]).append("</td>");
				html.append("<td style=\"text-align:right\">").append(r[3]).append("%</td>");
				// Converts whole days back to milliseconds for relativeDays, so the sub-day
				// remainder has already been dropped.
				html.append("<td>").append(relativeDays(r[4] * 86400000L)).append("</td>");
				html.append("</tr>\n");
			}
			html.append("</tbody>\n</table>\n</section>\n");
		}

		// ========== FUNCTIONAL vs TECHNICAL ==========
		int functional = stats.actionTypeDistribution[0] + stats.actionTypeDistribution[2]
			+ stats.actionTypeDistribution[3] + stats.actionTypeDistribution[6];
		int technical = stats.actionTypeDistribution[1] + stats.actionTypeDistribution[4]
			+ stats.actionTypeDistribution[5];
		int ftTotal = functional + technical;
		// Documentation counts as functional here, and Calls, Technical and Others as technical.
		// The two widths always add up to 100.
		int pctFunc1 = ftTotal > 0 ? functional * 100 / ftTotal : 0;
		html.append("<section class=\"section\" id=\"sec-func-tech\" data-theme=\"content\">\n");
		html.append("<h2>Functional vs Technical</h2>\n");
		html.append("<div class=\"ft-bar\">\n");
		html.append("<div class=\"ft-func\" style=\"width:").append(pctFunc1).append("%\">Functional ").append(pctFunc1).append("%</div>");
		html.append("<div class=\"ft-tech\" style=\"width:").append(100 - pctFunc1).append("%\">Technical ").append(100 - pctFunc1).append("%</div>");
		html.append("</div>\n");
		html.append("<div class=\"ft-detail\">Functional: <strong>").append(functional).append("</strong> (Navigation + User actions + Assertions + Documentation) &mdash; Technical: <strong>").append(technical).append("</strong> (Calls + Technical + Others)</div>\n");
		html.append("</section>\n");

		// ========== ASSERTION DENSITY ==========
		if (!stats.assertionDensity.isEmpty()) {
			int totalAsserts = 0;
			int totalActs = 0;
			for (String[] row : stats.assertionDensity) {
				// Each row carries name, assertion count, action count and density as strings, and
				// must parse as integers.
				totalAsserts += Integer.parseInt(row[1]);
				totalActs += Integer.parseInt(row[2]);
			}
			int globalPct = totalActs > 0 ? totalAsserts * 100 / totalActs : 0;
			// Compares the raw string "0", so a count written differently would not be recognised.
			int zeroAssert = (int) stats.assertionDensity.stream().filter(r -> "0".equals(r[1])).count();

			html.append("<section class=\"section\" id=\"sec-assertion-density\" data-theme=\"content\">\n");
			html.append("<h2>Assertion density</h2>\n");
			html.append("<p class=\"section-hint\">Ratio of assertions per script. Scripts with low density may not validate enough. Global: <strong>").append(globalPct).append("%</strong> (").append(totalAsserts).append(" assertions / ").append(totalActs).append(" actions)");
			if (zeroAssert > 0) {
				html.append(" &mdash; <span style=\"color:var(--accent3)\">").append(zeroAssert).append(" script").append(zeroAssert > 1 ? "s" : "").append(" with no assertions</span>");
			}
			html.append("</p>\n");

			// Distribution buckets
			int[] densityDist = new int[5]; // 0%, 1-10%, 11-25%, 26-50%, 50%+
			// Buckets run 0, 1–10, 11–25, 26–50 and over 50. For example, a density of 25 lands in
			// the third bucket.
			for (String[] row : stats.assertionDensity) {
				int p = Integer.parseInt(row[3]);
				if (p == 0) densityDist[0]++;
				else if (p <= 10) densityDist[1]++;
				else if (p <= 25) densityDist[2]++;
				else if (p <= 50) densityDist[3]++;
				else densityDist[4]++;
			}
			String[] densityLabels = {"0%", "1-10%", "11-25%", "26-50%", "50%+"};
			int ddMax = Arrays.stream(densityDist).max().orElse(1);
			html.append("<div class=\"dist\">\n");
			for (int d = 0; d < 5; d++) {
				int v = densityDist[d];
				int pct = ddMax > 0 ? v * 100 / ddMax : 0;
				html.append("<div class=\"dist-row\">\n");
				html.append("<span class=\"dist-label\" style=\"width:56px\">").append(densityLabels[d]).append("</span>\n");
				html.append("<div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%;background:").append(d == 0 ? "var(--accent3)" : "linear-gradient(90deg, var(--accent), var(--accent2))").append("\"></div></div>\n");
				html.append("<span class=\"dist-val\">").append(v).append("</span>\n");
				html.append("</div>\n");
			}
			html.append("</div>\n");

			// Table: first 15 scripts, excluding 0-action scripts
			int adTotal = Math.min(15, stats.assertionDensity.size());
			// Keeps the order already in stats.assertionDensity and takes the first 15 with at
			// least one action. The "lowest" heading relies on that list being sorted ascending by
			// density.
			List<String[]> lowest = stats.assertionDensity.stream()
				.filter(r -> Integer.parseInt(r[2]) > 0)
				.limit(15).toList();
			if (!lowest.isEmpty()) {
				html.append("<h3 style=\"font-size:0.9em;margin:12px 0 6px;color:var(--text2)\">Lowest assertion density</h3>\n");
				html.append(lowest.size() > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Assertions</th><th>Actions</th><th>Density</th><th></th></tr></thead>\n");
				html.append("<tbody>\n");
				int adIdx = 1;
				for (String[] row : lowest) {
					int p = Integer.parseInt(row[3]);
					// 0% is shown in the warning accent, under 10% in amber, and the rest in the
					// default accent.
					String barColor = p == 0 ? "var(--accent3)" : p < 10 ? "#f0a030" : "var(--accent)";
					html.append("<tr><td>").append(adIdx++).append("</td><td>").append(DashboardStyle.esc(row[0]));
					appendTrackerDots(html, row[0], tracker);
					html.append("</td><td>").append(row[1]).append("</td><td>").append(row[2]).append("</td><td>").append(p).append("%</td><td class=\"bar-cell\">")
						.append("<div class=\"bar\" style=\"width:").append(p).append("%;background:").append(barColor).append("\"></div>")
						.append("</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, lowest.size());
			}
			html.append("</section>\n");
		}

		// ========== DOCUMENTATION COVERAGE ==========
		int pct = stats.docWeightTotal > 0 ? (int) (stats.docWeightDocumented * 100.0 / stats.docWeightTotal) : 0;
		html.append("<section class=\"section\" id=\"sec-doc-coverage\" data-theme=\"content\">\n");
		html.append("<h2>Documentation coverage</h2>\n");
		html.append("<div class=\"coverage\">\n");
		html.append("<div class=\"coverage-bar-bg\"><div class=\"coverage-bar\" style=\"width:").append(pct).append("%\"></div></div>\n");
		html.append("<span style=\"font-size:1.2em;font-weight:600\">").append(pct).append("%</span>\n");
		html.append("</div>\n");
		// Breakdown table: script importance weights × doc score per script
		html.append("<div class=\"doc-breakdown\">\n");
		// Left: script weight by type
		html.append("<div class=\"doc-breakdown-col\">\n");
		html.append("<div class=\"doc-breakdown-title\">Script importance</div>\n");
		html.append("<table><tbody>\n");
		// These multipliers and the percentages below are displayed text only. They must be kept
		// in sync by hand with however docWeight* is computed.
		html.append("<tr><td>Suite scripts</td><td><strong>&times;10</strong></td><td>").append(stats.docSuiteTotal).append(" scripts</td></tr>\n");
		html.append("<tr><td>Isolated scripts</td><td><strong>&times;3</strong></td><td>").append(stats.docIsolatedTotal).append(" scripts</td></tr>\n");
		html.append("<tr><td>Subscripts</td><td><strong>&times;1</strong></td><td>").append(stats.docSubscriptTotal).append(" scripts</td></tr>\n");
		html.append("</tbody></table>\n");
		html.append("</div>\n");
		// Right: doc score per script
		html.append("<div class=\"doc-breakdown-col\">\n");
		html.append("<div class=\"doc-breakdown-title\">Documentation score per script</div>\n");
		html.append("<table><tbody>\n");
		html.append("<tr><td><code>description</code></td><td><strong>+50%</strong></td><td>Script header description</td></tr>\n");
		html.append("<tr><td><code>comment-step</code></td><td><strong>+25%</strong></td><td>Functional step annotations</td></tr>\n");
		html.append("<tr><td><code>comment-summary</code></td><td><strong>+25%</strong></td><td>Report summary entries</td></tr>\n");
		html.append("</tbody></table>\n");
		html.append("</div>\n");
		html.append("</div>\n");
		// Sub-counts
		html.append("<p class=\"section-hint\" style=\"margin-top:8px\">");
		html.append("With description: Suites ").append(stats.docSuiteWithDesc).append("/").append(stats.docSuiteTotal);
		html.append(" &bull; Isolated ").append(stats.docIsolatedWithDesc).append("/").append(stats.docIsolatedTotal);
		html.append(" &bull; Subscripts ").append(stats.docSubscriptWithDesc).append("/").append(stats.docSubscriptTotal);
		html.append("</p>\n");
		html.append("</section>\n");

		// ========== CREATION TIMELINE ==========
		if (!stats.creationTimeline.isEmpty()) {
			// Cumulative growth — seed the count with all scripts created BEFORE
			// the first visible month so the curve doesn't start at zero.
			int cumul = 0;
			// Takes the first key as the earliest month, so creationTimeline must be in ascending
			// month order.
			String firstMonth = stats.creationTimeline.keySet().iterator().next();
			// The format must match the creationTimeline key format, or the lexical comparison
			// against firstMonth is meaningless.
			SimpleDateFormat mf = new SimpleDateFormat("yyyy-MM");
			int priorCount = 0;
			for (AtsScript s : scripts) {
				java.util.Date c = s.getCreatedAt();
				// Missing dates and timestamps at or before the epoch are ignored, so such scripts
				// are counted neither as prior nor in the window.
				if (c == null || c.getTime() <= 0) continue;
				String m = mf.format(c);
				if (m.compareTo(firstMonth) < 0) priorCount++;
			}
			cumul = priorCount;
			List<int[]> cumulPoints = new ArrayList<>();
			for (Map.Entry<String, Integer> e : stats.creationTimeline.entrySet()) {
				cumul += e.getValue();
				// Each point stores its month index and the running total. The index drives the x
				// position.
				cumulPoints.add(new int[]{cumulPoints.size(), cumul});
			}
			int cMax = cumul;
			int cCount = cumulPoints.size();

			html.append("<section class=\"section\" id=\"sec-cumulative-growth\" data-theme=\"content\">\n");
			html.append("<h2>Cumulative growth</h2>\n");
			// Each month takes 20 viewBox units. A single month gives a 20-unit-wide chart.
			html.append("<svg class=\"cumul-svg\" viewBox=\"0 0 ").append(cCount * 20).append(" 120\" preserveAspectRatio=\"none\">\n");
			// Line
			html.append("<polyline fill=\"none\" stroke=\"var(--accent)\" stroke-width=\"2\" points=\"");
			for (int[] pt : cumulPoints) {
				int x = pt[0] * 20 + 10;
				// Maps 0..cMax onto y = 110..10, leaving a 10-unit margin at the top and bottom.
				// For example, a value of 50 out of 200 gives y = 85.
				int y = cMax > 0 ? 110 - (pt[1] * 100 / cMax) : 110;
				html.append(x).append(",").append(y).append(" ");
			}
			html.append("\"/>\n");
			// Gradient fill
			html.append("<polyline fill=\"url(#cgrad)\" stroke=\"none\" points=\"10,110 ");
			for (int[] pt : cumulPoints) {
				int x = pt[0] * 20 + 10;
				int y = cMax > 0 ? 110 - (pt[1] * 100 / cMax) : 110;
				html.append(x).append(",").append(y).append(" ");
			}
			html.append((cCount - 1) * 20 + 10).append(",110\"/>\n");
			// This gradient is defined inside this SVG with the id "cgrad". It is separate from
			// the page-wide sparkGrad.
			html.append("<defs><linearGradient id=\"cgrad\" x1=\"0\" y1=\"0\" x2=\"0\" y2=\"1\">");
			html.append("<stop offset=\"0%\" stop-color=\"var(--accent)\" stop-opacity=\"0.3\"/>");
			html.append("<stop offset=\"100%\" stop-color=\"var(--accent)\" stop-opacity=\"0\"/>");
			html.append("</linearGradient></defs>\n");
			html.append("</svg>\n");

			// Velocity indicators
			Integer[] vals = stats.creationTimeline.values().toArray(new Integer[0]);
			int totalMonths = vals.length;
			double avgAll = totalMonths > 0 ? (double) Arrays.stream(vals).mapToInt(Integer::intValue).sum() / totalMonths : 0;
			double avg3 = 0, avg6 = 0;
			// The 3-month and 6-month averages stay 0 when there are fewer months.
			if (totalMonths >= 3) {
				for (int m = totalMonths - 3; m < totalMonths; m++) avg3 += vals[m];
				avg3 /= 3;
			}
			if (totalMonths >= 6) {
				for (int m = totalMonths - 6; m < totalMonths; m++) avg6 += vals[m];
				avg6 /= 6;
			}
			// Up when the last 3 months run more than 20% above the overall average, down when
			// they run more than 20% below, otherwise flat. For example, an overall average of 5
			// with a 3-month average of 7 shows up, since 7 > 6. With fewer than 3 months avg3 is
			// 0, so any positive overall average shows down.
			String trend = avg3 > avgAll * 1.2 ? "&#9650;" : avg3 < avgAll * 0.8 ? "&#9660;" : "&#9654;";
			String trendColor = avg3 > avgAll * 1.2 ? "var(--accent2)" : avg3 < avgAll * 0.8 ? "#f0a030" : "var(--text2)";

			html.append("<div class=\"velocity-row\">\n");
			html.append("<div class=\"velocity-item\"><span class=\"velocity-val\">").append(String.format("%.1f", avgAll)).append("</span><span class=\"velocity-label\">avg/month</span></div>\n");
			if (totalMonths >= 6) {
				html.append("<div class=\"velocity-item\"><span class=\"velocity-val\">").append(String.format("%.1f", avg6)).append("</span><span class=\"velocity-label\">last 6m</span></div>\n");
			}
			if (totalMonths >= 3) {
				html.append("<div class=\"velocity-item\"><span class=\"velocity-val\">").append(String.format("%.1f", avg3)).append("</span><span class=\"velocity-label\">last 3m</span></div>\n");
			}
			html.append("<div class=\"velocity-item\"><span class=\"velocity-val\" style=\"color:").append(trendColor).append("\">").append(trend).append("</span><span class=\"velocity-label\">trend</span></div>\n");
			// Splits the total into scripts created before the first listed month and those inside
			// the listed months.
			html.append("<div class=\"velocity-item\" style=\"margin-left:auto\"><span class=\"velocity-val\">").append(priorCount).append(" + ").append(cumul - priorCount).append("</span><span class=\"velocity-label\">before + in window = ").append(cumul).append(" total</span></div>\n");
			html.append("</div>\n");
			html.append("</section>\n");
		}

		// ========== TOP 15 SCRIPTS BY ACTIONS ==========
		if (!stats.topScriptsByActions.isEmpty()) {
			int topCount = stats.topScriptsByActions.size();
			// The list is assumed sorted by actions descending, so the first entry is the bar
			// maximum.
			int maxActions = stats.topScriptsByActions.get(0).actions;
			html.append("<section class=\"section\" id=\"sec-top-actions\" data-theme=\"rankings\">\n");
			html.append("<h2>Top 15 scripts by actions</h2>\n");
			// More than 10 rows mark the table collapsible. appendShowMore receives the same count
			// below.
			html.append(topCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Actions</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int rank = 1;
			for (ScriptInfo si : stats.topScriptsByActions) {
				int pct1 = maxActions > 0 ? si.actions * 100 / maxActions : 0;
				html.append("<tr><td>").append(rank++).append("</td><td>").append(DashboardStyle.esc(si.qualifiedName));
				appendTrackerDots(html, si.qualifiedName, tracker);
				html.append("</td><td>").append(si.actions)
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, topCount);
			html.append("</section>\n");
		}

		// ========== HIGHEST IMPACT SCRIPTS ==========
		if (!stats.topCalledSubscripts.isEmpty()) {
			int subCount = stats.topCalledSubscripts.size();
			// The maximum is computed explicitly here, so this map does not need to be ordered for
			// the bars.
			int subMax = stats.topCalledSubscripts.values().stream().mapToInt(Integer::intValue).max().orElse(1);
			html.append("<section class=\"section\" id=\"sec-impact\" data-theme=\"rankings\">\n");
			html.append("<h2>Highest impact scripts</h2>\n");
			html.append("<p class=\"section-hint\">Most called subscripts — modifying these could break the most scripts.</p>\n");
			html.append(subCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Called by</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int sr = 1;
			for (Map.Entry<String, Integer> e : stats.topCalledSubscripts.entrySet()) {
				int pct1 = subMax > 0 ? e.getValue() * 100 / subMax : 0;
				html.append("<tr><td>").append(sr++).append("</td><td>").append(DashboardStyle.esc(e.getKey()));
				appendTrackerDots(html, e.getKey(), tracker);
				html.append("</td><td>").append(e.getValue()).append(" scripts")
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, subCount);
			html.append("</section>\n");
		}

		// ========== MOST DEPENDENT SCRIPTS ==========
		if (!stats.topScriptsByCallscripts.isEmpty()) {
			int depCount = stats.topScriptsByCallscripts.size();
			// In this list, "actions" holds subscript-call counts, and the first entry must be the
			// largest.
			int depMax = stats.topScriptsByCallscripts.get(0).actions;
			html.append("<section class=\"section\" id=\"sec-dependent\" data-theme=\"rankings\">\n");
			html.append("<h2>Most dependent scripts</h2>\n");
			html.append(depCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Subscript calls</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int dr = 1;
			for (ScriptInfo si : stats.topScriptsByCallscripts) {
				int pct1 = depMax > 0 ? si.actions * 100 / depMax : 0;
				html.append("<tr><td>").append(dr++).append("</td><td>").append(DashboardStyle.esc(si.qualifiedName));
				appendTrackerDots(html, si.qualifiedName, tracker);
				html.append("</td><td>").append(si.actions)
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, depCount);
			html.append("</section>\n");
		}

		// ========== LARGEST SCRIPTS BY SIZE ==========
		if (!stats.topScriptsBySize.isEmpty()) {
			int szCount = stats.topScriptsBySize.size();
			// In this list, "actions" holds file size in bytes, sorted largest first.
			int szMax = stats.topScriptsBySize.get(0).actions;
			html.append("<section class=\"section\" id=\"sec-largest\" data-theme=\"rankings\">\n");
			html.append("<h2>Largest scripts</h2>\n");
			html.append(szCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Size</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int szr = 1;
			for (ScriptInfo si : stats.topScriptsBySize) {
				int pct1 = szMax > 0 ? si.actions * 100 / szMax : 0;
				// 1024 bytes or more are shown in KB with one decimal. For example, 1536 prints
				// "1.5 KB".
				String sizeStr = si.actions >= 1024 ? String.format("%.1f KB", si.actions / 1024.0) : si.actions + " B";
				html.append("<tr><td>").append(szr++).append("</td><td>").append(DashboardStyle.esc(si.qualifiedName));
				appendTrackerDots(html, si.qualifiedName, tracker);
				html.append("</td><td>").append(sizeStr)
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, szCount);
			html.append("</section>\n");
		}

		// ========== SCRIPTS BY PACKAGE ==========
		// Determine max package depth and default display depth
		int maxDepth = 1;
		for (String pkg : stats.byPackage.keySet()) {
			// "(default)" is a marker for scripts without a package and does not count toward the
			// depth.
			if (!"(default)".equals(pkg)) {
				// The depth is the number of dot-separated segments. For example, "a.b.c" has
				// depth 3.
				int d = pkg.split("\\.").length;
				if (d > maxDepth) maxDepth = d;
			}
		}
		// The slider starts at depth 2, or lower when no package goes that deep.
		int defaultDepth = Math.min(2, maxDepth);

		// Pre-compute pass/fail per full package from tracker
		Map<String, int[]> pkgPassFail = new TreeMap<>(); // pkg → [passed, failed]
		if (tracker.available) {
			for (AtsScript s : scripts) {
				// Empty or null package names are grouped under "(default)", the same key
				// byPackage and the client-side truncPkg treat as unsplittable.
				String pkg = s.getPackageName() != null && !s.getPackageName().isEmpty() ? s.getPackageName() : "(default)";
				int[] counts = tracker.scriptResults.get(s.getQualifiedName());
				if (counts != null) {
					pkgPassFail.computeIfAbsent(pkg, k -> new int[2]);
					pkgPassFail.get(pkg)[0] += counts[0];
					pkgPassFail.get(pkg)[1] += counts[1];
				}
			}
		}

		html.append("<section class=\"section\" id=\"sec-by-package\" data-theme=\"organization\">\n");
		html.append("<div class=\"section-header-row\"><h2>Scripts by package</h2>");
		html.append("<div class=\"slider-row\"><label for=\"pkg-depth\">Depth: <strong id=\"pkg-depth-val\">").append(defaultDepth).append("</strong></label>");
		html.append("<input type=\"range\" id=\"pkg-depth\" min=\"1\" max=\"").append(maxDepth).append("\" value=\"").append(defaultDepth).append("\"></div></div>\n");

		// Table body is filled by the script below
		if (tracker.available) {
			html.append("<table id=\"pkg-table\">\n");
			html.append("<thead><tr><th>Package</th><th>Scripts</th><th>Actions</th><th>Avg</th><th>Health</th></tr></thead>\n");
			html.append("<tbody></tbody>\n");
			html.append("</table>\n");
		} else {
			html.append("<table id=\"pkg-table\">\n");
			html.append("<thead><tr><th>Package</th><th>Scripts</th><th>Actions</th><th>Avg</th></tr></thead>\n");
			html.append("<tbody></tbody>\n");
			html.append("</table>\n");
		}

		// Embed package data as JSON for JS
		html.append("<script>\n(function(){\n");
		html.append("var pkgData=[");
		// A one-element array so the lambdas can flip the separator flag despite the
		// effectively-final rule.
		final boolean[] first = {true};
		stats.byPackage.entrySet().stream().forEach(e -> {
			if (!first[0]) html.append(",");
			first[0] = false;
			// The key is HTML-escaped first and then backslash-doubled, so it can sit inside a
			// double-quoted JavaScript string literal.
			html.append("[\"").append(DashboardStyle.esc(e.getKey()).replace("\\", "\\\\")).append("\",")
				.append(e.getValue()[0]).append(",").append(e.getValue()[1]).append("]");
		});
		html.append("];\n");
		html.append("var pfData=[");
		first[0] = true;
		pkgPassFail.entrySet().stream().forEach(e -> {
			if (!first[0]) html.append(",");
			first[0] = false;
			html.append("[\"").append(DashboardStyle.esc(e.getKey()).replace("\\", "\\\\")).append("\",")
				.append(e.getValue()[0]).append(",").append(e.getValue()[1]).append("]");
		});
		html.append("];\n");
		html.append("var slider=document.getElementById('pkg-depth');\n");
		html.append("var label=document.getElementById('pkg-depth-val');\n");
		html.append("var tbody=document.querySelector('#pkg-table tbody');\n");
		html.append("var hasTracker=").append(tracker.available).append(";\n");
		// Cuts a package to its first d segments so deeper packages merge into their ancestor.
		// "(default)" is never split.
		html.append("function truncPkg(p,d){if(p==='(default)')return p;var a=p.split('.');return a.length<=d?p:a.slice(0,d).join('.');}\n");
		html.append("function gauge(p,f){\n");
		html.append("  var t=p+f;if(t===0)return '<span class=\"gauge-na\">-</span>';\n");
		html.append("  var pct=t>0?Math.round(p*100/t):0;\n");
		// Above 80 is green, 50 to 80 yellow, and below 50 red. Unlike the suite gauges, exactly
		// 80 is yellow here.
		html.append("  var cl=pct>80?'gauge-green':pct>=50?'gauge-yellow':'gauge-red';\n");
		html.append("  return '<div class=\"gauge\"><div class=\"gauge-bar '+cl+'\" style=\"width:'+pct+'%\"></div><span class=\"gauge-lbl\">'+pct+'%</span></div>';\n");
		html.append("}\n");
		html.append("function refresh(){\n");
		html.append("  var d=+slider.value;label.textContent=d;\n");
		html.append("  var m={},pf={};\n");
		html.append("  pkgData.forEach(function(r){var k=truncPkg(r[0],d);if(!m[k])m[k]=[0,0];m[k][0]+=r[1];m[k][1]+=r[2];});\n");
		html.append("  pfData.forEach(function(r){var k=truncPkg(r[0],d);if(!pf[k])pf[k]=[0,0];pf[k][0]+=r[1];pf[k][1]+=r[2];});\n");
		// Packages without tracker data get [0,0], which renders as "-".
		html.append("  var arr=Object.keys(m).map(function(k){var v=pf[k]||[0,0];return[k,m[k][0],m[k][1],v[0],v[1]];});\n");
		// Rows are sorted by script count, largest first, after merging at the chosen depth.
		html.append("  arr.sort(function(a,b){return b[1]-a[1];});\n");
		html.append("  var h='';\n");
		html.append("  arr.forEach(function(r){var avg=r[1]>0?(r[2]/r[1]).toFixed(1):'0';h+='<tr><td>'+r[0]+'</td><td>'+r[1]+'</td><td>'+r[2]+'</td><td>'+avg+'</td>'+(hasTracker?'<td>'+gauge(r[3],r[4])+'</td>':'')+'</tr>';});\n");
		html.append("  tbody.innerHTML=h;\n");
		html.append("}\n");
		html.append("slider.addEventListener('input',refresh);\n");
		html.append("refresh();\n");
		html.append("})();\n</script>\n");
		html.append("</section>\n");

		// ========== GROUPS ==========
		final HashMap<String, NamedNodeMap> groups = project.getGroups();
		if (groups != null && !groups.isEmpty()) {
			// Pre-compute pass/fail per group from tracker
			Map<String, int[]> groupPassFail = new TreeMap<>(); // group tag → [passed, failed]
			if (tracker.available) {
				for (AtsScript s : scripts) {
					List<String> sGroups = s.getGroups();
					if (sGroups == null) continue;
					int[] counts = tracker.scriptResults.get(s.getQualifiedName());
					if (counts == null) continue;
					for (String g : sGroups) {
						if (g == null || g.isBlank()) continue;
						// Group names from scripts are trimmed before use as keys, so " smoke" and
						// "smoke" are added together.
						groupPassFail.computeIfAbsent(g.trim(), k -> new int[2]);
						groupPassFail.get(g.trim())[0] += counts[0];
						groupPassFail.get(g.trim())[1] += counts[1];
					}
				}
			}

			html.append("<section class=\"section\" id=\"sec-groups\" data-theme=\"organization\">\n");
			html.append("<h2>Groups</h2>\n");
			html.append("<div class=\"badges\">\n");
			groups.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
				NamedNodeMap attrs = e.getValue();
				String tag = attrs.getNamedItem("tag") != null ? attrs.getNamedItem("tag").getNodeValue() : "";
				String color1 = attrs.getNamedItem("color") != null ? attrs.getNamedItem("color").getNodeValue() : "gray";
				String desc = attrs.getNamedItem("description") != null ? attrs.getNamedItem("description").getNodeValue() : "";
				int count = stats.byGroup.getOrDefault(e.getKey(), 0);
				// The lookup uses the project group key, so pass/fail only shows where that key
				// equals the trimmed group name written in scripts.
				int[] pf = groupPassFail.get(e.getKey());

				html.append("<div class=\"group-badge\">\n");
				html.append("<div class=\"group-info\">\n");
				html.append("<div class=\"group-line1\">");
				html.append("<span class=\"group-dot\" style=\"background:").append(DashboardStyle.esc(color1)).append("\"></span>");
				html.append("<span class=\"group-tag\">").append(DashboardStyle.esc(tag)).append("</span> ");
				html.append("<span class=\"group-name\">").append(DashboardStyle.esc(e.getKey())).append("</span>");
				if (!desc.isEmpty()) {
					html.append(" <span class=\"group-desc\">").append(DashboardStyle.esc(desc)).append("</span>");
				}
				html.append("</div>\n");
				// Pluralises only above 1, so 0 prints "0 script".
				html.append("<div class=\"group-line2\">").append(count).append(" script").append(count > 1 ? "s" : "").append("</div>\n");
				html.append("</div>\n");
				// Pie chart
				if (pf != null && (pf[0] + pf[1]) > 0) {
					int total2 = pf[0] + pf[1];
					// Rounded, not truncated. For example, 2 passes out of 3 gives 67%, and the
					// fail share is the remainder, 33%.
					int passPct1 = Math.round(pf[0] * 100f / total2);
					int failPct = 100 - passPct1;
					html.append("<div class=\"group-pie\" style=\"background:conic-gradient(#4caf50 0% ").append(passPct1).append("%, #f44336 ").append(passPct1).append("% 100%)\"")
						.append(" title=\"").append(passPct1).append("% passed / ").append(failPct).append("% failed (").append(total2).append(" runs)\"></div>\n");
				} else if (tracker.available) {
					html.append("<div class=\"group-pie group-pie-empty\" title=\"No data\"></div>\n");
				}
				html.append("</div>\n");
			});
			html.append("</div>\n");
			html.append("</section>\n");
		}

		// ========== TOP CREATORS ==========
		if (!stats.byAuthor.isEmpty()) {
			int authorCount = stats.byAuthor.size();
			html.append("<section class=\"section\" id=\"sec-top-creators\" data-theme=\"activity\">\n");
			html.append("<h2>Top creators</h2>\n");
			html.append(authorCount > 10 ? "<div class=\"contributors collapsible collapsed\">\n" : "<div class=\"contributors\">\n");
			stats.byAuthor.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue().scriptCount, a.getValue().scriptCount))
				.forEach(e -> {
					html.append("<div class=\"contributor\">\n");
					DashboardStyle.appendAvatar(html, e.getValue().picBase64, e.getKey());
					html.append("<div class=\"contributor-info\">\n");
					html.append("<strong>").append(DashboardStyle.esc(e.getKey())).append("</strong>\n");
					html.append("<span>").append(e.getValue().scriptCount).append(" scripts</span>\n");
					html.append("</div>\n</div>\n");
				});
			html.append("</div>\n");
			DashboardStyle.appendShowMore(html, authorCount);
			html.append("</section>\n");
		}

		// ========== TOP MODIFIERS ==========
		if (!stats.byModifier.isEmpty()) {
			int modifierCount = stats.byModifier.size();
			html.append("<section class=\"section\" id=\"sec-top-modifiers\" data-theme=\"activity\">\n");
			html.append("<h2>Top modifiers</h2>\n");
			html.append(modifierCount > 10 ? "<div class=\"contributors collapsible collapsed\">\n" : "<div class=\"contributors\">\n");
			stats.byModifier.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue().scriptCount, a.getValue().scriptCount))
				.forEach(e -> {
					html.append("<div class=\"contributor\">\n");
					DashboardStyle.appendAvatar(html, e.getValue().picBase64, e.getKey());
					html.append("<div class=\"contributor-info\">\n");
					html.append("<strong>").append(DashboardStyle.esc(e.getKey())).append("</strong>\n");
					html.append("<span>").append(e.getValue().scriptCount).append(" scripts</span>\n");
					html.append("</div>\n</div>\n");
				});
			html.append("</div>\n");
			DashboardStyle.appendShowMore(html, modifierCount);
			html.append("</section>\n");
		}

		// ========== RECENT MODIFICATIONS ==========
		if (!stats.recentModifications.isEmpty()) {
			int modCount = stats.recentModifications.size();
			html.append("<section class=\"section\" id=\"sec-recent-modifications\" data-theme=\"activity\">\n");
			html.append("<h2>Recent modifications</h2>\n");
			html.append(modCount > 10 ? "<div class=\"timeline collapsible collapsed\">\n" : "<div class=\"timeline\">\n");
			for (ScriptModification mod : stats.recentModifications) {
				html.append("<div class=\"timeline-item\">\n");
				DashboardStyle.appendAvatar(html, mod.picBase64, mod.modifiedBy);
				html.append("<div class=\"timeline-info\">\n");
				html.append("<strong>").append(DashboardStyle.esc(mod.scriptName)).append("</strong>");
				// Rebuilds the qualified name in the same form used as tracker keys, so the status
				// dots can find this script.
				String modQualified = mod.packageName.equals("(default)") ? mod.scriptName : mod.packageName + "." + mod.scriptName;
				appendTrackerDots(html, modQualified, tracker);
				if (!mod.packageName.equals("(default)")) {
					html.append(" <span class=\"pkg\">").append(DashboardStyle.esc(mod.packageName)).append("</span>");
				}
				html.append("\n<div class=\"timeline-meta\">");
				// Calls isBlank directly, so modifiedBy must be non-null.
				if (!mod.modifiedBy.isBlank()) {
					html.append("<span>").append(DashboardStyle.esc(mod.modifiedBy)).append("</span>");
				}
				html.append("<time>").append(dateFmt.format(mod.modifiedAt)).append("</time>");
				html.append("</div>\n</div>\n</div>\n");
			}
			html.append("</div>\n");
			DashboardStyle.appendShowMore(html, modCount);
			html.append("</section>\n");
		}

		// ========== SUITES ==========
		if (!suites.isEmpty()) {
			int suiteCount = suites.size();
			html.append("<section class=\"section\" id=\"sec-suites\" data-theme=\"organization\">\n");
			html.append("<h2>Test suites</h2>\n");
			boolean hasTrackerSuites = tracker.available && !tracker.lastSuiteExec.isEmpty();
			boolean hasTrackerResults = tracker.available && !tracker.scriptResults.isEmpty();
			// Compute suite pass/fail from scripts within the suite
			Map<String, int[]> suitePassFail = new LinkedHashMap<>();
			if (hasTrackerResults) {
				for (var se : suiteScriptsPerSuite.entrySet()) {
					int[] pf = new int[2];
					for (String scriptName : se.getValue()) {
						int[] counts = tracker.scriptResults.get(scriptName);
						if (counts != null) { pf[0] += counts[0]; pf[1] += counts[1]; }
					}
					suitePassFail.put(se.getKey(), pf);
				}
			}
			html.append(suiteCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Suite name</th><th>Tests</th>");
			if (hasTrackerResults) html.append("<th>Health</th><th>Runs</th><th>Pass</th><th>Fail</th>");
			if (hasTrackerSuites) html.append("<th>Last run</th><th>Freshness</th>");
			html.append("</tr></thead>\n<tbody>\n");
			long nowMs = System.currentTimeMillis();
			// Maps a suite name to the suite it shadows. Names absent from the map are ordinary
			// suites.
			Map<String, String> shadowSrc = collectShadowClones(project.getSuiteSourceFolder());
			int i = 1;
			for (Map.Entry<String, Integer> e : suites.entrySet()) {
				String src = shadowSrc.get(e.getKey());
				html.append("<tr><td>").append(i++).append("</td><td");
				if (src != null) html.append(" title=\"shadow clone of ").append(DashboardStyle.esc(src)).append("\"");
				html.append(">").append(src != null ? "👥" : "📋").append(' ').append(DashboardStyle.esc(e.getKey()));
				if (src != null) html.append(" <i style=\"color:var(--muted)\">(").append(DashboardStyle.esc(src)).append(")</i>");
				html.append("</td><td>").append(e.getValue()).append("</td>");
				if (hasTrackerResults) {
					int[] pf = suitePassFail.get(e.getKey());
					if (pf != null && (pf[0] + pf[1]) > 0) {
						int total1 = pf[0] + pf[1];
						int passPct = Math.round(pf[0] * 100f / total1);
						// 80 or more is green here, 50–79 yellow, and below 50 red.
						String cls = passPct >= 80 ? "gauge-green" : passPct >= 50 ? "gauge-yellow" : "gauge-red";
						html.append("<td><div class=\"gauge\"><div class=\"gauge-bar ").append(cls).append("\" style=\"width:").append(passPct).append("%\"></div>")
							.append("<span class=\"gauge-lbl\">").append(passPct).append("%</span></div></td>");
						html.append("<td><b>").append(total1).append("</b></td>");
						html.append("<td style=\"color:#4caf50;font-weight:600\">").append(pf[0]).append("</td>");
						html.append("<td style=\"color:#f44336;font-weight:600\">").append(pf[1]).append("</td>");
					} else {
						html.append("<td><span class=\"gauge-na\">-</span></td><td>-</td><td>-</td><td>-</td>");
					}
				}
				if (hasTrackerSuites) {
					String[] info = tracker.lastSuiteExec.get(e.getKey());
					if (info != null) {
						// Keeps the first 19 characters, "yyyy-MM-ddTHH:mm:ss", and swaps the T
						// for a space.
						String dateStr = info[0].length() > 19 ? info[0].substring(0, 19).replace('T', ' ') : info[0];
						long ageMs = 0;
						try {
							Instant inst = Instant.parse(info[0]);
							ageMs = nowMs - inst.toEpochMilli();
						} catch (Exception ignored) {}
						long ageDays = ageMs / 86400000L;
						String freshLabel;
						String freshClass;
						// A run is labelled "today" up to 1 day, then in days up to 7, weeks up to
						// 30, and months beyond. For example, 10 days shows "1w ago" and 45 days
						// shows "1mo ago".
						if (ageDays <= 1) { freshLabel = "today"; freshClass = "fresh-now"; }
						else if (ageDays <= 7) { freshLabel = ageDays + "d ago"; freshClass = "fresh-recent"; }
						else if (ageDays <= 30) { freshLabel = ageDays / 7 + "w ago"; freshClass = "fresh-moderate"; }
						else { freshLabel = ageDays / 30 + "mo ago"; freshClass = "fresh-stale"; }
						html.append("<td>").append(DashboardStyle.esc(dateStr)).append("</td>");
						html.append("<td><span class=\"fresh-badge ").append(freshClass).append("\">").append(freshLabel).append("</span></td>");
					} else {
						html.append("<td class=\"text-muted\">-</td><td><span class=\"fresh-badge fresh-never\">never</span></td>");
					}
				}
				html.append("</tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, suiteCount);
			html.append("</section>\n");
		}

		// ========== SCRIPTS WITH ERRORS ==========
		if (!stats.errors.isEmpty()) {
			int errCount = stats.errors.size();
			html.append("<section class=\"section\" id=\"sec-errors\" data-theme=\"quality\">\n");
			html.append("<h2>Scripts with errors <span class=\"err-count\">").append(errCount).append("</span></h2>\n");
			html.append(errCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>Script</th><th>Error</th></tr></thead>\n");
			html.append("<tbody>\n");
			for (ScriptError se : stats.errors) {
				html.append("<tr><td>").append(DashboardStyle.esc(se.qualifiedName));
				appendTrackerDots(html, se.qualifiedName, tracker);
				html.append("</td><td class=\"err-msg\">").append(DashboardStyle.esc(se.error)).append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, errCount);
			html.append("</section>\n");
		}

		// ========== OLDEST SCRIPTS NEVER MODIFIED ==========
		if (!stats.staleScripts.isEmpty()) {
			int staleCount = stats.staleScripts.size();
			html.append("<section class=\"section\" id=\"sec-oldest\" data-theme=\"rankings\">\n");
			html.append("<h2>Oldest scripts never modified</h2>\n");
			html.append(staleCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Created</th></tr></thead>\n");
			html.append("<tbody>\n");
			int idx = 1;
			for (StaleScript ss : stats.staleScripts) {
				html.append("<tr><td>").append(idx++).append("</td><td>").append(DashboardStyle.esc(ss.qualifiedName));
				appendTrackerDots(html, ss.qualifiedName, tracker);
				html.append("</td><td>").append(dateFmt.format(ss.createdAt)).append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, staleCount);
			html.append("</section>\n");
		}

		// ========== ISOLATED SCRIPTS ==========
		if (!stats.isolatedScripts.isEmpty()) {
			int isoCount = stats.isolatedScripts.size();
			html.append("<section class=\"section\" id=\"sec-isolated\" data-theme=\"dependencies\">\n");
			html.append("<h2>Isolated scripts <span class=\"var-count\">").append(isoCount).append("</span></h2>\n");
			html.append(isoCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th></tr></thead>\n");
			html.append("<tbody>\n");
			int iso = 1;
			for (String name : stats.isolatedScripts) {
				html.append("<tr><td>").append(iso++).append("</td><td>").append(DashboardStyle.esc(name));
				appendTrackerDots(html, name, tracker);
				html.append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, isoCount);
			html.append("</section>\n");
		}

		// ========== PROJECT VARIABLES ==========
		if (!project.getVariables().isEmpty()) {
			int varCount = project.getVariables().size();
			html.append("<section class=\"section\" id=\"sec-project-vars\" data-theme=\"variables\">\n");
			html.append("<h2>Project variables <span class=\"var-count\">").append(varCount).append("</span></h2>\n");
			html.append(varCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>Name</th><th>Value</th></tr></thead>\n");
			html.append("<tbody>\n");
			project.getVariables().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> html.append("<tr><td><code>").append(DashboardStyle.esc(e.getKey())).append("</code></td><td>").append(DashboardStyle.esc(e.getValue())).append("</td></tr>\n"));
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, varCount);
			html.append("</section>\n");
		}

		// ========== EXECUTION VARIABLES ==========
		List<String> envProps = project.getEnvironmentProperties();
		if (envProps != null && !envProps.isEmpty()) {
			int envCount = envProps.size();
			// Suites in the per-variable tables are listed alphabetically, independent of suite
			// order elsewhere.
			List<String> suiteNames = suiteParams.keySet().stream().sorted().toList();
			List<String> sortedProps = new ArrayList<>(envProps);
			// A null comparator sorts by natural String order.
			sortedProps.sort(null);
			html.append("<section class=\"section\" id=\"sec-exec-vars\" data-theme=\"variables\">\n");
			html.append("<h2>Execution variables <span class=\"var-count\">").append(envCount).append("</span></h2>\n");
			// Accordion per variable: click to expand, shows all suites and their values
			html.append("<div id=\"env-accordion\" class=\"accordion\">\n");
			int ev = 1;
			for (String prop : sortedProps) {
				// Unique element ids link each header to its content through data-target.
				String cid = "evc-" + ev++;
				int usedCount = 0;
				for (Map<String, String> params : suiteParams.values()) {
					if (params.containsKey(prop)) usedCount++;
				}
				html.append("<div class=\"accordion-item\">\n");
				html.append("<div class=\"accordion-header\" data-target=\"").append(cid).append("\">");
				html.append("<code>").append(DashboardStyle.esc(prop)).append("</code>");
				html.append("<span class=\"accordion-count\">").append(usedCount).append(" suite").append(usedCount > 1 ? "s" : "").append("</span>");
				html.append("</div>\n");
				html.append("<div id=\"").append(cid).append("\" class=\"accordion-content\" style=\"display:none\">\n");
				html.append("<table class=\"envvar-detail\"><thead><tr><th>Suite</th><th>Value</th></tr></thead><tbody>\n");
				for (String sn : suiteNames) {
					Map<String, String> params = suiteParams.get(sn);
					String val = params != null ? params.get(prop) : null;
					html.append("<tr><td>").append(DashboardStyle.esc(sn)).append("</td><td>");
					if (val != null) {
						html.append("<code>").append(DashboardStyle.esc(val)).append("</code>");
					} else {
						html.append("<span class=\"gauge-na\">-</span>");
					}
					html.append("</td></tr>\n");
				}
				html.append("</tbody></table>\n</div>\n</div>\n");
			}
			html.append("</div>\n");
			// JS for accordion toggle
			html.append("<script>\n");
			html.append("(function(){\n");
			html.append("var headers=document.querySelectorAll('#env-accordion .accordion-header');\n");
			html.append("for(var i=0;i<headers.length;i++){\n");
			html.append("  headers[i].addEventListener('click',(function(h){\n");
			html.append("    return function(){\n");
			html.append("      var t=document.getElementById(h.getAttribute('data-target'));\n");
			// Reads the state before the loop below closes every panel, so clicking an open header
			// closes it instead of reopening it.
			html.append("      var opening=t.style.display==='none';\n");
			html.append("      for(var j=0;j<headers.length;j++){\n");
			html.append("        var c=document.getElementById(headers[j].getAttribute('data-target'));\n");
			html.append("        c.style.display='none';headers[j].className='accordion-header';\n");
			html.append("      }\n");
			html.append("      if(opening){t.style.display='block';h.className='accordion-header accordion-open';}\n");
			html.append("    };\n");
			html.append("  })(headers[i]));\n");
			html.append("}\n");
			html.append("})();\n");
			html.append("</script>\n");
			html.append("</section>\n");
		}

		// ========== PASSWORDS ==========
		List<String> passwords = project.getPasswordNames();
		// Only password names are listed. No values are read here.
		if (passwords != null && !passwords.isEmpty()) {
			int pwdCount = passwords.size();
			html.append("<section class=\"section\" id=\"sec-passwords\" data-theme=\"variables\">\n");
			html.append("<h2>Passwords <span class=\"var-count\">").append(pwdCount).append("</span></h2>\n");
			html.append(pwdCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Name</th></tr></thead>\n");
			html.append("<tbody>\n");
			int pw = 1;
			for (String name : passwords) {
				html.append("<tr><td>").append(pw++).append("</td><td><code>").append(DashboardStyle.esc(name)).append("</code></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, pwdCount);
			html.append("</section>\n");
		}

		// ========== SUITE COVERAGE ==========
		if (!suiteScriptsPerSuite.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-suite-coverage\" data-theme=\"dependencies\">\n");
			html.append("<h2>Suite coverage</h2>\n");
			html.append("<p class=\"section-hint\">Transitive coverage: direct scripts + all subscripts they call. Total unique covered: ")
				.append(stats.suiteCoveredScripts).append(" / ").append(stats.totalScripts)
				.append(" (").append(stats.totalScripts > 0 ? stats.suiteCoveredScripts * 100 / stats.totalScripts : 0).append("%)</p>\n");
			int scCount = suiteScriptsPerSuite.size();
			html.append(scCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>Suite</th><th>Direct</th><th>Transitive</th><th>Coverage</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			// Suites are listed by transitive size, largest first. The direct count defaults to 0
			// for suites without a direct set.
			suiteScriptsPerSuite.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue().size(), a.getValue().size()))
				.forEach(e -> {
					int total2 = e.getValue().size();
					int direct = suiteScriptsDirect.containsKey(e.getKey())
						? suiteScriptsDirect.get(e.getKey()).size() : 0;
					int pct2 = stats.totalScripts > 0 ? total2 * 100 / stats.totalScripts : 0;
					html.append("<tr><td>").append(DashboardStyle.esc(e.getKey())).append("</td><td>").append(direct)
						.append("</td><td>").append(total2).append("</td><td>").append(pct2).append("%</td>")
						.append("<td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct2).append("%\"></div></td></tr>\n");
				});
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, scCount);
			html.append("</section>\n");
		}

		// ========== BUS FACTOR ==========
		if (stats.singleContributorTotal > 0) {
			// The share of scripts whose creator is also their last modifier. For example, 12 of
			// 40 gives 30%.
			int pctSingle = stats.totalScripts > 0 ? stats.singleContributorTotal * 100 / stats.totalScripts : 0;
			html.append("<section class=\"section\" id=\"sec-bus-factor\" data-theme=\"dependencies\">\n");
			html.append("<h2>Bus factor</h2>\n");
			html.append("<p class=\"section-hint\">Scripts where creator is also the last modifier (single contributor risk): <strong>")
				.append(stats.singleContributorTotal).append("</strong> / ").append(stats.totalScripts).append(" (").append(pctSingle).append("%)</p>\n");
			// Visual gauge
			html.append("<div class=\"coverage\">\n");
			html.append("<div class=\"coverage-bar-bg\"><div class=\"coverage-bar\" style=\"width:").append(pctSingle).append("%;background:linear-gradient(90deg,#f59e0b,#ef4444)\"></div></div>\n");
			html.append("</div>\n");
			// By author breakdown
			int bfCount = stats.singleContributorByAuthor.size();
			html.append(bfCount > 10 ? "<table class=\"collapsible collapsed\" style=\"margin-top:8px\">" : "<table style=\"margin-top:8px\">").append("\n");
			html.append("<thead><tr><th>Author</th><th>Sole scripts</th></tr></thead>\n");
			html.append("<tbody>\n");
			stats.singleContributorByAuthor.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.forEach(e -> {
					html.append("<tr><td>").append(DashboardStyle.esc(e.getKey())).append("</td><td>").append(e.getValue()).append("</td></tr>\n");
				});
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, bfCount);
			html.append("</section>\n");
		}

		// ========== MOST COMPLEX SCRIPTS ==========
		if (!stats.topComplexScripts.isEmpty()) {
			int cxCount = stats.topComplexScripts.size();
			// In this list, "actions" holds the complexity score, and the first entry is taken as
			// the largest.
			int cxMax = stats.topComplexScripts.get(0).actions;
			html.append("<section class=\"section\" id=\"sec-complex\" data-theme=\"rankings\">\n");
			html.append("<h2>Most complex scripts</h2>\n");
			html.append("<p class=\"section-hint\">Complexity = 40% actions + 30% subscript calls + 30% file size (normalized)</p>\n");
			html.append(cxCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Score</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int cx = 1;
			for (ScriptInfo si : stats.topComplexScripts) {
				int pct1 = cxMax > 0 ? si.actions * 100 / cxMax : 0;
				html.append("<tr><td>").append(cx++).append("</td><td>").append(DashboardStyle.esc(si.qualifiedName));
				appendTrackerDots(html, si.qualifiedName, tracker);
				html.append("</td><td>").append(si.actions)
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, cxCount);
			html.append("</section>\n");
		}

		// ========== DEPENDENCY CHAIN DEPTH ==========
		if (!stats.deepestChainScripts.isEmpty()) {
			int dcCount = stats.deepestChainScripts.size();
			html.append("<section class=\"section\" id=\"sec-dep-depth\" data-theme=\"dependencies\">\n");
			html.append("<h2>Dependency chain depth</h2>\n");
			html.append("<p class=\"section-hint\">Maximum call depth: <strong>").append(stats.maxDepth).append("</strong> levels. Scripts with deepest subscript call chains.</p>\n");
			html.append(dcCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Depth</th><th></th></tr></thead>\n");
			html.append("<tbody>\n");
			int dc = 1;
			for (ScriptInfo si : stats.deepestChainScripts) {
				// In this list, "actions" holds the call depth, scaled against stats.maxDepth, not
				// against the first row.
				int pct1 = stats.maxDepth > 0 ? si.actions * 100 / stats.maxDepth : 0;
				html.append("<tr><td>").append(dc++).append("</td><td>").append(DashboardStyle.esc(si.qualifiedName));
				appendTrackerDots(html, si.qualifiedName, tracker);
				html.append("</td><td>").append(si.actions)
					.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, dcCount);
			html.append("</section>\n");
		}

		// ========== CROSS-SUITE OVERLAP ==========
		if (!crossSuiteOverlap.isEmpty()) {
			int csCount = crossSuiteOverlap.size();
			html.append("<section class=\"section\" id=\"sec-cross-overlap\" data-theme=\"dependencies\">\n");
			html.append("<h2>Cross-suite overlap <span class=\"var-count\">").append(csCount).append("</span></h2>\n");
			html.append("<p class=\"section-hint\">Scripts present in multiple suites (direct membership).</p>\n");
			html.append(csCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Script</th><th>Suites</th></tr></thead>\n");
			html.append("<tbody>\n");
			int cs = 1;
			for (String[] row : crossSuiteOverlap) {
				html.append("<tr><td>").append(cs++).append("</td><td>").append(DashboardStyle.esc(row[0]));
				appendTrackerDots(html, row[0], tracker);
				html.append("</td><td>").append(DashboardStyle.esc(row[1])).append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, csCount);
			html.append("</section>\n");
		}

		// ========== AGE DISTRIBUTION ==========
		String[] ageLabels = {"< 1 month", "1-6 months", "6-12 months", "1-2 years", "2+ years"};
		int ageMax = Arrays.stream(stats.ageDistribution).max().orElse(1);
		html.append("<section class=\"section\" id=\"sec-age-distribution\" data-theme=\"rankings\">\n");
		html.append("<h2>Script age distribution</h2>\n");
		html.append("<div class=\"dist\">\n");
		for (int d = 0; d < 5; d++) {
			int v = stats.ageDistribution[d];
			int pct1 = ageMax > 0 ? (v * 100 / ageMax) : 0;
			html.append("<div class=\"dist-row\">\n");
			html.append("<span class=\"dist-label\" style=\"width:80px\">").append(ageLabels[d]).append("</span>\n");
			html.append("<div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct1).append("%\"></div></div>\n");
			html.append("<span class=\"dist-val\">").append(v).append("</span>\n");
			html.append("</div>\n");
		}
		html.append("</div>\n</section>\n");

		// ========== CONTRIBUTOR COMMIT TIMELINE (git) ==========
		if (gitStats.available && !gitStats.authorDaily.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-contributor-leaderboard\" data-theme=\"activity\">\n");
			html.append("<h2>Contributor commit timeline <span class=\"var-count\">")
				.append(gitStats.activeWeek).append(" active this week / ")
				.append(gitStats.activeMonth).append(" this month</span></h2>\n");
			html.append("<p class=\"section-hint\">Commits per contributor over the last ")
				.append(gitStats.activityDays.size()).append(" active days.</p>\n");
			html.append("<div class=\"heatmap-wrap\">\n");
			// Header: one cell per active day + a trailing total-per-author column
			html.append("<div class=\"hm-row\">\n<div class=\"hm-label\" style=\"width:150px\"></div>\n");
			for (String d : gitStats.activityDays) {
				html.append("<div class=\"hm-hdr\">").append(DashboardStyle.esc(d)).append("</div>\n");
			}
			// A trailing column with each author's total over the listed days.
			html.append("<div class=\"hm-hdr\" style=\"flex:0 0 auto;min-width:34px;font-weight:600\">Σ</div>\n");
			html.append("</div>\n");
			// At least 1, so the level formula never divides by zero.
			int mxDaily = Math.max(1, gitStats.authorDailyMax);
			final long nowTl = System.currentTimeMillis();
			for (var e : gitStats.authorDaily.entrySet()) {
				AuthorActivity aa = gitStats.authorActivity.get(e.getKey());
				String lastTip = (aa != null && aa.lastMillis > 0) ? " — last " + relativeDays(nowTl - aa.lastMillis) : "";
				html.append("<div class=\"hm-row\">\n<div class=\"hm-label\" style=\"width:150px;text-align:left\" title=\"")
					.append(DashboardStyle.esc(e.getKey() + lastTip)).append("\">");
				// The author key is used for matching, and the git display name is preferred when
				// known.
				appendContributor(html, users, e.getKey(), aa != null && aa.name != null ? aa.name : e.getKey());
				html.append("</div>\n");
				int tot = 0;
				for (int v : e.getValue()) {
					tot += v;
					// The same level scale as the activity heatmap. For example, with a maximum of
					// 6 a day with 3 commits gets 1 + 6/6 = 2.
					int level = v == 0 ? 0 : Math.min(4, 1 + (v - 1) * 3 / mxDaily);
					html.append("<div class=\"hm-cell lv-").append(level).append("\" title=\"").append(v).append(" commit(s)\"></div>\n");
				}
				html.append("<div class=\"hm-hdr\" style=\"flex:0 0 auto;min-width:34px;font-weight:600\">").append(tot).append("</div>\n");
				html.append("</div>\n");
			}
			html.append("</div>\n</section>\n");
		}

		// ========== CONTRIBUTORS ACTIVITY ==========
		if (!stats.contributorLastActive.isEmpty()) {
			long nowMs = System.currentTimeMillis();
			// Fixed-length approximations of 3 and 12 months in milliseconds, not calendar months.
			long THREE_MONTHS = 90L * 86400000L;
			long TWELVE_MONTHS = 365L * 86400000L;
			List<String[]> activeContribs = new ArrayList<>();
			SimpleDateFormat actFmt = new SimpleDateFormat("yyyy-MM-dd");
			stats.contributorLastActive.entrySet().stream()
				.sorted((a, b) -> b.getValue().compareTo(a.getValue()))
				.forEach(e -> {
					long age = nowMs - e.getValue().getTime();
					// Under 90 days is active, under 365 is recent, and anything older is
					// inactive.
					String status = age < THREE_MONTHS ? "active" : age < TWELVE_MONTHS ? "recent" : "inactive";
					activeContribs.add(new String[]{e.getKey(), status, actFmt.format(e.getValue())});
				});
			int actCount = activeContribs.size();
			html.append("<section class=\"section\" id=\"sec-contributors-activity\" data-theme=\"activity\">\n");
			html.append("<h2>Contributors activity</h2>\n");
			html.append(actCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>Contributor</th><th>Status</th><th>Last active</th></tr></thead>\n");
			html.append("<tbody>\n");
			for (String[] row : activeContribs) {
				String color = "active".equals(row[1]) ? "var(--accent2)" : "recent".equals(row[1]) ? "#f0a030" : "var(--text2)";
				html.append("<tr><td>"); appendContributor(html, users, row[0], row[0]); html.append("</td>")
					.append("<td><span style=\"color:").append(color).append("\">&#9679; ").append(row[1]).append("</span></td>")
					.append("<td>").append(row[2]).append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, actCount);
			html.append("</section>\n");
		}

		// ========== TEAM (users × git × authorship) ==========
		if (users != null && users.length > 0) {
			Map<String, AuthorActivity> gitByEmail = new HashMap<>();
			for (var e : gitStats.authorActivity.entrySet()) {
				// Git activity is keyed by the lowercased, trimmed author key, so the email join
				// below ignores case and surrounding spaces.
				if (e.getKey() != null) gitByEmail.put(e.getKey().trim().toLowerCase(), e.getValue());
			}
			List<String[]> rows = new ArrayList<>();
			for (ProjectUser u : users) {
				AuthorActivity git = u.getEmail() != null ? gitByEmail.get(u.getEmail().trim().toLowerCase()) : null;
				AuthorInfo created = stats.byAuthor.get(u.getName());
				AuthorInfo modified = stats.byModifier.get(u.getName());
				// When the display name matches no authorship entry, each system account name is
				// tried in turn. The first match wins.
				for (String account : u.getSystemNames()) {
					if (created == null) created = stats.byAuthor.get(account);
					if (modified == null) modified = stats.byModifier.get(account);
				}
				int cTotal = git != null ? git.total : 0;
				int c30 = git != null ? git.month : 0;
				int lines = git != null ? git.lines : 0;
				int cre = created != null ? created.scriptCount : 0;
				int mod = modified != null ? modified.scriptCount : 0;
				// Users with no commits, no created and no modified scripts are left out of the
				// team table.
				if (cTotal == 0 && cre == 0 && mod == 0) continue;
				// The label falls back from name to email to "?". The row stores everything as
				// strings in column order.
				rows.add(new String[]{u.getName() != null && !u.getName().isBlank() ? u.getName() : (u.getEmail() != null ? u.getEmail() : "?"),
					u.getEmail() != null ? u.getEmail() : "", u.getPicBase64() != null ? u.getPicBase64() : "",
					String.valueOf(c30), String.valueOf(cTotal), String.valueOf(lines), String.valueOf(cre), String.valueOf(mod)});
			}
			if (!rows.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-team\" data-theme=\"activity\">\n");
				html.append("<h2>Team <span class=\"var-count\">").append(rows.size()).append("</span></h2>\n");
				html.append("<p class=\"section-hint\">Agilitest users joined with their git commits and script authorship (matched by email / name).</p>\n");
				html.append("<table class=\"tbl\">\n<thead><tr><th>Member</th><th>Commits 30d</th><th>Commits total</th>")
					.append("<th>Lines</th><th>Scripts created</th><th>Scripts modified</th></tr></thead>\n<tbody>\n");
				for (String[] r : rows) {
					html.append("<tr><td><span class=\"contrib\">");
					DashboardStyle.appendAvatar(html, !r[2].isEmpty() ? r[2] : null, r[0]);
					html.append("<span>").append(DashboardStyle.esc(r[0]));
					if (!r[1].isEmpty()) html.append(" <small style=\"color:var(--text2)\">").append(DashboardStyle.esc(r[1])).append("</small>");
					html.append("</span></span></td>");
					html.append("<td style=\"text-align:right\">").append(r[3]).append("</td>");
					html.append("<td style=\"text-align:right\">").append(r[4]).append("</td>");
					html.append("<td style=\"text-align:right\">").append(r[5]).append("</td>");
					html.append("<td style=\"text-align:right\">").append(r[6]).append("</td>");
					html.append("<td style=\"text-align:right\">").append(r[7]).append("</td>");
					html.append("</tr>\n");
				}
				html.append("</tbody>\n</table>\n</section>\n");
			}
		}

		// ========== DEPENDENCY GRAPH ==========
		// Count in/out degree per node
		{
			Map<String, Integer> degree = new TreeMap<>();
			Map<String, Set<String>> inEdges = new HashMap<>();
			for (var e : callGraph.entrySet()) {
				// Degree is out-degree plus in-degree. A script that both calls and is called gets
				// both counts.
				degree.merge(e.getKey(), e.getValue().size(), Integer::sum);
				for (String callee : e.getValue()) {
					degree.merge(callee, 1, Integer::sum);
					inEdges.computeIfAbsent(callee, k -> new HashSet<>()).add(e.getKey());
				}
			}
			// The 12 highest-degree nodes are taken. Ties keep TreeMap key order, because the
			// stream sort is stable.
			List<String> topNodes = degree.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.limit(12)
				.map(Map.Entry::getKey)
				.toList();
			// At least 3 nodes are needed to draw the circular layout.
			if (topNodes.size() >= 3) {
				Set<String> topSet = new HashSet<>(topNodes);
				int n = topNodes.size();
				// Nodes sit on a circle of radius 150 centred at (250,180) inside a 500×360
				// viewBox.
				int cx = 250, cy = 180, r = 150;
				html.append("<section class=\"section\" id=\"sec-dep-graph\" data-theme=\"dependencies\">\n");
				html.append("<h2>Dependency graph</h2>\n");
				html.append("<p class=\"section-hint\">Top ").append(n).append(" most connected scripts. Arrows show call direction.</p>\n");
				html.append("<svg class=\"dep-graph\" viewBox=\"0 0 500 360\">\n");
				// Arrowhead markers
				html.append("<defs><marker id=\"arrowhead\" markerWidth=\"6\" markerHeight=\"4\" refX=\"6\" refY=\"2\" orient=\"auto\">");
				html.append("<polygon points=\"0 0, 6 2, 0 4\" fill=\"var(--accent)\" opacity=\"0.5\"/></marker></defs>\n");
				// Edges (with arrows)
				for (int i = 0; i < n; i++) {
					Set<String> callees = callGraph.get(topNodes.get(i));
					if (callees == null) continue;
					// The angle starts at -π/2 so node 0 sits at the top. With n = 4, node 0 is at
					// (250,30) and node 1 at (400,180).
					double ai = 2 * Math.PI * i / n - Math.PI / 2;
					int x1 = (int)(cx + r * Math.cos(ai)), y1 = (int)(cy + r * Math.sin(ai));
					for (String callee : callees) {
						int j = topNodes.indexOf(callee);
						// Edges are drawn only when both ends are among the top nodes.
						if (j < 0) continue;
						double aj = 2 * Math.PI * j / n - Math.PI / 2;
						int x2 = (int)(cx + r * Math.cos(aj)), y2 = (int)(cy + r * Math.sin(aj));
						// Curved edge via quadratic bezier through offset control point
						int mx = (x1 + x2) / 2 + (int)((y2 - y1) * 0.15);
						int my = (y1 + y2) / 2 - (int)((x2 - x1) * 0.15);
						html.append("<path d=\"M").append(x1).append(",").append(y1)
							.append(" Q").append(mx).append(",").append(my)
							.append(" ").append(x2).append(",").append(y2)
							.append("\" fill=\"none\" stroke=\"var(--accent)\" stroke-opacity=\"0.3\" marker-end=\"url(#arrowhead)\"/>\n");
					}
				}
				// Nodes
				for (int i = 0; i < n; i++) {
					double ai = 2 * Math.PI * i / n - Math.PI / 2;
					int x = (int)(cx + r * Math.cos(ai)), y = (int)(cy + r * Math.sin(ai));
					int deg = degree.getOrDefault(topNodes.get(i), 0);
					// The node radius grows with degree, from 3 up to a cap of 8.
					int nr = Math.min(8, 3 + deg);
					html.append("<circle cx=\"").append(x).append("\" cy=\"").append(y).append("\" r=\"").append(nr).append("\" fill=\"var(--accent)\"/>\n");
					// Label
					String label = topNodes.get(i);
					int dot = label.lastIndexOf('.');
					// Keeps only the last dotted segment, so "pkg.sub.Login" displays as "Login".
					if (dot >= 0) label = label.substring(dot + 1);
					// Labels longer than 16 characters are cut to 14 plus "..", 16 in total.
					if (label.length() > 16) label = label.substring(0, 14) + "..";
					int lx = x + (x < cx ? -5 : 5);
					String anchor = x < cx ? "end" : "start";
					// Nodes within 20 units of the vertical centre line get centred labels. The
					// others are anchored away from the centre so text stays outside the circle.
					if (Math.abs(x - cx) < 20) { anchor = "middle"; lx = x; }
					html.append("<text x=\"").append(lx).append("\" y=\"").append(y - nr - 3)
						.append("\" text-anchor=\"").append(anchor).append("\" fill=\"var(--text2)\" font-size=\"7\">")
						.append(DashboardStyle.esc(label)).append("</text>\n");
				}
				html.append("</svg>\n</section>\n");
			}
		}

		// ========== UNUSED VARIABLES ==========
		if (!unusedVars.isEmpty()) {
			int uvCount = unusedVars.size();
			html.append("<section class=\"section\" id=\"sec-unused-vars\" data-theme=\"quality\">\n");
			html.append("<h2>Potentially unused variables <span class=\"var-count\">").append(uvCount).append("</span></h2>\n");
			html.append("<p class=\"section-hint\">Variable names not found in any .ats script file.</p>\n");
			html.append(uvCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
			html.append("<thead><tr><th>#</th><th>Variable</th><th>Value</th></tr></thead>\n");
			html.append("<tbody>\n");
			int uv = 1;
			for (String name : unusedVars) {
				html.append("<tr><td>").append(uv++).append("</td><td><code>").append(DashboardStyle.esc(name)).append("</code></td>");
				html.append("<td>").append(DashboardStyle.esc(project.getVariables().getOrDefault(name, ""))).append("</td></tr>\n");
			}
			html.append("</tbody>\n</table>\n");
			DashboardStyle.appendShowMore(html, uvCount);
			html.append("</section>\n");
		}

		// ========== TRACKER SECTIONS (only if tracker available) ==========
		if (tracker.available) {
			// Tracker header summary
			html.append("<section class=\"section tracker-header\" id=\"sec-tracker-header\" data-theme=\"execution\">\n");
			html.append("<h2>Tracker <span class=\"var-count\">").append(tracker.totalExecutions).append(" executions / ").append(tracker.totalTests).append(" test runs</span></h2>\n");
			html.append("<p class=\"section-hint\">Cross-reference data from the execution tracker API.</p>\n");
			html.append("</section>\n");

			// Execution timeline
			if (!tracker.executions.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-exec-timeline\" data-theme=\"execution\">\n");
				html.append("<h2>Execution timeline</h2>\n");
				html.append("<p class=\"section-hint\">History of test executions from the tracker.</p>\n");
				int exCount = tracker.executions.size();
				html.append(exCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Date</th><th>Status</th><th>Host</th><th>Duration</th></tr></thead>\n");
				html.append("<tbody>\n");
				int exIdx = 1;
				for (TrackerExecution ex : tracker.executions) {
					String statusBadge = "complete".equals(ex.status)
						? "<span class=\"tracker-badge tracker-pass\">complete</span>"
						: "<span class=\"tracker-badge tracker-cancel\">" + DashboardStyle.esc(ex.status) + "</span>";
					String dateStr = ex.started.length() > 19 ? ex.started.substring(0, 19).replace('T', ' ') : ex.started;
					String durationStr = ex.duration > 0 ? DashboardStyle.formatDuration(ex.duration) : "-";
					html.append("<tr><td>").append(exIdx++).append("</td><td>").append(DashboardStyle.esc(dateStr))
						.append("</td><td>").append(statusBadge)
						.append("</td><td>").append(DashboardStyle.esc(ex.host))
						.append("</td><td>").append(durationStr).append("</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, exCount);
				html.append("</section>\n");
			}

			// --- Execution duration per script ---
			if (!tracker.scriptDurations.isEmpty()) {
				List<Map.Entry<String, int[]>> durSorted = new ArrayList<>(tracker.scriptDurations.entrySet());
				durSorted.sort((a, b) -> {
					int avgA = a.getValue()[1] > 0 ? a.getValue()[0] / a.getValue()[1] : 0;
					int avgB = b.getValue()[1] > 0 ? b.getValue()[0] / b.getValue()[1] : 0;
					return Integer.compare(avgB, avgA);
				});
				// The list was just sorted by average descending, so the first entry's average is
				// the bar maximum. A 0 average is replaced by 1 to keep the division safe.
				int durMax = durSorted.isEmpty() ? 1 : (durSorted.get(0).getValue()[1] > 0
					? durSorted.get(0).getValue()[0] / durSorted.get(0).getValue()[1] : 1);
				if (durMax == 0) durMax = 1;
				int totalDur = 0, totalRuns = 0;
				// The global average is weighted by runs: total duration over total runs, not a
				// mean of per-script averages.
				for (int[] v : tracker.scriptDurations.values()) { totalDur += v[0]; totalRuns += v[1]; }
				int globalAvg = totalRuns > 0 ? totalDur / totalRuns : 0;
				int drCount = Math.min(15, durSorted.size());
				html.append("<section class=\"section\" id=\"sec-exec-duration\" data-theme=\"execution\">\n");
				html.append("<h2>Execution duration <span class=\"var-count\">").append(tracker.scriptDurations.size()).append(" scripts</span></h2>\n");
				html.append("<p class=\"section-hint\">Average execution time per script. Global average: <strong>").append(DashboardStyle.formatDuration(globalAvg)).append("</strong> (").append(totalRuns).append(" runs)</p>\n");
				html.append(drCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Avg duration</th><th>Runs</th><th></th></tr></thead>\n");
				html.append("<tbody>\n");
				int drIdx = 1;
				for (Map.Entry<String, int[]> entry : durSorted) {
					// Only the 15 slowest scripts are rendered. The count in the heading still
					// covers all of them.
					if (drIdx > 15) break;
					int avg = entry.getValue()[1] > 0 ? entry.getValue()[0] / entry.getValue()[1] : 0;
					int runs = entry.getValue()[1];
					int pct1 = durMax > 0 ? avg * 100 / durMax : 0;
					html.append("<tr><td>").append(drIdx++).append("</td><td>").append(DashboardStyle.esc(entry.getKey()));
					appendTrackerDots(html, entry.getKey(), tracker);
					html.append("</td><td>").append(DashboardStyle.formatDuration(avg)).append("</td><td>").append(runs)
						.append("</td><td class=\"bar-cell\"><div class=\"bar\" style=\"width:").append(pct1).append("%\"></div></td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, drCount);
				html.append("</section>\n");
			}

			// --- Executed scripts with duration curves ---
			if (!tracker.scriptDurationHistory.isEmpty()) {
				List<Map.Entry<String, List<Integer>>> histSorted = new ArrayList<>(tracker.scriptDurationHistory.entrySet());
				histSorted.sort(Map.Entry.comparingByKey());
				int histCount = histSorted.size();
				html.append("<section class=\"section\" id=\"sec-executed\" data-theme=\"execution\">\n");
				html.append("<h2>Executed scripts <span class=\"var-count\">").append(histCount).append(" scripts</span></h2>\n");
				html.append("<p class=\"section-hint\">All scripts executed through the tracker with their duration curve over time.</p>\n");
				html.append(histCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Runs</th><th>Last</th><th>Avg</th><th>Duration trend</th></tr></thead>\n");
				html.append("<tbody>\n");
				int hIdx = 1;
				for (Map.Entry<String, List<Integer>> entry : histSorted) {
					List<Integer> hist = entry.getValue();
					int runs = hist.size();
					// Reads the last element unconditionally, so every history list must hold at
					// least one duration.
					int last = hist.get(hist.size() - 1);
					int sum = 0;
					for (int d : hist) sum += d;
					int avg = runs > 0 ? sum / runs : 0;
					html.append("<tr><td>").append(hIdx++).append("</td><td>").append(DashboardStyle.esc(entry.getKey()));
					appendTrackerDots(html, entry.getKey(), tracker);
					html.append("</td><td>").append(runs)
						.append("</td><td>").append(DashboardStyle.formatDuration(last))
						.append("</td><td>").append(DashboardStyle.formatDuration(avg))
						.append("</td><td>");
					// Inline SVG sparkline with gradient + average line
					if (runs >= 2) {
						int svgW = 120, svgH = 24;
						int maxD = hist.stream().mapToInt(Integer::intValue).max().orElse(1);
						if (maxD == 0) maxD = 1;
						html.append("<svg class=\"sparkline\" viewBox=\"0 0 ").append(svgW).append(" ").append(svgH).append("\">");
						// Average dashed line
						int avgY = svgH - (avg * (svgH - 4) / maxD) - 2;
						html.append("<line x1=\"0\" y1=\"").append(avgY).append("\" x2=\"").append(svgW)
							.append("\" y2=\"").append(avgY).append("\" stroke=\"var(--text2)\" stroke-opacity=\"0.3\" stroke-dasharray=\"3,3\"/>");
						// Gradient fill area
						html.append("<polyline fill=\"url(#sparkGrad)\" stroke=\"none\" points=\"0,").append(svgH).append(" ");
						for (int p = 0; p < runs; p++) {
							// Runs are spread evenly across 120 units, first at x = 0 and last at
							// x = 120. With 3 runs, x is 0, 60 and 120.
							int x = runs > 1 ? (p * svgW / (runs - 1)) : svgW / 2;
							int y = svgH - (hist.get(p) * (svgH - 4) / maxD) - 2;
							html.append(x).append(",").append(y).append(" ");
						}
						html.append(svgW).append(",").append(svgH).append("\"/>");
						// Line on top
						html.append("<polyline fill=\"none\" stroke=\"var(--accent)\" stroke-width=\"1.5\" points=\"");
						for (int p = 0; p < runs; p++) {
							int x = runs > 1 ? (p * svgW / (runs - 1)) : svgW / 2;
							int y = svgH - (hist.get(p) * (svgH - 4) / maxD) - 2;
							html.append(x).append(",").append(y).append(" ");
						}
						html.append("\"/>");
						// Last point dot
						int lastX = svgW;
						int lastY = svgH - (last * (svgH - 4) / maxD) - 2;
						html.append("<circle cx=\"").append(lastX).append("\" cy=\"").append(lastY)
							.append("\" r=\"2\" fill=\"var(--accent)\"/>");
						html.append("</svg>");
					} else {
						html.append(DashboardStyle.formatDuration(last));
					}
					html.append("</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, histCount);
				html.append("</section>\n");
			}

			// --- Pass/Fail rate ---
			if (!tracker.scriptResults.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-passfail\" data-theme=\"execution\">\n");
				html.append("<h2>Pass / Fail rate <span class=\"var-count\">").append(tracker.scriptResults.size()).append(" scripts</span></h2>\n");
				html.append("<p class=\"section-hint\">Success rate of each script across all tracked executions.</p>\n");
				// Sort by total runs desc
				List<Map.Entry<String, int[]>> sorted = new ArrayList<>(tracker.scriptResults.entrySet());
				sorted.sort((a, b) -> {
					int totalA = a.getValue()[0] + a.getValue()[1] + a.getValue()[2];
					int totalB = b.getValue()[0] + b.getValue()[1] + b.getValue()[2];
					return Integer.compare(totalB, totalA);
				});
				int prCount = sorted.size();
				html.append(prCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Runs</th><th>Passed</th><th>Failed</th><th>Health</th></tr></thead>\n");
				html.append("<tbody>\n");
				int prIdx = 1;
				for (Map.Entry<String, int[]> entry : sorted) {
					int[] c = entry.getValue();
					int total1 = c[0] + c[1] + c[2];
					// Uses passed over all runs including "other". For example, 8 passed, 1 failed
					// and 1 other gives 80%.
					int pct1 = total1 > 0 ? c[0] * 100 / total1 : 0;
					String cls = pct1 >= 80 ? "gauge-green" : pct1 >= 50 ? "gauge-yellow" : "gauge-red";
					html.append("<tr><td>").append(prIdx++).append("</td><td><code>").append(DashboardStyle.esc(entry.getKey())).append("</code></td><td>").append(total1)
						.append("</td><td class=\"pass-cell\">").append(c[0])
						.append("</td><td class=\"fail-cell\">").append(c[1] > 0 ? c[1] : "")
						.append("</td><td><div class=\"gauge\"><div class=\"gauge-bar ").append(cls).append("\" style=\"width:").append(pct1).append("%\"></div>")
						.append("<span class=\"gauge-lbl\">").append(pct1).append("%</span></div></td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, prCount);
				html.append("</section>\n");
			}

			// --- Flaky scripts ---
			if (!tracker.flakyScripts.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-flaky\" data-theme=\"execution\">\n");
				html.append("<h2>Flaky scripts <span class=\"var-count\">").append(tracker.flakyScripts.size()).append("</span></h2>\n");
				html.append("<p class=\"section-hint\">Scripts with inconsistent results (both passed and failed across runs).</p>\n");
				int fkCount = tracker.flakyScripts.size();
				html.append(fkCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Passed</th><th>Failed</th><th>Flakiness</th><th></th></tr></thead>\n");
				html.append("<tbody>\n");
				int fkIdx = 1;
				for (Map.Entry<String, int[]> entry : tracker.flakyScripts) {
					int[] c = entry.getValue();
					int total1 = c[0] + c[1] + c[2];
					// Flakiness is the failure share over all runs including "other".
					int flakePct = total1 > 0 ? c[1] * 100 / total1 : 0;
					html.append("<tr><td>").append(fkIdx++).append("</td><td><code>").append(DashboardStyle.esc(entry.getKey())).append("</code></td>")
						.append("<td class=\"pass-cell\">").append(c[0]).append("</td>")
						.append("<td class=\"fail-cell\">").append(c[1]).append("</td>")
						.append("<td>").append(flakePct).append("%</td>")
						.append("<td><div class=\"coverage-bar-bg\" style=\"width:80px\"><div class=\"coverage-bar\" style=\"width:")
						.append(flakePct).append("%;background:var(--accent3)\"></div></div></td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, fkCount);
				html.append("</section>\n");
			}

			// --- Last execution status ---
			if (!tracker.lastExecPerScript.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-last-status\" data-theme=\"execution\">\n");
				html.append("<h2>Last execution status <span class=\"var-count\">").append(tracker.lastExecPerScript.size()).append(" scripts</span></h2>\n");
				html.append("<p class=\"section-hint\">Most recent result for each script from the tracker.</p>\n");
				// Sort: failed first, then others, then passed
				List<Map.Entry<String, String[]>> lastSorted = new ArrayList<>(tracker.lastExecPerScript.entrySet());
				lastSorted.sort((a, b) -> {
					// Failed sorts first, passed last, and every other status in between. Ties are
					// alphabetical by script name.
					int oa = "failed".equals(a.getValue()[0]) ? 0 : "passed".equals(a.getValue()[0]) ? 2 : 1;
					int ob = "failed".equals(b.getValue()[0]) ? 0 : "passed".equals(b.getValue()[0]) ? 2 : 1;
					if (oa != ob) return Integer.compare(oa, ob);
					return a.getKey().compareTo(b.getKey());
				});
				int lsCount = lastSorted.size();
				html.append(lsCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th><th>Status</th><th>Date</th></tr></thead>\n");
				html.append("<tbody>\n");
				int lsIdx = 1;
				for (Map.Entry<String, String[]> entry : lastSorted) {
					String st = entry.getValue()[0];
					String badge;
					if ("passed".equals(st)) badge = "<span class=\"tracker-badge tracker-pass\">passed</span>";
					else if ("failed".equals(st)) badge = "<span class=\"tracker-badge tracker-fail\">failed</span>";
					else badge = "<span class=\"tracker-badge tracker-cancel\">" + DashboardStyle.esc(st) + "</span>";
					String dateStr = entry.getValue()[1];
					// Trimmed to "yyyy-MM-dd HH:mm:ss" like the other tracker dates.
					if (dateStr.length() > 19) dateStr = dateStr.substring(0, 19).replace('T', ' ');
					html.append("<tr><td>").append(lsIdx++).append("</td><td><code>").append(DashboardStyle.esc(entry.getKey())).append("</code></td>")
						.append("<td>").append(badge).append("</td>")
						.append("<td>").append(DashboardStyle.esc(dateStr)).append("</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, lsCount);
				html.append("</section>\n");
			}

			// --- Never executed ---
			if (!tracker.neverExecuted.isEmpty()) {
				html.append("<section class=\"section\" id=\"sec-never-executed\" data-theme=\"execution\">\n");
				html.append("<h2>Never executed <span class=\"var-count\">").append(tracker.neverExecuted.size()).append(" / ").append(stats.totalScripts).append("</span></h2>\n");
				html.append("<p class=\"section-hint\">Scripts that exist in the project but have never been run through the tracker.</p>\n");
				int neCount = tracker.neverExecuted.size();
				html.append(neCount > 10 ? "<table class=\"collapsible collapsed\">" : "<table>").append("\n");
				html.append("<thead><tr><th>#</th><th>Script</th></tr></thead>\n");
				html.append("<tbody>\n");
				int neIdx = 1;
				for (String name : tracker.neverExecuted) {
					html.append("<tr><td>").append(neIdx++).append("</td><td><code>").append(DashboardStyle.esc(name)).append("</code></td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
				DashboardStyle.appendShowMore(html, neCount);
				html.append("</section>\n");
			}

			// --- Broken tests by owner & Top fixers (joins tracker × authorship) ---
			{
				Map<String, Integer> brokenByUser = new LinkedHashMap<>();
				Map<String, Integer> fixedByUser = new LinkedHashMap<>();
				for (AtsScript s : scripts) {
					String qn = s.getQualifiedName();
					String[] last = tracker.lastExecPerScript.get(qn);
					List<String> l3 = tracker.last3Statuses.get(qn); // newest first
					boolean broken = last != null && "failed".equals(last[0]);
					// Counts as recovered only when the newest run passed and the one before it
					// failed.
					boolean fixed = l3 != null && l3.size() >= 2
						&& "passed".equals(l3.get(0)) && "failed".equals(l3.get(1));
					if (!broken && !fixed) continue;
					// responsible = last modifier, falling back to creator
					String who = parseModifiedBy(s.getModifiedBy(), project)[0];
					if (who == null || who.isBlank()) who = s.getAuthor();
					if (who == null || who.isBlank()) continue;
					// A script can only be counted as broken or fixed, never both, because broken
					// needs the latest run failed and fixed needs it passed.
					if (broken) brokenByUser.merge(who, 1, Integer::sum);
					if (fixed) fixedByUser.merge(who, 1, Integer::sum);
				}
				appendUserScoreTable(html, users, "sec-broken-owners", "Broken tests by owner",
					"Currently-failing tests grouped by the script's last modifier.", brokenByUser);
				appendUserScoreTable(html, users, "sec-fixers", "Top fixers",
					"Tests recovered (red → green on the latest runs), credited to the script's last modifier.", fixedByUser);
			}
		}

		// ========== GAMIFICATION ==========
		appendGamificationSections(html, project, stats, tracker, scripts, users, suiteScriptsPerSuite);

		// ========== CORRELATION (automation × tracker × hist.log) ==========
		appendCorrelationSections(html, stats, tracker, editorStats, callGraph, scripts);

		// ========== JS: TOC + Theme toggle + TOC search ==========
		html.append("<script>\n");
		html.append("(function(){\n");
		// TOC container (injected before body content)
		html.append("var nav=document.createElement('nav');nav.className='toc';\n");
		// Header inside nav
		html.append("var hd=document.createElement('div');hd.className='toc-header';\n");
		// The project name is escaped after uppercasing and lands inside a single-quoted
		// JavaScript string.
		html.append("hd.innerHTML='<div class=\"toc-titles\"><div class=\"toc-title\"><span class=\"toc-ats\">ATS</span> / <span class=\"toc-dash\">DASHBOARD</span></div>")
			.append("<div class=\"toc-sub\">").append(DashboardStyle.esc(project.getName().toUpperCase())).append(" &middot; ").append(stats.totalScripts).append(" SCRIPTS</div></div>';\n");
		html.append("nav.appendChild(hd);\n");
		// Search
		html.append("var sb=document.createElement('input');sb.type='text';sb.placeholder='Search...';sb.className='toc-search';\n");
		// links is declared later with var, which is hoisted. The handler only reads it when
		// typing happens, after the list has been filled.
		html.append("sb.addEventListener('input',function(){var q=this.value.toLowerCase();links.forEach(function(l){l.a.style.display=l.a.textContent.toLowerCase().includes(q)?'':'none';});});\n");
		html.append("nav.appendChild(sb);\n");
		// Theme toggle in header
		html.append("var tb=document.createElement('button');tb.className='theme-toggle';tb.textContent='\\u263C';\n");
		// Stores the chosen theme under "ats-theme" and restores it on load below.
		html.append("tb.onclick=function(){document.body.classList.toggle('light');localStorage.setItem('ats-theme',document.body.classList.contains('light')?'light':'dark');};\n");
		html.append("hd.appendChild(tb);\n");
		html.append("if(localStorage.getItem('ats-theme')==='light')document.body.classList.add('light');\n");
		// Collect sections + build grouped sidebar
		html.append("var links=[];\n");
		// Sidebar groups appear in this order. Themes not listed here are collected but never
		// rendered.
		html.append("var THEME_ORDER=['overview','gamification','activity','content','rankings','organization','dependencies','quality','correlations','variables','execution'];\n");
		html.append("var THEME_LABELS={overview:'Overview',gamification:'Gamification',activity:'Activity \\u2014 git & editor',content:'Script content',rankings:'Script rankings',organization:'Organization',dependencies:'Dependencies & coverage',quality:'Quality & issues',correlations:'Correlations',variables:'Variables & secrets',execution:'Execution (tracker)'};\n");
		html.append("var groups={};\n");
		html.append("document.querySelectorAll('.section[data-theme]').forEach(function(sec){\n");
		// Sections without an id are skipped because the link target would be empty.
		html.append("  var theme=sec.getAttribute('data-theme');var id=sec.id;if(!id)return;\n");
		html.append("  var h2=sec.querySelector('h2');var label;\n");
		// A cloned h2 with its spans removed, so count badges do not appear in sidebar labels.
		html.append("  if(h2){var t=h2.cloneNode(true);t.querySelectorAll('span').forEach(function(s){s.remove();});label=t.textContent.trim();}else{label='Summary';}\n");
		html.append("  var a=document.createElement('a');a.href='#'+id;a.className='toc-item';a.textContent=label;\n");
		html.append("  (groups[theme]=groups[theme]||[]).push({a:a,el:sec});links.push({a:a,el:sec});\n");
		html.append("});\n");
		// Render grouped sidebar
		html.append("THEME_ORDER.forEach(function(theme){\n");
		html.append("  var items=groups[theme];if(!items||!items.length)return;\n");
		html.append("  var gh=document.createElement('div');gh.className='toc-group';gh.textContent=THEME_LABELS[theme]||theme;nav.appendChild(gh);\n");
		html.append("  items.forEach(function(it){nav.appendChild(it.a);});\n");
		html.append("});\n");
		html.append("document.body.insertBefore(nav,document.body.firstChild);\n");
		// Scroll spy
		html.append("var cur=null;\n");
		html.append("window.addEventListener('scroll',function(){\n");
		// The 60-pixel offset marks a section as current slightly before its top reaches the
		// viewport edge.
		html.append("  var st=window.scrollY+60;\n");
		html.append("  for(var i=links.length-1;i>=0;i--){\n");
		// Scans from the last section upward and highlights the first whose top has been passed.
		// The highlight colour is not reset on the previous link.
		html.append("    if(links[i].el.offsetTop<=st){if(cur)cur.style.borderLeftColor='transparent';cur=links[i].a;cur.style.borderLeftColor='var(--accent)';cur.style.color='var(--accent)';return;}\n");
		html.append("  }\n");
		html.append("});\n");
		html.append("})();\n");
		html.append("</script>\n");

		html.append("<footer>Generated by ATS ProjectDashboard</footer>\n");
		html.append("</body>\n</html>");

		return html.toString();
	}

	/** Mini tracker indicator: last run results as colored dots. */
	static void appendTrackerDots(StringBuilder html, String scriptName, TrackerStats tracker) {
		// Emits nothing without a reachable tracker or without recorded statuses for the script.
		if (!tracker.available) return;
		// The lookup key must be the fully qualified script name as used in TrackerStats.
		List<String> statuses = tracker.last3Statuses.get(scriptName);
		if (statuses == null || statuses.isEmpty()) return;
		html.append("<span class=\"tracker-dots\" title=\"Last ").append(statuses.size()).append(" runs\">");
		// Dots follow list order, newest first. Statuses other than passed or failed share one
		// neutral style.
		for (String s : statuses) {
			String cls = switch (s) {
				case "passed" -> "td-pass";
				case "failed" -> "td-fail";
				default -> "td-other";
			};
			html.append("<span class=\"td ").append(cls).append("\"></span>");
		}
		html.append("</span>");
	}

}
