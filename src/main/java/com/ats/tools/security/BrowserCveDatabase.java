package com.ats.tools.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Loads the bundled browser CVE snapshot
 * ({@code /security/browser-cves.json.gz}) once and serves in-memory matching
 * of a (vendor, product, version) tuple against the CVE list.
 *
 * <p>Bounds {@code lt/le/gt/ge} are checked independently, a missing bound
 * means no bound; {@code eq}, when present, takes precedence over the others.
 *
 * <p>Thread-safe: the entries list is unmodifiable and built once.
 */
public final class BrowserCveDatabase {

	private static final String RESOURCE_PATH = "/security/browser-cves.json.gz";

	/**
	 * Lazy holder idiom: the JVM initialises INSTANCE once, on the first getInstance() call,
	 * without explicit locking.
	 */
	private static final class Holder {
		private static final BrowserCveDatabase INSTANCE = new BrowserCveDatabase();
	}

	public static BrowserCveDatabase getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * One row of a CVE entry's {@code cpe} array. Version bounds are stored as
	 * raw strings and parsed lazily at matching time. Any null = no bound.
	 */
	public record CpeMatch(String vendor, String product, String lt, String le,
			String gt, String ge, String eq) {
	}

	public record CveEntry(String id, double cvss, String severity, String published,
			String description, List<CpeMatch> cpe) {

		/** Deep link to the NVD detail page. */
		public String nvdUrl() {
			return "https://nvd.nist.gov/vuln/detail/" + id;
		}
	}

	private final List<CveEntry> all;
	private final Instant generated;
	private final String source;

	/**
	 * Construction never throws; any load or parse failure leaves an empty list, EPOCH timestamp
	 * and "unavailable" source.
	 */
	private BrowserCveDatabase() {
		List<CveEntry> loaded = Collections.emptyList();
		Instant gen = Instant.EPOCH;
		String src = "unavailable";

		// A missing resource gives a null stream, which try-with-resources tolerates, so the
		// defaults are kept.
		try (InputStream raw = BrowserCveDatabase.class.getResourceAsStream(RESOURCE_PATH)) {
			if (raw != null) {
				// GZIPInputStream also closes the wrapped stream.
				try (GZIPInputStream gz = new GZIPInputStream(raw)) {
					JsonObject root = JsonParser.parseReader(
							new InputStreamReader(gz, StandardCharsets.UTF_8)).getAsJsonObject();
					loaded = parseEntries(root);
					// A missing or malformed "generated" field becomes EPOCH rather than failing
					// the load.
					gen = parseInstant(str(root, "generated", ""));
					src = str(root, "source", "unknown");
				}
			}
		} catch (Exception ignored) {
			// Fall through: entries stays empty, callers see "DB unavailable".
		}

		all = Collections.unmodifiableList(loaded);
		generated = gen;
		source = src;
	}

	public boolean isAvailable() {
		return !all.isEmpty();
	}

	/** Number of CVE entries in the snapshot. */
	public int size() {
		return all.size();
	}

