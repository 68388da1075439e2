package com.ats;

import com.ats.script.AtsScript;
import com.ats.script.Project;
import com.ats.tools.Utils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProjectDashboard {

	/** A script that was recently modified. */
	static class ScriptModification implements Comparable<ScriptModification> {
		final String scriptName;
		final String packageName;
		final String modifiedBy;
		final Date modifiedAt;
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
			// Most recent first
			return o.modifiedAt.compareTo(this.modifiedAt);
		}
	}

	/** A script with an interesting metric. */
	static class ScriptInfo {
		final String qualifiedName;
		final int actions;

		ScriptInfo(String qualifiedName, int actions) {
			this.qualifiedName = qualifiedName;
			this.actions = actions;
		}
	}

	/** A script with error message. */
	static class ScriptError {
		final String qualifiedName;
		final String error;

		ScriptError(String qualifiedName, String error) {
			this.qualifiedName = qualifiedName;
			this.error = error;
		}
	}

	/** A suspicious script (created and never modified meaningfully). */
	static class StaleScript {
		final String qualifiedName;
		final Date createdAt;

		StaleScript(String qualifiedName, Date createdAt) {
			this.qualifiedName = qualifiedName;
			this.createdAt = createdAt;
		}
	}

	/** Author or modifier aggregate information. */
	static class AuthorInfo {
		int scriptCount;
		String picBase64;
	}

	// ---- Stats collection ----

	private static Stats collectStats(AtsScript[] scripts, Project project, Set<String> suiteScriptNames,
			Set<String> directSuiteScriptNames) {
		Stats stats = new Stats();
		stats.totalScripts = scripts.length;

		for (AtsScript script : scripts) {
			int actions = script.getActionsCount();
			int calls = script.getCallscripts();

			stats.totalActions += actions;
			stats.totalCallscripts += calls;

			// Error/warning tracking
			if (script.getError() != null && !script.getError().isBlank()) {
				stats.errors.add(new ScriptError(script.getQualifiedName(), script.getError()));
			}

			// No description
			if (script.getDescription() == null || script.getDescription().isBlank()) {
				stats.noDescription++;
			}

			// Action distribution
			if (actions == 0) {
				stats.actionDistribution[0]++;
			} else if (actions <= 10) {
				stats.actionDistribution[1]++;
			} else if (actions <= 50) {
				stats.actionDistribution[2]++;
			} else if (actions <= 100) {
				stats.actionDistribution[3]++;
			} else {
				stats.actionDistribution[4]++;
			}

			// Action type distribution
			int[] typeCounts = script.getActionTypeCounts();
			// Only the first six type slots are copied; index 6 is filled solely by the
			// documentation move below, so a longer typeCounts array never reaches it.
			for (int t = 0; t < Math.min(typeCounts.length, 6); t++) {
				stats.actionTypeDistribution[t] += typeCounts[t];
			}
			// Move comment steps and summaries from index 5 to index 6
			int docActions = script.getCommentStepCount() + script.getCommentSummaryCount();
			// Comment steps and summaries are counted in type index 5 by getActionTypeCounts;
			// subtracting them here and adding to index 6 keeps the per-type total equal to the
			// real action count. Index 5 only holds the right base if typeCounts has at least 6
			// entries.
			stats.actionTypeDistribution[5] -= docActions;
			stats.actionTypeDistribution[6] += docActions;

			// Per package
			String pkg = script.getPackageName() != null && !script.getPackageName().isEmpty()
					? script.getPackageName()
					: "(default)";
			stats.byPackage.computeIfAbsent(pkg, k -> new int[2]);
			stats.byPackage.get(pkg)[0]++;
			stats.byPackage.get(pkg)[1] += actions;

			// Per group (by script group field)
			List<String> groups = script.getGroups();
			if (groups != null) {
				for (String g : groups) {
					if (g != null && !g.isBlank()) {
						stats.byGroup.merge(g.trim(), 1, Integer::sum);
					}
				}
			}

			// Per creator
			String author = script.getAuthor() != null && !script.getAuthor().isBlank() ? script.getAuthor()
					: "(unknown)";
			AuthorInfo ai = stats.byAuthor.computeIfAbsent(author, k -> new AuthorInfo());
			ai.scriptCount++;
			// The picture is looked up once per author, on the first script seen for that author.
			if (ai.picBase64 == null) {
				ai.picBase64 = getUserPicBase64(project, author);
			}

			// Recent modifications + byModifier aggregation
			Date modAt = script.getModifiedAt();
			// Dates at or before the epoch are treated as unset and excluded from recent activity,
			// the heatmap and the timelines.
			if (modAt != null && modAt.getTime() > 0) {
				String[] modInfo = parseModifiedBy(script.getModifiedBy(), project);
				stats.recentModifications
						.add(new ScriptModification(script.getName(), pkg, modInfo[0], modAt, modInfo[1]));
				// Blank modifiers still appear in the recent list but are not aggregated under an
				// empty name.
				if (!modInfo[0].isBlank()) {
					AuthorInfo mi = stats.byModifier.computeIfAbsent(modInfo[0], k -> new AuthorInfo());
					mi.scriptCount++;
					if (mi.picBase64 == null)
						mi.picBase64 = modInfo[1];
				}
			}
		}

		// Sort recent and keep top 20
		stats.recentModifications.sort(Comparator.naturalOrder());
		// After sorting newest first, dropping the tail keeps the 20 latest modifications.
		if (stats.recentModifications.size() > 20) {
			stats.recentModifications.subList(20, stats.recentModifications.size()).clear();
		}

		// Top 15 scripts by actions
		Arrays.stream(scripts).filter(s -> s.getActionsCount() > 0)
				.sorted((a, b) -> Integer.compare(b.getActionsCount(), a.getActionsCount())).limit(15)
				.forEach(s -> stats.topScriptsByActions
						.add(new ScriptInfo(s.getQualifiedName(), s.getActionsCount())));

		// Activity heatmap: modifications per day and hour
		SimpleDateFormat dayKeyFmt = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dayOfWeekFmt = new SimpleDateFormat("EEE");
		SimpleDateFormat dayLabelFmt = new SimpleDateFormat("MM-dd");
		Calendar cal = Calendar.getInstance();
		TreeMap<String, int[]> dayHourCounts = new TreeMap<>();

		for (AtsScript s : scripts) {
			Date d = s.getModifiedAt();
			if (d != null && d.getTime() > 0) {
				String dayKey = dayKeyFmt.format(d);
				int[] hours = dayHourCounts.computeIfAbsent(dayKey, k -> new int[24]);
				cal.setTime(d);
				hours[cal.get(Calendar.HOUR_OF_DAY)]++;
			}
		}

		// Keep last 10 days
		while (dayHourCounts.size() > 10) {
			dayHourCounts.pollFirstEntry();
		}

		int hMax = 0;
		for (Map.Entry<String, int[]> e : dayHourCounts.entrySet()) {
			// Transform day key to EEE MM-dd
			try {
				Date d = dayKeyFmt.parse(e.getKey());
				stats.heatmapDays.add(dayOfWeekFmt.format(d) + " " + dayLabelFmt.format(d));
			} catch (Exception ex) {
				stats.heatmapDays.add(e.getKey());
			}
			stats.heatmapData.add(e.getValue());
			for (int v : e.getValue()) {
				if (v > hMax)
					hMax = v;
			}
		}
		stats.heatmapMax = hMax;

		// Suspicious scripts: created and never modified (within one minute)
		long ONE_MINUTE = 60_000;
		// The absolute difference also catches modified dates slightly earlier than created dates.
		// Scripts with no recorded modification are skipped, not treated as stale.
		Arrays.stream(scripts)
				.filter(s -> s.getCreatedAt() != null && s.getModifiedAt() != null
						&& Math.abs(s.getCreatedAt().getTime() - s.getModifiedAt().getTime()) < ONE_MINUTE)
				.sorted((a, b) -> a.getCreatedAt().compareTo(b.getCreatedAt())) // older first
				.limit(15).forEach(s -> stats.staleScripts.add(new StaleScript(s.getQualifiedName(), s.getCreatedAt())));

		// Isolated scripts: not called by anyone AND not in any suite
		Set<String> calledNames = new HashSet<>();
		// Most called sub-scripts: how many parents call each sub-script
		Map<String, Integer> subscriptCallerCount = new TreeMap<>();
		for (AtsScript s : scripts) {
			// The set removes duplicates, so a parent calling the same sub-script several times
			// counts once as a caller.
			for (String called : new HashSet<>(s.getCalledScriptNames())) {
				calledNames.add(called);
				subscriptCallerCount.merge(called, 1, Integer::sum);
			}
		}

		Arrays.stream(scripts).filter(s -> {
			String qn = s.getQualifiedName();
			// Membership uses the transitive suite set, so sub-scripts reached only through a
			// suite are not isolated.
			return !suiteScriptNames.contains(qn) && !calledNames.contains(qn);
		}).sorted((a, b) -> a.getQualifiedName().compareTo(b.getQualifiedName()))
				.forEach(s -> stats.isolatedScripts.add(s.getQualifiedName()));

		// Isolated scripts KPIs
		Set<String> isolatedSet = new HashSet<>(stats.isolatedScripts);
		for (AtsScript s : scripts) {
			if (isolatedSet.contains(s.getQualifiedName())) {
				stats.isolatedActions += s.getActionsCount();
				stats.isolatedCallscripts += s.getCallscripts();
			}
		}

		// Documentation score engine: weighted Suite > Isolated > Sub-script.
		// Per scope a [0..1] completeness value combines the description (+0.5) with the
		// comment steps (+0.25) and the comment summaries (+0.25); each is weighted by a
		// multiplier expressing the importance of that documentation scope.
		final double SUITE_WEIGHT = 10.0, ISOLATED_WEIGHT = 3.0, SUBSCRIPT_WEIGHT = 1.0;
		for (AtsScript s : scripts) {
			String qn = s.getQualifiedName();
			boolean hasDesc = s.getDescription() != null && !s.getDescription().isBlank();
			double docScore = 0.0;
			if (hasDesc)
				docScore += 0.5;
			if (s.getCommentStepCount() > 0)
				docScore += 0.25;
			if (s.getCommentSummaryCount() > 0)
				docScore += 0.25;
			// Each script lands in exactly one scope, tested in order: direct suite member, then
			// isolated, then everything else as a sub-script. Example: a suite script with only a
			// description adds 10 to the total and 5 to the documented weight.
			if (directSuiteScriptNames.contains(qn)) {
				stats.docSuiteTotal++;
				stats.docWeightTotal += SUITE_WEIGHT;
				stats.docWeightDocumented += SUITE_WEIGHT * docScore;
				if (hasDesc)
					stats.docSuiteWithDesc++;
			} else if (isolatedSet.contains(qn)) {
				stats.docIsolatedTotal++;
				stats.docWeightTotal += ISOLATED_WEIGHT;
				stats.docWeightDocumented += ISOLATED_WEIGHT * docScore;
				if (hasDesc)
					stats.docIsolatedWithDesc++;
			} else {
				stats.docSubscriptTotal++;
				stats.docWeightTotal += SUBSCRIPT_WEIGHT;
				stats.docWeightDocumented += SUBSCRIPT_WEIGHT * docScore;
				if (hasDesc)
					stats.docSubscriptWithDesc++;
			}
		}

		// Top most called sub-scripts (top 15)
		subscriptCallerCount.entrySet().stream().sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.limit(15).forEach(e -> stats.topCalledSubscripts.put(e.getKey(), e.getValue()));

		// Top 15 scripts by callscripts count
		Arrays.stream(scripts).filter(s -> s.getCallscripts() > 0)
				.sorted((a, b) -> Integer.compare(b.getCallscripts(), a.getCallscripts())).limit(15)
				.forEach(s -> stats.topScriptsByCallscripts
						.add(new ScriptInfo(s.getQualifiedName(), s.getCallscripts())));

		// Top 15 scripts by size (bytes)
		Arrays.stream(scripts).filter(s -> s.getSize() > 0).sorted((a, b) -> Long.compare(b.getSize(), a.getSize()))
				.limit(15).forEach(s -> stats.topScriptsBySize.add(new ScriptInfo(s.getQualifiedName(), (int) s.getSize())));

		// Monthly creation/modification timeline (last 24 months)
		SimpleDateFormat monthFmt = new SimpleDateFormat("yyyy-MM");
		TreeMap<String, Integer> creationMonths = new TreeMap<>();
		TreeMap<String, Integer> modificationMonths = new TreeMap<>();
		for (AtsScript s : scripts) {
			Date created = s.getCreatedAt();
			if (created != null && created.getTime() > 0) {
				creationMonths.merge(monthFmt.format(created), 1, Integer::sum);
			}
			Date modified = s.getModifiedAt();
			if (modified != null && modified.getTime() > 0) {
				modificationMonths.merge(monthFmt.format(modified), 1, Integer::sum);
			}
		}
		// Keep last 24 months and fill gaps
		Calendar mCal = Calendar.getInstance();
		mCal.set(Calendar.DAY_OF_MONTH, 1);
		String lastMonth = monthFmt.format(mCal.getTime());
		mCal.add(Calendar.MONTH, -23);
		// Result unused; from here mCal is 23 months back, so the loop emits 23 months and
		// lastMonth makes 24. The format pattern drops the day, so pinning DAY_OF_MONTH to 1 keeps
		// month arithmetic from skipping a month (e.g. Mar 31 minus one month).
		monthFmt.format(mCal.getTime());
		List<String> months = new ArrayList<>();
		while (!monthFmt.format(mCal.getTime()).equals(lastMonth)) {
			months.add(monthFmt.format(mCal.getTime()));
			mCal.add(Calendar.MONTH, 1);
		}
		months.add(lastMonth);
		for (String m : months) {
			stats.creationTimeline.put(m, creationMonths.getOrDefault(m, 0));
			stats.modificationTimeline.put(m, modificationMonths.getOrDefault(m, 0));
		}

		// Suite coverage
		for (AtsScript s : scripts) {
			if (suiteScriptNames.contains(s.getQualifiedName())) {
				stats.suiteCoveredScripts++;
			}
		}

		// Script age distribution
		long now = System.currentTimeMillis();
		long ONE_MONTH_MS = 30L * 24 * 60 * 60 * 1000;
		for (AtsScript s : scripts) {
			Date created = s.getCreatedAt();
			if (created != null && created.getTime() > 0) {
				// Months are approximated as 30 days; a script 200 days old has ageMonths 6 and
				// lands in the 6-12 bucket.
				long ageMonths = (now - created.getTime()) / ONE_MONTH_MS;
				if (ageMonths < 1)
					stats.ageDistribution[0]++;
				else if (ageMonths < 6)
					stats.ageDistribution[1]++;
				else if (ageMonths < 12)
					stats.ageDistribution[2]++;
				else if (ageMonths < 24)
					stats.ageDistribution[3]++;
				else
					stats.ageDistribution[4]++;
			}
		}

		// Last activity date per contributor
		for (AtsScript s : scripts) {
			Date modAt = s.getModifiedAt();
			if (modAt != null && modAt.getTime() > 0) {
				String[] modInfo = parseModifiedBy(s.getModifiedBy(), project);
				String contributor = modInfo[0].trim();
				if (!contributor.isEmpty()) {
					// Keeps the most recent date seen for each contributor.
					stats.contributorLastActive.merge(contributor, modAt, (a, b) -> a.after(b) ? a : b);
				}
			}
		}

		// Single-contributor scripts per author (no modifier, or modifier is the author)
		for (AtsScript s : scripts) {
			String author = s.getAuthor() != null ? s.getAuthor().trim() : "";
			String[] modInfo = parseModifiedBy(s.getModifiedBy(), project);
			String modifier = modInfo[0].trim();
			// A script with an author but no modifier counts as single-contributor; comparison
			// ignores case and surrounding spaces.
			if (!author.isEmpty() && (modifier.isEmpty() || author.equalsIgnoreCase(modifier))) {
				stats.singleContributorTotal++;
				stats.singleContributorByAuthor.merge(author, 1, Integer::sum);
			}
		}

		// Most complex scripts: composite score weighting actions (40), callscripts (30) and size (30)
		// relative to their maxima
		int maxAct = Math.max(1, Arrays.stream(scripts).mapToInt(AtsScript::getActionsCount).max().orElse(0));
		int maxCall = Math.max(1, Arrays.stream(scripts).mapToInt(AtsScript::getCallscripts).max().orElse(0));
		long maxSz = Math.max(1, Arrays.stream(scripts).mapToLong(AtsScript::getSize).max().orElse(0));
		Arrays.stream(scripts).filter(s -> s.getActionsCount() > 0).sorted((a, b) -> {
			// Each term is scaled to its maximum with integer division, so a script holding every
			// maximum scores 100. Example: 20 of max 40 actions gives 20, 3 of max 10 calls gives
			// 9, 500 of max 1000 bytes gives 15, total 44. The score is recomputed for each
			// comparison and again for output.
			int scoreA = a.getActionsCount() * 40 / maxAct + a.getCallscripts() * 30 / maxCall
					+ (int)(a.getSize() * 30 / maxSz);
			int scoreB = b.getActionsCount() * 40 / maxAct + b.getCallscripts() * 30 / maxCall
					+ (int)(b.getSize() * 30 / maxSz);
			return Integer.compare(scoreB, scoreA);
		}).limit(15).forEach(s -> {
			int score = s.getActionsCount() * 40 / maxAct + s.getCallscripts() * 30 / maxCall
					+ (int)(s.getSize() * 30 / maxSz);
			stats.topComplexScripts.add(new ScriptInfo(s.getQualifiedName(), score));
		});

		// Deepest call chains (longest sub-script call chains, memoized DFS)
		Map<String, Set<String>> callGraph = new HashMap<>();
		for (AtsScript s : scripts) {
			// Scripts calling nothing are left out of the graph and computeDepth treats them as
			// leaves with depth 0.
			if (!s.getCalledScriptNames().isEmpty()) {
				callGraph.put(s.getQualifiedName(), new HashSet<>(s.getCalledScriptNames()));
			}
		}
		Map<String, Integer> depthCache = new HashMap<>();
		for (AtsScript s : scripts) {
			int depth = computeDepth(s.getQualifiedName(), callGraph, depthCache, new HashSet<>());
			if (depth > 0) {
				stats.deepestChainScripts.add(new ScriptInfo(s.getQualifiedName(), depth));
			}
		}
		stats.deepestChainScripts.sort((a, b) -> Integer.compare(b.actions, a.actions));
		if (stats.deepestChainScripts.size() > 15)
			stats.deepestChainScripts.subList(15, stats.deepestChainScripts.size()).clear();
		stats.maxDepth = stats.deepestChainScripts.isEmpty() ? 0 : stats.deepestChainScripts.get(0).actions;

		// Assertion density per script: % of actions that are assertions
		Arrays.stream(scripts)
				.filter(s -> s.getActionsCount() > 0)
				.forEach(s -> {
					int[] typeCounts1 = s.getActionTypeCounts();
					// Index 3 is read as the assertion count; with fewer than four type slots the
					// script counts as having none.
					int asserts = typeCounts1.length > 3 ? typeCounts1[3] : 0;
					int total1 = s.getActionsCount();
					int pct = total1 > 0 ? (asserts * 100 / total1) : 0;
					stats.assertionDensity.add(new String[]{ s.getQualifiedName(), String.valueOf(asserts), String.valueOf(total1), String.valueOf(pct) });
				});
		// Sorted ascending, so the scripts with the lowest assertion percentage come first.
		stats.assertionDensity.sort((a, b) -> Integer.compare(Integer.parseInt(a[3]), Integer.parseInt(b[3])));

		// Health score (0-100): 6 criteria averaged equally
		int total = stats.totalScripts;
		if (total > 0) {
			// Weighted ratio: a suite script and an isolated script, both fully documented, plus
			// one undocumented sub-script give 13 of 14, so 92 after truncation.
			int pctDocumented = stats.docWeightTotal > 0
					? (int) (stats.docWeightDocumented * 100.0 / stats.docWeightTotal) : 0;
			// Each criterion is an integer percentage truncated toward zero, and the mean of six
			// is truncated again, so the score is between 0 and 100.
			int pctReferenced = (total - stats.isolatedScripts.size()) * 100 / total;
			int pctNoError = (total - stats.errors.size()) * 100 / total;
			int pctInSuite = (stats.suiteCoveredScripts) * 100 / total;
			int pctMultiContrib = (total - stats.singleContributorTotal) * 100 / total;
			// Actionability: % of actions in the type indices 0, 2, 3 and 6
			int totalActions = Arrays.stream(stats.actionTypeDistribution).sum();
			// Actions in indices 1, 4 and 5 count toward the total but not as functional.
			int functionalActions = stats.actionTypeDistribution[0] + stats.actionTypeDistribution[2]
					+ stats.actionTypeDistribution[3] + stats.actionTypeDistribution[6];
			int pctFunctional = totalActions > 0 ? functionalActions * 100 / totalActions : 0;
			// Only set when there is at least one script; otherwise healthScore keeps its default.
			stats.healthScore = (pctDocumented + pctReferenced + pctNoError + pctInSuite + pctMultiContrib + pctFunctional) / 6;
		}

		return stats;
	}

	// ---- Transitive expansion and depth ----

	static Set<String> expandTransitive(Set<String> direct, Map<String, Set<String>> callGraph) {
		// The direct members are part of the result, and the add check ensures each callee is
		// queued once, so cycles terminate.
		Set<String> result = new HashSet<>(direct);
		ArrayDeque<String> queue = new ArrayDeque<>(direct);
		while (!queue.isEmpty()) {
			String current = queue.poll();
			Set<String> callees = callGraph.get(current);
			if (callees != null) {
				for (String callee : callees) {
					if (result.add(callee)) {
						queue.add(callee);
					}
				}
			}
		}
		return result;
	}

	static int computeDepth(String name, Map<String, Set<String>> graph, Map<String, Integer> cache, Set<String> visiting) {
		// Memoized depths are reused across all starting scripts, so each name is fully explored
		// at most once per collectStats call.
		if (cache.containsKey(name)) return cache.get(name);
		// A name already on the current path is a cycle; returning 0 stops infinite recursion. The
		// caller still adds 1 for the edge, so a cycle A->B->A gives A a depth of 2 on that
		// branch. The result cached for B while A is visiting depends on the entry point, so
		// depths inside cycles follow visit order.
		if (visiting.contains(name)) return 0; // cycle protection
		Set<String> callees = graph.get(name);
		if (callees == null || callees.isEmpty()) {
			cache.put(name, 0);
			return 0;
		}
		visiting.add(name);
		int max = 0;
		for (String c : callees) {
			// Depth counts edges, so a script calling one leaf has depth 1, and a chain A->B->C
			// gives A depth 2.
			max = Math.max(max, 1 + computeDepth(c, graph, cache, visiting));
		}
		// Removing the name after its callees are done lets other branches reach it again without
		// it being taken as a cycle.
		visiting.remove(name);
		cache.put(name, max);
		return max;
	}

	// ---- Suite parameters collector ----

	private static LinkedHashMap<String, Map<String, String>> collectSuiteParameters(Path suiteFolder) {
		LinkedHashMap<String, Map<String, String>> result = new LinkedHashMap<>();
		if (suiteFolder == null || !Files.isDirectory(suiteFolder)) return result;

		for (Path p : Utils.listFilesWithExtension(suiteFolder, "xml")) {
			// Suite name is the file name without a trailing .xml.
			String suiteName = p.getFileName().toString().replaceFirst("\\.xml$", "");
			Map<String, String> params = new LinkedHashMap<>();
			try {
				Document doc = safeDocumentBuilder().parse(p.toFile());
				NodeList paramNodes = doc.getElementsByTagName("parameter");
				for (int i = 0; i < paramNodes.getLength(); i++) {
					// getElementsByTagName matches parameter elements at any depth, not only
					// direct children of the root.
					Element el = (Element) paramNodes.item(i);
					String name = el.getAttribute("name");
					String value = el.getAttribute("value");
					if (name != null && !name.isEmpty()) {
						// A missing value attribute becomes an empty string; a later parameter
						// with the same name overwrites the earlier one.
						params.put(name, value != null ? value : "");
					}
				}
			} catch (Exception e) {
				// skip unreadable XML
			}
			// A suite whose XML fails to parse is still listed, with whatever parameters were read
			// before the failure.
			result.put(suiteName, params);
		}
		return result;
	}

}
