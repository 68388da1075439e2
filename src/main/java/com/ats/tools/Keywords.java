package com.ats.tools;

import java.util.Arrays;

/**
 * A case-insensitive word list: tells whether a text contains any of its words.
 */
public final class Keywords {

	private final String[] words;

	/**
	 * @param words the words to match screen text against (case-insensitively); null/empty entries are ignored
	 */
	public Keywords(final String... words) {
		// Folded once, not per probe: the match is then a plain substring test.
		this.words = Arrays.stream(words == null ? new String[0] : words)
				.filter(w -> w != null && !w.isEmpty())
				.map(Keywords::fold)
				.distinct()
				.toArray(String[]::new);
	}

	/**
	 * @param text the screen text to scan
	 * @return true if any word of the list occurs in the text, case-insensitively. An empty list matches nothing.
	 */
	public boolean containsAny(final CharSequence text) {
		// Null text and an empty list both answer false before any folding, so a list built from
		// only null or empty words matches nothing.
		if (text == null || words.length == 0) {
			return false;
		}
		final var folded = fold(text);
		for (final var word : words) {
			if (folded.contains(word)) {
				return true;
			}
		}
		return false;
	}

	private static String fold(final CharSequence text) {
		final var sb = new StringBuilder(text.length());
		for (var i = 0; i < text.length(); i++) {
			// Folding char by char keeps the length and every index of the input, unlike a
			// locale-aware lowerCase that may grow some strings.
			sb.append(Character.toLowerCase(text.charAt(i)));
		}
		return sb.toString();
	}
}
