package com.ats;

import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.script.ProjectUser;
import com.ats.tools.report.dashboard.DashboardStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates an HTML report summarizing the project.
 */
public class ProjectDashboard {

	static class TrackerStats {
		boolean available = false;
		String url = null;
		boolean attempted = false;
		int totalExecutions = 0;
		int totalTests = 0;
		// qualifiedName → result counts, [0] = passed
		final Map<String, int[]> scriptResults = new LinkedHashMap<>();
		final List<Map.Entry<String, int[]>> flakyScripts = new ArrayList<>();
		final List<String> neverExecuted = new ArrayList<>();
		// Latest execution per script — qualifiedName → [status, ...]
		final Map<String, String[]> lastExecPerScript = new LinkedHashMap<>();
		// Latest statuses per script, most recent first
		final Map<String, List<String>> last3Statuses = new LinkedHashMap<>();
		// Tracked executions
		final List<TrackerExecution> executions = new ArrayList<>();
		// Latest suite execution per suite name
		final Map<String, String[]> lastSuiteExec = new LinkedHashMap<>();

		// Per-script cumulative duration — qualifiedName → [totalSeconds, runCount]
		final Map<String, int[]> scriptDurations = new LinkedHashMap<>();
		// Per-script list of durations
		final Map<String, List<Integer>> scriptDurationHistory = new LinkedHashMap<>();

		// Fastest recovery (failure → pass) seen by the tracker; null when none.
		String fastestFixScript = null;
		long fastestFixSeconds = -1;
	}

	/** Simple script reference with its action count, for ranking. */
	static class ScriptInfo {
		final String qualifiedName;
		final int actions;
		ScriptInfo(String qualifiedName, int actions) {
			this.qualifiedName = qualifiedName;
			this.actions = actions;
		}
	}

