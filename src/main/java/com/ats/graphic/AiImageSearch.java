package com.ats.graphic;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What one image search backed by an AI provider did: how its places were chosen, among how
 * many candidates, by which model and in how long.
 */
public final class AiImageSearch {

	/** How the places of a search were chosen. */
	public enum Kind {

		/** No vision provider: only the strict pixel matches were returned. */
		NO_AI,

		/** No place was kept: the model kept none, or its calls for this element were used up. */
		NOT_FOUND,

		/** The model's verdict on the same candidates, from an earlier search, was used again. */
		REUSED,

		/** The model chose among the candidates. */
		FOUND,

		/** The model drew the places itself, no candidate being kept. */
		LOCATED;
	}

	/**
	 * This map is shared by all threads and scripts. Entries are never removed, only replaced by a
	 * later search at the same script and line.
	 */
	private static final Map<String, AiImageSearch> BY_LOCATION = new ConcurrentHashMap<>();

	private final Kind kind;
	private final int chosen;
	private final int candidates;
	private final String model;
	private final long millis;

	private AiImageSearch(Kind kind, int chosen, int candidates, String model, long millis) {
		this.kind = kind;
		this.chosen = chosen;
		this.candidates = candidates;
		this.model = model;
		this.millis = millis;
	}

	/**
	 * @param kind       how the places were chosen
	 * @param kept       number of places the model kept
	 * @param candidates number of candidate places shown to the model
	 * @param model      model asked, null when none was
	 * @param millis     time spent waiting for the model, 0 when it was not called
	 */
	public static AiImageSearch of(AiImageSearch.Kind kind, int kept, int candidates, String model, long millis) {
		// Nothing is checked here: kept may exceed candidates, and model may be null whatever the
		// kind.
		return new AiImageSearch(kind, kept, candidates, model, millis);
	}

	/** What the image search of the action at this line of this script did, null when it asked no AI. */
	public static AiImageSearch findByLocation(String script, int line) {
		// A search registered with a null script is stored under "null:" and the line, which this
		// lookup cannot reach.
		return script == null ? null : BY_LOCATION.get(script + ":" + line);
	}

	/** Keeps what the image search of the action at this line of this script did, for the report. */
	public static void register(String script, int line, AiImageSearch search) {
		BY_LOCATION.put(script + ":" + line, search);
	}

	public AiImageSearch.Kind kind() {
		return kind;
	}

	/** Number of places the model kept. */
	public int chosen() {
		return chosen;
	}

	/** Number of candidate places shown to the model. */
	public int candidates() {
		return candidates;
	}

	/** Model asked, null when none was. */
	public String model() {
		return model;
	}

	/** Time spent waiting for the model, in milliseconds. */
	public long millis() {
		return millis;
	}

	/** {@link #millis()} in seconds, with one decimal and a dot, e.g. "1.3". */
	public String seconds() {
		// Locale.ROOT keeps the dot whatever the default locale. 1250 ms gives "1.3", and 49 ms
		// gives "0.0".
		return String.format(Locale.ROOT, "%.1f", millis / 1000.0);
	}

	/** True when no AI could be asked and the plain pixel matching answered instead. */
	public boolean fallback() {
		return kind == Kind.NO_AI;
	}

	/** True when the places returned were chosen by the model, now or in an earlier search. */
	public boolean byAi() {
		// For NOT_FOUND, both this and fallback() are false.
		return kind == Kind.FOUND || kind == Kind.REUSED || kind == Kind.LOCATED;
	}
}
