package com.ats.driver.ai.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Ring buffer of the most recent action outcomes a running {@link com.ats.script.Script}
 * has completed. The agent reads it to reconstruct "what happened just before
 * the failure" without parsing log lines.
 *
 * <p>Capacity is fixed at {@link #CAPACITY}; the oldest entries are evicted first.
 */
public final class RecentActionsBuffer {

    public static final int CAPACITY = 100;

    /** Minimal record describing one executed action outcome. */
    public record RecentAction(String kind,        // action class name
                               int line,           // source line in the .ats
                               boolean passed,
                               long durationMs,
                               String message) {}  // short status message, may be empty

    /**
     * One slot above CAPACITY, because push adds before it evicts and the deque briefly holds
     * CAPACITY + 1 entries.
     */
    private final Deque<RecentAction> ring = new ArrayDeque<>(CAPACITY + 1);

    /** Push a new outcome, evicting the oldest when at capacity. */
    public void push(RecentAction action) {
        // Null outcomes are dropped, so the buffer never holds null.
        if (action == null) return;
        ring.addLast(action);
        while (ring.size() > CAPACITY) ring.removeFirst();
    }

    /**
     * Return a defensive copy of the last {@code n} entries (clamped to the
     * current buffer size), oldest-first.
     */
    public List<RecentAction> tail(int n) {
        int size = ring.size();
        // Negative n is treated as zero. With 100 entries and n = 10 the copy starts at index 90;
        // with n larger than the size it starts at 0.
        int start = Math.max(0, size - Math.max(0, n));
        List<RecentAction> out = new ArrayList<>(Math.min(Math.max(0, n), size));
        int i = 0;
        // ArrayDeque only iterates from the head, so the first start entries are skipped in
        // oldest-first order. Nothing here synchronises access.
        for (RecentAction ra : ring) {
            if (i++ >= start) out.add(ra);
        }
        return out;
    }

    public int size() { return ring.size(); }

    /** Wipe the buffer. */
    public void clear() { ring.clear(); }
}