	static void appendGamificationSections(StringBuilder html, Project project, Stats stats, TrackerStats tracker, AtsScript[] scripts, ProjectUser[] users, LinkedHashMap<String, Set<String>> suiteScriptsPerSuite) {
		// Project level — maturity tier derived from the health score.
		int score = Math.max(0, Math.min(100, stats.healthScore));
		String[] tiers = {"Bronze", "Silver", "Gold", "Platinum", "Diamond"};
		String[] icons = {"\uD83E\uDD49", "\uD83E\uDD48", "\uD83E\uDD47", "\uD83D\uDC8E", "\uD83D\uDC51"};
		int[] lo = {0, 40, 60, 75, 90};
		int[] hi = {40, 60, 75, 90, 101}; // exclusive upper bound
		int t = 0;
		// Picks the highest tier whose lower bound the score reaches; lo must stay ascending. For
		// example, a score of 75 lands in Platinum (index 3), not Gold.
		for (int i = 0; i < 5; i++) if (score >= lo[i]) t = i;
		// Progress through the current tier as a percentage. For example, a score of 68 in Gold
		// (60–75) gives (8 * 100) / 15 = 53. The Diamond upper bound is 101, so a score of 100
		// still gives under 100 (10 * 100 / 11 = 90).
		int within = hi[t] > lo[t] ? ((score - lo[t]) * 100 / (hi[t] - lo[t])) : 100;
		html.append("<section class=\"section\" id=\"sec-project-level\" data-theme=\"gamification\">\n<h2>Project level</h2>\n");
		html.append("<p class=\"section-hint\">Maturity tier derived from the health score. Push the score up to rank up.</p>\n");
		html.append("<div style=\"display:flex;gap:16px;flex-wrap:wrap\">\n");
		html.append("<div class=\"indicator\"><div class=\"indicator-value\" style=\"font-size:1.3em\">").append(icons[t]).append(' ').append(tiers[t]).append("</div><div class=\"indicator-label\">Tier</div></div>\n");
		html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(score).append("%</div><div class=\"indicator-label\">Health score</div></div>\n");
		// Points still needed to reach the next tier. For example, a score of 68 needs 75 - 68 = 7
		// points. Only tiers below Diamond have a next tier, so tiers[t + 1] stays in range.
		if (t < 4) html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(hi[t] - score).append("</div><div class=\"indicator-label\">pts to ").append(tiers[t + 1]).append("</div></div>\n");
		else html.append("<div class=\"indicator\"><div class=\"indicator-value\">MAX</div><div class=\"indicator-label\">Top tier</div></div>\n");
		html.append("</div>\n");
		html.append("<div class=\"dist-bar-bg\" style=\"margin-top:10px\"><div class=\"dist-bar\" style=\"width:").append(within).append("%\"></div></div>\n");
		html.append("</section>\n");

		// ── Quest log ──
		int total = Math.max(1, stats.totalScripts);
		List<String[]> quests = new ArrayList<>();
		if (!stats.errors.isEmpty()) quests.add(new String[]{"\uD83D\uDD27", "Fix scripts in error", String.valueOf(stats.errors.size())});
		int noAssert = 0;
		for (String[] row : stats.assertionDensity) if (row.length > 1 && "0".equals(row[1])) noAssert++;
		if (noAssert > 0) quests.add(new String[]{"\uD83C\uDFAF", "Add a first assertion", String.valueOf(noAssert)});
		if (stats.noDescription > 0) quests.add(new String[]{"\uD83D\uDCD6", "Document scripts", String.valueOf(stats.noDescription)});
		if (!stats.isolatedScripts.isEmpty()) quests.add(new String[]{"\uD83D\uDD17", "Connect orphan scripts", String.valueOf(stats.isolatedScripts.size())});
		if (!quests.isEmpty() || !stats.topComplexScripts.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-quests\" data-theme=\"gamification\">\n<h2>Quests <span class=\"var-count\">").append(quests.size()).append("</span></h2>\n");
			html.append("<p class=\"section-hint\">Concrete goals to level the project up. Clear the count to complete a quest.</p>\n");
			if (!quests.isEmpty()) {
				html.append("<table class=\"tbl\">\n<tbody>\n");
				for (String[] q : quests) {
					int remaining = Integer.parseInt(q[2]);
					// A quest's bar fills as its count shrinks relative to the script total. For
					// example, 3 left out of 20 scripts gives 17 * 100 / 20 = 85. A count above
					// the total clamps to 0 rather than going negative.
					int pct = Math.max(0, total - remaining) * 100 / total;
					html.append("<tr><td style=\"width:1%\">").append(q[0]).append("</td><td>").append(q[1]).append("</td>")
						.append("<td style=\"width:45%\"><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div></td>")
						.append("<td style=\"text-align:right;white-space:nowrap\">").append(remaining).append(" left</td></tr>\n");
				}
				html.append("</tbody>\n</table>\n");
			}
			if (!stats.topComplexScripts.isEmpty()) {
				ScriptInfo boss = stats.topComplexScripts.get(0); // most actions = biggest refactor target
				html.append("<div style=\"margin-top:12px;padding:10px 12px;border:1px solid var(--accent3);border-radius:8px\">")
					.append("\uD83D\uDC09 <strong>Boss fight</strong> — refactor the most complex script: <code>")
					.append(DashboardStyle.esc(boss.qualifiedName)).append("</code> (").append(boss.actions).append(" actions)</div>\n");
			}
			html.append("</section>\n");
		}

