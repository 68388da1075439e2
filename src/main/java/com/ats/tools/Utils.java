package com.ats.tools;

import com.ats.driver.AtsProxyRouting;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public class Utils {

	/** Signature of the fixed part of a Windows version resource (VS_FIXEDFILEINFO). */
	private static final int FIXED_FILE_INFO_SIGNATURE = 0xFEEF04BD;

	/** The only structure version of VS_FIXEDFILEINFO. */
	private static final int FIXED_FILE_INFO_VERSION = 0x00010000;

	/**
	 * @param value        a number written in decimal, blanks around it allowed
	 * @param defaultValue the value returned when the text is null or not an int
	 * @return the number
	 */
	public static int string2Int(final String value, final int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// Trimming makes " 12 " give 12. A number beyond the int range also throws
			// NumberFormatException, so it gives the default too.
			return Integer.parseInt(value.trim());
		} catch (final NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @param folder    the folder to list, with its sub-folders (the overview names the scripts by their path)
	 * @param extension the extension without its dot, for example {@code xml}, compared ignoring case
	 * @return the files of the folder with that extension, sorted by path; none when the folder does not exist
	 */
	public static List<Path> listFilesWithExtension(final Path folder, final String extension) {
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		// Both the suffix and each file name are lower-cased with the root locale, so "A.XML"
		// matches "xml" whatever the default locale.
		final String suffix = "." + extension.toLowerCase(Locale.ROOT);
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(p -> Files.isRegularFile(p)
					&& p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(suffix))
					.sorted().toList();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the version and the vendor of the running Java, for the reports
	 */
	public static String[] getJavaVersion() {
		return new String[] {System.getProperty("java.version", ""), System.getProperty("java.vendor", "")};
	}

	/**
	 * Deletes a file, or a folder with everything in it. Nothing happens when it does not exist.
	 *
	 * @param file the file or folder
	 * @throws IOException when something cannot be deleted
	 */
	public static void deleteRecursive(final File file) throws IOException {
		final Path root = file.toPath();
		// Without following links, a link whose target is gone still counts as existing and is
		// deleted itself.
		if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		final List<Path> paths;
		try (Stream<Path> walk = Files.walk(root)) {
			// deepest first, so every folder is empty when its turn comes
			paths = walk.sorted(Comparator.reverseOrder()).toList();
		}
		for (final Path path : paths) {
			Files.delete(path);
		}
	}

	/**
	 * Downloads a file into a new temporary file, through the route {@link AtsProxyRouting} chooses.
	 *
	 * @param uri the address of the file
	 * @return the temporary file, null when the server has nothing at that address (404)
	 * @throws IOException when the file cannot be had, or the server answers another error
	 * @throws InterruptedException when interrupted while downloading
	 */
	public static File downloadFile(URI uri) throws IOException, InterruptedException {
		final Path file = Files.createTempFile("ats-download-", ".tmp");
		final HttpResponse<Path> response = AtsProxyRouting.send(HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(5)).GET().build(),
				HttpResponse.BodyHandlers.ofFile(file));
		// Any 2xx counts as success; a 204 gives an empty file.
		if (response.statusCode() / 100 == 2) {
			return file.toFile();
		}
		// The temporary file is removed on every other status, 404 included, so no empty download
		// is left behind.
		Files.deleteIfExists(file);
		if (response.statusCode() == 404) {
			return null;
		}
		throw new IOException(uri + " answered " + response.statusCode());
	}

	/**
	 * Reads the file version of a Windows executable or library from its version resource.
	 *
	 * @param path the file
	 * @return the version, as {@code major.minor.build.revision}; null when the file cannot be read or has no version resource
	 */
	public static String getFileVersion(final String path) {
		final byte[] content;
		try {
			content = Files.readAllBytes(Paths.get(path));
		} catch (final IOException e) {
			return null;
		}
		final ByteBuffer buffer = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
		// VS_FIXEDFILEINFO: signature, structure version, then the file version as two DWORDs
		// (major << 16 | minor, build << 16 | revision).
		for (int i = 0; i + 16 <= content.length; i++) {
			if (buffer.getInt(i) == FIXED_FILE_INFO_SIGNATURE && buffer.getInt(i + 4) == FIXED_FILE_INFO_VERSION) {
				final int high = buffer.getInt(i + 8);
				final int low = buffer.getInt(i + 12);
				return (high >>> 16) + "." + (high & 0xFFFF) + "." + (low >>> 16) + "." + (low & 0xFFFF);
			}
		}
		return null;
	}
}
