package com.ats.tools.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the deduplicated set of browser-CVE check results produced during a
 * single JVM lifetime.
 *
 * <p>One entry per (browser, version) pair; the first registered result wins.
 *
 * <p>Thread-safe via {@link Collections#synchronizedMap(java.util.Map)}.
 */
public final class BrowserCveRegistry {

	/** Stable key for {@link Map} dedup. */
	public record Key(String browser, String version) {
	}

	/**
	 * LinkedHashMap preserves registration order for results(); the synchronized wrapper guards
	 * single calls only.
	 */
	private static final Map<Key, BrowserCveChecker.Result> RESULTS =
			Collections.synchronizedMap(new LinkedHashMap<>());

	private BrowserCveRegistry() {
	}

	/** Insert a result. No-op for null. */
	public static void register(BrowserCveChecker.Result r) {
		if (r == null) {
			return;
		}
		// Empty results are registered too, but skipped if already present.
		Key k = new Key(canonicalBrowser(r), r.version());
		// Explicit lock makes the key build and insert atomic with respect to results() snapshots.
		synchronized (RESULTS) {
			RESULTS.putIfAbsent(k, r);
		}
	}

	/** Snapshot in registration order. */
	public static Collection<BrowserCveChecker.Result> results() {
		synchronized (RESULTS) {
			// Copying under the map's own lock is required because iterating a synchronized map
			// needs manual locking.
			return new ArrayList<>(RESULTS.values());
		}
	}

	public static void clear() {
		RESULTS.clear();
	}

	/** Stable per-browser key (e.g. "firefox"). */
	private static String canonicalBrowser(BrowserCveChecker.Result r) {
		// Keys by product from the first CPE pair, so unmapped browsers all share "unknown" and
		// collapse per version.
		return r.product() != null ? r.product() : "unknown";
	}
}