	public Instant getGeneratedAt() {
		return generated;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Find every CVE entry that matches the given vendor + product + version.
	 *
	 * <p>Returns an empty list when the DB is unavailable, any part of the tuple
	 * is null, or the version cannot be parsed.
	 *
	 * @param strict when {@code true}, CVE entries with no version bounds are
	 * skipped.
	 */
	public List<CveEntry> findMatches(String vendor, String product, String version, boolean strict) {
		if (vendor == null || product == null || version == null) {
			return List.of();
		}
		String v = vendor.toLowerCase(Locale.ROOT);
		String p = product.toLowerCase(Locale.ROOT);
		Version target = Version.parse(version);
		if (target == null) {
			// Unparseable version: no range checks would succeed -> no matches.
			return List.of();
		}

		List<CveEntry> out = new ArrayList<>();
		// Linear scan over every entry and CPE row on each call; cost grows with snapshot size.
		for (CveEntry e : all) {
			for (CpeMatch m : e.cpe()) {
				// Vendor and product compare case-insensitively on both sides; rows missing either
				// field hold "" and never match a non-empty query.
				if (!v.equals(m.vendor().toLowerCase(Locale.ROOT))) {
					continue;
				}
				if (!p.equals(m.product().toLowerCase(Locale.ROOT))) {
					continue;
				}
				// In strict mode, a row with no bounds at all (applies to every version) is
				// ignored; non-strict treats it as matching any version.
				if (strict && !hasAnyBound(m)) {
					continue;
				}
				if (!versionInRange(target, m)) {
					continue;
				}
				out.add(e);
				// Stops after the first matching row so an entry with several matching CPE rows is
				// added once.
				break; // one hit per CVE entry
			}
		}
		return out;
	}

	/** {@link #findMatches(String, String, String, boolean)} in strict mode. */
	public List<CveEntry> findMatches(String vendor, String product, String version) {
		return findMatches(vendor, product, version, true);
	}

	/** Read-only access to every entry, in insertion order. */
	public List<CveEntry> getAll() {
		return all;
	}

	// ---------------------------------------------------------------
	// Internal helpers
	// ---------------------------------------------------------------

	private static boolean hasAnyBound(CpeMatch m) {
		return m.lt() != null || m.le() != null || m.gt() != null || m.ge() != null || m.eq() != null;
	}

	/**
	 * Entries without an id or that are not objects are dropped; non-object cpe rows are skipped,
	 * so an entry may keep zero rows and never match.
	 */
	private static List<CveEntry> parseEntries(JsonObject root) {
		List<CveEntry> out = new ArrayList<>();
		for (JsonElement el : arr(root, "entries")) {
			if (!el.isJsonObject()) {
				continue;
			}
			JsonObject n = el.getAsJsonObject();
			String id = text(n, "id");
			if (id == null) {
				continue;
			}
			List<CpeMatch> cpe = new ArrayList<>();
			for (JsonElement c : arr(n, "cpe")) {
				if (!c.isJsonObject()) {
					continue;
				}
				JsonObject cpeNode = c.getAsJsonObject();
				cpe.add(new CpeMatch(
						str(cpeNode, "vendor", ""),
						str(cpeNode, "product", ""),
						text(cpeNode, "lt"),
						text(cpeNode, "le"),
						text(cpeNode, "gt"),
						text(cpeNode, "ge"),
						text(cpeNode, "eq")));
			}
			out.add(new CveEntry(
					id,
					dbl(n, "cvss", 0.0),
					text(n, "severity"),
					text(n, "published"),
					str(n, "desc", ""),
					List.copyOf(cpe)));
		}
		return out;
	}

	// --- Tolerant JSON accessors ---

	private static JsonArray arr(JsonObject node, String key) {
		JsonElement e = node.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	private static String str(JsonObject node, String key, String defaultValue) {
		JsonElement e = node.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : defaultValue;
	}

	private static double dbl(JsonObject node, String key, double defaultValue) {
		JsonElement e = node.get(key);
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
				? e.getAsDouble() : defaultValue;
	}

	/** Null-aware string (absent/null → null); used for optional bounds + dates. */
	private static String text(JsonObject node, String key) {
		JsonElement v = node.get(key);
		// JSON null, absent keys and arrays or objects all become null, which the matcher reads as
		// "no bound".
		return v == null || v.isJsonNull() || !v.isJsonPrimitive() ? null : v.getAsString();
	}

	static Instant parseInstant(String s) {
		try {
			return s.isEmpty() ? Instant.EPOCH : Instant.parse(s);
		} catch (DateTimeParseException e) {
			return Instant.EPOCH;
		}
	}

	/**
	 * Version range match, with versions parsed into numeric segments.
	 * {@code eq} is an exact match; otherwise {@code lt} and {@code gt} are
	 * exclusive, {@code le} and {@code ge} inclusive, each checked independently
	 * when present.
	 */
	static boolean versionInRange(Version target, CpeMatch m) {
		// When eq is set the other bounds are not consulted at all.
		if (m.eq() != null) {
			Version eq = Version.parse(m.eq());
			return eq != null && target.compareTo(eq) == 0;
		}
		boolean ok = true;
		// A bound that is present but unparseable fails the match rather than being treated as
		// absent.
		if (m.lt() != null) { Version b = Version.parse(m.lt()); ok &= b != null && target.compareTo(b) < 0; }
		if (m.le() != null) { Version b = Version.parse(m.le()); ok &= b != null && target.compareTo(b) <= 0; }
		if (m.gt() != null) { Version b = Version.parse(m.gt()); ok &= b != null && target.compareTo(b) > 0; }
		if (m.ge() != null) { Version b = Version.parse(m.ge()); ok &= b != null && target.compareTo(b) >= 0; }
		return ok;
	}

	/** Smoke-test entry-point. */
	public static void main(String[] args) {
		// Exit code 2 signals a usage error before the database is loaded.
		if (args.length < 3) {
			System.err.println("Usage: BrowserCveDatabase <vendor> <product> <version>");
			System.err.println("Example: BrowserCveDatabase mozilla firefox 128.0");
			System.exit(2);
		}
		BrowserCveDatabase db = BrowserCveDatabase.getInstance();
		System.out.printf("DB available: %s  entries: %d  generated: %s  source: %s%n",
				db.isAvailable(), db.size(), db.getGeneratedAt(), db.getSource());
		List<CveEntry> hits = db.findMatches(args[0], args[1], args[2]);
		System.out.printf("%nMatches for %s:%s %s  -> %d CVE(s)%n%n", args[0], args[1], args[2], hits.size());
		for (CveEntry e : hits) {
			System.out.printf("%-16s  %-8s  %4.1f  %s%n    %s%n    %s%n%n",
					e.id(), e.severity() == null ? "-" : e.severity(), e.cvss(),
					e.published() == null ? "-" : e.published(),
					e.description().length() > 120 ? e.description().substring(0, 120) + "..." : e.description(),
					e.nvdUrl());
		}
	}


	// ---------------------------------------------------------------
	// Version parsing
	// ---------------------------------------------------------------

	/**
	 * Minimal numeric-dotted version comparator.
	 *
	 * <p>Accepts {@code 128.0.6613.86}, {@code 128.0-rc1}, {@code 1_8_0} etc.
	 * Returns {@code null} when any segment has no leading digits.
	 * Compares pointwise; missing trailing components = 0 (e.g. "128.0" == "128.0.0").
	 * Pre-release suffixes are ignored.
	 */
	static record Version(int[] parts) implements Comparable<Version> {

		static Version parse(String raw) {
			// "*" and "-" are wildcard or not-applicable markers, treated as unparseable so they
			// never act as concrete bounds.
			if (raw == null || raw.isBlank() || "*".equals(raw) || "-".equals(raw)) {
				return null;
			}
			String s = raw.trim().toLowerCase(Locale.ROOT);
			// Split on '.' and '_'; reject empty / non-numeric segments.
			s = s.replace('_', '.');
			// Empty segments such as in "128..0" or a trailing dot give no leading digits and
			// reject the whole version.
			String[] segs = s.split("\\.");
			int[] out = new int[segs.length];
			for (int i = 0; i < segs.length; i++) {
				String seg = segs[i];
				// Take leading digits only; "0rc1" → 0, "16rc2" → 16, "rc1" → null.
				int end = 0;
				while (end < seg.length() && Character.isDigit(seg.charAt(end))) {
					end++;
				}
				if (end == 0) {
					return null;
				}
				try {
					// Digit runs too large for int throw here and make the whole version
					// unparseable.
					out[i] = Integer.parseInt(seg.substring(0, end));
				} catch (NumberFormatException nfe) {
					return null;
				}
			}
			return new Version(out);
		}

		@Override
		public int compareTo(Version o) {
			// Shorter versions are padded with zeros, so "128.0" equals "128.0.0" and "128.0-rc1"
			// equals "128.0".
			int n = Math.max(parts.length, o.parts.length);
			for (int i = 0; i < n; i++) {
				int a = i < parts.length ? parts[i] : 0;
				int b = i < o.parts.length ? o.parts[i] : 0;
				if (a != b) {
					return Integer.compare(a, b);
				}
			}
			return 0;
		}
	}
}
