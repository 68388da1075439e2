package com.ats;

/**
 * Helpers that put the dashboard's HTML sections into a fixed display order and that drop
 * sections disabled for a project.
 */
public class ProjectDashboard {

	// Display order for the dashboard sections. Rank is the index of the section id in this list;
	// sections whose id isn't listed sort last, in their original order.
	private static final java.util.List<String> SECTION_ORDER = java.util.List.of(
		"sec-summary", "sec-health", "sec-project-level", "sec-quests", "sec-karma", "sec-badges", "sec-stability", "sec-hall-of-fame", "sec-heatmap",
		"sec-recent-commits", "sec-git-contributors", "sec-editor-activity", "sec-commit-timeline",
		"sec-creation-timeline", "sec-modification-timeline", "sec-top-creators", "sec-top-modifiers",
		"sec-recent-modifications",
		"sec-contributors-activity", "sec-contributor-leaderboard", "sec-team",
		"sec-action-distribution", "sec-action-types", "sec-func-tech", "sec-assertion-density",
		"sec-doc-coverage", "sec-cumulative-growth",
		"sec-action-domains", "sec-top-actions",
		"sec-impact", "sec-dependent", "sec-largest", "sec-complex", "sec-oldest", "sec-age-distribution",
		"sec-by-package", "sec-groups", "sec-suites", "sec-browsers", "sec-suite-coverage", "sec-bus-factor",
		"sec-dep-depth", "sec-cross-overlap", "sec-dep-graph", "sec-isolated",
		"sec-errors", "sec-unused-vars", "sec-locators", "sec-risk", "sec-hotspots", "sec-green-empty",
		"sec-blast-radius",
		"sec-project-vars", "sec-exec-vars", "sec-passwords",
		"sec-tracker-header", "sec-exec-timeline", "sec-exec-duration", "sec-executed", "sec-passfail", "sec-flaky", "sec-last-status",
		"sec-never-executed", "sec-broken-owners", "sec-fixers");

	/** Rank of a section id in {@link #SECTION_ORDER}; unknown ids rank after all known ones. */
	static int sectionRank(String id) {
		int i = SECTION_ORDER.indexOf(id);
		// Integer.MAX_VALUE places unknown ids after every listed one. The index tie-break in
		// reorderSections then keeps their original order.
		return i < 0 ? Integer.MAX_VALUE : i;
	}

	/**
	 * Reorders the {@code <section id="sec-...">} blocks in the dashboard body according to
	 * {@link #SECTION_ORDER}, leaving everything before the first and after the last block in place;
	 * the reordered blocks are joined with newlines.
	 * Stable: sections with equal rank (and all unranked sections) keep their original order.
	 * Returns the input unchanged when there are fewer than two sections. */
	static String reorderSections(String html) {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("<section\\b[^>]*\\bid=\"(sec-[^\"]+)\"[^>]*>").matcher(html);
		java.util.List<String> ids = new java.util.ArrayList<>();
		java.util.List<String> blocks = new java.util.ArrayList<>();
		int spanStart = -1;
		int spanEnd = -1;
		while (m.find()) {
			int start = m.start();
			// A block ends at the first closing tag after its opening tag, so a section nested
			// inside another cuts the outer block short.
			int close = html.indexOf("</section>", m.end());
			if (close < 0) break; // malformed: stop collecting blocks
			int end = close + "</section>".length();
			if (spanStart < 0) spanStart = start;
			spanEnd = end;
			ids.add(m.group(1));
			blocks.add(html.substring(start, end));
		}
		// With zero or one block there is nothing to reorder. Returning the input also keeps
		// spanStart at -1 out of the substring calls.
		if (blocks.size() <= 1) return html;
		// Sort by rank; ties are broken by original index, which keeps the sort stable.
		java.util.List<Integer> order = new java.util.ArrayList<>();
		for (int i = 0; i < blocks.size(); i++) order.add(i);
		order.sort((a, b) -> {
			int ra = sectionRank(ids.get(a));
			int rb = sectionRank(ids.get(b));
			// Integer.compare is used instead of subtraction because unknown ids rank at
			// Integer.MAX_VALUE, and subtracting from that could overflow.
			return ra != rb ? Integer.compare(ra, rb) : Integer.compare(a, b);
		});
		// Everything between the first block's start and the last block's end is rebuilt from the
		// blocks alone. Text or whitespace between blocks is replaced by a single newline.
		StringBuilder sorted = new StringBuilder(spanEnd - spanStart);
		for (int i = 0; i < order.size(); i++) {
			if (i > 0) sorted.append('\n');
			sorted.append(blocks.get(order.get(i)));
		}
		// The prefix and suffix outside the span are kept byte for byte, so only the span's
		// contents change.
		return html.substring(0, spanStart) + sorted + html.substring(spanEnd);
	}

	/**
	 * Removes the dashboard sections the project doesn't enable by deleting each disabled section's
	 * whole {@code <section>…</section>} block, together with one newline directly after it. */
	static String filterExcludedSections(String html, com.ats.script.Project project) {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("<section\\b[^>]*\\bid=\"(sec-[^\"]+)\"[^>]*>").matcher(html);
		StringBuilder out = new StringBuilder(html.length());
		int cursor = 0;
		while (m.find()) {
			String id = m.group(1);
			// Enabled sections are not copied here. They stay in the text that the next append
			// copies from cursor.
			if (project.isDashboardSectionEnabled(id)) continue; // enabled -> kept in place
			int close = html.indexOf("</section>", m.end());
			// Without a closing tag the extent of the block is unknown, so it is left in the
			// output rather than cutting the rest of the page.
			if (close < 0) continue; // malformed: keep this section
			out.append(html, cursor, m.start());        // copy everything up to the disabled block
			cursor = close + "</section>".length();     // ...and skip the block itself
			// Only a single '\n' is consumed, so a "\r\n" ending or a blank line after the block
			// remains.
			if (cursor < html.length() && html.charAt(cursor) == '\n') cursor++; // eat the trailing newline
		}
		out.append(html, cursor, html.length());
		return out.toString();
	}
}
