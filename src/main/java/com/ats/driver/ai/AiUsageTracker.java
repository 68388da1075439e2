package com.ats.driver.ai;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accumulates AI token usage, broken down by {@link AiPurpose} and rolled up per provider and model.
 *
 * <p>Keyed on (providerName, model) so a project that runs several providers reports each one
 * separately. Thread-safe.</p>
 */
public final class AiUsageTracker {

    /** Identifies one model of one connector. */
    public record Key(String providerName, String model) {
    }

    /**
     * The map is concurrent, but each inner EnumMap is not, so every access to a row synchronizes
     * on that row.
     */
    private final Map<Key, EnumMap<AiPurpose, AiUsage>> buckets = new ConcurrentHashMap<>();

    /**
     * Folds one round-trip's usage into its (provider, model) and purpose buckets. A null usage or purpose
     * is ignored (callers may report opportunistically without threading a label everywhere).
     */
    public void record(String providerName, String model, AiPurpose purpose, AiUsage usage) {
        if (usage == null || purpose == null) {
            return;
        }
        // A null or blank provider name or model becomes "?", so unknown values share one bucket.
        Key key = new Key(safe(providerName), safe(model));
        // computeIfAbsent creates at most one row per key, so two threads never lock on different
        // rows for one key.
        EnumMap<AiPurpose, AiUsage> row = buckets.computeIfAbsent(key, k -> new EnumMap<>(AiPurpose.class));
        synchronized (row) {
            row.merge(purpose, usage, AiUsage::add);
        }
    }

    private static String safe(String s) {
        return (s == null || s.isBlank()) ? "?" : s;
    }

    /** The (provider, model) pairs that recorded anything. */
    public List<Key> keys() {
        // An immutable copy of the current keys; keys added later are not reflected.
        return List.copyOf(buckets.keySet());
    }

    /** The per-purpose breakdown for one (provider, model), or an empty map when none was recorded. */
    public EnumMap<AiPurpose, AiUsage> byPurpose(Key key) {
        EnumMap<AiPurpose, AiUsage> row = buckets.get(key);
        if (row == null) {
            return new EnumMap<>(AiPurpose.class);
        }
        synchronized (row) {
            // Returns a copy made under the lock, so callers can iterate without holding it.
            return new EnumMap<>(row);
        }
    }

    /** The total usage for one (provider, model) across every purpose. */
    public AiUsage total(Key key) {
        EnumMap<AiPurpose, AiUsage> row = buckets.get(key);
        if (row == null) {
            return AiUsage.ZERO;
        }
        AiUsage sum = AiUsage.ZERO;
        synchronized (row) {
            for (AiUsage u : row.values()) {
                sum = sum.add(u);
            }
        }
        return sum;
    }

    /** The grand total across every provider, model and purpose. */
    public AiUsage grandTotal() {
        AiUsage sum = AiUsage.ZERO;
        // Rows are summed one at a time, so under concurrent recording the result is not one
        // atomic snapshot.
        for (Key k : buckets.keySet()) {
            sum = sum.add(total(k));
        }
        return sum;
    }

    /** True when nothing was recorded. */
    public boolean isEmpty() {
        return buckets.isEmpty();
    }

    /**
     * A detached, unmodifiable copy of every recorded breakdown. Outer map is per (provider, model) key;
     * inner map is per purpose.
     */
    public Map<Key, Map<AiPurpose, AiUsage>> snapshot() {
        Map<Key, Map<AiPurpose, AiUsage>> out = new LinkedHashMap<>();
        for (Key k : buckets.keySet()) {
            // Each per-purpose map is a fresh copy, so later recording does not change the
            // snapshot.
            out.put(k, Collections.unmodifiableMap(byPurpose(k)));
        }
        return Collections.unmodifiableMap(out);
    }
}