		// ── Contributor karma ──
		// Outcome-based score: ownership + fixes (turned green) - currently broken.
		Map<String, Integer> suiteCountPerScript = new LinkedHashMap<>();
		for (Set<String> members : suiteScriptsPerSuite.values())
			for (String qn : members) suiteCountPerScript.merge(qn, 1, Integer::sum);
		Map<String, int[]> agg = new LinkedHashMap<>(); // contributor → [owned, fixed, broken, groups, suites]
		for (AtsScript s : scripts) {
			// The parsed modified-by name takes precedence over the author. Scripts that have
			// neither are left out of every contributor section below.
			String who = parseModifiedBy(s.getModifiedBy(), project)[0];
			if (who == null || who.isBlank()) who = s.getAuthor();
			if (who == null || who.isBlank()) continue;
			int[] a = agg.computeIfAbsent(who, k -> new int[5]);
			a[0]++;
			String[] last = tracker.lastExecPerScript.get(s.getQualifiedName());
			List<String> l3 = tracker.last3Statuses.get(s.getQualifiedName());
			if (last != null && "failed".equals(last[0])) a[2]++; // currently broken
			// Fixed = failed immediately before the last run (chronological, latest first).
			if (l3 != null && l3.size() >= 2 && "passed".equals(l3.get(0)) && "failed".equals(l3.get(1))) a[1]++;
			// Organization — group count + presence in suites
			List<String> groups = s.getGroups();
			if (groups != null) a[3] += groups.size();
			Integer sc = suiteCountPerScript.get(s.getQualifiedName());
			if (sc != null) a[4] += sc;
		}
		if (!agg.isEmpty()) {
			List<Map.Entry<String, int[]>> ranked = new ArrayList<>(agg.entrySet());
			// Sorts by karma in descending order. The sort is stable, so ties keep the insertion
			// order of agg, which follows the order of the scripts.
			ranked.sort((x, y) -> Integer.compare(karmaScore(y.getValue()), karmaScore(x.getValue())));
			// The top karma scales the bars. It is held at 1 or more so a leader with zero or
			// negative karma does not cause a division by zero.
			int maxK = Math.max(1, karmaScore(ranked.get(0).getValue()));
			String[] medals = {"\uD83E\uDD47", "\uD83E\uDD48", "\uD83E\uDD49"};
			html.append("<section class=\"section\" id=\"sec-karma\" data-theme=\"gamification\">\n<h2>Contributor karma <span class=\"var-count\">").append(ranked.size()).append("</span></h2>\n");
			html.append("<p class=\"section-hint\">Points = scripts owned ×3 + tests fixed (red → green) ×12 − currently broken ×4. Outcome-weighted, not a commit count.</p>\n");
			html.append("<table class=\"tbl\">\n<thead><tr><th>#</th><th>Member</th><th>Karma</th><th>Detail</th><th style=\"width:35%\"></th></tr></thead>\n<tbody>\n");
			int rank = 1;
			for (Map.Entry<String, int[]> e : ranked) {
				int[] a = e.getValue();
				int k = karmaScore(a);
				// Negative karma shows as an empty bar, but the negative number still appears in
				// the Karma column.
				int pct = Math.max(0, k) * 100 / maxK;
				html.append("<tr><td>").append(rank <= 3 ? medals[rank - 1] : String.valueOf(rank)).append("</td><td>");
				appendContributor(html, users, e.getKey(), e.getKey());
				html.append("</td><td style=\"text-align:right\"><strong>").append(k).append("</strong></td>");
				html.append("<td style=\"font-size:.85em;color:var(--muted)\">").append(a[0]).append(" owned");
				if (a[1] > 0) html.append(" · ").append(a[1]).append(" fixed");
				if (a[2] > 0) html.append(" · ").append(a[2]).append(" broken");
				html.append("</td><td><div class=\"dist-bar-bg\"><div class=\"dist-bar\" style=\"width:").append(pct).append("%\"></div></div></td></tr>\n");
				rank++;
			}
			html.append("</tbody>\n</table>\n</section>\n");
		}

		// ── Badges ──
		// Threshold rules only.
		if (!agg.isEmpty()) {
			// mvpK starts at MIN_VALUE so a contributor with negative karma can still become MVP.
			// Because the comparison is strict, the first contributor in agg order wins a tie.
			int maxOwned = 0; int maxOrganize = 0; String mvp = null; int mvpK = Integer.MIN_VALUE;
			for (Map.Entry<String, int[]> e : agg.entrySet()) {
				maxOwned = Math.max(maxOwned, e.getValue()[0]);
				maxOrganize = Math.max(maxOrganize, e.getValue()[3] + e.getValue()[4]);
				int k = karmaScore(e.getValue());
				if (k > mvpK) { mvpK = k; mvp = e.getKey(); }
			}
			StringBuilder rows = new StringBuilder();
			for (Map.Entry<String, int[]> e : agg.entrySet()) {
				int[] a = e.getValue();
				List<String[]> badges = new ArrayList<>();
				if (e.getKey().equals(mvp)) badges.add(new String[]{"\uD83C\uDFC6 MVP", "Highest karma score of the project"});
				if (a[1] >= 3) badges.add(new String[]{"\uD83D\uDD27 Fixer", "Recovered 3 or more tests (red → green)"});
				if (a[0] >= 10) badges.add(new String[]{"\uD83C\uDF31 Builder", "Owns 10 or more scripts"});
				// Every contributor tied for the most owned scripts gets this badge.
				if (maxOwned > 0 && a[0] == maxOwned) badges.add(new String[]{"\uD83D\uDD25 Prolific", "Owns the most scripts (" + maxOwned + ")"});
				if (a[0] >= 5 && a[2] == 0) badges.add(new String[]{"\uD83D\uDEE1 Guardian", "Owns 5+ scripts and none is currently broken"});
				// Organizer — group + suite organization
				int organize = a[3] + a[4];
				// The "most organized" form only applies when the top organization total is at
				// least 6. Below that, a contributor needs 12 or more on their own to earn the
				// badge.
				if (maxOrganize >= 6 && organize == maxOrganize)
					badges.add(new String[]{"\uD83E\uDDED Organizer", "Most group/suite organization — " + a[3] + " group + " + a[4] + " suite assignments across owned tests"});
				else if (organize >= 12)
					badges.add(new String[]{"\uD83E\uDDED Organizer", "Heavy group/suite organization — " + a[3] + " group + " + a[4] + " suite assignments across owned tests"});
				// Contributors with no badges get no row. If nobody earns a badge, the section is
				// left out entirely.
				if (badges.isEmpty()) continue;
				rows.append("<tr><td>");
				appendContributor(rows, users, e.getKey(), e.getKey());
				rows.append("</td><td>");
				for (String[] b : badges) rows.append("<span title=\"").append(b[1]).append("\" style=\"display:inline-block;margin:2px 4px 2px 0;padding:2px 8px;border-radius:10px;background:var(--bg2);border:1px solid var(--border);font-size:.85em;cursor:help\">")
					.append(b[0]).append("</span>");
				rows.append("</td></tr>\n");
			}
			if (rows.length() > 0) {
				html.append("<section class=\"section\" id=\"sec-badges\" data-theme=\"gamification\">\n<h2>Badges</h2>\n");
				html.append("<p class=\"section-hint\">Achievements earned by contributors, from ownership and tracker outcomes. Hover a badge for its rule.</p>\n");
				html.append("<table class=\"tbl\">\n<tbody>\n").append(rows).append("</tbody>\n</table>\n</section>\n");
			}
		}

