package com.ats.driver.ai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The stand-in LLM server of stubs/llm, started with python3 on a free port of 127.0.0.1.
 */
public final class LlmStub implements AutoCloseable {

	private final Process process;
	private final int port;

	public LlmStub() throws IOException {
		Path root = Path.of("").toAbsolutePath();
		while (!Files.exists(root.resolve("stubs/llm/llm_server.py"))) {
			root = root.getParent();
		}
		process = new ProcessBuilder("python3", root.resolve("stubs/llm/llm_server.py").toString(), "0")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Blocks until the stub prints its first line. A null line means the process ended without
		// printing anything.
		final String first = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
		if (first == null) {
			process.destroyForcibly();
			throw new IOException("the LLM stand-in did not start");
		}
		// The port is the text after the last colon, so a line ending in ":40123" gives 40123.
		port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1).trim());
	}

	/** "http://127.0.0.1:port" */
	public String url() {
		return "http://127.0.0.1:" + port;
	}

	@Override
	public void close() {
		process.destroy();
	}
}
