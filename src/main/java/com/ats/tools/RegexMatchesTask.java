package com.ats.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runnable wrapper for a full-input regex match, so the match can run on its own thread and be cut
 * short through terminate().
 */
public class RegexMatchesTask implements Runnable {

	private Matcher matcher;
	private boolean matches = false;
	/**
	 * Only run() clears this flag, so it stays true until a match finishes.
	 */
	private boolean running = true;

	public RegexMatchesTask(Pattern pattern, String data) {
		this.matcher = pattern.matcher(data);
	}

	@Override
	public void run() {
		this.matches = matcher.matches();
		this.running = false;
	}

	// Resets the matcher to empty input so a still running match can end early
	public void terminate() {
		if (running) {
			matcher.reset("");
		}
	}

	public boolean getMatches() {
		return this.matches;
	}

	public boolean getRunning() {
		return this.running;
	}

}