		// ── Team stability ──
		if (tracker.available && !tracker.lastExecPerScript.isEmpty()) {
			int green = 0, red = 0;
			for (String[] v : tracker.lastExecPerScript.values()) {
				if (v.length > 0 && "passed".equals(v[0])) green++;
				else if (v.length > 0 && "failed".equals(v[0])) red++;
			}
			int tot = tracker.lastExecPerScript.size();
			// The percentage of scripts green on their latest run sets the gauge colour. For
			// example, 8 green out of 10 is 80, which shows as green. Statuses other than passed
			// or failed count toward tot but add to neither green nor red.
			int pct = tot > 0 ? green * 100 / tot : 0;
			long passSum = 0, runSum = 0;
			// Each result array is read as passed, failed and one more outcome at index 2, all of
			// which count as runs. The sums are long so large totals do not overflow before the
			// division.
			for (int[] c : tracker.scriptResults.values()) { passSum += c[0]; runSum += (long) c[0] + c[1] + c[2]; }
			int success = runSum > 0 ? (int) (passSum * 100 / runSum) : 0;
			// The mood label depends only on the number of broken scripts, not on the percentage.
			String mood = red == 0 ? "Perfect — keep the streak going!" : red <= 2 ? "Almost there" : "Needs care";
			String cls = pct >= 80 ? "gauge-green" : pct >= 50 ? "gauge-yellow" : "gauge-red";
			html.append("<section class=\"section\" id=\"sec-stability\" data-theme=\"gamification\">\n<h2>Team stability</h2>\n");
			html.append("<p class=\"section-hint\">Keep every test green. Based on each script's latest tracked run.</p>\n");
			html.append("<div style=\"display:flex;gap:16px;flex-wrap:wrap\">\n");
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(green).append(" / ").append(tot).append("</div><div class=\"indicator-label\">Green now</div></div>\n");
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(red).append("</div><div class=\"indicator-label\">Currently broken</div></div>\n");
			html.append("<div class=\"indicator\"><div class=\"indicator-value\">").append(success).append("%</div><div class=\"indicator-label\">All-time success</div></div>\n");
			html.append("</div>\n");
			html.append("<div class=\"gauge\" style=\"margin-top:10px\"><div class=\"gauge-bar ").append(cls).append("\" style=\"width:").append(pct).append("%\"></div><span class=\"gauge-lbl\">").append(mood).append("</span></div>\n");
			html.append("</section>\n");
		}

