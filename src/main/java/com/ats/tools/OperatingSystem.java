package com.ats.tools;

import java.util.Locale;

/**
 * The operating system this JVM runs on, read from the {@code os.name} system property.
 */
public class OperatingSystem {

	private static String osName() {
		// Locale.ROOT keeps the lowercasing the same under any default locale; a missing property
		// gives an empty name, which counts as linux.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	public static boolean isMac() {
		return osName().startsWith("mac");
	}

	/**
	 * @return the name of the system family in download paths: {@code windows}, {@code macos} or {@code linux}
	 */
	public static String getOSName() {
		if (isWindows()) {
			return "windows";
		}
		// Any system that is neither Windows nor Mac, including an unknown one, is treated as
		// linux.
		return isMac() ? "macos" : "linux";
	}

	/**
	 * @return the extension of the archives downloaded for this system: {@code zip} on Windows, {@code tar.gz} elsewhere
	 */
	public static String getArchiveExtension() {
		return isWindows() ? "zip" : "tar.gz";
	}
}
