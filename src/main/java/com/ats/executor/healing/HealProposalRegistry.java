/*
 * Stores heal proposals the same way attempts are stored, in a per-script table and a per-suite
 * table chosen through scope. Unlike attempts, registerForSuite also copies each proposal into the
 * per-script table, so byScript, all and count see loaded suite data too. findByLocation returns
 * the first proposal registered at a line. Proposals with a null script name use an empty key.
 */
package com.ats.executor.healing;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class HealProposalRegistry {

	private static final Map<String, Set<HealProposal>> BY_SCRIPT = Collections
			.synchronizedMap(new LinkedHashMap<>());

	private HealProposalRegistry() {
	}

	private static final Map<String, Map<String, Set<HealProposal>>> BY_SUITE = Collections
			.synchronizedMap(new LinkedHashMap<>());

	private static volatile String scope;

	public static void scope(String suite) {
		scope = suite;
	}

	public static void registerForSuite(String suite, HealProposal proposal) {
		if (proposal == null || suite == null) {
			return;
		}
		String key = proposal.scriptName() == null ? "" : proposal.scriptName();
		synchronized (BY_SUITE) {
			BY_SUITE.computeIfAbsent(suite, k -> new LinkedHashMap<>()).computeIfAbsent(key, k -> new LinkedHashSet<>())
					.add(proposal);
		}
		// Also keep it in the per-script table, skipping duplicates with the same line and selector
		synchronized (BY_SCRIPT) {
			// Skips a proposal if one at the same line with the same proposed selector is already
			// present. When the same proposal is loaded for two suites, it lands once here but
			// once in each suite's table.
			Set<HealProposal> set = BY_SCRIPT.computeIfAbsent(key, k -> new LinkedHashSet<>());
			for (HealProposal q : set) {
				if (q.line() == proposal.line()
						&& Objects.equals(q.proposedSelector(), proposal.proposedSelector())) {
					return;
				}
			}
			set.add(proposal);
		}
	}

	// Uses the scoped suite's proposals when suite data is loaded, otherwise the per-script table
	private static Map<String, Set<HealProposal>> lookupTable() {
		String s = scope;
		if (s != null) {
			synchronized (BY_SUITE) {
				if (!BY_SUITE.isEmpty()) {
					// If suite data exists but the scope names no loaded suite, lookups see an
					// empty map and return null.
					return BY_SUITE.getOrDefault(s, Collections.emptyMap());
				}
			}
		}
		return BY_SCRIPT;
	}

	/**
	 * No line-and-selector check here; only set equality prevents duplicates.
	 */
	public static void register(HealProposal p) {
		if (p == null) {
			return;
		}
		String key = p.scriptName() == null ? "" : p.scriptName();
		synchronized (BY_SCRIPT) {
			BY_SCRIPT.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(p);
		}
	}

	public static Map<String, Set<HealProposal>> byScript() {
		synchronized (BY_SCRIPT) {
			Map<String, Set<HealProposal>> out = new LinkedHashMap<>();
			// Each set is copied, so the returned map is a snapshot callers can change freely.
			BY_SCRIPT.forEach((k, v) -> out.put(k, new LinkedHashSet<>(v)));
			return out;
		}
	}

	public static Collection<HealProposal> all() {
		synchronized (BY_SCRIPT) {
			Set<HealProposal> out = new LinkedHashSet<>();
			BY_SCRIPT.values().forEach(out::addAll);
			return out;
		}
	}

	public static int count() {
		synchronized (BY_SCRIPT) {
			int n = 0;
			for (Set<HealProposal> s : BY_SCRIPT.values()) {
				n += s.size();
			}

			return n;
		}
	}

	public static HealProposal findByLocation(String scriptName, int line) {
		if (scriptName == null) {
			return null;
		}
		Map<String, Set<HealProposal>> table = lookupTable();
		synchronized (table) {
			Set<HealProposal> set = table.get(scriptName);

			if (set == null) {
				return null;
			}
			// Returns the first match in insertion order, the opposite of the attempt registry,
			// which returns the last.
			for (HealProposal p : set) {
				if (p.line() == line) {
					return p;
				}
			}

			return null;
		}
	}

	public static void clear() {
		synchronized (BY_SCRIPT) {
			BY_SCRIPT.clear();
		}
	}

	public static final String HEAL_ICON_SVG = """
					<svg viewBox="0 0 16 16" width="16" height="16" xmlns="http://www.w3.org/2000/svg">
					  <circle cx="8" cy="8" r="7" fill="#ffffff"/>
					  <path d="M6.5 3.5 H9.5 V6.5 H12.5 V9.5 H9.5 V12.5 H6.5 V9.5 H3.5 V6.5 H6.5 Z" fill="#d32f2f"/>
					</svg>
					""";

}
