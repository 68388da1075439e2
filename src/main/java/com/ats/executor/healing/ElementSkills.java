package com.ats.executor.healing;

import com.ats.script.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * What the team recorded about the elements its actions target, kept in the markdown table of the
 * project file {@value #FILE}, one row per action:
 * <code>| script | line | element | selector | said by | on | state |</code>. A row whose state is
 * <code>contested</code> stays in the file but is not used.
 */
public class ElementSkills {

	/** The file of the table, relative to the project folder. */
	public static final String FILE = "ai-memory/elements.md";

	private static final String CONTESTED = "contested";

	/** The skill recorded for the action at this line of this script, null when there is none. */
	public static ElementSkills.Skill find(String script, int line) {
		final String[] row = row(script, line, null);
		// Cells 3 to 6 are element, selector, said by and on; the record takes them in another
		// order.
		return row == null ? null : new Skill(row[5], row[6], row[3], row[4]);
	}

	/** True when the team already kept this description for the action at this line of this script. */
	public static boolean isKept(String script, int line, String element) {
		return element != null && row(script, line, element) != null;
	}

	/** The last row not contested for the script and line (and element when given); null when none. */
	private static String[] row(String script, int line, String element) {
		final String folder = Project.getProjectFolderPath();
		if (script == null || folder == null || folder.isEmpty()) {
			return null;
		}
		final Path file = Paths.get(folder).resolve(FILE);
		String[] found = null;
		try {
			if (Files.exists(file)) {
				for (String text : Files.readAllLines(file, StandardCharsets.UTF_8)) {
					// Splitting with limit -1 keeps empty cells, and a row's leading "|" gives an
					// empty cells[0]. So "| a | 3 | b | c | d | e | f |" yields 9 cells, with the
					// script in cells[1] and the state in cells[7].
					final String[] cells = text.trim().split("\\s*\\|\\s*", -1);
					if (cells.length >= 8 && cells[0].isEmpty() && script.equals(cells[1]) && String.valueOf(line).equals(cells[2])
							&& !CONTESTED.equalsIgnoreCase(cells[7]) && (element == null || element.equals(cells[3]))) {
						// There is no break, so a later matching row replaces an earlier one and
						// the last row in the file wins.
						found = cells;
					}
				}
			}
		} catch (IOException e) {
			return null;
		}
		return found;
	}

	/**
	 * What the team recorded about the element an action targets.
	 *
	 * @param saidBy   who recorded it
	 * @param on       when it was recorded
	 * @param element  the description of the element
	 * @param selector the selector in use when it was recorded
	 */
	public record Skill(String saidBy, String on, String element, String selector) {
	}
}
