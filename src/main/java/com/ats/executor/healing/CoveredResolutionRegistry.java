package com.ats.executor.healing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How the clicks on partly covered elements were settled during the run, by script and line.
 */
public class CoveredResolutionRegistry {

	private static final Map<String, CoveredResolution> BY_LOCATION = new ConcurrentHashMap<>();

	public static void register(String script, int line, CoveredResolution resolution) {
		// The key is "script:line", so a second resolution for the same script and line replaces
		// the first.
		BY_LOCATION.put(script + ":" + line, resolution);
	}

	/** The resolution of the action at this line of this script, null when none was needed. */
	public static CoveredResolution findByLocation(String script, int line) {
		return script == null ? null : BY_LOCATION.get(script + ":" + line);
	}
}
