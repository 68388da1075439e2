/*
 * Keeps heal attempts in two static tables: a per-script table filled by register, and a per-suite
 * table of per-script sets filled by registerForSuite. findByLocation reads the suite table for
 * the suite set by scope, but only once any suite data exists; otherwise it reads the per-script
 * table. all and clear touch only the per-script table. Attempts with a null script name are kept
 * under an empty key.
 */
package com.ats.executor.healing;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class HealAttemptRegistry {
	private static final Map<String, Set<HealAttempt>> BY_SCRIPT = Collections
			.synchronizedMap(new LinkedHashMap<>());

	private HealAttemptRegistry() {
	}

	private static final Map<String, Map<String, Set<HealAttempt>>> BY_SUITE = Collections
			.synchronizedMap(new LinkedHashMap<>());

	/**
	 * Volatile, so a scope set on one thread is seen by lookups made on another.
	 */
	private static volatile String scope;

	public static void scope(String suite) {
		scope = suite;
	}

	public static void registerForSuite(String suite, HealAttempt attempt) {
		if (attempt == null || suite == null) {
			return;
		}
		String key = attempt.scriptName() == null ? "" : attempt.scriptName();
		synchronized (BY_SUITE) {
			// Insertion-ordered sets keep attempts in registration order, which findByLocation
			// depends on.
			BY_SUITE.computeIfAbsent(suite, k -> new LinkedHashMap<>()).computeIfAbsent(key, k -> new LinkedHashSet<>())
					.add(attempt);
		}
	}

	// Uses the scoped suite's attempts when suite data is loaded, otherwise the per-script table
	private static Map<String, Set<HealAttempt>> lookupTable() {
		String s = scope;
		if (s != null) {
			synchronized (BY_SUITE) {
				if (!BY_SUITE.isEmpty()) {
					// An unknown scope yields an empty map rather than the per-script table, so
					// lookups then return null.
					return BY_SUITE.getOrDefault(s, Collections.emptyMap());
				}
			}
		}
		return BY_SCRIPT;
	}

	public static void register(HealAttempt attempt) {
		if (attempt == null) {
			return;
		}
		String key = attempt.scriptName() == null ? "" : attempt.scriptName();
		synchronized (BY_SCRIPT) {
			BY_SCRIPT.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(attempt);
		}
	}

	public static HealAttempt findByLocation(String scriptName, int line) {
		if (scriptName == null) {
			return null;
		}
		Map<String, Set<HealAttempt>> table = lookupTable();
		synchronized (table) {
			Set<HealAttempt> set = table.get(scriptName);

			if (set == null) {
				return null;
			}
			HealAttempt last = null;
			for (HealAttempt a : set) {
				if (a.line() == line) {
					last = a;
				}
			}
			return last;
		}
	}

	public static Collection<HealAttempt> all() {
		synchronized (BY_SCRIPT) {
			Set<HealAttempt> out = new LinkedHashSet<>();
			// Copies into a new set so callers can iterate without holding the lock.
			BY_SCRIPT.values().forEach(out::addAll);
			return out;
		}
	}

	public static void clear() {
		synchronized (BY_SCRIPT) {
			BY_SCRIPT.clear();
		}
	}
}
