package com.ats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The sample project of the tests, and its page served on 127.0.0.1.
 */
public final class SampleProject {

	private SampleProject() {
	}

	/** The sample project as the build copied it. */
	public static Path folder() {
		try {
			// The project is found through its properties file on the classpath. Paths.get only
			// accepts this URI while the test resources are a folder on disk, not inside a jar.
			return Paths.get(SampleProject.class.getResource("/sample/.atsProjectProperties").toURI()).getParent();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of the sample project in a new temporary folder, for the tests that write into it. */
	public static Path copy() throws IOException {
		final Path from = folder();
		final Path to = Files.createTempDirectory("ats-sample-");
		// Files.walk gives each directory before its contents, so target folders exist before
		// their files are copied in.
		try (Stream<Path> files = Files.walk(from)) {
			files.forEach(p -> {
				try {
					// The relative path goes through a string so that it resolves against the
					// target folder. Copying a directory only creates it and never copies its
					// contents.
					Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					// Failures on directories, such as the existing temporary root, are ignored. A
					// failure on a file escapes forEach as an unchecked exception.
					if (!Files.isDirectory(p)) {
						throw new UncheckedIOException(e);
					}
				}
			});
		}
		return to;
	}

	/** Serves the page of the sample project and its JSON file; its address is "http://127.0.0.1:" + port + "/". */
	public static HttpServer serve() throws IOException {
		final Path site = folder().resolve("src/assets/site");
		// Port 0 lets the system pick a free port, which url() then reads back.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Any path ending in .json is served by name from the site folder. Every other path
			// gets index.html.
			final String name = exchange.getRequestURI().getPath().endsWith(".json") ? exchange.getRequestURI().getPath().substring(1) : "index.html";
			final Path file = site.resolve(name);
			if (!Files.isRegularFile(file)) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			final byte[] page = Files.readAllBytes(file);
			exchange.getResponseHeaders().add("Content-Type", name.endsWith(".json") ? "application/json" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
