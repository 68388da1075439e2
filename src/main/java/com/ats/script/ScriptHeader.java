package com.ats.script;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The <code>[ats-header]</code> section of a script: <code>key -&gt; value</code> lines (id, author,
 * created, modified-at, modified-by, groups, description...), with the package and name of the
 * script.
 */
public class ScriptHeader {

	/**
	 * Formats are tried in this order and the first that parses wins. SimpleDateFormat ignores
	 * trailing text, so the date-only format must stay last or it would take every longer value. A
	 * value ending in hours and minutes fails the first two formats and matches the third.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private final String packageName;
	private final String name;

	private String id = "";
	private String author = "";
	private String description = "";
	private String modifiedBy = "";
	private Date createdAt;
	private Date modifiedAt;
	private final List<String> groups = new ArrayList<>();

	public ScriptHeader(String packageName, String name) {
		this.packageName = packageName;
		this.name = name;
	}

	/** Reads one <code>key -&gt; value</code> line of the header. */
	public void set(String key, String value) {
		// Keys are matched ignoring case; unknown keys are ignored.
		switch (key.toLowerCase()) {
		case "id" -> id = value;
		case "author" -> author = value;
		case "description" -> description = value;
		case "modified-by" -> modifiedBy = value;
		case "created" -> createdAt = parseDate(value);
		case "modified-at" -> modifiedAt = parseDate(value);
		case "groups" -> {
			// Repeated groups lines add to the list. Blank entries are dropped and the others
			// trimmed, and duplicates are kept.
			for (String g : value.split(",")) {
				if (!g.isBlank()) {
					groups.add(g.trim());
				}
			}
		}
		default -> {
		}
		}
	}

	private static Date parseDate(String value) {
		for (String format : DATE_FORMATS) {
			try {
				return new SimpleDateFormat(format).parse(value.trim());
			} catch (ParseException e) {
				// next format
			}
		}
		// No format fits: the date becomes null, even if an earlier line had set it.
		return null;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getName() {
		return name;
	}

	public String getQualifiedName() {
		// An empty package gives the bare name; packageName must not be null.
		return packageName.isEmpty() ? name : packageName + "." + name;
	}

	public String getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public List<String> getGroups() {
		return groups;
	}
}
