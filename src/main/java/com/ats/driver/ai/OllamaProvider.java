/*
 * Sends prompts to an Ollama-style HTTP server and turns its JSON replies into the shared result
 * types. Plain and image prompts use hand-built JSON posted to /api/generate, and the answer is
 * read from the "response" field. Agent requests are built with Gson and posted to /api/chat: the
 * content-block conversation is first converted into chat messages, and the reply is converted
 * back into content blocks. When the model replies in prose instead of tool_calls, keyword and
 * one-line command matching may turn the text into a tool call. Every request reads the inherited
 * model, numCtx, keepAlive, apiUrl and key settings.
 */
package com.ats.driver.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ollama AI provider. Uses {@code /api/generate} for plain and image prompts and
 * {@code /api/chat} for tool-calling agent requests.
 */
public class OllamaProvider extends AbstractAiProvider {

    /**
     * Replaces the configured URL only when it is null; an empty string is passed through
     * unchanged.
     */
    private static final String DEFAULT_URL = "http://localhost:11434";

    /**
     * Fixes the provider name to "ollama", so supportsVision reports false for providers made
     * through this constructor.
     */
    public OllamaProvider(String label, String model, String apiKey, String apiUrl,
                          int maxIterations, String lang, int numCtx, String keepAlive) {
        this("ollama", label, model, apiKey, apiUrl, maxIterations, lang, numCtx, keepAlive);
    }

    /**
     * Variant that supplies its own provider name while sharing this class's wire protocol.
     */
    public OllamaProvider(String name, String label, String model, String apiKey, String apiUrl,
                          int maxIterations, String lang, int numCtx, String keepAlive) {
        // A null apiUrl falls back to DEFAULT_URL, and every endpoint below is built by appending
        // its path to the resulting value.
        super(name, label, model, apiKey,
              (apiUrl != null ? apiUrl : DEFAULT_URL),
              maxIterations, lang, numCtx, keepAlive);
    }

    /**
     * sendImages checks this to choose between its own image upload and the base class behaviour.
     * sendRequest does not check it and attaches a screenshot whenever one is given.
     */
    @Override
    public boolean supportsVision() {
        // Only the agillama variant accepts images.
        return "agillama".equals(name);
    }

    @Override
    public int getMaxContextTokens() {
        // A zero or negative numCtx means no size is configured, so 32,000 is reported; with
        // numCtx = 8192 the result is 8192.
        return numCtx > 0 ? numCtx : 32_000;
    }

