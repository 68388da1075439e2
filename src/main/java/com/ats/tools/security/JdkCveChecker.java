/*
 * Reports CVE matches for the JDK running this process. compute reads the JVM version properties,
 * queries the shared database in strict mode for two oracle product pairs, merges hits by CVE id
 * and counts them per severity into a Result. getResult stores that Result in a volatile field
 * under double-checked locking, so compute runs once and later calls reuse it.
 */
package com.ats.tools.security;

import java.time.Instant;
import java.util.List;

/**
 * Reports known CVEs for the JDK that is running ATS itself.
 *
 * <p>Reads the running JVM's version properties and queries the in-memory
 * {@link BrowserCveDatabase} for the {@code oracle:jdk} and {@code oracle:jre}
 * CPEs.
 *
 * Use {@link #getResult()} for cached read; the result is computed once and
 * memoized.
 */
public final class JdkCveChecker {

	public record Result(
			String version,
			String vendor,
			String runtime,
			List<BrowserCveDatabase.CveEntry> findings,
			java.util.Map<BrowserCveChecker.Severity, Integer> bySeverity,
			Instant dbGeneratedAt,
			int dbEntriesCount) {

		public boolean isEmpty() {
			return findings.isEmpty();
		}

		public int count(BrowserCveChecker.Severity s) {
			return bySeverity.getOrDefault(s, 0);
		}

		/**
		 * Walks severities in enum order and skips zeros, so counts {HIGH=3, CRITICAL=1} give "1
		 * CRITICAL, 3 HIGH".
		 */
		public String summary() {
			StringBuilder sb = new StringBuilder();
			for (BrowserCveChecker.Severity s : BrowserCveChecker.Severity.values()) {
				int n = count(s);
				if (n == 0) continue;
				if (sb.length() > 0) sb.append(", ");
				sb.append(n).append(' ').append(s.name());
			}
			return sb.length() == 0 ? "no CVE matches" : sb.toString();
		}
	}

	/**
	 * Null until the first computation; volatile lets the unlocked read in getResult see a fully
	 * built Result.
	 */
	private static volatile Result cached;

	private JdkCveChecker() {
	}

	/** Memoized lookup. Computes once per JVM. */
	public static Result getResult() {
		Result r = cached;
		if (r != null) return r;
		synchronized (JdkCveChecker.class) {
			// Checked again under the lock because another thread may have filled the cache while
			// this one waited.
			if (cached != null) return cached;
			cached = compute();
			return cached;
		}
	}

	private static Result compute() {
		String version = System.getProperty("java.version", "");
		String vendor = System.getProperty("java.vendor", "");
		String runtime = System.getProperty("java.runtime.name", "") + " "
				+ System.getProperty("java.runtime.version", "");

		BrowserCveDatabase db = BrowserCveDatabase.getInstance();
		java.util.Map<BrowserCveChecker.Severity, Integer> counts = new java.util.EnumMap<>(BrowserCveChecker.Severity.class);
		java.util.LinkedHashMap<String, BrowserCveDatabase.CveEntry> merged = new java.util.LinkedHashMap<>();
		// A missing java.version defaults to "", which skips the lookup and yields empty findings.
		if (!version.isBlank()) {
			// jdk is queried before jre, so putIfAbsent keeps the jdk copy of a CVE id found under
			// both.
			for (String[] vp : new String[][] { {"oracle", "jdk"}, {"oracle", "jre"} }) {
				for (BrowserCveDatabase.CveEntry e : db.findMatches(vp[0], vp[1], version, true)) {
					merged.putIfAbsent(e.id(), e);
				}
			}
		}
		for (BrowserCveDatabase.CveEntry e : merged.values()) {
			// A null or unrecognised severity string is counted under UNKNOWN.
			counts.merge(BrowserCveChecker.Severity.of(e.severity()), 1, Integer::sum);
		}
		return new Result(version, vendor.trim(), runtime.trim(),
				java.util.List.copyOf(merged.values()), counts,
				db.getGeneratedAt(), db.size());
	}

	public static void main(String[] args) {
		Result r = getResult();
		System.out.printf("JDK %s (%s) -> %d CVE(s), %s%n",
				r.version(), r.vendor(), r.findings().size(), r.summary());
		for (BrowserCveDatabase.CveEntry e : r.findings()) {
			System.out.printf("  %-16s %-8s %.1f %s%n",
					e.id(), e.severity() == null ? "-" : e.severity(),
					e.cvss(), e.published() == null ? "-" : e.published());
		}
	}
}
