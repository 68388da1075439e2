package com.ats.crypto;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

public class Passwords {

	public Passwords(Path assetsFolder) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean usesDefaultKey() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean isValidKey(String key) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String currentKey() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String keyOrDefault(String key) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static int rekey(Path assetsFolder, String fromKey, String toKey) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isReadable() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Collection<String> values() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getPassword(String name) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void savePassword(String name, String value) {
		throw new UnsupportedOperationException("not written yet");
	}
}
