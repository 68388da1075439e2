package com.ats.tools.security.script;

import com.ats.tools.security.BrowserCveDatabase;
import com.ats.tools.security.BrowserCveDatabase.CpeMatch;
import com.ats.tools.security.BrowserCveDatabase.CveEntry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds the third-party libraries a project declares and the published CVEs of their versions.
 *
 * <p>Declared are the packages of the subscripts' {@code package.json} files ({@code dependencies} and
 * {@code devDependencies}, the version written after its range sign), the packages pinned with
 * {@code ==} in {@code requirements*.txt} files, and the jars of {@code libs/} named
 * {@code <name>-<version>.jar}. Each is matched by its product name ({@code -}, {@code _} and {@code .}
 * alike, any case) and its version against the bundled snapshot of {@link BrowserCveDatabase}.
 */
public final class DependencyAuditor {

	/**
	 * Only exact pins are read: "Django==4.2.1 # pinned" gives Django and 4.2.1. A ">=" or
	 * unpinned line adds nothing.
	 */
	private static final Pattern REQUIREMENT = Pattern.compile("^\\s*([A-Za-z0-9][A-Za-z0-9._-]*)\\s*(?:\\[[^]]*\\])?\\s*===?\\s*([0-9][^\\s;#,]*)");
	/**
	 * The lazy name stops at the first "-" followed by a digit, so "commons-io-2.11.0.jar" gives
	 * commons-io and 2.11.0.
	 */
	private static final Pattern JAR = Pattern.compile("^(.+?)-(\\d[\\w.-]*)\\.jar$");
	/**
	 * Leading spaces, range signs and a "v" are skipped: "^1.2.3" and ">=v2.0.0" give 1.2.3 and
	 * 2.0.0. A value such as "latest" is not declared.
	 */
	private static final Pattern NPM_VERSION = Pattern.compile("^[\\s^~>=v]*(\\d[\\w.-]*)");

	/** One library as the project declares it. */
	record Dependency(String name, String version, String file, int line) {
	}

	private DependencyAuditor() {
	}

	/**
	 * @param projectFolder the project
	 * @param online        the snapshot is the only source of library CVEs, online or not
	 * @return one finding per declared library with at least one known CVE, at the worst severity of them
	 */
	public static List<ScriptSecurityScanner.Finding> audit(Path projectFolder, boolean online) {
		final List<ScriptSecurityScanner.Finding> out = new ArrayList<>();
		for (Dependency dependency : declared(projectFolder)) {
			final List<CveEntry> cves = matches(dependency.name(), dependency.version());
			if (cves.isEmpty()) {
				continue;
			}
			ScriptSecurityScanner.Severity worst = ScriptSecurityScanner.Severity.INFO;
			final List<ScriptSecurityScanner.RelatedCve> related = new ArrayList<>();
			for (CveEntry cve : cves) {
				final ScriptSecurityScanner.Severity severity = severity(cve.severity());
				if (severity.weight > worst.weight) {
					worst = severity;
				}
				related.add(new ScriptSecurityScanner.RelatedCve(cve.id(), cve.severity(), cve.cvss(), bounds(cve, dependency.name()), cve.nvdUrl()));
			}
			final String library = dependency.name() + " " + dependency.version();
			// The "dependency-" category keeps these findings out of AiReviewer, and both severity
			// fields start at the worst severity.
			out.add(new ScriptSecurityScanner.Finding(worst, worst, "dependency-vulnerable", "CWE-1395", dependency.file(), dependency.line(),
					library, library + " has " + cves.size() + " known CVE(s): upgrade it past the fixed version", null, null, null, related));
		}
		return out;
	}

	/** The CVEs of the snapshot whose product is this library and whose bounds hold this version. */
	static List<CveEntry> matches(String name, String version) {
		final BrowserCveDatabase db = BrowserCveDatabase.getInstance();
		final Set<CveEntry> found = new LinkedHashSet<>();
		// Every entry is scanned, and each row naming this product triggers a version lookup. The
		// linked set keeps first-found order and drops entries already found.
		for (CveEntry entry : db.getAll()) {
			for (CpeMatch row : entry.cpe()) {
				// Names compare after product(), so "python_dateutil" and "Python-DateUtil" are
				// the same product.
				if (product(row.product()).equals(product(name))) {
					found.addAll(db.findMatches(row.vendor(), row.product(), version));
				}
			}
		}
		return List.copyOf(found);
	}

