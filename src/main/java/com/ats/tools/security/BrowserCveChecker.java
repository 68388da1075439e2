package com.ats.tools.security;

import java.time.Instant;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Matches an ATS browser name and version against the bundled CVE database.
 */
public final class BrowserCveChecker {

	/**
	 * Declaration order drives summary() output order, most severe first; UNKNOWN collects missing
	 * or unrecognised severities.
	 */
	public enum Severity {
		CRITICAL, HIGH, MEDIUM, LOW, UNKNOWN;

		public static Severity of(String raw) {
			if (raw == null) return UNKNOWN;
			try {
				// Locale.ROOT keeps "high" mapping to HIGH under locales with special casing rules
				// such as Turkish.
				return Severity.valueOf(raw.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				return UNKNOWN;
			}
		}
	}

	/** Outcome of one lookup. Immutable. */
	public record Result(
			String vendor,
			String product,
			String version,
			List<BrowserCveDatabase.CveEntry> findings,
			Map<Severity, Integer> bySeverity,
			Instant dbGeneratedAt,
			int dbEntriesCount) {

		public boolean isEmpty() {
			return findings.isEmpty();
		}

		public int count(Severity s) {
			return bySeverity.getOrDefault(s, 0);
		}

		/** Human-readable one-liner: {@code "1 CRITICAL, 3 HIGH"}. */
		public String summary() {
			// Example: counts {HIGH=3, CRITICAL=1} print as "1 CRITICAL, 3 HIGH" because iteration
			// follows enum order, not map order.
			StringBuilder sb = new StringBuilder();
			for (Severity s : Severity.values()) {
				int n = count(s);
				if (n == 0) continue;
				if (sb.length() > 0) sb.append(", ");
				sb.append(n).append(' ').append(s.name());
			}
			return sb.length() == 0 ? "no CVE matches" : sb.toString();
		}
	}

	// ATS browser name -> ordered (vendor, product) list to query. opera/brave/
	// vivaldi are Chromium-based and are additionally matched against google:chrome.
	// The list is queried in order and results are de-duplicated by CVE id.
	private static final Map<String, String[][]> BROWSER_CPE = Map.ofEntries(
			Map.entry("chrome", new String[][]{{"google", "chrome"}}),
			Map.entry("firefox", new String[][]{{"mozilla", "firefox"}}),
			Map.entry("msedge", new String[][]{{"microsoft", "edge_chromium"}}),
			Map.entry("ie", new String[][]{{"microsoft", "internet_explorer"}}),
			Map.entry("safari", new String[][]{{"apple", "safari"}}),
			// Chromium-based: own product first, then Chrome.
			Map.entry("opera", new String[][]{{"opera", "opera"}, {"google", "chrome"}}),
			Map.entry("brave", new String[][]{{"brave", "brave"}, {"google", "chrome"}}),
			Map.entry("vivaldi", new String[][]{{"vivaldi", "vivaldi"}, {"google", "chrome"}}));

	private BrowserCveChecker() {
	}

	/** Whether ATS has a CPE mapping for this browser (so checking it makes sense). */
	public static boolean supports(String atsBrowserName) {
		return atsBrowserName != null && BROWSER_CPE.containsKey(atsBrowserName.toLowerCase(Locale.ROOT));
	}

	/**
	 * Find CVEs matching {@code (atsBrowserName, version)}. If the browser is
	 * unmapped, the version is unknown, or the DB is missing, returns an empty
	 * {@link Result}. The DB itself is a process-wide singleton.
	 *
	 * @param strict exclude CVE entries without version bounds
	 */
	public static Result check(String atsBrowserName, String version, boolean strict) {
		// Lookup is case-insensitive on the ATS name; null and unmapped names both yield an empty
		// result with null vendor and product.
		String[][] vps = atsBrowserName == null ? null
				: BROWSER_CPE.get(atsBrowserName.toLowerCase(Locale.ROOT));
		if (vps == null || vps.length == 0) {
			return empty(null, null, version);
		}

		BrowserCveDatabase db = BrowserCveDatabase.getInstance();

		// Query each (vendor, product) and union by CVE id.
		LinkedHashMap<String, BrowserCveDatabase.CveEntry> merged = new LinkedHashMap<>();
		// Earlier pairs win on duplicate ids, so a CVE listed under both a browser's own product
		// and google:chrome keeps the own-product entry.
		for (String[] vp : vps) {
			for (BrowserCveDatabase.CveEntry e : db.findMatches(vp[0], vp[1], version, strict)) {
				merged.putIfAbsent(e.id(), e);
			}
		}
		// Immutable copy keeps the Result record immutable as its doc promises; order follows
		// first appearance across the queried pairs.
		List<BrowserCveDatabase.CveEntry> hits = List.copyOf(merged.values());

		Map<Severity, Integer> counts = new EnumMap<>(Severity.class);
		for (BrowserCveDatabase.CveEntry e : hits) {
			Severity s = Severity.of(e.severity());
			counts.merge(s, 1, Integer::sum);
		}

		// Vendor and product report only the first pair, so opera results say opera:opera even
		// when hits came from google:chrome.
		return new Result(vps[0][0], vps[0][1], version, hits, counts,
				db.getGeneratedAt(), db.size());
	}

	/** {@link #check(String, String, boolean)} in strict mode. */
	public static Result check(String atsBrowserName, String version) {
		return check(atsBrowserName, version, true);
	}

	private static Result empty(String vendor, String product, String version) {
		// Still touches the singleton so the empty result carries the real snapshot date and size,
		// or EPOCH and 0 when unavailable.
		BrowserCveDatabase db = BrowserCveDatabase.getInstance();
		return new Result(vendor, product, version, List.of(), new EnumMap<>(Severity.class),
				db.getGeneratedAt(), db.size());
	}
}
