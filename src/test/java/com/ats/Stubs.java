package com.ats;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-ins of <code>stubs/</code> started by the tests, and runs of the start of a suite in a
 * process of its own (for its system properties).
 */
public final class Stubs {

	private Stubs() {
	}

	/** A stand-in of stubs/ started on a free port; its output is kept in {@link Stub#log()}. */
	public record Stub(Process process, int port, StringBuffer log) implements AutoCloseable {

		@Override
		public void close() {
			process.destroy();
		}
	}

	public static Stub start(String script, String... args) throws IOException {
		final int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The script is resolved against the working directory, and python3 has to be on the PATH.
		final List<String> command = new ArrayList<>(List.of("python3", Path.of("stubs", script).toAbsolutePath().toString(), String.valueOf(port)));
		command.addAll(List.of(args));
		// Errors are merged into the output, so that one reader drains both streams.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final StringBuffer log = new StringBuffer();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// the first line tells the stand-in listens
		log.append(out.readLine()).append('\n');
		final Thread reader = new Thread(() -> out.lines().forEach(l -> log.append(l).append('\n')));
		reader.setDaemon(true);
		reader.start();
		return new Stub(process, port, log);
	}

	/** Runs <code>com.ats.generator.ATS project suite</code> in a new JVM with these options; returns its exit code. */
	public static int runSuite(Path project, String suite, String... jvmOptions) throws IOException, InterruptedException {
		final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		// The options come before the class name, so the new JVM takes them as its own options,
		// such as -D properties.
		command.addAll(List.of(jvmOptions));
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), "com.ats.generator.ATS", project.toString(), suite));
		// The output goes to run.log in the project folder. waitFor has no timeout.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(project.toFile(), "run.log")).start();
		return process.waitFor();
	}
}
