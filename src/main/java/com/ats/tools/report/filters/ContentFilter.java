package com.ats.tools.report.filters;

import java.util.regex.Pattern;

/**
 * Filters the report content before it is written: with the <code>hide-duration</code> setting,
 * every duration, written between <code>&lt;!--ats-duration--&gt;</code> and
 * <code>&lt;!--/ats-duration--&gt;</code>, is removed.
 */
public class ContentFilter {

	/**
	 * Non-greedy with DOTALL, so each duration stops at its own closing marker and may span line
	 * breaks.
	 */
	private static final Pattern DURATION = Pattern.compile("<!--ats-duration-->.*?<!--/ats-duration-->", Pattern.DOTALL);

	private final boolean hideDurations;

	public ContentFilter(boolean hideDurations) {
		this.hideDurations = hideDurations;
	}

	public String filter(String content) {
		return hideDurations ? DURATION.matcher(content).replaceAll("") : content;
	}
}
