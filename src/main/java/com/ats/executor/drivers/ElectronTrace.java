package com.ats.executor.drivers;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Diagnostic trace of the electron channel start-up, appended to a file of the user home folder.
 *
 * <h3>Activation</h3>
 * <ul>
 *   <li>{@code ATS_ELECTRON_TRACE=true} into the environment, or
 *   {@code -Dats.electron.trace=true} on the process;</li>
 *   <li>a request from the script, passed to {@link #open(String, boolean)}.</li>
 * </ul>
 */
public class ElectronTrace {

	/** Property turning the trace on during the run. */
	public static final String PROPERTY = "ats.electron.trace";

	/** Environment variable turning the trace on during the run. */
	public static final String ENV = "ATS_ELECTRON_TRACE";

	/** Name of the trace file, in the user home folder. */
	public static final String FILE_NAME = "ats-electron-trace.log";

	/** Name of the {@code electrondriver} log file, in the user home folder. */
	public static final String DRIVER_LOG_NAME = "ats-electrondriver.log";

	/** True when the trace is requested through the system property or the environment variable. */
	public static boolean demandee() {
		// parseBoolean is true only for "true", ignoring case. A missing or other value is false,
		// and either source alone turns the trace on.
		return Boolean.parseBoolean(System.getProperty(PROPERTY)) || Boolean.parseBoolean(System.getenv(ENV));
	}

	/** Clock time of each line, to the millisecond. */
	private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	/** Trace in use, {@code null} when the channel is silent. */
	private static Path file;

	/** Origin of the timings: one {@code [+ ms]} by step. */
	private static long started;

	/** Trace file, in the user home folder. */
	public static Path getFile() {
		return Paths.get(System.getProperty("user.home"), FILE_NAME);
	}

	/** Log file of the {@code electrondriver} process, in the user home folder. */
	public static File getDriverLogFile() {
		return Paths.get(System.getProperty("user.home"), DRIVER_LOG_NAME).toFile();
	}

	/** Size above which the driver log is deleted when a trace is opened. */
	private static final long DRIVER_LOG_MAX_BYTES = 10 * 1024 * 1024;

	/**
	 * A log over 10 MiB is deleted outright, not truncated. Any failure is ignored.
	 */
	private static void trimDriverLog() {
		try {
			File log = getDriverLogFile();
			if (log.exists() && log.length() > DRIVER_LOG_MAX_BYTES) {
				Files.delete(log.toPath());
			}
		} catch (Exception ignored) {
			// the cap is an aid, it never blocks the start
		}
	}

	public static boolean isActive() {
		return file != null;
	}

	/**
	 * Opens the trace for one channel start-up, when it is requested through the property or
	 * the environment.
	 */
	public static synchronized void open(String applicationPath) {
		open(applicationPath, false);
	}

	/**
	 * @param demandeParLeScript true when the script asked for the trace: it is then written
	 *        whatever the property and the environment say.
	 */
	public static synchronized void open(String applicationPath, boolean demandeParLeScript) {
		if (!demandee() && !demandeParLeScript) {
			// Resetting to null matters because it silences a trace left open by an earlier
			// start-up, so every later call does nothing.
			file = null;

			return;
		}

		// The file is set first because write does nothing while it is null. started is set before
		// the first step so timings count from the opening.
		file = getFile();
		started = System.currentTimeMillis();
		trimDriverLog();

		// The file is only ever appended to, so a blank line separates this start-up from the
		// previous one.
		write("");
		write("========================================================================");
		write("demarrage d'un canal electron -> " + applicationPath);
		write("========================================================================");
		step("poste          -> " + System.getProperty("os.name") + " " + System.getProperty("os.version")
				+ " (" + System.getProperty("os.arch") + ")");
		step("java           -> " + System.getProperty("java.version") + " ["
				+ System.getProperty("java.home") + "]");
		step("utilisateur    -> " + System.getProperty("user.name"));

		// addresses localhost resolves to
		try {
			StringBuilder adresses = new StringBuilder();
			// Every address is listed, so a name that resolves to several loopback addresses shows
			// them all.
			for (InetAddress adresse : InetAddress.getAllByName("localhost")) {
				if (adresses.length() > 0) {
					adresses.append(", ");
				}
				adresses.append(adresse.getHostAddress());
			}
			step("localhost      -> " + adresses);
		} catch (Exception e) {
			step("localhost      -> IRRESOLU : " + e);
		}

		try {
			InetAddress locale = InetAddress.getLocalHost();
			step("machine        -> " + locale.getHostName() + " (" + locale.getHostAddress() + ")");
		} catch (Exception e) {
			step("machine        -> inconnue : " + e);
		}

		// proxy settings of the JVM, when set
		for (String proxy : new String[] { "http.proxyHost", "https.proxyHost", "http.nonProxyHosts" }) {
			String valeur = System.getProperty(proxy);
			if (valeur != null) {
				step("propriete      -> " + proxy + "=" + valeur);
			}
		}
	}

	/** One step, with its ms timing since the opening of the trace. */
	public static synchronized void step(String message) {
		if (file == null) {
			return;
		}
		write(LocalDateTime.now().format(HOUR) + "  [+" + (System.currentTimeMillis() - started) + " ms]  " + message);
	}

	/**
	 * Logs a failure, with the stack trace of the error and up to five of its causes. Re-throwing
	 * is left to the caller.
	 */
	public static synchronized void failure(String message, Throwable error) {
		if (file == null) {
			return;
		}
		step("ECHEC          -> " + message);

		if (error != null) {
			java.io.StringWriter pile = new java.io.StringWriter();
			error.printStackTrace(new java.io.PrintWriter(pile));
			write(pile.toString());

			Throwable cause = error.getCause();
			int profondeur = 0;
			// The depth is tested before it is incremented, so at most five causes are written.
			// This also ends the loop on a cyclic cause chain.
			while (cause != null && profondeur++ < 5) {
				write("cause -> " + cause);
				cause = cause.getCause();
			}
		}
	}

	/**
	 * End of the start-up; the trace stays open until {@link #close(String)}.
	 */
	public static synchronized void started(String conclusion) {
		if (file == null) {
			return;
		}
		step("fin du demarrage -> " + conclusion);
		write("journal du pilote -> " + getDriverLogFile().getAbsolutePath());
		write("------------------------------------------------------------------------");
	}

	/**
	 * Writes the conclusion and the state of the driver log, then closes the trace.
	 */
	public static synchronized void close(String conclusion) {
		if (file == null) {
			return;
		}
		step("fin            -> " + conclusion);
		// driver log path, with its size when it exists
		write("journal du pilote -> " + getDriverLogFile().getAbsolutePath()
				+ (getDriverLogFile().exists() ? " (" + getDriverLogFile().length() + " octets)" : " (absent)"));

		// After this, every call does nothing until the next open.
		file = null;
	}

	/** Best effort: a trace which fails is only missing lines, never an error. */
	private static void write(String ligne) {
		if (file == null) {
			return;
		}
		try {
			// Each line opens, appends to and closes the file; CREATE makes the file on the first
			// line.
			Files.writeString(file, ligne + System.lineSeparator(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception ignored) {
			// the trace must never be the reason why a start-up fails
		}
	}
}
