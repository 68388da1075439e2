package com.ats.tools;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

public class Utils {

	public static int string2Int(String value, int defaultValue) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static List<Path> listFilesWithExtension(Path folder, String extension) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String[] getJavaVersion() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void deleteRecursive(File file) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}

	public static File downloadFile(URI uri) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String getFileVersion(String path) {
		throw new UnsupportedOperationException("not written yet");
	}
}
