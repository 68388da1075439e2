package com.ats.driver.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Anthropic provider: the Messages API ({@code POST <apiUrl>/v1/messages}). Its content blocks are the
 * form in which {@link AiAgentLoop} keeps a conversation, so the agent turns go out as they are.
 */
public class AnthropicProvider extends AbstractAiProvider {

	private static final String DEFAULT_URL = "https://api.anthropic.com";

	/**
	 * Sent as the anthropic-version header on every request, which the Messages API requires.
	 */
	private static final String API_VERSION = "2023-06-01";

	/** Output ceiling of one answer. */
	private static final int MAX_TOKENS = 8192;

	/**
	 * Only a null url falls back to DEFAULT_URL; an empty string is kept as given.
	 */
	public AnthropicProvider(String label, String model, String apiKey, String apiUrl, int maxIterations, String lang) {
		super("anthropic", label, model, apiKey, apiUrl != null ? apiUrl : DEFAULT_URL, maxIterations, lang);
	}

	@Override
	public boolean supportsVision() {
		return true;
	}

	@Override
	public boolean supportsToolsWithImages() {
		return true;
	}

	@Override
	public AiRequestResult sendRequest(String prompt, String screenshotBase64, String domContent, String consoleLogs,
			String networkHar, String pageUrl) throws AiProviderException {
		final JsonArray content = new JsonArray();
		// Only element 0 of the array built by buildInitialContent is kept, as the picture block,
		// and it goes before the text. The text block is built here from the full context.
		if (screenshotBase64 != null && !screenshotBase64.isEmpty()) {
			content.add(JsonParser.parseString(AiAgentLoop.buildInitialContent("", screenshotBase64)).getAsJsonArray().get(0));
		}
		final JsonObject text = new JsonObject();
		text.addProperty("type", "text");
		text.addProperty("text", buildContextText(prompt, domContent, consoleLogs, networkHar, pageUrl));
		content.add(text);
		final JsonObject user = new JsonObject();
		user.addProperty("role", "user");
		user.add("content", content);
		final JsonArray messages = new JsonArray();
		messages.add(user);

		// With no system prompt and no tools the body leaves out both keys. One-shot requests get
		// 120 seconds.
		final JsonObject answer = post(body(null, messages, null), Duration.ofSeconds(120));
		return new AiRequestResult(joinedText(answer), usageOf(answer));
	}

	@Override
	public AiAgentResponse sendWithTools(String systemPrompt, String messagesJson, List<AiToolDefinition> tools)
			throws AiProviderException {
		final JsonArray messages;
		final JsonArray toolsArray = new JsonArray();
		// A messagesJson that is not a JSON array, or a tool schema that does not parse, fails
		// here before anything is sent.
		try {
			messages = JsonParser.parseString(messagesJson).getAsJsonArray();
			if (tools != null) {
				for (AiToolDefinition tool : tools) {
					final JsonObject t = new JsonObject();
					t.addProperty("name", tool.name());
					t.addProperty("description", tool.description());
					t.add("input_schema", JsonParser.parseString(tool.inputSchemaJson()));
					toolsArray.add(t);
				}
			}
		} catch (RuntimeException e) {
			throw new AiProviderException(name + " agent request failed: " + e.getMessage(), e);
		}

		// Agent turns get 300 seconds against the 120 of a one-shot request.
		final JsonObject answer = post(body(systemPrompt, messages, toolsArray), Duration.ofSeconds(300));
		final List<AiToolCall> calls = new ArrayList<>();
		// With no content array the reply has no calls and no text, and "[]" goes back as the raw
		// turn.
		final JsonArray blocks = answer.get("content") instanceof JsonArray a ? a : new JsonArray();
		for (JsonElement block : blocks) {
			if (block instanceof JsonObject b && "tool_use".equals(string(b, "type"))) {
				final JsonElement input = b.get("input");
				// A tool_use block without input is passed on as the empty object "{}".
				calls.add(new AiToolCall(string(b, "id"), string(b, "name"), input == null ? "{}" : input.toString()));
			}
		}
		final String text = joinedText(answer);
		// The turn is over unless stop_reason is exactly "tool_use", so a missing stop_reason also
		// ends it. Empty text becomes null, and the raw blocks go back as they came so the next
		// turn can replay them.
		return new AiAgentResponse(text.isEmpty() ? null : text, calls,
				!"tool_use".equals(string(answer, "stop_reason")), blocks.toString(), usageOf(answer));
	}

	private JsonObject body(String systemPrompt, JsonArray messages, JsonArray tools) throws AiProviderException {
		final JsonObject body = new JsonObject();
		body.addProperty("model", effectiveModel());
		body.addProperty("max_tokens", MAX_TOKENS);
		if (systemPrompt != null && !systemPrompt.isEmpty()) {
			body.addProperty("system", systemPrompt);
		}
		if (tools != null && !tools.isEmpty()) {
			body.add("tools", tools);
		}
		body.add("messages", messages);
		return body;
	}

	private JsonObject post(JsonObject body, Duration timeout) throws AiProviderException {
		final String key = bearerToken();
		if (key == null || key.isEmpty()) {
			throw new AiProviderException("Anthropic API key not configured");
		}
		final HttpRequest request = decorate(HttpRequest.newBuilder()
				.uri(URI.create(apiUrl + "/v1/messages"))
				.header("Content-Type", "application/json")
				.header("x-api-key", key)
				.header("anthropic-version", API_VERSION)
				.header("User-Agent", USER_AGENT)
				.timeout(timeout)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()))).build();
		final String answer = sendWithRetry(request, "Anthropic").body();
		try {
			// A body that parses but is not a JSON object, such as an array, is reported as a
			// parse failure too.
			return JsonParser.parseString(answer).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new AiProviderException("Cannot parse Anthropic response: " + e.getMessage(), e);
		}
	}

	/** The text blocks of the answer, joined. */
	private static String joinedText(JsonObject answer) {
		final StringBuilder text = new StringBuilder();
		if (answer.get("content") instanceof JsonArray blocks) {
			for (JsonElement block : blocks) {
				// Blocks are joined with no separator, so "a" and "b" give "ab".
				if (block instanceof JsonObject b && "text".equals(string(b, "type")) && string(b, "text") != null) {
					text.append(string(b, "text"));
				}
			}
		}
		return text.toString();
	}

	/** Input counts both the fresh and the cached tokens: Anthropic reports them apart. */
	private static AiUsage usageOf(JsonObject answer) {
		if (!(answer.get("usage") instanceof JsonObject u)) {
			return AiUsage.ofUncountedCall();
		}
		// Example: input_tokens 100, cache_read_input_tokens 400 and cache_creation_input_tokens
		// 50 give an input of 550, of which 400 are cached.
		final long cached = count(u, "cache_read_input_tokens");
		return AiUsage.ofSingleCall(count(u, "input_tokens") + cached + count(u, "cache_creation_input_tokens"),
				cached, count(u, "output_tokens"));
	}

	private static String string(JsonObject o, String key) {
		final JsonElement e = o.get(key);
		// Numbers come back as their text, e.g. 42 as "42"; objects, arrays and JSON null give
		// null.
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}
}
