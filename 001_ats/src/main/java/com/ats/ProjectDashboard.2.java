package com.ats;
import com.ats.tools.logger.levels.AtsLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class ProjectDashboard {

	private static long started = 0;

	// ---- Data Classes ----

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

		// most recent modification first
		@Override
		public int compareTo(ScriptModification o) {
			// Compares the other date against this one, so sorting gives descending order; a null
			// modifiedAt throws.
			return o.modifiedAt.compareTo(modifiedAt);
		}
	}

	static class ScriptInfo {
		final String qualifiedName;
		final int actions;

		ScriptInfo(String qualifiedName, int actions) {
			this.qualifiedName = qualifiedName;
			this.actions = actions;
		}
	}

	static class ScriptError {
		final String qualifiedName;
		final String error;

		ScriptError(String qualifiedName, String error) {
			this.qualifiedName = qualifiedName;
			this.error = error;
		}
	}

	static class StaleScript {
		final String qualifiedName;
		final Date createdAt;

		StaleScript(String qualifiedName, Date createdAt) {
			this.qualifiedName = qualifiedName;
			this.createdAt = createdAt;
		}
	}

	static class Stats {
		int totalScripts = 0;
		int totalActions = 0;
		int totalCallscripts = 0;
		int isolatedActions = 0;
		int isolatedCallscripts = 0;
		final Map<String, int[]> byPackage = new TreeMap<>();
		final Map<String, Integer> byGroup = new TreeMap<>();
		final Map<String, AuthorInfo> byAuthor = new LinkedHashMap<>();
		final Map<String, AuthorInfo> byModifier = new LinkedHashMap<>();
		final List<ScriptModification> recentModifications = new ArrayList<>();
		final List<ScriptInfo> topScriptsByActions = new ArrayList<>();
		final List<String> heatmapDays = new ArrayList<>();
		final List<int[]> heatmapData = new ArrayList<>();
		int heatmapMax = 0;
		final List<ScriptError> errors = new ArrayList<>();
		int noDescription = 0;
		double docWeightTotal = 0;
		double docWeightDocumented = 0;
		int docSuiteTotal = 0;
		int docSuiteWithDesc = 0;
		int docIsolatedTotal = 0;
		int docIsolatedWithDesc = 0;
		int docSubscriptTotal = 0;
		int docSubscriptWithDesc = 0;
		/**
		 * Counts per bucket; the number of buckets is fixed by the array length here, 5.
		 */
		final int[] actionDistribution = new int[5];
		final int[] actionTypeDistribution = new int[7];
		final List<StaleScript> staleScripts = new ArrayList<>();
		final List<String> isolatedScripts = new ArrayList<>();
		final Map<String, Integer> topCalledSubscripts = new LinkedHashMap<>();
		final List<ScriptInfo> topScriptsByCallscripts = new ArrayList<>();
		final List<ScriptInfo> topScriptsBySize = new ArrayList<>();
		final java.util.LinkedHashMap<String, Integer> creationTimeline = new java.util.LinkedHashMap<>();
		final java.util.LinkedHashMap<String, Integer> modificationTimeline = new java.util.LinkedHashMap<>();
		int suiteCoveredScripts = 0;
		int healthScore = 0;
		final Map<String, Integer> singleContributorByAuthor = new java.util.LinkedHashMap<>();
		int singleContributorTotal = 0;
		final List<ScriptInfo> topComplexScripts = new ArrayList<>();
		int maxDepth = 0;
		final List<ScriptInfo> deepestChainScripts = new ArrayList<>();
		final java.util.LinkedHashMap<String, int[]> suiteCoverage = new java.util.LinkedHashMap<>();
		final List<String[]> assertionDensity = new ArrayList<>();
		final int[] ageDistribution = new int[5];
		final java.util.LinkedHashMap<String, Date> contributorLastActive = new java.util.LinkedHashMap<>();
		final List<String> unusedVariables = new ArrayList<>();
	}

	static class AuthorInfo {
		int scriptCount;
		String picBase64;
	}

	/** A git commit from the project's repository. */
	static class GitCommit {
		final String hash;
		final String author;
		final String email;
		final String dateIso;
		final String message;
		int filesChanged;
		int lines; // total lines added + deleted across the commit
		GitCommit(String hash, String author, String email, String dateIso, String message) {
			this.hash = hash;
			this.author = author;
			this.email = email;
			this.dateIso = dateIso;
			this.message = message;
		}
	}

	static class GitStats {
		boolean available;
		final List<String> heatmapDays = new ArrayList<>();
		final List<int[]> heatmapData = new ArrayList<>();
		int heatmapMax;
		final List<GitCommit> recentCommits = new ArrayList<>();
		final LinkedHashMap<String, Integer> commitsByAuthor = new LinkedHashMap<>();
		int totalCommits;
		// monthly commit timeline (yyyy-MM) over the analyzed window
		final LinkedHashMap<String, Integer> commitTimeline = new LinkedHashMap<>();
		// per-person commit + activity insights
		final LinkedHashMap<String, AuthorActivity> authorActivity = new LinkedHashMap<>();
		int activeWeek, activeMonth; // distinct authors active in last 7 / 30 days
		// daily activity over the last 10 active days
		final List<String> activityDays = new ArrayList<>();
		final LinkedHashMap<String, int[]> authorDaily = new LinkedHashMap<>(); // author → counts per day of activityDays
		int authorDailyMax;
	}

	/** Per-person commit activity aggregated from the repo git log. */
	static class AuthorActivity {
		String name;
		int total, week, month;
		int lines; // total lines added + deleted across all the author's commits
		String lastIso; long lastMillis;
	}

	/** Aggregated, read-only insights from the Agilitest editor's local history (.agilitest/hist.log). */
	static class EditorStats {
		boolean available;
		final java.util.LinkedHashMap<String, Integer> addTimeline = new java.util.LinkedHashMap<>(); // yyyy-MM → count (ADD in that month)
		final java.util.LinkedHashMap<String, Integer> modifyTimeline = new java.util.LinkedHashMap<>(); // yyyy-MM → count (other events in that month)
		final List<String> heatmapDays = new ArrayList<>();
		final List<int[]> heatmapData = new ArrayList<>();
		int heatmapMax;
		int totalEvents, adds, updates, deletes;
		final List<String[]> recentEvents = new ArrayList<>(); // [date, type, script]
		final java.util.Map<String,Integer> editsByScript = new java.util.LinkedHashMap<>(); // script → edit count
	}

	static class TrackerTestResult {
		final String name, status, started, suiteName, execName;
		final int actions, duration;
		TrackerTestResult(String name, String status, String started, int actions, int duration, String suiteName, String execName) {
			this.name = name; this.status = status; this.started = started; this.actions = actions; this.duration = duration; this.suiteName = suiteName; this.execName = execName;
		}
	}

	static class TrackerExecution {
		final String name, status, started, host;
		final int duration;
		TrackerExecution(String name, String status, String started, int duration, String host) {
			this.name = name; this.status = status; this.started = started; this.duration = duration; this.host = host;
		}
	}

	static class TrackerStats {
		boolean available = false;
		String url = null;
		boolean attempted = false;
		int totalExecutions = 0;
		int totalTests = 0;
		final Map<String, int[]> scriptResults = new LinkedHashMap<>();
		final List<Map.Entry<String, int[]>> flakyScripts = new ArrayList<>();
		final List<String> neverExecuted = new ArrayList<>();
		final Map<String, String[]> lastExecPerScript = new LinkedHashMap<>();
		final Map<String, List<String>> last3Statuses = new LinkedHashMap<>();
		final List<TrackerExecution> executions = new ArrayList<>();
		final Map<String, String[]> lastSuiteExec = new LinkedHashMap<>();
		final Map<String, int[]> scriptDurations = new LinkedHashMap<>();
		final Map<String, List<Integer>> scriptDurationHistory = new LinkedHashMap<>();
		String fastestFixScript = null;
		long fastestFixSeconds = -1;
	}

	/** Parses the editor history log (.agilitest/hist.log) into aggregate stats. Read-only. */
	private static EditorStats fetchEditorStats(File projectFolder) {
		EditorStats es = new EditorStats();
		File histFile = new File(projectFolder, ".agilitest" + File.separator + "hist.log");
		if (!histFile.isFile()) return es;
		try {
			List<String> lines = Files.readAllLines(histFile.toPath(), StandardCharsets.UTF_8);
			java.util.TreeMap<String,Integer> addMonths = new java.util.TreeMap<>();
			java.util.TreeMap<String,Integer> modifyMonths = new java.util.TreeMap<>();

			java.util.TreeMap<String,int[]> dayHourCounts = new java.util.TreeMap<>(); // yyyy-MM-dd → 24h
			for (String line : lines) {
				if (line.isBlank()) continue;
				// format: "yyyy-MM-dd HH:mm:ss.mmm  | EVENT | qualifiedName"
				String[] parts = line.split("\\s*\\|\\s*", 3);
				if (parts.length < 3) continue;
				String dateStr = parts[0].trim();
				String action  = parts[1].trim();
				String script  = parts[2].trim();
				es.totalEvents++;
				// Only these three types get their own counter; other types still count in
				// totalEvents and in the modify timeline.
				switch (action) { case "ADD": es.adds++; break; case "UPDATE": es.updates++; break; case "DELETE": es.deletes++; break; }

				// most edited scripts (every action except ADD)
				if (!"ADD".equals(action) && !script.isEmpty()) es.editsByScript.merge(script, 1, Integer::sum);
				// recent events (oldest first, keep last 30)
				if (es.recentEvents.size() < 30) es.recentEvents.add(new String[]{dateStr, action, script});
				else { es.recentEvents.remove(0); es.recentEvents.add(new String[]{dateStr, action, script}); }
				// bucket by month (timeline) — ADD and MODIFY on separate charts
				if (dateStr.length() >= 7) {
					String month = dateStr.substring(0, 7);
					if ("ADD".equals(action)) addMonths.merge(month, 1, Integer::sum);
					else modifyMonths.merge(month, 1, Integer::sum);
				}
				// bucket by day + hour (heatmap)
				if (dateStr.length() >= 13) {
					String dayPart = dateStr.substring(0, 10);
					// The hour comes from characters 11-12, so a date shorter than 13 characters
					// is skipped; a non-numeric hour throws, and the outer catch then drops every
					// stat that comes after it in the result.
					int hour = Integer.parseInt(dateStr.substring(11, 13));
					int[] hours = dayHourCounts.computeIfAbsent(dayPart, k -> new int[24]);
					hours[hour]++;
				}
			}
			// A file with only blank or malformed lines leaves available false.
			if (es.totalEvents == 0) return es;
			es.available = true;
			es.addTimeline.putAll(addMonths);
			es.modifyTimeline.putAll(modifyMonths);
			// keep only the 10 most recent active days
			while (dayHourCounts.size() > 10) dayHourCounts.pollFirstEntry();
			// build heatmap day labels and data
			SimpleDateFormat hmDayKey = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat hmDow = new SimpleDateFormat("EEE");
			SimpleDateFormat hmLabel = new SimpleDateFormat("MM-dd");
			int hMax = 0;
			for (var e : dayHourCounts.entrySet()) {
				try { Date d = hmDayKey.parse(e.getKey());
					es.heatmapDays.add(hmDow.format(d) + " " + hmLabel.format(d));
				} catch (Exception ex) { es.heatmapDays.add(e.getKey()); }
				es.heatmapData.add(e.getValue());
				// heatmapMax is the largest single day-hour cell, for example 4 when the busiest
				// hour holds 4 events; it is 0 when no line carried an hour.
				for (int v : e.getValue()) if (v > hMax) hMax = v;
			}
			es.heatmapMax = hMax;
		} catch (Exception ignored) { }
		return es;
	}

	/**
	 * Read once when the class loads, so changing the property later has no effect.
	 */
	private static final long GIT_LOG_TIMEOUT_SECONDS = Long.getLong("ats.dashboard.git.timeout", 60);

	/** Locates the project's git repository (the Agilitest project folder may be a subfolder of it) and
	 *  analyzes the commit history: daily heat-map, top authors, recent commits. Read-only, best-effort. */
	private static GitStats fetchGitStats(File projectFolder) {
		GitStats gs = new GitStats();
		File dir = projectFolder.getAbsoluteFile(), gitDir = null;
		// Walks up from the project folder to the nearest folder that holds a .git entry, so a
		// project nested inside a repository is still found.
		while (dir != null) { if (new File(dir, ".git").exists()) { gitDir = dir; break; } dir = dir.getParentFile(); }
		if (gitDir == null) return gs;
		try {
			// Tab-separated header lines marked COMMIT are what set commits apart from the numstat
			// lines; merges are left out and history is limited to the last 730 days.
			ProcessBuilder pb = new ProcessBuilder("git", "log",
				"--format=COMMIT%x09%h%x09%aN%x09%aE%x09%aI%x09%s", "--since=730 days ago",
				"--no-merges", "--numstat");
			pb.directory(gitDir); pb.redirectErrorStream(true);
			// Never let git open an interactive prompt: a credential helper waiting for a password
			// blocks this read forever and would hang the dashboard.
			pb.environment().put("GIT_TERMINAL_PROMPT", "0");
			pb.environment().put("GIT_ASKPASS", "echo");
			pb.environment().put("GCM_INTERACTIVE", "never");
			Process proc = pb.start();
			// A plain proc.waitFor() reads nothing of the stream: if git produces more log than the
			// pipe buffer holds before we get there, both sides wait on each other forever. The
			// watchdog destroys the process past its budget, which closes its stream and lets the
			// read below finish.
			Thread echeance = new Thread(() -> {
				try {
					// Waits at most GIT_LOG_TIMEOUT_SECONDS (60 unless set through the
					// ats.dashboard.git.timeout system property) before killing git.
					if (!proc.waitFor(GIT_LOG_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
						AtsLogger.printLog("dashboard -> git log is taking more than " + GIT_LOG_TIMEOUT_SECONDS
								+ "s, git history left out of the dashboard");
						proc.destroyForcibly();
					}
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
				}
			}, "dashboard-git-log-timeout");
			// As a daemon thread the watchdog never keeps the JVM alive on its own.
			echeance.setDaemon(true);
			echeance.start();
			List<GitCommit> allCommits = new ArrayList<>();
			GitCommit current = null;
			try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("COMMIT\t")) {
						String[] parts = line.split("\t", 6);
						// The subject is the last of six tab-split fields, so tabs inside it stay
						// in the message; a header with fewer fields is dropped, and the numstat
						// lines after it then go to the previous commit.
						if (parts.length >= 6) { current = new GitCommit(parts[1], parts[2], parts[3], parts[4], parts[5]); allCommits.add(current); }
						continue;
					}
					if (current != null && !line.isBlank()) {
						current.filesChanged++;
						// numstat lines are "added\tdeleted\tfile" — surface real change volume
						String[] ns = line.split("\t", 3);
						if (ns.length >= 2) {
							// binary entries report "-" → NumberFormatException keeps it 0 (counted as a file only)
							try { current.lines += Integer.parseInt(ns[0].trim()); } catch (NumberFormatException ignored) { }
							try { current.lines += Integer.parseInt(ns[1].trim()); } catch (NumberFormatException ignored) { }
						}
					}
				}
			}
			// The read ended because git closed its output, so the watchdog is stopped here
			// instead of firing later on a process that has already finished.
			echeance.interrupt();
			// At this point git wrote its entire output, so its end is near; the watchdog is no
			// longer useful for the rest of the method.
			if (!proc.waitFor(10, TimeUnit.SECONDS)) { proc.destroyForcibly(); return gs; }
			if (allCommits.isEmpty()) return gs;
			gs.available = true;
			gs.totalCommits = allCommits.size();
			// git log lists newest first, so these are the 30 most recent commits.
			for (int i = 0; i < Math.min(30, allCommits.size()); i++) gs.recentCommits.add(allCommits.get(i));

			// top authors
			Map<String,Integer> authorCounts = new LinkedHashMap<>();
			for (GitCommit c : allCommits) authorCounts.merge(c.author, 1, Integer::sum);
			authorCounts.entrySet().stream().sorted((a,b) -> Integer.compare(b.getValue(), a.getValue()))
				.forEach(e -> gs.commitsByAuthor.put(e.getKey(), e.getValue()));

			// monthly commit timeline — full window (ascending yyyy-MM order)
			TreeMap<String,Integer> monthCounts = new TreeMap<>();
			for (GitCommit c : allCommits) {
				if (c.dateIso.length() >= 7) {
					String month = c.dateIso.substring(0, 7);
					monthCounts.merge(month, 1, Integer::sum);
				}
			}
			gs.commitTimeline.putAll(monthCounts);

			// per-author activity: totals + distinct-author coverage over last 7 / 30 days
			SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy-MM-dd");
			long nowMs = System.currentTimeMillis(), weekMs = 7L*86400000, monthMs = 30L*86400000;
			Map<String,AuthorActivity> act = new HashMap<>();
			for (GitCommit c : allCommits) {
				// Authors are keyed by email so one person committing under several names counts
				// once; the first name met, which is the newest since git log lists newest first,
				// is the one shown.
				String key = (c.email != null && !c.email.isBlank()) ? c.email : c.author;
				AuthorActivity aa = act.computeIfAbsent(key, k -> new AuthorActivity());
				if (aa.name == null) aa.name = c.author;
				aa.total++;
				aa.lines += c.lines;
				if (c.dateIso.length() >= 10) {
					// Only the day part is parsed, in local time, so a commit from today counts as
					// midnight and stays inside the 7 and 30 day windows; the commit's own offset
					// is ignored.
					try { long ms = dayFmt.parse(c.dateIso.substring(0, 10)).getTime();
						// Both windows are inclusive, so a commit exactly 7 days old still counts
						// for the week.
						if (nowMs - ms <= weekMs) aa.week++;
						if (nowMs - ms <= monthMs) aa.month++;
						if (ms > aa.lastMillis) { aa.lastMillis = ms; aa.lastIso = c.dateIso.substring(0, 10); }
					} catch (Exception ignored) { }
				}
			}
			// most commits in the last 30 days first, then by total commits
			act.entrySet().stream().sorted((a,b) -> {
				int cmp = Integer.compare(b.getValue().month, a.getValue().month);
				return cmp != 0 ? cmp : Integer.compare(b.getValue().total, a.getValue().total);
			}).forEach(e -> gs.authorActivity.put(e.getKey(), e.getValue()));
			gs.activeWeek = (int) act.values().stream().filter(a -> a.week > 0).count();
			gs.activeMonth = (int) act.values().stream().filter(a -> a.month > 0).count();

			// daily activity: last 10 active days, per-author counts per day
			TreeMap<String,Map<String,Integer>> perDay = new TreeMap<>();
			for (GitCommit c : allCommits) {
				if (c.dateIso.length() >= 10) {
					String key = (c.email != null && !c.email.isBlank()) ? c.email : c.author;
					perDay.computeIfAbsent(c.dateIso.substring(0,10), k -> new HashMap<>()).merge(key, 1, Integer::sum);
				}
			}
			List<String> allDays = new ArrayList<>(perDay.keySet());
			// The day keys sort as yyyy-MM-dd strings, so the tail of the list holds the most
			// recent days; with fewer than 10 days, all of them are kept.
			List<String> last10 = allDays.subList(Math.max(0, allDays.size() - 10), allDays.size());
			int nDays = last10.size();
			SimpleDateFormat dIn = new SimpleDateFormat("yyyy-MM-dd"), dOut = new SimpleDateFormat("MM-dd");
			for (String d : last10) try { gs.activityDays.add(dOut.format(dIn.parse(d))); } catch (Exception e) { gs.activityDays.add(d); }
			Map<String,int[]> dailyTmp = new HashMap<>();
			Map<String,Integer> windowTotal = new HashMap<>();
			for (int di = 0; di < nDays; di++)
				for (Map.Entry<String,Integer> e : perDay.get(last10.get(di)).entrySet()) {
					// Each array holds one slot per shown day, index di matching activityDays;
					// days without commits by that author stay 0.
					dailyTmp.computeIfAbsent(e.getKey(), k -> new int[nDays])[di] = e.getValue();
					windowTotal.merge(e.getKey(), e.getValue(), Integer::sum);
					if (e.getValue() > gs.authorDailyMax) gs.authorDailyMax = e.getValue();
				}
			// Authors are ordered by commits inside the 10-day window only, not by their overall
			// totals.
			windowTotal.entrySet().stream().sorted((a,b) -> Integer.compare(b.getValue(), a.getValue()))
				.forEach(e -> gs.authorDaily.put(e.getKey(), dailyTmp.get(e.getKey())));

			// Build heatmap data: group commits by day and hour
			SimpleDateFormat hmDayKey = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat hmDayOfWeek = new SimpleDateFormat("EEE");
			SimpleDateFormat hmDayLabel = new SimpleDateFormat("MM-dd");
			Calendar cal = Calendar.getInstance();
			TreeMap<String, int[]> dayHourCounts = new TreeMap<>();
			for (GitCommit c : allCommits) {
				try {
					String dateStr = c.dateIso;
					String dayPart = dateStr.substring(0, 10);
					// Unlike the editor log, a malformed date here only skips that one commit,
					// because the catch sits inside the loop.
					int hour = Integer.parseInt(dateStr.substring(11, 13));
					int[] hours = dayHourCounts.computeIfAbsent(dayPart, k -> new int[24]);
					hours[hour]++;
				} catch (Exception ignored) { }
			}
			// keep only the 10 most recent active days
			while (dayHourCounts.size() > 10) dayHourCounts.pollFirstEntry();
			int hMax = 0;
			for (var e : dayHourCounts.entrySet()) {
				try { Date d = hmDayKey.parse(e.getKey());
					gs.heatmapDays.add(hmDayOfWeek.format(d) + " " + hmDayLabel.format(d));
				} catch (Exception ex) { gs.heatmapDays.add(e.getKey()); }
				gs.heatmapData.add(e.getValue());
				for (int v : e.getValue()) if (v > hMax) hMax = v;
			}
			gs.heatmapMax = hMax;
		} catch (Exception ignored) { }
		return gs;
	}

}
