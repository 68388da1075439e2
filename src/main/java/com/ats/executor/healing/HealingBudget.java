/*
 * Counts heal attempts against a fixed cap, safely across threads. A negative cap becomes 0, so
 * tryConsume then always fails.
 */
package com.ats.executor.healing;

import java.util.concurrent.atomic.AtomicInteger;

public final class HealingBudget {

	public static final int DEFAULT_MAX_PER_TEST = 1;

	private final int maxAttempts;

	private final AtomicInteger used = new AtomicInteger(0);

	public HealingBudget(int maxAttempts) {
		this.maxAttempts = Math.max(0, maxAttempts);
	}

	public HealingBudget() {
		this(DEFAULT_MAX_PER_TEST);
	}

	public boolean tryConsume() {
		// Compare-and-set loop. With a cap of 1, the first call moves used from 0 to 1 and returns
		// true; later calls see 1 >= 1 and return false.
		for (;;) {
			int current = used.get();
			if (current >= maxAttempts) {
				return false;
			}
			if (used.compareAndSet(current, current + 1)) {
				return true;
			}
		}
	}

	public int used() {
		return used.get();
	}

	public int remaining() {
		return Math.max(0, maxAttempts - used.get());
	}

	public int max() {
		return maxAttempts;
	}

	public void reset() {
		used.set(0);
	}
}
