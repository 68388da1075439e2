package com.ats.tools.security;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tracks every (browser, version) pair registered in the current JVM session.
 *
 * <p>Thread-safe via {@link Collections#synchronizedSet(java.util.Set)}.
 */
public final class DriverRegistry {

	public record Entry(String browser, String version) {
	}

	private static final Set<Entry> ENTRIES =
			Collections.synchronizedSet(new LinkedHashSet<>());

	private DriverRegistry() {
	}

	/**
	 * Records a (browser, version) pair. Blank or null values are ignored
	 * so callers do not have to pre-validate.
	 */
	public static void register(String browser, String version) {
		// Blank checks run before trim, so padded input like " chrome " is stored trimmed and
		// dedups with "chrome".
		if (browser == null || browser.isBlank() || version == null || version.isBlank()) {
			return;
		}
		ENTRIES.add(new Entry(browser.trim(), version.trim()));
	}

	/** Snapshot in registration order. */
	public static Set<Entry> entries() {
		// Copy under the set's lock; iterating a synchronized set without it can throw
		// ConcurrentModificationException.
		synchronized (ENTRIES) {
			return new LinkedHashSet<>(ENTRIES);
		}
	}

	public static void clear() {
		ENTRIES.clear();
	}
}