    /**
     * Merges the prompt with the DOM, console, network and URL context through buildContextText,
     * and sends everything as one non-streaming /api/generate call with a 120-second timeout.
     */
    @Override
    public AiRequestResult sendRequest(String prompt, String screenshotBase64,
                                            String domContent, String consoleLogs,
                                            String networkHar, String pageUrl) throws AiProviderException {
        try {
            StringBuilder body = new StringBuilder();
            // escapeJson must return a complete quoted JSON literal, because no quotes are added
            // around its result here.
            body.append("{\"model\":").append(escapeJson(model));
            body.append(",\"prompt\":").append(escapeJson(buildContextText(prompt, domContent, consoleLogs, networkHar, pageUrl)));
            body.append(",\"stream\":false");
            // The options object is sent only for a positive numCtx, which leaves the server's own
            // context size in effect otherwise.
            if (numCtx > 0) {
                body.append(",\"options\":{\"num_ctx\":").append(numCtx).append("}");
            }
            // keep_alive is omitted when null. Any non-null value, including an empty one, is sent
            // as a string.
            if (keepAlive != null) {
                body.append(",\"keep_alive\":").append(escapeJson(keepAlive));
            }
            // The base64 text is inserted without escaping. This relies on base64 characters
            // (letters, digits, '+', '/', '=') needing no JSON escapes.
            if (screenshotBase64 != null && !screenshotBase64.isEmpty()) {
                body.append(",\"images\":[\"").append(screenshotBase64).append("\"]");
            }
            body.append("}");

            // The Authorization header is only attached when a key is configured.
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/api/generate"))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", USER_AGENT)
                    .timeout(Duration.ofSeconds(120))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            if (hasKey()) rb.header("Authorization", "Bearer " + bearerToken());

            // The label is always "Ollama" here, whereas sendWithTools passes the provider name.
            HttpResponse<String> response = sendWithRetry(decorate(rb).build(), "Ollama");
            // Token usage comes from the server's prompt_eval_count and eval_count fields of the
            // same body the text is read from.
            return new AiRequestResult(
                    extractOllamaText(response.body()),
                    extractUsage(response.body(), null, "prompt_eval_count", "eval_count"));

        } catch (AiProviderException e) {
            // Rethrown as is so provider errors from sendWithRetry or text extraction are not
            // wrapped a second time.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a malformed URI or an interrupted send, is wrapped with
            // its message.
            throw new AiProviderException("Ollama request failed: " + e.getMessage(), e);
        }
    }

    /**
     * Uploads several JPEGs with one prompt in a single /api/generate call. Here the prompt is
     * sent without buildContextText, and the longer 300-second timeout allows for image
     * processing.
     */
    @Override
    public AiRequestResult sendImages(String prompt, List<byte[]> jpegs) throws AiProviderException {
        // Models without vision support use the base class behaviour.
        if (!supportsVision()) {
            return super.sendImages(prompt, jpegs);
        }
        // Ollama's /api/generate takes a top-level "images" array of base64 strings.
        StringBuilder images = new StringBuilder();
        // Builds a comma-separated list of quoted base64 strings; two images give "AAA","BBB", and
        // an empty list gives an empty images array. A null list fails here, before the try block,
        // so it is not wrapped.
        for (byte[] jpeg : jpegs) {
            if (images.length() > 0) images.append(',');
            images.append('"').append(Base64.getEncoder().encodeToString(jpeg)).append('"');
        }

        try {
            StringBuilder body = new StringBuilder();
            body.append("{\"model\":").append(escapeJson(model));
            body.append(",\"prompt\":").append(escapeJson(prompt));
            body.append(",\"stream\":false");
            if (numCtx > 0) {
                body.append(",\"options\":{\"num_ctx\":").append(numCtx).append("}");
            }
            if (keepAlive != null) {
                body.append(",\"keep_alive\":").append(escapeJson(keepAlive));
            }
            // The images array also closes the body, so it must stay the last field appended.
            body.append(",\"images\":[").append(images).append("]}");

            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/api/generate"))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", USER_AGENT)
                    .timeout(Duration.ofSeconds(300))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            if (hasKey()) rb.header("Authorization", "Bearer " + bearerToken());

            HttpResponse<String> response = sendWithRetry(decorate(rb).build(), "Ollama");
            return new AiRequestResult(
                    extractOllamaText(response.body()),
                    extractUsage(response.body(), null, "prompt_eval_count", "eval_count"));

        } catch (AiProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new AiProviderException("Ollama request failed: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the /api/chat body with Gson, so values are escaped by the library rather than by
     * escapeJson. Each tool is sent as a "function" entry and the Anthropic-style conversation is
     * converted first.
     */
    @Override
    public AiAgentResponse sendWithTools(String systemPrompt, String conversationJson, List<AiToolDefinition> tools) throws AiProviderException {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("model", model);
            body.addProperty("stream", false);
            if (numCtx > 0) {
                JsonObject options = new JsonObject();
                options.addProperty("num_ctx", numCtx);
                body.add("options", options);
            }
            if (keepAlive != null) {
                body.addProperty("keep_alive", keepAlive);
            }

            // A null or empty tool list leaves out the "tools" key entirely, and the request is
            // then sent as a plain chat.
            if (tools != null && !tools.isEmpty()) {
                JsonArray toolsArray = new JsonArray();
                for (AiToolDefinition tool : tools) {
                    JsonObject toolObj = new JsonObject();
                    toolObj.addProperty("type", "function");
                    JsonObject fn = new JsonObject();
                    fn.addProperty("name", tool.name());
                    fn.addProperty("description", tool.description());
                    // The schema is parsed so it is embedded as a JSON object, not as a quoted
                    // string. Invalid schema JSON throws and ends up wrapped below.
                    fn.add("parameters", JsonParser.parseString(tool.inputSchemaJson()));
                    toolObj.add("function", fn);
                    toolsArray.add(toolObj);
                }
                body.add("tools", toolsArray);
            }

            // conversationJson must be a JSON array of role/content messages; any other shape
            // throws here.
            JsonArray anthropicMessages = JsonParser.parseString(conversationJson).getAsJsonArray();
            body.add("messages", convertMessages(anthropicMessages, systemPrompt));

            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/api/chat"))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", USER_AGENT)
                    .timeout(Duration.ofSeconds(300))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            if (hasKey()) rb.header("Authorization", "Bearer " + bearerToken());

            // The provider name labels retries and errors, so variants report under their own
            // name.
            HttpResponse<String> response = sendWithRetry(decorate(rb).build(), name);
            return parseAgentResponse(response.body(),
                    extractUsage(response.body(), null, "prompt_eval_count", "eval_count"));

        } catch (AiProviderException e) {
            throw e;
        } catch (Exception e) {
            // The message names the exception class and its top stack frame. A bare
            // NullPointerException gives, for example, "ollama agent request failed
            // (NullPointerException at Some.method:42): <no message>".
            String msg = e.getMessage();
            StackTraceElement[] st = e.getStackTrace();
            String frame = (st != null && st.length > 0)
                    ? st[0].getClassName() + "." + st[0].getMethodName() + ":" + st[0].getLineNumber()
                    : "no-frame";
            throw new AiProviderException(name + " agent request failed (" + e.getClass().getSimpleName()
                    + " at " + frame + "): " + (msg != null ? msg : "<no message>"), e);
        }
    }

    /**
     * Converts Anthropic content-block messages into Ollama chat messages. A non-empty system
     * prompt goes first, and output order follows input order.
     */
    private JsonArray convertMessages(JsonArray anthropicMessages, String systemPrompt) {
        JsonArray out = new JsonArray();
        if (systemPrompt != null && !systemPrompt.isEmpty()) {
            JsonObject sysMsg = new JsonObject();
            sysMsg.addProperty("role", "system");
            sysMsg.addProperty("content", systemPrompt);
            out.add(sysMsg);
        }
        // Only "user" and "assistant" roles are converted; messages with any other role are
        // dropped.
        for (JsonElement msgEl : anthropicMessages) {
            JsonObject msg = msgEl.getAsJsonObject();
            String role = msg.get("role").getAsString();
            JsonElement content = msg.get("content");
            // Messages whose content is a plain string rather than a block array are skipped;
            // {"role":"user","content":"hi"} produces nothing.
            if (!content.isJsonArray()) continue;
            JsonArray blocks = content.getAsJsonArray();

            if ("user".equals(role)) {
                // The first block alone decides whether the whole message is treated as tool
                // results.
                boolean isToolResult = !blocks.isEmpty()
                        && blocks.get(0).isJsonObject()
                        && blocks.get(0).getAsJsonObject().has("type")
                        && "tool_result".equals(blocks.get(0).getAsJsonObject().get("type").getAsString());
                if (isToolResult) {
                    // Each tool_result block becomes its own "tool" message, so one user message
                    // can expand into several entries.
                    for (JsonElement trEl : blocks) {
                        JsonObject tr = trEl.getAsJsonObject();
                        // Non-tool_result blocks mixed into a tool-result message are dropped.
                        if (!"tool_result".equals(tr.get("type").getAsString())) continue;
                        JsonObject toolMsg = new JsonObject();
                        toolMsg.addProperty("role", "tool");
                        if (tr.has("tool_use_id")) {
                            toolMsg.addProperty("tool_call_id", tr.get("tool_use_id").getAsString());
                        }
                        toolMsg.addProperty("content", tr.get("content").getAsString());
                        out.add(toolMsg);
                    }
                } else {
                    JsonObject userMsg = new JsonObject();
                    userMsg.addProperty("role", "user");
                    StringBuilder text = new StringBuilder();
                    JsonArray images = new JsonArray();
                    // Text blocks are concatenated with no separator ("Look" + "here" gives
                    // "Lookhere"). Image blocks contribute their source.data base64, and other
                    // block types are ignored.
                    for (JsonElement b : blocks) {
                        JsonObject bo = b.getAsJsonObject();
                        String t = bo.get("type").getAsString();
                        if ("text".equals(t)) {
                            text.append(bo.get("text").getAsString());
                        } else if ("image".equals(t)
                                && bo.has("source") && bo.get("source").isJsonObject()) {
                            JsonObject src = bo.getAsJsonObject("source");
                            if (src.has("data")) {
                                images.add(src.get("data").getAsString());
                            }
                        }
                    }
                    userMsg.addProperty("content", text.toString());
                    // The images key is added only when at least one image block carried data.
                    if (!images.isEmpty()) userMsg.add("images", images);
                    out.add(userMsg);
                }
            } else if ("assistant".equals(role)) {
                // Text blocks are joined into content and tool_use blocks become tool_calls, with
                // arguments kept as the original JSON input object.
                JsonObject assistMsg = new JsonObject();
                assistMsg.addProperty("role", "assistant");
                StringBuilder textParts = new StringBuilder();
                JsonArray toolCalls = new JsonArray();
                for (JsonElement b : blocks) {
                    JsonObject bo = b.getAsJsonObject();
                    String t = bo.get("type").getAsString();
                    if ("text".equals(t)) {
                        textParts.append(bo.get("text").getAsString());
                    } else if ("tool_use".equals(t)) {
                        JsonObject tc = new JsonObject();
                        if (bo.has("id")) tc.addProperty("id", bo.get("id").getAsString());
                        JsonObject fn = new JsonObject();
                        fn.addProperty("name", bo.get("name").getAsString());
                        fn.add("arguments", bo.get("input"));
                        tc.add("function", fn);
                        toolCalls.add(tc);
                    }
                }
                // An assistant turn with only tool calls still gets an empty-string content.
                assistMsg.addProperty("content", textParts.toString());
                if (!toolCalls.isEmpty()) assistMsg.add("tool_calls", toolCalls);
                out.add(assistMsg);
            }
        }
        return out;
    }

    /**
     * Converts a /api/chat reply into an AiAgentResponse, rebuilding Anthropic-style content with
     * a text block followed by one tool_use block per call.
     */
    private AiAgentResponse parseAgentResponse(String jsonResponse, AiUsage usage) throws AiProviderException {
        try {
            JsonObject resp = JsonParser.parseString(jsonResponse).getAsJsonObject();
            // A reply with no message yields no text and no tool calls, so the turn ends.
            JsonObject message = resp.has("message") ? resp.getAsJsonObject("message") : new JsonObject();

            String text = message.has("content") && !message.get("content").isJsonNull()
                    ? message.get("content").getAsString() : null;
            // Empty content is treated as absent, so it neither produces a text block nor triggers
            // the prose fallback.
            if (text != null && text.isEmpty()) text = null;

            List<AiToolCall> toolCalls = new ArrayList<>();
            if (message.has("tool_calls") && message.get("tool_calls").isJsonArray()) {
                int idx = 0;
                for (JsonElement tcEl : message.getAsJsonArray("tool_calls")) {
                    if (!tcEl.isJsonObject()) {
                        continue;
                    }
                    JsonObject tc = tcEl.getAsJsonObject();
                    // Calls without an id get one built from nanoTime and their position, e.g.
                    // "ollama_call_123456_2" for the third entry.
                    String id = tc.has("id") && !tc.get("id").isJsonNull()
                            ? tc.get("id").getAsString() : "ollama_call_" + System.nanoTime() + "_" + idx;
                    if (tc.has("function") && tc.get("function").isJsonObject()) {
                        JsonObject fn = tc.getAsJsonObject("function");
                        JsonElement nameEl = fn.get("name");
                        // Calls with a missing, non-primitive or empty name are skipped, but idx
                        // still advances so generated ids keep matching array positions.
                        if (nameEl == null || nameEl.isJsonNull() || !nameEl.isJsonPrimitive()) {
                            idx++;
                            continue;
                        }
                        String fnName = nameEl.getAsString();
                        if (fnName.isEmpty()) {
                            idx++;
                            continue;
                        }
                        JsonElement argsEl = fn.get("arguments");
                        String args;
                        // Arguments become JSON text: null gives "{}", a string is taken as
                        // already-serialized JSON, and an object such as {"selector":"#a"} is
                        // serialized to its JSON text.
                        if (argsEl == null || argsEl.isJsonNull()) {
                            args = "{}";
                        } else if (argsEl.isJsonPrimitive()) {
                            args = argsEl.getAsString();
                        } else {
                            args = argsEl.toString();
                        }
                        toolCalls.add(new AiToolCall(id, fnName, args));
                    }
                    idx++;
                }
            }

            // Prose is turned into a tool call only when the model made no real calls. The text is
            // then cleared so it does not also appear as a text block.
            if (toolCalls.isEmpty() && text != null) {
                AiToolCall synth = synthesizeToolCallFromAtsText(text);
                if (synth != null) {
                    toolCalls.add(synth);
                    text = null;
                }
            }

            JsonArray anthropicContent = new JsonArray();
            if (text != null) {
                JsonObject tb = new JsonObject();
                tb.addProperty("type", "text");
                tb.addProperty("text", text);
                anthropicContent.add(tb);
            }
            for (AiToolCall tc : toolCalls) {
                JsonObject tu = new JsonObject();
                tu.addProperty("type", "tool_use");
                tu.addProperty("id", tc.id());
                tu.addProperty("name", tc.name());
                tu.add("input", JsonParser.parseString(tc.inputJson()));
                anthropicContent.add(tu);
            }

            // The turn ends exactly when there are no tool calls, so any call, including a
            // synthesized one, keeps the agent loop going.
            boolean endTurn = toolCalls.isEmpty();
            return new AiAgentResponse(text, toolCalls, endTurn, anthropicContent.toString(), usage);

        } catch (Exception e) {
            throw new AiProviderException("Cannot parse " + name + " agent response: " + e.getMessage(), e);
        }
    }

    /**
     * Finds the first literal "response": key, then the next quote after it, and decodes the
     * string from there with jsonString. A colon followed by whitespace would not match.
     */
    private String extractOllamaText(String jsonResponse) throws AiProviderException {
        int idx = jsonResponse.indexOf("\"response\":");
        if (idx < 0) {
            throw new AiProviderException("Cannot parse Ollama response: no response field");
        }
        int valueStart = jsonResponse.indexOf("\"", idx + "\"response\":".length());
        if (valueStart < 0) {
            throw new AiProviderException("Cannot parse Ollama response: malformed response value");
        }
        return jsonString(jsonResponse, valueStart);
    }

    // ── ATS DSL fallback (handles models that emit text instead of tool_calls) ──

    private static final java.util.Map<String, String[]> ATS_VERB_TO_TOOL =
            java.util.Map.of(
                    "find",              new String[]{"find",              "selector"},
                    "find-text",         new String[]{"find-text",         "text"},
                    "click",             new String[]{"click",             "selector"},
                    "screenshot",        new String[]{"screenshot",        null},
                    "source",            new String[]{"source",            null},
                    "diagnose-selector", new String[]{"diagnose-selector", "selector"},
                    "suggest-selector",  new String[]{"suggest-selector",  "css_selector"},
                    "console-logs",      new String[]{"console-logs",      null},
                    "network-list",      new String[]{"network-list",      null});

    /**
     * Matches one lowercase command line with an optional argument after "->". "click -> #submit"
     * gives verb "click" and rest "#submit", and "screenshot" gives no rest. In ATS_VERB_TO_TOOL,
     * each verb maps to a tool name and the argument key to fill, where null means no argument.
     */
    private static final Pattern ATS_LINE =
            Pattern.compile("^\\s*([a-z][a-z\\-]*)\\s*(?:->\\s*(.+?))?\\s*$");

    /**
     * Conclusion keywords anywhere in the text are checked before the command syntax, so they win
     * over a command on the first line.
     */
    private static AiToolCall synthesizeToolCallFromAtsText(String text) {
        if (text == null) return null;
        AiToolCall synth = synthesizeFromConclusionText(text);
        if (synth != null) return synth;

        // Only the first non-blank line is parsed, and any following lines are ignored.
        String firstLine = text.strip().split("\\r?\\n", 2)[0].strip();
        if (firstLine.isEmpty()) return null;
        Matcher m = ATS_LINE.matcher(firstLine);
        if (!m.matches()) return null;
        String verb = m.group(1);
        String rest = m.group(2);
        String[] mapping = ATS_VERB_TO_TOOL.get(verb);
        if (mapping == null) return null;
        String toolName = mapping[0];
        String argKey = mapping[1];
        String argsJson;
        if (argKey == null) {
            argsJson = "{}";
        } else {
            // A verb that needs an argument but has none yields no call; "find" alone returns
            // null.
            if (rest == null || rest.isEmpty()) return null;
            JsonObject obj = new JsonObject();
            obj.addProperty(argKey, rest);
            argsJson = obj.toString();
        }
        String id = "ats_synth_" + System.nanoTime();
        return new AiToolCall(id, toolName, argsJson);
    }

    /**
     * Lowercase substrings searched in the lowercased reply. "http 4" matches any text containing
     * it, such as "http 404" or "http 403".
     */
    private static final String[] PAGE_BROKEN_PATTERNS = {
            "http 500", "http 502", "http 503", "http 504", "http 4",
            "stacktrace", "internal server error",
            "service unavailable", "page is broken", "blank page",
            "login redirect", "session expired", "session has expired",
            "err_connection", "connection refused",
            "server error", "application error", "something went wrong"
    };

    /**
     * Checked only after every page-broken pattern has failed, so a reply matching both lists is
     * reported as a broken page.
     */
    private static final String[] NO_FIX_PATTERNS = {
            "no plausible target", "no plausible candidate",
            "no plausible match", "cannot find any matching",
            "cannot find a matching", "no matching element",
            "does not contain any", "does not contain a",
            "no element matching",
            "feature has been removed", "feature appears to have been removed",
            "appears to have been removed", "is no longer exposed",
            "no_fix", "no fix possible", "no fix applicable",
            "truly contains no", "i see no plausible"
    };

    /**
     * Scans the page-broken list first, then the no-fix list, and returns a terminal call whose
     * reason is the reply truncated to 300 characters.
     */
    private static AiToolCall synthesizeFromConclusionText(String text) {
        String lower = text.toLowerCase();
        for (String p : PAGE_BROKEN_PATTERNS) {
            if (lower.contains(p)) {
                return synthTerminal("report_page_broken", "reason", truncate(text, 300));
            }
        }
        for (String p : NO_FIX_PATTERNS) {
            if (lower.contains(p)) {
                return synthTerminal("no_fix", "reason", truncate(text, 300));
            }
        }
        return null;
    }

    /**
     * Wraps a single string argument as a JSON object, e.g. {"reason":"..."}, with an id built
     * from nanoTime.
     */
    private static AiToolCall synthTerminal(String toolName, String argKey, String argValue) {
        JsonObject obj = new JsonObject();
        obj.addProperty(argKey, argValue);
        String id = "ats_synth_" + System.nanoTime();
        return new AiToolCall(id, toolName, obj.toString());
    }

    /**
     * Collapses every whitespace run to one space before measuring. A 350-character reason becomes
     * its first 300 characters plus "...", 303 characters in total.
     */
    private static String truncate(String s, int max) {
        s = s.strip().replaceAll("\\s+", " ");
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }
}
