package com.ats.graphic;

public class AiImageSearch {

	public static AiImageSearch of(AiImageSearch.Kind kind, int kept, int candidates, String model, long millis) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static AiImageSearch findByLocation(String script, int line) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AiImageSearch.Kind kind() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int chosen() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int candidates() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String model() {
		throw new UnsupportedOperationException("not written yet");
	}

	public long millis() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String seconds() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean fallback() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean byAi() {
		throw new UnsupportedOperationException("not written yet");
	}

	public enum Kind {
		NO_AI, NOT_FOUND, REUSED, FOUND, LOCATED;
	}
}
