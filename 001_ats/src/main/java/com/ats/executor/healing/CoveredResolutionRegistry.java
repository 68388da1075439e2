package com.ats.executor.healing;

public class CoveredResolutionRegistry {

	public static CoveredResolution findByLocation(String script, int line) {
		throw new UnsupportedOperationException("not written yet");
	}
}
