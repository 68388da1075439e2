package com.ats.executor.drivers.engines.webservices;

import com.ats.executor.ActionStatus;
import com.ats.generator.variables.ApiData;
import com.ats.script.ProjectToken;
import com.ats.script.actions.ActionApi;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the request of a web-service call and keeps its answer as a source, the envelope
 * <code>{"response":{"status":200,"headers":{…},"root":&lt;body parsed when JSON, else its text&gt;}}</code>.
 * Any HTTP status is an answer: the caller checks it; a request that can't be sent after the tries
 * fails the status.
 */
public abstract class ApiExecutor {

	/** A request that could not be built or sent. */
	public static final int REQUEST_ERROR = -16;

	protected final PrintStream log;
	private final OkHttpClient client;
	private final int maxTry;
	private String authorization;
	private ProjectToken token;
	private String source = "";

	protected ApiExecutor(PrintStream log, OkHttpClient client, int timeout, int maxTry) {
		this.log = log;
		// The timeout is in seconds and caps the whole call. The given client is left unchanged,
		// and a derived client is kept.
		this.client = client.newBuilder().callTimeout(timeout, TimeUnit.SECONDS).build();
		// At least one try is always made. For example, 0 or -3 both give 1.
		this.maxTry = Math.max(1, maxTry);
	}

	/** The request of the call: its URL, verb and body; the headers are added after. */
	protected abstract Request.Builder request(ActionApi api) throws IllegalArgumentException;

	public void setAuthentication(String scheme, String value) {
		// The scheme and value are joined by one space. For example, "Basic" and "YTpi" give
		// "Basic YTpi".
		this.authorization = scheme + " " + value;
	}

	public void setProjectToken(ProjectToken token) {
		this.token = token;
	}

	public void execute(ActionStatus status, ActionApi api) {
		final Request request;
		try {
			final Request.Builder builder = request(api);
			for (ApiData header : api.getHeaders()) {
				builder.addHeader(header.getName(), header.getValue().getCalculated());
			}
			// The request is built once here to see whether the declared headers already hold an
			// Authorization. A declared one is always kept, and nothing is added over it.
			final Request declared = builder.build();
			if (declared.header("Authorization") == null && (authorization != null || token != null)) {
				// A project token takes precedence over the scheme and value from
				// setAuthentication.
				builder.header("Authorization", token != null ? "Bearer " + token.getAccessToken() : authorization);
			}
			request = builder.build();
		} catch (IllegalArgumentException e) {
			status.setError(REQUEST_ERROR, "web service request -> " + e.getMessage());
			return;
		}

		IOException failure = null;
		// Only an IOException leads to another try. Any HTTP status, 500 included, is an answer
		// and ends the loop.
		for (int i = 0; i < maxTry; i++) {
			try (Response response = client.newCall(request).execute()) {
				// The source changes only when an answer arrives, so a failed call keeps the
				// previous answer.
				source = envelope(response);
				log.println(request.method() + " " + request.url() + " -> " + response.code());
				status.setNoError(String.valueOf(response.code()));
				return;
			} catch (IOException e) {
				failure = e;
			}
		}
		// The failure is never null here, because at least one try ran and every try that did not
		// return set it.
		status.setError(REQUEST_ERROR, request.method() + " " + request.url() + " failed after " + maxTry + " try(ies) -> "
				+ (failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()));
	}

	/** @return the source of the answer, "" when there is none */
	public String getSource() {
		return source;
	}

	private static String envelope(Response response) throws IOException {
		final JsonObject headers = new JsonObject();
		for (String name : response.headers().names()) {
			// Repeated headers are joined with ", ". For example, two Set-Cookie values "a=1" and
			// "b=2" give "a=1, b=2".
			headers.addProperty(name, String.join(", ", response.headers(name)));
		}
		// A missing body gives an empty text, which the envelope carries as "".
		final String text = response.body() == null ? "" : response.body().string();
		JsonElement root = new JsonPrimitive(text);
		final String trimmed = text.trim();
		// Only a body that starts with "{" or "[" is parsed. When parsing fails, "root" stays the
		// JSON string of the text.
		if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
			try {
				root = JsonParser.parseString(trimmed);
			} catch (RuntimeException e) {
				// not JSON after all: kept as text
			}
		}
		final JsonObject answer = new JsonObject();
		answer.addProperty("status", response.code());
		answer.add("headers", headers);
		answer.add("root", root);
		final JsonObject envelope = new JsonObject();
		envelope.add("response", answer);
		return envelope.toString();
	}
}
