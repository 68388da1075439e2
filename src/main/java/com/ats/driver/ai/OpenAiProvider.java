/*
 * Sends the driver's AI requests as HTTP calls to OpenAI and to providers that use its wire
 * format, picking behaviour from the provider name given at construction (openai, gemini, mistral,
 * deepseek, openai_compatible and others, compared without case). Plain prompts, multi-image
 * prompts and tool-calling turns go to /chat/completions, except on native OpenAI, where
 * usesResponsesApi sends reasoning-class models to /responses. Each path builds a JSON or
 * multipart body, sends it through decorate and sendWithRetry, and maps the answer to
 * AiRequestResult, AiAgentResponse or AiImageResult. Tool turns arrive as an Anthropic-shaped
 * conversation and are translated on the way out and back, so the caller keeps one format. Image
 * edits use /images/edits or Gemini's native generateContent, and speech uses
 * /audio/transcriptions or, for Gemini, a chat turn with inline audio.
 */
package com.ats.driver.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * OpenAI GPT provider implementation.
 * Also serves the providers that speak the OpenAI format under another name.
 */
public class OpenAiProvider extends AbstractAiProvider {

    /**
     * Base URL used only by the convenience constructor when no apiUrl is given; request paths
     * such as /chat/completions are appended to it directly, so it carries no trailing slash.
     */
    private static final String DEFAULT_URL = "https://api.openai.com/v1";

    /**
     * Fixes the provider name to "openai", which makes isNativeOpenAi true and turns on the
     * Responses API routing and the OpenAI transcription path; a null apiUrl falls back to
     * DEFAULT_URL here and in no other constructor.
     */
    public OpenAiProvider(String label, String model, String apiKey, String apiUrl, int maxIterations, String lang) {
        this("openai", label, model, apiKey, (apiUrl != null ? apiUrl : DEFAULT_URL), maxIterations, lang);
    }

    /**
     * Construct with explicit provider name.
     */
    public OpenAiProvider(String name, String label, String model, String apiKey, String apiUrl, int maxIterations, String lang) {
        // The name passed here drives every family branch below: "gemini" selects the native image
        // path and chat transcription, "mistral" the Voxtral default and a 16384 ceiling, and
        // "openai" the Responses API routing.
        super(name, label, model, apiKey, apiUrl, maxIterations, lang);
    }

    /**
     * Reported for every model and family, whatever effectiveModel returns.
     */
    @Override
    public boolean supportsVision() {
        return true;
    }

    /**
     * Decides from the model string alone whether editImage may go ahead; editImage calls this
     * first and refuses when it is false.
     */
    @Override
    public boolean supportsImageGeneration() {
        // Locale.ROOT keeps the lower-casing independent of the JVM's default locale, so prefix
        // checks behave the same on every machine.
        String m = model == null ? "" : model.toLowerCase(java.util.Locale.ROOT);
        // OpenAI: POST /images/edits (gpt-image and its kin).
        // Gemini: generateContent through the native origin.
        if ("gemini".equalsIgnoreCase(name)) {
            // Under the Gemini name any model whose id contains "image" counts, for example
            // "gemini-2.5-flash-image"; "gemini-2.5-flash" does not.
            return m.contains("image");
        }
        // Both conditions must hold: "gpt-image-1" contains "image" and starts with "gpt-image",
        // so it passes, while "gpt-4o" fails the first test and is refused.
        return m.contains("image") && (m.startsWith("gpt-image")
                || m.startsWith("chatgpt-image")
                || m.contains("dall-e"));
    }

    /** Deadline for a picture request. */
    private static final java.time.Duration IMAGE_TIMEOUT = java.time.Duration.ofSeconds(240);

    /** Output ceiling for Responses API requests. */
    static final int RESPONSES_OUTPUT_LIMIT = 32768;

    /**
     * Checks capability, then the key, and only then touches the network, so a wrong model or a
     * missing key fails fast with a message naming the label and model.
     */
    @Override
    public AiImageResult editImage(byte[] image, String mediaType, String instructions) throws AiProviderException {
        if (!supportsImageGeneration()) {
            throw new AiProviderException(getLabel() + " (" + model + ") is not a model that draws pictures");
        }
        // bearerToken supplies the key for both families; Gemini sends it in x-goog-api-key
        // instead of an Authorization header.
        var key = bearerToken();
        if (key == null || key.isEmpty()) {
            throw new AiProviderException(getLabel() + ": API key not configured");
        }
        // The provider name, not the model, picks the wire format: a "gemini" provider uses
        // generateContent and any other name uses /images/edits.
        return "gemini".equalsIgnoreCase(name)
                ? editWithGemini(key, image, mediaType, instructions)
                : editWithOpenAi(key, image, mediaType, instructions);
    }

    // ── OpenAI: /images/edits (the screenshot rides along as the input image) ──

