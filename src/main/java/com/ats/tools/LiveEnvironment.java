package com.ats.tools;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One reader for variable lookups. On a <strong>live workstation</strong> a persistent Windows variable
 * (read from the registry) wins over the value found in the process environment; elsewhere the process
 * environment and the JVM properties come first and the registry is the last resort.
 *
 * <h2>Contract</h2>
 * <ul>
 * <li><strong>Live workstation detection</strong>: the system property {@code ats.env.live} set to
 * {@code true}, or the variable {@code ATS_ENV_LIVE} set to {@code 1}/{@code true}.</li>
 * <li><strong>Order on a live workstation</strong>: user registry &gt; machine registry &gt; process
 * environment &gt; JVM property.</li>
 * <li><strong>Off a live workstation</strong>: process environment &gt; JVM property &gt; user registry
 * &gt; machine registry.</li>
 * <li>No exception: an unreadable source is skipped, a missing value is null.</li>
 * </ul>
 */
public final class LiveEnvironment {

	private LiveEnvironment() {
	}

	/** Flag forcing the live workstation lookup order (system property). */
	public static final String WORKSTATION_PROPERTY = "ats.env.live";

	/** Flag forcing the live workstation lookup order (environment variable). */
	public static final String WORKSTATION_VARIABLE = "ATS_ENV_LIVE";

	/** User environment (HKEY_CURRENT_USER). */
	private static final String USER_KEY = "HKCU\\Environment";

	/** Machine environment (HKEY_LOCAL_MACHINE). */
	private static final String MACHINE_KEY = "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";

	/** {@code reg query} value line, e.g. {@code    ATS_SVN_PROXY    REG_SZ    proxies}. */
	private static final Pattern VALUE_LINE = Pattern.compile("^\\s+(\\S+)\\s+(REG_SZ|REG_EXPAND_SZ)\\s{4}(.*)$");

	/** {@code %VAR%} expansion for REG_EXPAND_SZ values. */
	private static final Pattern EXPANSION = Pattern.compile("%([^%]+)%");

	/**
	 * @return true on a live workstation (see the contract above). Cheap — no registry access.
	 */
	public static boolean isWorkstation() {
		// Boolean.parseBoolean is false on null and on anything but "true" in any case, so an
		// unset property falls through to the variable.
		if (Boolean.parseBoolean(System.getProperty(WORKSTATION_PROPERTY))) {
			return true;
		}
		final var var = System.getenv(WORKSTATION_VARIABLE);
		// Only "1" or "true" (any case) count; "yes" or "on" leave the workstation order off.
		return "1".equals(var) || "true".equalsIgnoreCase(var);
	}

	/**
	 * Reads a variable following the order of the contract.
	 *
	 * @param name variable name
	 * @return value from the first source which holds one (a set empty value wins over later ones), null if absent/unreadable
	 */
	public static String get(final String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		final var workstation = isWorkstation();

		// The registry is asked first on a workstation and last elsewhere, so a process reads it
		// at most once per lookup.
		String value = workstation ? registry(name) : null;
		if (value == null) {
			value = System.getenv(name);
		}
		if (value == null) {
			value = System.getProperty(name);
		}
		// Off a workstation the registry is only reached when neither the environment nor a JVM
		// property holds the name, since an empty string is not null and stops the chain.
		if (value == null && !workstation) {
			value = registry(name);
		}
		return value;
	}

	/**
	 * User registry first, machine next. Only on Windows.
	 *
	 * @param name variable name
	 * @return registered value (REG_EXPAND_SZ expanded with the process environment), null if absent
	 */
	public static String registry(final String name) {
		// Any non-Windows system gets null without starting a process.
		if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			return null;
		}
		var value = query(USER_KEY, name);
		if (value == null) {
			value = query(MACHINE_KEY, name);
		}
		return value;
	}

	/**
	 * @param key  registry key
	 * @param name variable name
	 * @return the value parsed off {@code reg query}, null if absent or unreadable
	 */
	private static String query(final String key, final String name) {
		try {
			final var p = new ProcessBuilder("reg", "query", key, "/v", name).redirectErrorStream(true).start();

			// Output is read to its end before waiting, so a long listing cannot fill the pipe and
			// stall the child; the wait then only covers its exit.
			final var output = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
			if (!p.waitFor(5, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return null;
			}
			// A nonzero exit, as for a name missing from this key, sends the lookup on to the next
			// source instead of parsing an error text.
			if (p.exitValue() != 0) {
				return null; // value absent from this key
			}
			for (var line : output.split("\\R")) {
				final var m = VALUE_LINE.matcher(line);
				// The value line is matched by name without case, as Windows names are; the first
				// matching line wins.
				if (m.matches() && m.group(1).equalsIgnoreCase(name)) {
					final var value = m.group(3);
					return "REG_EXPAND_SZ".equals(m.group(2)) ? expand(value) : value;
				}
			}
		} catch (Exception e) {
			// Every failure, not just an interrupt, sets the interrupt flag here before null is
			// returned.
			Thread.currentThread().interrupt(); // reg.exe absent, unreadable output, interrupt: same answer
		}
		return null;
	}

	/**
	 * @param value registry string possibly holding {@code %VAR%} references
	 * @return value expanded with the environment ; an undefined {@code %VAR%} stays literal
	 */
	private static String expand(final String value) {
		// Only the process environment fills %VAR%; an unknown name keeps its %VAR% text, so
		// "%A%\x" with A unset stays "%A%\x".
		final var m = EXPANSION.matcher(value);
		final var sb = new StringBuilder();
		while (m.find()) {
			var other = System.getenv(m.group(1));
			// quoteReplacement keeps a '$' or '\' in the substituted value literal instead of
			// being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(other != null ? other : m.group(0)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