		// ── Hall of Fame ──
		List<String[]> records = new ArrayList<>(); // icon, title, primary (qualified name / object label), detail
		if (tracker.fastestFixScript != null && tracker.fastestFixSeconds >= 0)
			records.add(new String[]{"\u26A1", "Fastest fix", tracker.fastestFixScript, "recovered in " + DashboardStyle.formatDuration((int) Math.min(tracker.fastestFixSeconds, Integer.MAX_VALUE))});
		if (!tracker.scriptResults.isEmpty()) {
			String relName = null; int relPct = -1, relRuns = 0;
			String ironName = null; int ironRuns = -1;
			for (Map.Entry<String, int[]> e : tracker.scriptResults.entrySet()) {
				int[] c = e.getValue(); int runs = c[0] + c[1] + c[2];
				// Scripts need at least 3 runs to count as "most reliable", so a single pass
				// cannot score 100%. The "iron test" award uses any run count.
				if (runs >= 3) {
					int pct = c[0] * 100 / runs;
					// When two scripts have the same pass percentage, the one with more runs wins.
					if (pct > relPct || (pct == relPct && runs > relRuns)) { relPct = pct; relRuns = runs; relName = e.getKey(); }
				}
				if (runs > ironRuns) { ironRuns = runs; ironName = e.getKey(); }
			}
			if (relName != null) records.add(new String[]{"\uD83D\uDEE1", "Most reliable", relName, relPct + "% over " + relRuns + " runs"});
			if (ironName != null) records.add(new String[]{"\uD83C\uDFDF", "Iron test", ironName, ironRuns + " runs"});
		}
		if (!tracker.scriptDurations.isEmpty()) {
			String fastName = null; int fastAvg = Integer.MAX_VALUE;
			for (Map.Entry<String, int[]> e : tracker.scriptDurations.entrySet()) {
				int[] d = e.getValue();
				// Scripts need at least 2 timed runs to qualify. Integer division truncates the
				// average, so for example 7 seconds over 2 runs gives 3.
				if (d[1] >= 2) { int avg = d[0] / d[1]; if (avg < fastAvg) { fastAvg = avg; fastName = e.getKey(); } }
			}
			if (fastName != null) records.add(new String[]{"\uD83D\uDCA8", "Speed demon", fastName, DashboardStyle.formatDuration(fastAvg) + " avg"});
		}
		if (!agg.isEmpty()) {
			String fixerName = null; int fixerN = 0;
			String builderName = null; int builderN = 0;
			for (Map.Entry<String, int[]> e : agg.entrySet()) {
				// Comparisons are strict, so the first contributor in agg order wins a tie. Counts
				// of zero never qualify.
				if (e.getValue()[1] > fixerN) { fixerN = e.getValue()[1]; fixerName = e.getKey(); }
				if (e.getValue()[0] > builderN) { builderN = e.getValue()[0]; builderName = e.getKey(); }
			}
			// The primary field here is a display name, not a qualified name. If that name
			// contains a dot, the split below still breaks it into a prefix and a short part.
			if (fixerName != null && fixerN > 0) records.add(new String[]{"\uD83D\uDD27", "Top fixer", displayName(users, fixerName, fixerName), fixerN + " tests recovered"});
			if (builderName != null && builderN > 0) records.add(new String[]{"\uD83C\uDF31", "Master builder", displayName(users, builderName, builderName), builderN + " scripts owned"});
		}
		if (!records.isEmpty()) {
			html.append("<section class=\"section\" id=\"sec-hall-of-fame\" data-theme=\"gamification\">\n<h2>Hall of fame</h2>\n");
			html.append("<p class=\"section-hint\">Project records — the standout tests and contributors.</p>\n");
			html.append("<div style=\"display:flex;gap:12px;flex-wrap:wrap\">\n");
			for (String[] r : records) {
				// split FQN into package (muted) + short name (code)
				int dot = r[2].lastIndexOf('.');
				// A dot at index 0, or no dot at all, leaves the package empty and shows the whole
				// string as the name.
				String pkg = dot > 0 ? r[2].substring(0, dot) : "";
				String nm = dot > 0 ? r[2].substring(dot + 1) : r[2];
				html.append("<div style=\"flex:1 1 190px;min-width:0;max-width:260px;overflow:hidden;padding:10px 12px;border:1px solid var(--border);border-radius:8px;background:var(--bg2)\">")
					.append("<div style=\"font-size:1.05em;white-space:nowrap\">").append(r[0]).append(" <strong>").append(r[1]).append("</strong></div>")
					.append("<div title=\"").append(DashboardStyle.esc(r[2])).append("\" style=\"margin-top:4px;overflow:hidden\">");
				if (!pkg.isEmpty()) html.append("<div style=\"font-size:.8em;color:var(--muted);white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">").append(DashboardStyle.esc(pkg)).append("</div>");
				html.append("<div style=\"white-space:nowrap;overflow:hidden;text-overflow:ellipsis\"><code>").append(DashboardStyle.esc(nm)).append("</code></div>")
					.append("</div>")
					.append("<div style=\"font-size:.85em;color:var(--muted);margin-top:2px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">").append(DashboardStyle.esc(r[3])).append("</div></div>\n");
			}
			html.append("</div>\n</section>\n");
		}
	}

}
