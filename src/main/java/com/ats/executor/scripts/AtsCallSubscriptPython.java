/*
 * Runs the subscript in a child python3 process. A harness passed with -c gets the parameters as a
 * JSON array in its first argument, reads the subscript from standard input, runs it, then prints
 * a marker followed by the returned values as JSON. Output before the marker is logged as
 * comments. A nonzero exit fails the call with the last line of standard error.
 */
package com.ats.executor.scripts;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A Python subscript, run by the <code>python3</code> of this machine: <code>ats_parameter(index)</code>
 * reads its parameters, <code>ats_return(value or list)</code> gives its returned values and
 * <code>ats_comment(text)</code> writes a comment. An exception of the subscript fails the call.
 */
public class AtsCallSubscriptPython extends AtsCallSubscriptScript {

	private static final String PYTHON = "python3";
	/**
	 * Found with lastIndexOf, so an earlier print of this same text by the subscript ends up among
	 * the comments.
	 */
	private static final String RETURN_MARKER = "<ats-return>";

	/* @formatter:off */
	private static final String HARNESS = String.join("\n",
		"import json, sys",
		"_ats_parameters = json.loads(sys.argv[1])",
		"_ats_returned = []",
		"def ats_parameter(i):",
		"    return _ats_parameters[i] if i < len(_ats_parameters) else ''",
		"def ats_return(data):",
		"    _ats_returned[:] = [str(v) for v in (data if isinstance(data, (list, tuple)) else [data])]",
		"def ats_comment(text):",
		"    print(text, flush=True)",
		"ats_iteration, ats_iterations_count = 0, 1",
		"exec(compile(sys.stdin.read(), 'subscript', 'exec'))",
		"print('" + RETURN_MARKER + "' + json.dumps(_ats_returned))");
	/* @formatter:on */

	@Override
	public void testMain() {
		// Parameters sorted by index become a JSON array such as ["a","b"]; in the harness
		// ats_parameter(1) gives "b" and ats_parameter(5) gives ''.
		final ProcessBuilder builder = new ProcessBuilder(PYTHON, "-c", HARNESS, new Gson().toJson(getParameterValues()));
		if (getProjectFolder() != null) {
			// Lets the subscript import modules kept in the project folder.
			builder.environment().put("PYTHONPATH", getProjectFolder());
		}
		Process process = null;
		try {
			process = builder.start();
			final InputStream errorStream = process.getErrorStream();
			// Standard error is drained on another thread while standard output is read below, so
			// a child that fills one pipe does not block the other.
			final CompletableFuture<String> errorReader = CompletableFuture.supplyAsync(() -> {
				try {
					return new String(errorStream.readAllBytes(), StandardCharsets.UTF_8);
				} catch (IOException e) {
					return "";
				}
			});
			// Closing the stream ends standard input, which sys.stdin.read() in the harness waits
			// for before running the code.
			try (OutputStream in = process.getOutputStream()) {
				in.write(getScriptCode().getBytes(StandardCharsets.UTF_8));
			}
			final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			final String error = errorReader.join().trim();
			if (process.waitFor() != 0) {
				// For a Python exception the last traceback line, such as "ValueError: bad",
				// becomes the message.
				throw new IllegalStateException(error.isEmpty() ? "the python subscript failed" : error.substring(error.lastIndexOf('\n') + 1));
			}
			final int marker = out.lastIndexOf(RETURN_MARKER);
			// Each line printed before the marker, by ats_comment or a plain print, is logged as
			// one comment.
			out.substring(0, Math.max(0, marker)).lines().forEach(comment -> getLogger().sendInfo("python comment", comment));
			final List<String> values = new ArrayList<>();
			// ats_return has already turned every value into a string, and a single value into a
			// one-element list.
			JsonParser.parseString(out.substring(marker + RETURN_MARKER.length()).trim()).getAsJsonArray().forEach(v -> values.add(v.getAsString()));
			setReturnValues(values.toArray(new String[0]));
		} catch (IOException e) {
			throw new IllegalStateException("cannot run " + PYTHON + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("the python subscript was interrupted", e);
		} finally {
			if (process != null) {
				// Runs on every path, so a child left running after an error is killed.
				process.destroyForcibly();
			}
		}
	}
}