	/** The libraries declared in the project, outside its build output and installed packages. */
	static List<Dependency> declared(Path projectFolder) {
		final List<Dependency> out = new ArrayList<>();
		final List<Path> files;
		try (Stream<Path> walk = Files.walk(projectFolder)) {
			// Sorted paths make the findings come out in the same order on every run.
			files = walk.filter(Files::isRegularFile).sorted().toList();
		} catch (IOException e) {
			return out;
		}
		for (Path file : files) {
			// Backslashes become '/' so that the folder tests below also hold on Windows.
			final String relative = projectFolder.relativize(file).toString().replace('\\', '/');
			if (relative.startsWith("target/") || relative.startsWith(".git/") || relative.startsWith(".agilitest/")
					|| relative.contains("/target/") || relative.contains("/node_modules/")) {
				continue;
			}
			final String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
			try {
				if (name.equals("package.json")) {
					npm(file, relative, out);
				} else if (name.startsWith("requirements") && name.endsWith(".txt")) {
					final List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
					for (int i = 0; i < lines.size(); i++) {
						final Matcher m = REQUIREMENT.matcher(lines.get(i));
						if (m.find()) {
							out.add(new Dependency(m.group(1), m.group(2), relative, i + 1));
						}
					}
				} else if (relative.startsWith("libs/") && name.endsWith(".jar")) {
					final Matcher m = JAR.matcher(file.getFileName().toString());
					if (m.matches()) {
						out.add(new Dependency(m.group(1), m.group(2), relative, 0));
					}
				}
			} catch (IOException | RuntimeException unreadable) {
				// a file that cannot be read or parsed declares nothing
			}
		}
		return out;
	}

	private static void npm(Path file, String relative, List<Dependency> out) throws IOException {
		final List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		// A root that is not a JSON object throws here, and declared() then drops the whole file.
		final JsonObject root = JsonParser.parseString(String.join("\n", lines)).getAsJsonObject();
		for (String group : new String[] { "dependencies", "devDependencies" }) {
			if (!root.has(group) || !root.get(group).isJsonObject()) {
				continue;
			}
			for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(group).entrySet()) {
				// A value that is an object or array gives "", which never matches, so that entry
				// is skipped.
				final Matcher m = NPM_VERSION.matcher(e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "");
				if (m.find()) {
					int line = 0;
					for (int i = 0; i < lines.size() && line == 0; i++) {
						// The first line holding the quoted name, in any section, is reported. The
						// loop stops at that hit, and the line stays 0 when none holds it.
						line = lines.get(i).contains("\"" + e.getKey() + "\"") ? i + 1 : 0;
					}
					out.add(new Dependency(e.getKey(), m.group(1), relative, line));
				}
			}
		}
	}

	private static String product(String name) {
		return name.toLowerCase(Locale.ROOT).replaceAll("[-_.]+", "-");
	}

	private static ScriptSecurityScanner.Severity severity(String name) {
		try {
			// A null label makes toUpperCase throw, and an unknown one makes valueOf throw. Both
			// are counted as MEDIUM.
			return ScriptSecurityScanner.Severity.valueOf(name.toUpperCase(Locale.ROOT));
		} catch (RuntimeException unknown) {
			return ScriptSecurityScanner.Severity.MEDIUM;
		}
	}

	/** The version bounds of the CVE for this library, for example {@code >= 2.3.0, < 2.31.0}. */
	private static String bounds(CveEntry cve, String name) {
		final List<String> out = new ArrayList<>();
		for (CpeMatch row : cve.cpe()) {
			if (product(row.product()).equals(product(name))) {
				final List<String> parts = new ArrayList<>();
				if (row.eq() != null) parts.add("= " + row.eq());
				if (row.ge() != null) parts.add(">= " + row.ge());
				if (row.gt() != null) parts.add("> " + row.gt());
				if (row.le() != null) parts.add("<= " + row.le());
				if (row.lt() != null) parts.add("< " + row.lt());
				out.add(String.join(", ", parts));
			}
		}
		// Rows are joined with " | ", for example ">= 2.3.0, < 2.31.0 | = 1.0". A row with no
		// bound adds an empty part.
		return String.join(" | ", out);
	}
}
