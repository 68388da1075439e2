package com.ats.tools;

public class OperatingSystem {

	public static boolean isWindows() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean isMac() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String getOSName() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String getArchiveExtension() {
		throw new UnsupportedOperationException("not written yet");
	}
}