    private AiImageResult editWithOpenAi(String key, byte[] image, String mediaType, String instructions)
            throws AiProviderException {
        // Helper exceptions pass through as they are; anything else, such as an I/O error, an
        // interruption or a JSON shape error from readOpenAiImage, is wrapped once with the cause
        // kept.
        try {
            // A random UUID makes it very unlikely that the delimiter appears inside the image
            // bytes or the prompt; the same string must go into both the header and the body.
            String boundary = "ats-" + java.util.UUID.randomUUID();
            // effectiveModel, not the raw model field, is sent, so whatever the base class
            // resolves there is what the service receives.
            var body = imageEditBody(boundary, effectiveModel(), image, mediaType, instructions);
            var request = decorate(HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/images/edits"))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .header("Authorization", "Bearer " + key)
                    .timeout(IMAGE_TIMEOUT)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body))).build();
            // The body is parsed only after sendWithRetry returns; its status handling is not
            // repeated here.
            return readOpenAiImage(sendWithRetry(request, "OpenAI images").body());
        } catch (AiProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new AiProviderException("OpenAI image request failed: " + e.getMessage(), e);
        }
    }

    /** The multipart form for /images/edits. Package-visible so a test can pin its shape. */
    static byte[] imageEditBody(String boundary, String model, byte[] image, String mediaType, String instructions) {
        // Writes a multipart/form-data body by hand: each text field is "--boundary", a
        // Content-Disposition line, a blank line, the raw value and CRLF, in the order model,
        // prompt, quality, size, then the image part and the closing delimiter.
        var out = new java.io.ByteArrayOutputStream();
        // ByteArrayOutputStream.writeBytes throws no checked exception, which is what lets these
        // lambdas write into the stream directly.
        java.util.function.Consumer<String> text = s -> out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
        // Values are written verbatim with no escaping, so a field value holding the boundary line
        // would end its part early.
        java.util.function.BiConsumer<String, String> field = (n, v) -> text.accept("--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"" + n + "\"\r\n\r\n" + v + "\r\n");
        field.accept("model", model);
        field.accept("prompt", instructions);
        // Quality is fixed at "medium" for every edit; callers have no way to change it.
        field.accept("quality", "medium");
        // auto: the model adapts the frame instead of cropping the page to a square.
        field.accept("size", "auto");
        // Defaults to image/png when no type is given; the extension is whatever follows the
        // slash, so "image/jpeg" gives "screen.jpeg", and a type with no slash gives indexOf -1
        // and the whole string, so "png" becomes "screen.png".
        String type = mediaType == null || mediaType.isBlank() ? "image/png" : mediaType;
        text.accept("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"screen."
                + type.substring(type.indexOf('/') + 1) + "\"\r\nContent-Type: " + type + "\r\n\r\n");
        // The image bytes go in raw, with no base64, as multipart file parts allow.
        out.writeBytes(image);
        // The leading CRLF ends the image part, and the trailing "--" marks the last boundary;
        // without it the server sees an unterminated form.
        text.accept("\r\n--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    /** An images/edits answer carries the picture inline: {@code data[0].b64_json}. */
    static AiImageResult readOpenAiImage(String body) throws AiProviderException {
        // A body that is not a JSON object makes getAsJsonObject throw IllegalStateException,
        // which editWithOpenAi wraps as a failed request.
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        // Only data[0] is read: the array must exist and be non-empty, its first entry must be an
        // object, and b64_json must be present and not JSON null; any other shape falls through to
        // the error below.
        if (o.get("data") instanceof JsonArray data && !data.isEmpty()
                && data.get(0).getAsJsonObject().get("b64_json") instanceof JsonElement b64
                && !b64.isJsonNull()) {
            // Token counts come from usage.input_tokens and usage.output_tokens, with longOf
            // turning a missing key into 0; with no usage object the call is recorded as uncounted
            // instead.
            AiUsage usage = o.get("usage") instanceof JsonObject u
                    ? AiUsage.ofSingleCall(longOf(u, "input_tokens"), longOf(u, "output_tokens"))
                    : AiUsage.ofUncountedCall();
            // The answer is reported as image/png whatever type was sent, because this reply
            // carries only base64 data and no media type.
            return new AiImageResult(java.util.Base64.getDecoder().decode(b64.getAsString()), "image/png", usage);
        }
        throw new AiProviderException("OpenAI images: no picture in the answer");
    }

    // ── Gemini: generateContent on the native origin ──────────────────────────

    private AiImageResult editWithGemini(String key, byte[] image, String mediaType, String instructions)
            throws AiProviderException {
        // Same error policy as editWithOpenAi: AiProviderException passes through and everything
        // else is wrapped with the Gemini label.
        try {
            // Strip the /openai suffix: the picture request goes to the native API.
            String base = apiUrl.endsWith("/openai") ? apiUrl.substring(0, apiUrl.length() - "/openai".length()) : apiUrl;
            // The model goes into the path as models/{model}:generateContent, and the key travels
            // in x-goog-api-key rather than a Bearer header.
            var request = decorate(HttpRequest.newBuilder()
                    .uri(URI.create(base + "/models/" + effectiveModel() + ":generateContent"))
                    .header("Content-Type", "application/json")
                    .header("x-goog-api-key", key)
                    .timeout(IMAGE_TIMEOUT)
                    .POST(HttpRequest.BodyPublishers.ofString(geminiImageBody(image, mediaType, instructions)))).build();
            return readGeminiImage(sendWithRetry(request, "Gemini images").body());
        } catch (AiProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new AiProviderException("Gemini image request failed: " + e.getMessage(), e);
        }
    }

    /** The generateContent body for an image edit. Package-visible so a test can pin its shape. */
    static String geminiImageBody(byte[] image, String mediaType, String instructions) {
        // Builds {"contents":[{"role":"user","parts":[inline image,
        // text]}],"generationConfig":{"responseModalities":["IMAGE"]}} with Gson, so the
        // instructions are escaped properly; the picture part comes before the instruction text.
        JsonObject inline = new JsonObject();
        // snake_case field names (mime_type, inline_data) are sent here, while readGeminiImage
        // accepts both spellings on the way back.
        inline.addProperty("mime_type", mediaType == null || mediaType.isBlank() ? "image/png" : mediaType);
        inline.addProperty("data", java.util.Base64.getEncoder().encodeToString(image));
        JsonObject picture = new JsonObject();
        picture.add("inline_data", inline);
        JsonObject text = new JsonObject();
        text.addProperty("text", instructions);
        JsonArray parts = new JsonArray();
        parts.add(picture);
        parts.add(text);
        JsonObject content = new JsonObject();
        content.addProperty("role", "user");
        content.add("parts", parts);
        JsonArray contents = new JsonArray();
        contents.add(content);
        JsonArray modalities = new JsonArray();
        // Asking for the IMAGE modality only is what makes the answer carry a picture part rather
        // than text alone.
        modalities.add("IMAGE");
        JsonObject config = new JsonObject();
        config.add("responseModalities", modalities);
        JsonObject body = new JsonObject();
        body.add("contents", contents);
        body.add("generationConfig", config);
        return body.toString();
    }

    /** A generateContent answer carries the picture in a part: {@code inlineData.data}. */
    static AiImageResult readGeminiImage(String body) throws AiProviderException {
        // Walks every candidate and every part and returns the first part that holds inline data
        // with a "data" field; a candidate or part that is not an object throws
        // IllegalStateException, which the caller wraps.
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        if (o.get("candidates") instanceof JsonArray candidates) {
            for (JsonElement c : candidates) {
                if (c.getAsJsonObject().get("content") instanceof JsonObject content
                        && content.get("parts") instanceof JsonArray parts) {
                    for (JsonElement p : parts) {
                        JsonObject part = p.getAsJsonObject();
                        // The camelCase spelling wins when both are present; either spelling is
                        // accepted because the two field-name styles can appear in answers.
                        JsonElement inline = part.has("inlineData") ? part.get("inlineData")
                                : part.get("inline_data");
                        if (inline instanceof JsonObject data && data.has("data")) {
                            // The reported type falls back from mimeType to mime_type to
                            // image/png.
                            String type = data.has("mimeType") ? data.get("mimeType").getAsString()
                                    : data.has("mime_type") ? data.get("mime_type").getAsString()
                                    : "image/png";
                            // Usage comes from usageMetadata.promptTokenCount and
                            // candidatesTokenCount; a missing count reads as 0, and a missing
                            // object makes the call uncounted.
                            AiUsage usage = o.get("usageMetadata") instanceof JsonObject u
                                    ? AiUsage.ofSingleCall(longOf(u, "promptTokenCount"), longOf(u, "candidatesTokenCount"))
                                    : AiUsage.ofUncountedCall();
                            return new AiImageResult(java.util.Base64.getDecoder().decode(data.get("data").getAsString()),
                                    type, usage);
                        }
                    }
                }
            }
        }
        // Also reached when candidates exist but carry only text parts, so a text-only answer is
        // reported as no picture.
        throw new AiProviderException("Gemini images: no picture in the answer");
    }

    /**
     * Returns 0 for a missing key or a non-primitive value such as an object; a non-numeric string
     * primitive makes getAsLong throw NumberFormatException.
     */
    private static long longOf(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsLong() : 0;
    }

    /**
     * Lets callers attach screenshots to tool-result turns; both message converters below move
     * such images into a follow-up user message.
     */
    @Override
    public boolean supportsToolsWithImages() {
        return true;
    }

    /**
     * Routes reasoning-class models on native OpenAI to the Responses API; every other case builds
     * a /chat/completions body with one user message.
     */
    @Override
    public AiRequestResult sendRequest(String prompt, String screenshotBase64,
                                        String domContent, String consoleLogs, String networkHar,
                                        String pageUrl) throws AiProviderException {
        // The key is resolved and checked before any body is built, so a missing key throws
        // without network traffic.
        String resolvedKey = bearerToken();
        if (resolvedKey == null || resolvedKey.isEmpty()) {
            throw new AiProviderException("OpenAI API key not configured");
        }

        // Reasoning-class models on the native OpenAI origin go through the
        // Responses API, like the tool-calling runs (see sendWithToolsResponsesApi).
        if (isNativeOpenAi() && usesResponsesApi(effectiveModel())) {
            // The resolved key is passed along so that path does not resolve it a second time.
            return sendRequestResponsesApi(resolvedKey, prompt, screenshotBase64,
                    domContent, consoleLogs, networkHar, pageUrl);
        }

        try {
            // This body is concatenated as text rather than built with Gson, so each inserted
            // piece must already be valid JSON.
            StringBuilder body = new StringBuilder();
            // escapeJson's result is placed with no quotes around it, so it has to return a
            // complete quoted JSON string literal.
            body.append("{\"model\":").append(escapeJson(effectiveModel()));
            // Field name and ceiling depend on model and family: provider "openai" with model
            // "gpt-5" gives "max_completion_tokens":4096, while "gpt-4o" gives "max_tokens":4096.
            body.append(",\"").append(maxTokensField(effectiveModel())).append("\":").append(outputLimit());
            body.append(",\"messages\":[{\"role\":\"user\",\"content\":");
            // buildContentArray must produce a JSON value, usually the content-parts array holding
            // the prompt, page context and screenshot.
            body.append(buildContentArray(prompt, screenshotBase64, domContent, consoleLogs, networkHar, pageUrl));
            body.append("}]}");

            // A 120-second deadline applies here, shorter than the 180 s for multi-image calls and
            // the 15 minutes on the Responses API.
            var request = decorate(HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/chat/completions"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + resolvedKey)
                    .timeout(Duration.ofSeconds(120))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).build();

            HttpResponse<String> response = sendWithRetry(request, "OpenAI");
            // Usage is read from usage.prompt_tokens and usage.completion_tokens, and
            // addOpenAiCacheTokens then adds cache figures from prompt_tokens_details.
            return new AiRequestResult(extractOpenAiText(response.body()),
                    addOpenAiCacheTokens(response.body(), extractUsage(response.body(),
                            "usage", "prompt_tokens", "completion_tokens"), "prompt_tokens_details"));
        } catch (AiProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new AiProviderException("OpenAI request failed: " + e.getMessage(), e);
        }
    }

    // ── Reasoning / Responses API (plain text+image requests on the native OpenAI
    //    origin; tool-calling goes through a separate path below) ────────────────

    /**
     * Sends a plain (no-tool) request through the OpenAI Responses API instead of
     * {@code /chat/completions}, with the same output budget and input shape as
     * {@code sendWithToolsResponsesApi}.
     */
    private AiRequestResult sendRequestResponsesApi(String resolvedKey, String prompt,
                                                     String screenshotBase64, String domContent,
                                                     String consoleLogs, String networkHar,
                                                     String pageUrl) throws AiProviderException {
        // Builds an input array with a single user message: one input_text block, then an
        // input_image when a screenshot is given.
        try {
            // Build the user text/context portion
            StringBuilder text = new StringBuilder(
                    buildContextText(prompt, domContent, consoleLogs, networkHar, pageUrl));

            JsonObject body = new JsonObject();
            body.addProperty("model", effectiveModel());
            // The ceiling is RESPONSES_OUTPUT_LIMIT (32768) rather than outputLimit(), which would
            // give 4096 to the native "openai" family.
            body.addProperty("max_output_tokens", RESPONSES_OUTPUT_LIMIT);

            JsonArray input = new JsonArray();
            JsonObject userMsg = new JsonObject();
            userMsg.addProperty("role", "user");

            JsonArray content = new JsonArray();
            JsonObject textBlock = new JsonObject();
            textBlock.addProperty("type", "input_text");
            textBlock.addProperty("text", text.toString());
            content.add(textBlock);

            // A null or empty screenshot leaves a text-only message.
            if (screenshotBase64 != null && !screenshotBase64.isEmpty()) {
                JsonObject source = new JsonObject();
                source.addProperty("type", "base64");
                // The screenshot is labelled PNG here; sendImages labels its pictures JPEG
                // instead.
                source.addProperty("media_type", "image/png");
                source.addProperty("data", screenshotBase64);
                // The Anthropic-style source object is reused so both paths share the data-URL
                // builder.
                content.add(buildOpenAiResponsesImageBlock(source));
            }

            userMsg.add("content", content);
            input.add(userMsg);
            body.add("input", input);

            // Uses the 15-minute RESPONSES_TIMEOUT, since these requests get the larger output
            // budget.
            var request = decorate(HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/responses"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + resolvedKey)
                    .timeout(RESPONSES_TIMEOUT)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).build();

            HttpResponse<String> response = sendWithRetry(request, "OpenAI Responses");
            // readResponsesResult reads the text and the input/output token fields of the
            // Responses shape.
            return readResponsesResult(response.body());
        } catch (AiProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new AiProviderException("OpenAI Responses API request failed: " + e.getMessage(), e);
        }
    }

    /** Pulls the assistant text and input/output token usage out of a Responses API answer. */
    private static AiRequestResult readResponsesResult(String body) {
        // A body that is not a JSON object throws here; every caller sits inside a try that wraps
        // such errors.
        JsonObject resp = JsonParser.parseString(body).getAsJsonObject();

        StringBuilder out = new StringBuilder();
        // A missing or non-array "output" becomes an empty array, so the loop simply finds no
        // text.
        JsonArray output = resp.has("output") && resp.get("output").isJsonArray()
                ? resp.getAsJsonArray("output") : new JsonArray();
        for (JsonElement el : output) {
            JsonObject item = el.getAsJsonObject();
            // Only "message" items carry answer text; items of any other type, such as function
            // calls, are skipped.
            if (!item.has("type") || !"message".equals(item.get("type").getAsString())) {
                continue;
            }
            JsonArray msgContent = item.has("content") && item.get("content").isJsonArray()
                    ? item.getAsJsonArray("content") : new JsonArray();
            for (JsonElement cEl : msgContent) {
                JsonObject c = cEl.getAsJsonObject();
                String ct = c.has("type") ? c.get("type").getAsString() : "";
                // Both "output_text" and "text" part types count; parts are joined with no
                // separator, so "Hel" and "lo" give "Hello".
                if (("output_text".equals(ct) || "text".equals(ct)) && c.has("text")) {
                    out.append(c.get("text").getAsString());
                }
            }
        }
        // Fallback to a top-level `output_text` convenience field if `output` was empty
        if (out.isEmpty() && resp.has("output_text") && resp.get("output_text").isJsonPrimitive()) {
            // Used only when the item walk found no text at all, so it never doubles text already
            // collected.
            out.append(resp.get("output_text").getAsString());
        }

        // Usage names differ from chat/completions: input_tokens and output_tokens, with cache
        // details under input_tokens_details.
        return new AiRequestResult(out.toString(),
                addOpenAiCacheTokens(body, extractUsage(body, "usage", "input_tokens",
                        "output_tokens"), "input_tokens_details"));
    }

    /**
     * One call with several images. Native OpenAI reasoning-class models go
     * through /responses; everything else keeps /chat/completions.
     */
    @Override
    public AiRequestResult sendImages(String prompt, java.util.List<byte[]> jpegs)
            throws AiProviderException {
        // Same key check as sendRequest, before any image is encoded.
        String resolvedKey = bearerToken();
        if (resolvedKey == null || resolvedKey.isEmpty()) {
            throw new AiProviderException("OpenAI API key not configured");
        }
        // Computed once and then used for the text block type, image block shape, ceiling field,
        // URL, timeout and parser, so all of them agree for a given call.
        boolean responsesApi = isNativeOpenAi() && usesResponsesApi(effectiveModel());
        try {
            com.google.gson.JsonArray content = new com.google.gson.JsonArray();
            com.google.gson.JsonObject text = new com.google.gson.JsonObject();
            // The Responses API names the text part input_text, while chat/completions names it
            // text.
            text.addProperty("type", responsesApi ? "input_text" : "text");
            text.addProperty("text", prompt);
            content.add(text);
            // Each JPEG is base64-encoded in order after the prompt; an empty list gives a
            // text-only message, and a null list throws NullPointerException, which the generic
            // catch wraps.
            for (byte[] jpeg : jpegs) {
                com.google.gson.JsonObject source = new com.google.gson.JsonObject();
                source.addProperty("type", "base64");
                source.addProperty("media_type", "image/jpeg");
                source.addProperty("data", java.util.Base64.getEncoder().encodeToString(jpeg));
                // Chat gets {"type":"image_url","image_url":{"url":...}}; the Responses API gets
                // {"type":"input_image","image_url":"data:..."}.
                content.add(responsesApi
                        ? buildOpenAiResponsesImageBlock(source)
                        : buildOpenAiImageBlock(source));
            }
            com.google.gson.JsonObject message = new com.google.gson.JsonObject();
            message.addProperty("role", "user");
            message.add("content", content);
            com.google.gson.JsonArray messages = new com.google.gson.JsonArray();
            messages.add(message);

            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
            body.addProperty("model", effectiveModel());
            // The same one-message array serves as the Responses "input", since role and content
            // blocks are what it expects.
            if (responsesApi) {
                body.addProperty("max_output_tokens", RESPONSES_OUTPUT_LIMIT);
                body.add("input", messages);
            } else {
                // The chat path uses the per-family ceiling, for example 16384 for "mistral" and
                // 32768 for "gemini".
                body.addProperty(maxTokensField(effectiveModel()), outputLimit());
                body.add("messages", messages);
            }

            // Deadlines are 15 minutes on /responses and 180 seconds on /chat/completions, longer
            // than sendRequest's 120 s.
            HttpRequest request = decorate(HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + (responsesApi
                            ? "/responses" : "/chat/completions")))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + resolvedKey)
                    .timeout(responsesApi ? RESPONSES_TIMEOUT : Duration.ofSeconds(180))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).build();
            // Both endpoints share the "OpenAI" label in sendWithRetry.
            HttpResponse<String> response = sendWithRetry(request, "OpenAI");
            if (responsesApi) {
                return readResponsesResult(response.body());
            }
            // The chat answer is read the same way as in sendRequest, including cache tokens from
            // prompt_tokens_details.
            return new AiRequestResult(extractOpenAiText(response.body()),
                    addOpenAiCacheTokens(response.body(), extractUsage(response.body(),
                            "usage", "prompt_tokens", "completion_tokens"), "prompt_tokens_details"));
        } catch (AiProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new AiProviderException("OpenAI request failed: " + e.getMessage(), e);
        }
    }

    // ── Audio transcription (OpenAI-compatible /audio/transcriptions) ────

    // Only the families with a speech path here: native OpenAI and Mistral through
    // /audio/transcriptions, Gemini through a chat turn.
    @Override
    public boolean supportsAudio() {
        // Any other family name returns false, and transcribe then defers to the base class.
        return isNativeOpenAi() || "mistral".equalsIgnoreCase(name) || "gemini".equalsIgnoreCase(name);
    }

    /**
     * Three routes: unsupported families defer to super.transcribe, "gemini" goes through a chat
     * turn, and native OpenAI and Mistral post a multipart form to /audio/transcriptions.
     */
    @Override
    public AiRequestResult transcribe(byte[] wav, String lang) throws AiProviderException {
        if (!supportsAudio()) {
            // Returns before the key is checked, so an unsupported family never reports a missing
            // key.
            return super.transcribe(wav, lang);
        }
        String resolvedKey = bearerToken();
        if (resolvedKey == null || resolvedKey.isEmpty()) {
            throw new AiProviderException(name + " API key not configured");
        }
        try {
            // The audio goes to the multimodal chat model as an inline-audio part,
            // and the answer is a transcription.
            if ("gemini".equalsIgnoreCase(name)) {
                // The Gemini route builds its own JSON request and has no multipart form.
                return transcribeByChat(resolvedKey, wav, lang);
            }
            // A fresh random boundary per call, used in both the Content-Type header and every
            // part.
            String boundary = "ats-" + java.util.UUID.randomUUID();
            var form = new java.io.ByteArrayOutputStream();
            // transcriptionModel may replace a chat model with the family's speech model, so the
            // model used here can differ from the configured one.
            writeFormField(form, boundary, "model", transcriptionModel());
            // Asks for a JSON reply so the transcript can be read from its "text" field.
            writeFormField(form, boundary, "response_format", "json");
            // Pin the language when known.
            if (lang != null && !lang.isBlank()) {
                // Trimmed and lower-cased, so " FR " is sent as "fr"; a null or blank lang leaves
                // the field out.
                writeFormField(form, boundary, "language", lang.trim().toLowerCase());
            }
            // The audio part is named "file" with filename audio.wav and type audio/wav, whatever
            // bytes the caller passes.
            form.write(("--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"audio.wav\""
                    + "\r\nContent-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            form.write(wav);
            // The closing delimiter needs the leading CRLF to end the audio bytes and the trailing
            // "--" to end the form.
            form.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

            var request = decorate(HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/audio/transcriptions"))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .header("Authorization", "Bearer " + resolvedKey)
                    .timeout(Duration.ofSeconds(180))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(form.toByteArray()))).build();

            // The provider name doubles as the label in sendWithRetry, so failures name "openai"
            // or "mistral".
            HttpResponse<String> response = sendWithRetry(request, name);
            JsonObject resp = JsonParser.parseString(response.body()).getAsJsonObject();
            // A reply with no text field, or a non-primitive one, gives an empty transcript
            // instead of an error.
            String text = resp.has("text") && resp.get("text").isJsonPrimitive()
                    ? resp.get("text").getAsString() : "";
            // Usage comes as input/output tokens, or else as prompt/completion tokens.
            com.ats.driver.ai.AiUsage usage = extractUsage(response.body(), "usage",
                    "input_tokens", "output_tokens");
            if (usage.totalTokens() == 0) {
                usage = extractUsage(response.body(), "usage", "prompt_tokens", "completion_tokens");
            }
            // Whitespace around the transcript is trimmed before it is returned.
            return new AiRequestResult(text.trim(), usage);
        } catch (AiProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new AiProviderException(name + " transcription failed: " + e.getMessage(), e);
        }
    }

    /**
     * Reports the model that transcribe would use, without making a request.
     */
    @Override
    public String getTranscriptionModel() {
        // Gemini transcribes through the configured chat model (see transcribe).
        if ("gemini".equalsIgnoreCase(name)) {
            // Gemini transcribes with the chat model, so the reported chat model is returned as it
            // is.
            return getReportedModel();
        }
        try {
            // transcriptionModel declares AiProviderException, since effectiveModel may throw it;
            // if it does, the chat model is reported instead of failing.
            return transcriptionModel();
        } catch (AiProviderException e) {
            return getReportedModel();
        }
    }

    // The configured model when it is a speech-to-text one, otherwise the
    // family's speech-to-text model.
    private String transcriptionModel() throws AiProviderException {
        // Example: "whisper-1" and "gpt-4o-mini-transcribe" are kept as they are, "gpt-4o" under
        // the openai family becomes "gpt-4o-transcribe", and any non-speech model under mistral
        // becomes "voxtral-mini-latest"; a null model also gets the family default.
        String configured = effectiveModel();
        String m = configured == null ? "" : configured.toLowerCase();
        if (m.contains("transcribe") || m.contains("whisper") || m.startsWith("voxtral-mini")) {
            return configured;
        }
        // Every family other than "mistral" gets the OpenAI speech model; only openai and mistral
        // reach this from transcribe.
        return "mistral".equalsIgnoreCase(name) ? "voxtral-mini-latest" : "gpt-4o-transcribe";
    }

    /**
     * Writes one text part of the multipart form; the value goes in unescaped, so it must not
     * contain the boundary line.
     */
    private static void writeFormField(java.io.ByteArrayOutputStream form, String boundary,
                                       String field, String value) throws java.io.IOException {
        form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The chat-shaped transcription: one message carrying the recording beside
     * the instruction, answered with the words alone.
     */
    private AiRequestResult transcribeByChat(String resolvedKey, byte[] wav, String lang)
            throws Exception {
        // Builds a chat/completions request with one user message: the instruction text first,
        // then an input_audio block holding base64 WAV data with format "wav".
        JsonArray content = new JsonArray();
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        // A language hint is added only when given: lang "de" yields "...in the language spoken
        // (de)." The last sentence asks for an empty reply on silence, which the caller then
        // receives as an empty string.
        text.addProperty("text", "Transcribe the speech of this recording, word for word, in the language"
                + " spoken" + (lang == null || lang.isBlank() ? "" : " (" + lang.trim() + ")") + "."
                + " Reply with the transcription only: no preamble, no timestamps, no speaker names,"
                + " no markdown. Reply with nothing at all if nobody speaks.");
        content.add(text);
        JsonObject audio = new JsonObject();
        audio.addProperty("data", java.util.Base64.getEncoder().encodeToString(wav));
        audio.addProperty("format", "wav");
        JsonObject audioBlock = new JsonObject();
        audioBlock.addProperty("type", "input_audio");
        audioBlock.add("input_audio", audio);
        content.add(audioBlock);

        JsonObject message = new JsonObject();
        message.addProperty("role", "user");
        message.add("content", content);
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject body = new JsonObject();
        body.addProperty("model", effectiveModel());
        // The chat ceiling is outputLimit(), 32768 for the gemini family that reaches this method.
        body.addProperty(maxTokensField(effectiveModel()), outputLimit());
        body.add("messages", messages);

        var request = decorate(HttpRequest.newBuilder()
                .uri(URI.create(apiUrl + "/chat/completions"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + resolvedKey)
                .timeout(Duration.ofSeconds(180))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).build();
        HttpResponse<String> response = sendWithRetry(request, name);
        // The text is trimmed and usage uses prompt/completion token names; unlike the other chat
        // reads, no cache tokens are added.
        return new AiRequestResult(extractOpenAiText(response.body()).trim(),
                extractUsage(response.body(), "usage", "prompt_tokens", "completion_tokens"));
    }

    // ── Multi-turn with tools (OpenAI-compatible format) ──────────────

    @Override
    public AiAgentResponse sendWithTools(String systemPrompt, String conversationJson,
                                          List<AiToolDefinition> tools) throws AiProviderException {
        // Takes the system prompt, an Anthropic-shaped conversation as a JSON array string, and
        // tool definitions, and returns the next assistant turn in that same shape.
        String resolvedKey = bearerToken();
        if (resolvedKey == null || resolvedKey.isEmpty()) {
            throw new AiProviderException(name + " API key not configured");
        }

        // Native OpenAI, reasoning-class models speak the /responses protocol,
        // where the parameter names and the input shape differ from chat/completions.
        if (isNativeOpenAi() && usesResponsesApi(effectiveModel())) {
            // The Responses path needs its own tool format and input items, so it is split off
            // before any chat body is built.
            return sendWithToolsResponsesApi(resolvedKey, systemPrompt, conversationJson, tools);
        }

        try {
            // Built with Gson, unlike sendRequest, so tool descriptions and messages are escaped
            // by the library.
            JsonObject body = new JsonObject();
            body.addProperty("model", effectiveModel());
            body.addProperty(maxTokensField(effectiveModel()), outputLimit());

            // Convert tools to OpenAI format (function calling)
            if (tools != null && !tools.isEmpty()) {
                // Chat tools nest name, description and parameters under "function"; with no tools
                // the field is left out entirely.
                JsonArray openaiTools = new JsonArray();
                for (AiToolDefinition tool : tools) {
                    JsonObject toolObj = new JsonObject();
                    toolObj.addProperty("type", "function");
                    JsonObject fn = new JsonObject();
                    fn.addProperty("name", tool.name());
                    fn.addProperty("description", tool.description());
                    // The schema string is parsed into JSON; a malformed schema throws and the
                    // whole call fails as an agent request error.
                    fn.add("parameters", JsonParser.parseString(tool.inputSchemaJson()));
                    toolObj.add("function", fn);
                    openaiTools.add(toolObj);
                }
                body.add("tools", openaiTools);
            }

            // Convert Anthropic-format conversation to OpenAI format
            JsonArray anthropicMessages = JsonParser.parseString(conversationJson).getAsJsonArray();
            // convertMessages puts the system prompt first, then the translated turns.
            JsonArray openaiMessages = convertMessages(anthropicMessages, systemPrompt);
            body.add("messages", openaiMessages);

            // The deadline follows the ceiling: gemini (32768) and mistral (16384) get 15 minutes,
            // and openai with 4096 gets 300 seconds.
            var request = decorate(HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/chat/completions"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + resolvedKey)
                    // Larger output ceilings get the longer deadline.
                    .timeout(outputLimit() > 4096 ? RESPONSES_TIMEOUT : Duration.ofSeconds(300))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).build();

            // The body is parsed only after the call returns; usage includes cache tokens from
            // prompt_tokens_details.
            HttpResponse<String> response = sendWithRetry(request, name);
            return parseOpenAiAgentResponse(response.body(), addOpenAiCacheTokens(response.body(),
                    extractUsage(response.body(), "usage", "prompt_tokens", "completion_tokens"),
                    "prompt_tokens_details"));
        } catch (AiProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new AiProviderException(name + " agent request failed: " + e.getMessage(), e);
        }
    }

    /** Per-family completion ceiling. */
    private int outputLimit() {
        // Family ceilings: gemini, deepseek and openai_compatible get 32768, mistral gets 16384,
        // and openai and any other name get 4096.
        if (!"gemini".equalsIgnoreCase(name) && !"deepseek".equalsIgnoreCase(name)
                && !"openai_compatible".equalsIgnoreCase(name)) {
            return "mistral".equalsIgnoreCase(name) ? 16384 : 4096;
        }
        return 32768;
    }

    /** Native OpenAI only, not the compatible providers. */
    private boolean isNativeOpenAi() {
        // Exactly "openai" without case: the compatible families share this class but not the
        // Responses API routing or the OpenAI speech defaults.
        return "openai".equalsIgnoreCase(name);
    }

    /**
     * OpenAI's budget field: the o-series and gpt-5 and later take
     * {@code max_completion_tokens}; everything else gets {@code max_tokens}.
     */
    static String maxTokensField(String model) {
        // A null model gets max_tokens, the older field name.
        if (model == null) {
            return "max_tokens";
        }
        String m = model.toLowerCase();
        // Matches "o" followed by a digit at the start: "o1-mini" and "o3" match, "omni-x" does
        // not.
        if (m.matches("^o\\d.*")) return "max_completion_tokens";           // o1, o3, o4-mini, ...
        // "gpt-5", "gpt-5.1" and "gpt-12-mini" match; "gpt-4o" fails, and so does "gpt-5o",
        // because after the digit only "-", "." or the end may follow.
        if (m.matches("^gpt-([5-9]|[1-9]\\d+)([-.].*)?")) return "max_completion_tokens";
        return "max_tokens";
    }

    /**
     * Which models speak the /responses protocol instead of /chat/completions.
     */
    static boolean usesResponsesApi(String model) {
        // Every call site in this class also requires isNativeOpenAi, so a compatible provider
        // never reaches /responses through this test.
        if (model == null) {
            return false;
        }
        String m = model.toLowerCase();
        // The same o-series pattern as maxTokensField.
        if (m.matches("^o\\d.*")) return true;            // o1, o1-mini, o1-pro, o3, o3-mini, o4-mini
        // Any id containing "-pro" counts, such as "gpt-5-pro".
        if (m.contains("-pro"))   return true;            // gpt-5-pro, gpt-5.1-pro, ...
        // gpt-6 and later, and gpt-5.6 and later.
        if (m.matches("^gpt-([6-9]|[1-9]\\d+)([-.].*)?")) return true;
        // Minor versions from 5.6 up: "gpt-5.6" and "gpt-5.10" match, while "gpt-5.5", "gpt-5" and
        // "gpt-5.1-mini" do not.
        if (m.matches("^gpt-5\\.([6-9]|[1-9]\\d+)(-.*)?")) return true;
        return false;
    }

    /** Deadline for Responses API requests and large-ceiling chat requests. */
    static final Duration RESPONSES_TIMEOUT = Duration.ofMinutes(15);

    /**
     * On this path the system prompt goes in "instructions", tools are flat with name at the top
     * level, and the conversation becomes typed input items instead of messages.
     */
    private AiAgentResponse sendWithToolsResponsesApi(String resolvedKey, String systemPrompt,
                                                       String conversationJson,
                                                       List<AiToolDefinition> tools)
            throws AiProviderException {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("model", effectiveModel());
            // The fixed 32768 ceiling, as on the other Responses paths.
            body.addProperty("max_output_tokens", RESPONSES_OUTPUT_LIMIT);
            body.addProperty("instructions", systemPrompt);

            // Convert tools to Responses-API flat format
            if (tools != null && !tools.isEmpty()) {
                // Unlike chat tools, name and parameters sit beside "type" here, with no
                // "function" wrapper.
                JsonArray toolsArray = new JsonArray();
                for (AiToolDefinition tool : tools) {
                    JsonObject toolObj = new JsonObject();
                    toolObj.addProperty("type", "function");
                    toolObj.addProperty("name", tool.name());
                    toolObj.addProperty("description", tool.description());
                    toolObj.add("parameters", JsonParser.parseString(tool.inputSchemaJson()));
                    toolsArray.add(toolObj);
                }
                body.add("tools", toolsArray);
            }

            // Convert Anthropic-format conversation → Responses-API input array
            JsonArray anthropicMessages = JsonParser.parseString(conversationJson).getAsJsonArray();
            // The system prompt is not part of this array; it travels only in "instructions".
            JsonArray responsesInput = convertMessagesToResponsesInput(anthropicMessages);
            body.add("input", responsesInput);

            var request = decorate(HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/responses"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + resolvedKey)
                    .timeout(RESPONSES_TIMEOUT)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).build();

            // The label gets " Responses" so failures from this path can be told apart.
            HttpResponse<String> response = sendWithRetry(request, name + " Responses");
            // Usage uses input/output token names, with cache figures under input_tokens_details.
            return parseResponsesApiResponse(response.body(),
                    addOpenAiCacheTokens(response.body(), extractUsage(response.body(),
                            "usage", "input_tokens", "output_tokens"), "input_tokens_details"));
        } catch (AiProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new AiProviderException(name + " responses-api request failed: " + e.getMessage(), e);
        }
    }

    /**
     * Convert a Claude-format conversation (with type:"text" blocks during the
     * tool-use loop) into the Responses API input array.
     */
    private JsonArray convertMessagesToResponsesInput(JsonArray anthropicMessages) {
        // Only user and assistant messages with array content are converted; a message with plain
        // string content or another role is dropped here, unlike convertMessages, which passes
        // such messages through.
        JsonArray input = new JsonArray();

        for (JsonElement msgEl : anthropicMessages) {
            JsonObject msg = msgEl.getAsJsonObject();
            // A message without "role" or "content" makes this or the next check throw, and
            // sendWithToolsResponsesApi wraps it as a failed request.
            String role = msg.get("role").getAsString();
            JsonElement content = msg.get("content");

            if (!content.isJsonArray()) continue;
            JsonArray blocks = content.getAsJsonArray();

            if ("user".equals(role)) {
                // Tool results ride in a user message here; the Responses API takes
                // them as separate function_call_output items.
                boolean isToolResult = !blocks.isEmpty() && blocks.get(0).isJsonObject() && 
                                       blocks.get(0).getAsJsonObject().has("type") && 
                                       "tool_result".equals(blocks.get(0).getAsJsonObject().get("type").getAsString());
                
                // Only the first block decides: a user message that starts with tool_result is
                // handled as tool output, even if other block types follow.
                if (isToolResult) {
                    JsonArray trailingImages = new JsonArray();
                    // Each tool_result becomes a function_call_output whose call_id must match an
                    // earlier function_call; image blocks are collected, and other block types are
                    // dropped.
                    for (JsonElement trEl : blocks) {
                        JsonObject tr = trEl.getAsJsonObject();
                        String t = tr.get("type").getAsString();
                        if ("tool_result".equals(t)) {
                            JsonObject out = new JsonObject();
                            out.addProperty("type", "function_call_output");
                            out.addProperty("call_id", tr.get("tool_use_id").getAsString());
                            // The result content must be a plain string; an array of blocks makes
                            // getAsString throw and the request fails.
                            out.addProperty("output", tr.get("content").getAsString());
                            input.add(out);
                        } else if ("image".equals(t) && tr.has("source") && tr.get("source").isJsonObject()) {
                            // Images follow the results in a user message of their own.
                            trailingImages.add(buildOpenAiResponsesImageBlock(tr.getAsJsonObject("source")));
                        }
                    }
                    // Images go in one user message after all the outputs, so every output stays
                    // next to the function calls it answers.
                    if (!trailingImages.isEmpty()) {
                        JsonObject followUp = new JsonObject();
                        followUp.addProperty("role", "user");
                        JsonArray followContent = new JsonArray();
                        JsonObject tb = new JsonObject();
                        tb.addProperty("type", "input_text");
                        tb.addProperty("text", "Attached screenshot(s) from the tool call(s) above.");
                        followContent.add(tb);
                        for (JsonElement img : trailingImages) followContent.add(img);
                        followUp.add("content", followContent);
                        input.add(followUp);
                    }
                } else {
                    // All text blocks are joined with no separator and placed in one input_text
                    // block, followed by the images in their original order.
                    JsonObject userMsg = new JsonObject();
                    userMsg.addProperty("role", "user");
                    JsonArray contentArr = new JsonArray();
                    StringBuilder text = new StringBuilder();
                    JsonArray imageBlocks = new JsonArray();

                    for (JsonElement b : blocks) {
                        JsonObject bo = b.getAsJsonObject();
                        String t = bo.get("type").getAsString();
                        if ("text".equals(t)) {
                            text.append(bo.get("text").getAsString());
                        } else if ("image".equals(t) && bo.has("source") && bo.get("source").isJsonObject()) {
                            imageBlocks.add(buildOpenAiResponsesImageBlock(bo.getAsJsonObject("source")));
                        }
                    }

                    // The text block is always added, even when empty, so a message of images only
                    // still opens with input_text.
                    JsonObject textBlock = new JsonObject();
                    textBlock.addProperty("type", "input_text");
                    textBlock.addProperty("text", text.toString());
                    contentArr.add(textBlock);
                    for (JsonElement img : imageBlocks) {
                        contentArr.add(img);
                    }

                    userMsg.add("content", contentArr);
                    input.add(userMsg);
                }
            } else if ("assistant".equals(role)) {
                // The assistant's text becomes one output_text message placed before the
                // function_call items, matching the order in which the model produced them.
                StringBuilder text = new StringBuilder();
                JsonArray pendingFnCalls = new JsonArray();

                for (JsonElement block : blocks) {
                    JsonObject b = block.getAsJsonObject();
                    String type = b.get("type").getAsString();
                    if ("text".equals(type)) {
                        text.append(b.get("text").getAsString());
                    } else if ("tool_use".equals(type)) {
                        JsonObject fc = new JsonObject();
                        fc.addProperty("type", "function_call");
                        fc.addProperty("call_id", b.get("id").getAsString());
                        fc.addProperty("name", b.get("name").getAsString());
                        // Arguments are sent as the JSON text of the tool_use input object, as the
                        // Responses format expects a string.
                        fc.addProperty("arguments", b.get("input").toString());
                        pendingFnCalls.add(fc);
                    }
                }

                // A turn that only called tools adds no empty message.
                if (!text.isEmpty()) {
                    JsonObject assistMsg = new JsonObject();
                    assistMsg.addProperty("role", "assistant");
                    JsonArray contentArr = new JsonArray();
                    JsonObject tb = new JsonObject();
                    tb.addProperty("type", "output_text");
                    tb.addProperty("text", text.toString());
                    contentArr.add(tb);
                    assistMsg.add("content", contentArr);
                    input.add(assistMsg);
                }

                // Calls are added after the text so their call_ids appear before the
                // function_call_output items of the next user turn.
                for (JsonElement fc : pendingFnCalls) {
                    input.add(fc);
                }
            }
        }

        return input;
    }

    /**
     * Parse the Responses-API response shape (output array of message items and
     * function_call items) into the shared Anthropic-shaped AiAgentResponse.
     */
    private AiAgentResponse parseResponsesApiResponse(String jsonResponse, AiUsage usage)
            throws AiProviderException {
        // Collects text from message items and calls from function_call items, then rebuilds
        // Anthropic-style content; any exception, including bad argument JSON, becomes one "Cannot
        // parse" error.
        try {
            JsonObject resp = JsonParser.parseString(jsonResponse).getAsJsonObject();
            // A missing status reads as empty, which later keeps endTurn false.
            String status = resp.has("status") ? resp.get("status").getAsString() : "";
            
            StringBuilder text = new StringBuilder();
            List<AiToolCall> toolCalls = new ArrayList<>();
            JsonArray anthropicContent = new JsonArray();

            JsonArray output = resp.has("output") && resp.get("output").isJsonArray() 
                               ? resp.getAsJsonArray("output") : new JsonArray();

            for (JsonElement el : output) {
                JsonObject item = el.getAsJsonObject();
                String type = item.has("type") ? item.get("type").getAsString() : "";
                
                if ("message".equals(type)) {
                    JsonArray msgContent = item.has("content") && item.get("content").isJsonArray()
                                           ? item.getAsJsonArray("content") : new JsonArray();
                    for (JsonElement cEl : msgContent) {
                        JsonObject c = cEl.getAsJsonObject();
                        String ct = c.has("type") ? c.get("type").getAsString() : "";
                        if (("output_text".equals(ct) || "text".equals(ct)) && c.has("text")) {
                            text.append(c.get("text").getAsString());
                        }
                    }
                } else if ("function_call".equals(type)) {
                    // call_id is preferred, then the item id, then an empty string.
                    String callId = item.has("call_id") ? item.get("call_id").getAsString() 
                                    : item.has("id") ? item.get("id").getAsString() : "";
                    String fnName = item.has("name") ? item.get("name").getAsString() : "";
                    // Missing arguments default to "{}" so the re-parse below still gets valid
                    // JSON.
                    String args = item.has("arguments") ? item.get("arguments").getAsString() : "{}";
                    toolCalls.add(new AiToolCall(callId, fnName, args));
                }
            }

            // No text gives null rather than "", and then no text block is emitted.
            String textOut = text.isEmpty() ? null : text.toString();
            if (textOut != null) {
                JsonObject tb = new JsonObject();
                tb.addProperty("type", "text");
                tb.addProperty("text", textOut);
                anthropicContent.add(tb);
            }
            for (AiToolCall tc : toolCalls) {
                JsonObject tu = new JsonObject();
                tu.addProperty("type", "tool_use");
                tu.addProperty("id", tc.id());
                tu.addProperty("name", tc.name());
                // The arguments string is parsed back into an object so the tool_use block matches
                // what convertMessagesToResponsesInput reads next turn.
                tu.add("input", JsonParser.parseString(tc.inputJson()));
                anthropicContent.add(tu);
            }

            // The turn ends only when status is "completed" and there were no calls; a call list
            // or any other status, even an empty one, keeps the loop going.
            boolean endTurn = "completed".equals(status) && toolCalls.isEmpty();
            return new AiAgentResponse(textOut, toolCalls, endTurn, anthropicContent.toString(), usage);
        } catch (Exception e) {
            throw new AiProviderException("Cannot parse " + name + " responses-api response: " + e.getMessage(), e);
        }
    }

    /**
     * Convert Anthropic-format conversation messages to OpenAI Chat Completions format.
     * Key differences:
     * - user text in Anthropic content array → simple string content
     * - assistant tool_use blocks → tool_calls array
     * - tool_result blocks → separate "tool" role messages
     * - anthropic image blocks → OpenAI image_url content parts
     */
    private JsonArray convertMessages(JsonArray anthropicMessages, String systemPrompt) {
        // Prepends the system prompt as a "system" message, then converts each Anthropic message,
        // which can turn one message into several.
        JsonArray openaiMessages = new JsonArray();

        // System prompt as first message
        JsonObject sysMsg = new JsonObject();
        sysMsg.addProperty("role", "system");
        sysMsg.addProperty("content", systemPrompt);
        openaiMessages.add(sysMsg);

        for (JsonElement msgEl : anthropicMessages) {
            JsonObject msg = msgEl.getAsJsonObject();
            String role = msg.get("role").getAsString();
            JsonElement content = msg.get("content");

            // Array content is the only case that needs translation; string content falls to the
            // pass-through branch.
            if ("user".equals(role) && content.isJsonArray()) {
                JsonArray contentArray = content.getAsJsonArray();
                // As in the Responses converter, only the first block decides whether this is a
                // tool-result message.
                boolean isToolResult = !contentArray.isEmpty() && contentArray.get(0).isJsonObject()
                        && contentArray.get(0).getAsJsonObject().has("type")
                        && "tool_result".equals(contentArray.get(0).getAsJsonObject().get("type").getAsString());

                if (isToolResult) {
                    // Tool results from user (Anthropic style) → OpenAI "tool" role messages.
                    // The tool message itself takes text, so image blocks next to the
                    // results get a user message right behind them.
                    JsonArray trailingImages = new JsonArray();
                    // Each tool_result becomes its own "tool" message keyed by tool_call_id;
                    // images are set aside, and other block types are dropped.
                    for (JsonElement trEl : contentArray) {
                        JsonObject tr = trEl.getAsJsonObject();
                        String type = tr.get("type").getAsString();
                        if ("tool_result".equals(type)) {
                            JsonObject toolMsg = new JsonObject();
                            toolMsg.addProperty("role", "tool");
                            toolMsg.addProperty("tool_call_id", tr.get("tool_use_id").getAsString());
                            toolMsg.addProperty("content", tr.get("content").getAsString());
                            openaiMessages.add(toolMsg);
                        } else if ("image".equals(type) && tr.has("source") && tr.get("source").isJsonObject()) {
                            trailingImages.add(buildOpenAiImageBlock(tr.getAsJsonObject("source")));
                        }
                    }
                    // A "tool" message takes text only, so collected images follow as one user
                    // message after all the tool messages.
                    if (!trailingImages.isEmpty()) {
                        JsonObject followUp = new JsonObject();
                        followUp.addProperty("role", "user");
                        JsonArray followContent = new JsonArray();
                        JsonObject textBlock = new JsonObject();
                        textBlock.addProperty("type", "text");
                        textBlock.addProperty("text", "Attached screenshot(s) from the tool call(s) above.");
                        followContent.add(textBlock);
                        for (JsonElement img : trailingImages) {
                            followContent.add(img);
                        }
                        followUp.add("content", followContent);
                        openaiMessages.add(followUp);
                    }
                } else {
                    // Regular user message with content blocks → OpenAI format
                    JsonObject userMsg = new JsonObject();
                    // An ordinary user turn: text blocks are joined, and images are converted to
                    // image_url parts.
                    userMsg.addProperty("role", "user");

                    StringBuilder textContent = new StringBuilder();
                    JsonArray imageBlocks = new JsonArray();

                    for (JsonElement block : contentArray) {
                        JsonObject b = block.getAsJsonObject();
                        String type = b.get("type").getAsString();
                        if ("text".equals(type)) {
                            textContent.append(b.get("text").getAsString());
                        } else if ("image".equals(type) && b.has("source") && b.get("source").isJsonObject()) {
                            imageBlocks.add(buildOpenAiImageBlock(b.getAsJsonObject("source")));
                        }
                    }

                    // With no images the content is a plain string; with images it becomes an
                    // array of the joined text first and then each image.
                    if (imageBlocks.isEmpty()) {
                        userMsg.addProperty("content", textContent.toString());
                    } else {
                        JsonArray richContent = new JsonArray();
                        JsonObject textBlock = new JsonObject();
                        textBlock.addProperty("type", "text");
                        textBlock.addProperty("text", textContent.toString());
                        richContent.add(textBlock);
                        for (JsonElement img : imageBlocks) {
                            richContent.add(img);
                        }
                        userMsg.add("content", richContent);
                    }
                    openaiMessages.add(userMsg);
                }
            } else if ("assistant".equals(role) && content.isJsonArray()) {
                // Assistant message with content blocks → OpenAI format
                JsonObject assistMsg = new JsonObject();
                // All text blocks join into one content string, and each tool_use becomes a
                // function tool call.
                assistMsg.addProperty("role", "assistant");

                StringBuilder textParts = new StringBuilder();
                JsonArray toolCalls = new JsonArray();

                for (JsonElement block : content.getAsJsonArray()) {
                    JsonObject b = block.getAsJsonObject();
                    String type = b.get("type").getAsString();
                    if ("text".equals(type)) {
                        textParts.append(b.get("text").getAsString());
                    } else if ("tool_use".equals(type)) {
                        // The Anthropic tool_use id becomes the call id that a later "tool"
                        // message refers to.
                        JsonObject tc = new JsonObject();
                        tc.addProperty("id", b.get("id").getAsString());
                        tc.addProperty("type", "function");
                        JsonObject fn = new JsonObject();
                        fn.addProperty("name", b.get("name").getAsString());
                        fn.addProperty("arguments", b.get("input").toString());
                        // A non-empty thought_signature is written in three places, on the call,
                        // inside function, and under extra_content.google, the same spots
                        // extractThoughtSignature reads, so it survives the round trip.
                        if (b.has("thought_signature") && !b.get("thought_signature").isJsonNull()) {
                            String sig = b.get("thought_signature").getAsString();
                            if (!sig.isEmpty()) {
                                tc.addProperty("thought_signature", sig);
                                fn.addProperty("thought_signature", sig);
                                JsonObject googleExtra = new JsonObject();
                                googleExtra.addProperty("thought_signature", sig);
                                JsonObject extra = new JsonObject();
                                extra.add("google", googleExtra);
                                tc.add("extra_content", extra);
                            }
                        }
                        tc.add("function", fn);
                        toolCalls.add(tc);
                    }
                }

                // With no text the content is JSON null rather than an empty string.
                if (!textParts.isEmpty()) {
                    assistMsg.addProperty("content", textParts.toString());
                } else {
                    assistMsg.add("content", JsonNull.INSTANCE);
                }
                // tool_calls is left out when there are none.
                if (!toolCalls.isEmpty()) {
                    assistMsg.add("tool_calls", toolCalls);
                }
                // Exactly one assistant message is produced per Anthropic assistant turn.
                openaiMessages.add(assistMsg);
            } else {
                // Pass through as-is (e.g., plain string content)
                openaiMessages.add(msg);
            }
        }

        // Messages that matched neither branch, such as string-content ones, were copied unchanged
        // into this array.
        return openaiMessages;
    }

    /**
     * Parse OpenAI Chat Completions response into AiAgentResponse.
     * Translates tool_calls to AiToolCall and converts content to Anthropic format.
     */
    private AiAgentResponse parseOpenAiAgentResponse(String jsonResponse, AiUsage usage)
            throws AiProviderException {
        // Only choices[0] is read; a missing choices array or message throws and is reported as a
        // parse failure of the agent response.
        try {
            JsonObject resp = JsonParser.parseString(jsonResponse).getAsJsonObject();
            JsonObject choice = resp.getAsJsonArray("choices")
                    .get(0).getAsJsonObject();
            // An absent finish_reason reads as empty, so the turn does not end.
            String finishReason = choice.has("finish_reason")
                    ? choice.get("finish_reason").getAsString() : "";
            
            // "stop" ends the turn.
            boolean endTurn = "stop".equals(finishReason);

            // Only "stop" ends the turn: "tool_calls" or "length" keep it open. textOfContent
            // accepts content given as a string or as an array of text parts.
            JsonObject message = choice.getAsJsonObject("message");
            // Content may be a plain string or an array of text parts.
            String text = textOfContent(message.get("content"));

            List<AiToolCall> toolCalls = new ArrayList<>();
            if (message.has("tool_calls") && message.get("tool_calls").isJsonArray()) {
                for (JsonElement tcEl : message.getAsJsonArray("tool_calls")) {
                    JsonObject tc = tcEl.getAsJsonObject();
                    // Each call needs id, function.name and function.arguments as strings, or the
                    // whole parse fails.
                    String id = tc.get("id").getAsString();
                    JsonObject fn = tc.getAsJsonObject("function");
                    String toolName = fn.get("name").getAsString();
                    String arguments = fn.get("arguments").getAsString();
                    // The signature, if any, is kept on the AiToolCall so it can go back to the
                    // provider next turn.
                    String thoughtSig = extractThoughtSignature(tc, fn);
                    toolCalls.add(new AiToolCall(id, toolName, arguments, thoughtSig));
                }
            }

            // Build Anthropic-compatible content JSON for assistant message.
            // A thought signature goes back into its tool_use block.
            JsonArray anthropicContent = new JsonArray();
            // An empty-string content still gives a text block, since textOfContent returns "" for
            // it; only a missing, null or text-less array content skips it.
            if (text != null) {
                JsonObject textBlock = new JsonObject();
                textBlock.addProperty("type", "text");
                textBlock.addProperty("text", text);
                anthropicContent.add(textBlock);
            }
            for (AiToolCall tc : toolCalls) {
                JsonObject toolUse = new JsonObject();
                toolUse.addProperty("type", "tool_use");
                toolUse.addProperty("id", tc.id());
                toolUse.addProperty("name", tc.name());
                // Arguments are parsed into an object for the Anthropic input field; invalid JSON
                // arguments throw here.
                toolUse.add("input", JsonParser.parseString(tc.inputJson()));
                // Written back under the name convertMessages looks for, closing the round trip.
                if (tc.thoughtSignature() != null && !tc.thoughtSignature().isEmpty()) {
                    toolUse.addProperty("thought_signature", tc.thoughtSignature());
                }
                anthropicContent.add(toolUse);
            }

            // The content string mirrors the Anthropic assistant shape, so it can be appended to
            // the conversation for the next call.
            return new AiAgentResponse(text, toolCalls, endTurn,
                    anthropicContent.toString(), usage);
        } catch (Exception e) {
            throw new AiProviderException("Cannot parse " + name + " agent response: " + e.getMessage(), e);
        }
    }

    /**
     * Search order: extra_content.google.thought_signature first, then for each of
     * "thought_signature" and "thoughtSignature" the call object before function; the first
     * non-empty string wins.
     */
    private static String extractThoughtSignature(JsonObject toolCall, JsonObject function) {
        // Try extra_content.google.thought_signature (Gemini's OpenAI-compatible format)
        if (toolCall.get("extra_content") instanceof JsonObject extra
                && extra.get("google") instanceof JsonObject google) {
            // stringOf ignores a non-string value, so an odd type there just moves the search on.
            String v = stringOf(google, "thought_signature");
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        // Fallback: try common names on the tool call and function objects
        for (String k : new String[]{"thought_signature", "thoughtSignature"}) {
            // A non-primitive value under these keys makes getAsString throw, which the caller
            // reports as a parse failure.
            if (toolCall.has(k) && !toolCall.get(k).isJsonNull()) {
                String v = toolCall.get(k).getAsString();
                if (!v.isEmpty()) {
                    return v;
                }
            }
            if (function.has(k) && !function.get(k).isJsonNull()) {
                String v = function.get(k).getAsString();
                if (!v.isEmpty()) {
                    return v;
                }
            }
        }
        // Null means no signature; callers treat it like an empty one.
        return null;
    }

    /** Text of a message content: a plain string, or the joined text parts of an array; null if none. */
    private static String textOfContent(JsonElement content) {
        // Returns null for a missing or JSON-null value and for an object; a primitive, even a
        // number, is returned as text.
        if (content == null || content.isJsonNull()) {
            return null;
        }
        if (content.isJsonPrimitive()) {
            return content.getAsString();
        }
        if (!content.isJsonArray()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (JsonElement part : content.getAsJsonArray()) {
            if (part.isJsonObject() && "text".equals(stringOf(part.getAsJsonObject(), "type"))) {
                String t = stringOf(part.getAsJsonObject(), "text");
                if (t != null) {
                    text.append(t);
                }
            }
        }
        // An array with no text parts gives null, not "".
        return text.length() > 0 ? text.toString() : null;
    }

    /** The string value under {@code key}, or null when it is missing or not a string. */
    private static String stringOf(JsonObject o, String key) {
        // Only string primitives count: a number, boolean, object or JSON null under the key gives
        // null.
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    // ── JSON helpers ───────────────────────────────────────────────────

    /**
     * Extract the assistant message content from an OpenAI Chat Completions
     * response. The field is a plain string except on refusals and on some
     * compatible providers that return an array of parts.
     */
    private String extractOpenAiText(String jsonResponse) throws AiProviderException {
        // Tries a structured read of choices[0].message.content and falls back to a raw text scan
        // when parsing fails or that path is absent.
        try {
            com.google.gson.JsonElement root = com.google.gson.JsonParser.parseString(jsonResponse);
            // choices must be a non-empty array; otherwise the structured read is skipped without
            // error.
            if (root.isJsonObject() && root.getAsJsonObject().has("choices")
                    && root.getAsJsonObject().get("choices").isJsonArray()
                    && !root.getAsJsonObject().getAsJsonArray("choices").isEmpty()) {
                com.google.gson.JsonElement first = root.getAsJsonObject().getAsJsonArray("choices").get(0);
                if (first.isJsonObject() && first.getAsJsonObject().has("message")
                        && first.getAsJsonObject().get("message").isJsonObject()) {
                    com.google.gson.JsonObject message = first.getAsJsonObject().getAsJsonObject("message");
                    com.google.gson.JsonElement content = message.get("content");
                    // A string content is returned as it is, even when a refusal field is also
                    // present.
                    if (content != null && content.isJsonPrimitive()) {
                        return content.getAsString();
                    }
                    // Text parts are joined; unlike textOfContent, an array with no text gives ""
                    // rather than null.
                    if (content != null && content.isJsonArray()) {
                        // Compatible-provider array format: concatenate the text parts
                        StringBuilder text = new StringBuilder();
                        for (com.google.gson.JsonElement part : content.getAsJsonArray()) {
                            if (part.isJsonObject() && "text".equals(stringOf(part.getAsJsonObject(), "type"))) {
                                String t = stringOf(part.getAsJsonObject(), "text");
                                if (t != null) {
                                    text.append(t);
                                }
                            }
                        }
                        return text.toString();
                    }
                    // A refusal is checked only when content is neither a string nor an array.
                    String refusal = stringOf(message, "refusal");
                    if (refusal != null) {
                        // This exception is not one the catch below handles, so it reaches the
                        // caller unchanged.
                        throw new AiProviderException("The model refused to answer: " + refusal);
                    }
                    // A JSON-null content with no refusal returns an empty answer instead of
                    // falling back to the text scan.
                    if (content != null && content.isJsonNull()) {
                        return "";
                    }
                }
            }
        } catch (com.google.gson.JsonParseException | IllegalStateException ignored) {
            // Malformed JSON: the textual scan below works on raw text too.
        }
        // Textual fallback for bodies the structured read could not handle
        int contentIdx = jsonResponse.indexOf("\"content\":");
        // The scan also runs when the JSON parsed but had no usable choices[0].message, for
        // example an empty choices array; it takes the first "content": key anywhere in the raw
        // text.
        if (contentIdx < 0) {
            throw new AiProviderException("Cannot parse OpenAI response: no content field");
        }
        // Adding 10 skips the ten characters of "content": and then looks for the quote that opens
        // the value.
        int valueStart = jsonResponse.indexOf("\"", contentIdx + 10);
        if (valueStart < 0) {
            throw new AiProviderException("Cannot parse OpenAI response: malformed content value");
        }
        // jsonString reads the string literal that starts at that quote.
        return jsonString(jsonResponse, valueStart);
    }

    /**
     * Turns an Anthropic image source into a chat image_url part: media_type "image/jpeg" with its
     * data gives the URL "data:image/jpeg;base64," followed by that data.
     */
    private static JsonObject buildOpenAiImageBlock(JsonObject source) {
        // A missing data field gives an empty payload and a missing media_type gives image/png;
        // the source's own "type" is not read.
        String data = source.has("data") ? source.get("data").getAsString() : "";
        String mediaType = source.has("media_type") ? source.get("media_type").getAsString() : "image/png";
        JsonObject imgBlock = new JsonObject();
        imgBlock.addProperty("type", "image_url");
        JsonObject urlObj = new JsonObject();
        urlObj.addProperty("url", "data:" + mediaType + ";base64," + data);
        imgBlock.add("image_url", urlObj);
        return imgBlock;
    }

    /** Image input block for the Responses API (input item content list). */
    private static JsonObject buildOpenAiResponsesImageBlock(JsonObject source) {
        // The same defaults as buildOpenAiImageBlock; the Responses format puts the data URL
        // straight into image_url as a string instead of in a nested object.
        String data = source.has("data") ? source.get("data").getAsString() : "";
        String mediaType = source.has("media_type") ? source.get("media_type").getAsString() : "image/png";
        JsonObject imgBlock = new JsonObject();
        imgBlock.addProperty("type", "input_image");
        imgBlock.addProperty("image_url", "data:" + mediaType + ";base64," + data);
        return imgBlock;
    }
}
