package com.ats.driver.ai;

import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Contract for any AI provider. Methods are synchronous.
 */
public interface AiProvider {

    /** Stable internal identifier (e.g. "gemini", "openai"). */
    String getName();

    /** Human-readable label shown in GUI (e.g. "Google Gemini"). */
    String getLabel();

    /** Model name as submitted to the API (e.g. "gemini-2.0-flash"). */
    String getModel();

    /** Model identity used for reporting and auditing. Defaults to the requested model;
     *  providers can override it with the model actually reported in API responses. */
    default String getReportedModel() {
        return getModel();
    }

    /** ISO 639-1 language code requested from the model (e.g. "en", "fr"). */
    String getLang();

    /**
     * Full language of {@link #getLang()}, in English, for telling the model which
     * language to write — {@code "French"}, not {@code "fr"}. {@code null} when the
     * code is missing or unknown.
     */
    default String getLanguageName() {
        String code = getLang();
        if (code == null || code.isBlank()) {
            return null;
        }
        // A code Locale cannot resolve often yields the code itself as the display name, which is
        // mapped to null below.
        Locale locale = Locale.forLanguageTag(code.trim());
        String name = locale.getDisplayLanguage(Locale.ENGLISH);
        // A display name equal to the code, such as "xx" for "xx", means the language is unknown.
        return name == null || name.isBlank() || name.equalsIgnoreCase(code.trim()) ? null : name;
    }

    /**
     * Sends a request to the AI.
     *
     * @param systemPrompt system-level instruction (role + constraints)
     * @param userPrompt   user message describing the task
     * @param screenshotBase64 optional base64-encoded PNG screenshot of the page (or crop);
     *                         null if no visual context should be sent
     * @param domContent   optional DOM content (HTML, truncated) to attach as text context
     * @return AiRequestResult — text + structured tool calls + usage
     */
    AiRequestResult sendRequest(String systemPrompt, String userPrompt,
                                 String screenshotBase64, String domContent,
                                 String overrideModel, String overrideBaseUrl)
            throws AiProviderException;

    /**
     * One turn of an agentic loop (tool_use API). The caller is responsible for
     * threading the conversation history back on each call. Default = unsupported.
     *
     * @param systemPrompt the role + constraints
     * @param messagesJson full conversation as a JSON array string (role+content items)
     * @param tools        list of tool definitions
     * @return AiAgentResponse with either final text (stop_reason=end_turn) or tool calls
     */
    default AiAgentResponse sendWithTools(String systemPrompt, String messagesJson,
                                           List<AiToolDefinition> tools)
            throws AiProviderException {
        // Providers without agent support throw here, and AiAgentLoop.run passes that exception to
        // its caller.
        throw new AiProviderException("Agent mode (tool_use) not supported by " + getName());
    }

    /** True when this provider can send images directly to a vision-capable model. */
    default boolean supportsVision() {
        return false;
    }

    /**
     * True when this provider can produce pictures, see
     * {@link #editImage(byte[], String, String)}.
     */
    default boolean supportsImageGeneration() {
        return false;
    }

    /**
     * Edits an existing raster image toward a text description. Default: unsupported.
     */
    default AiImageResult editImage(byte[] image, String mediaType, String prompt)
            throws AiProviderException {
        throw new AiProviderException(getLabel() + " (" + getName() + ") cannot draw pictures");
    }

    /**
     * Sends multiple images with a text prompt for vision analysis.
     * Default: unsupported.
     *
     * @param promptText the analysis prompt describing what to look for
     * @param jpegImages the images as JPEG byte arrays
     * @return AiRequestResult with the model's analysis text
     */
    default AiRequestResult sendImages(String promptText, List<byte[]> jpegImages)
            throws AiProviderException {
        throw new AiProviderException(getLabel() + " (" + getName() + ") cannot read pictures");
    }

    /**
     * The model that actually produces the transcriptions. Defaults to the reported model.
     */
    default String getTranscriptionModel() {
        return getReportedModel();
    }

    /**
     * True when transcription runs inside this provider's own service.
     */
    default boolean supportsAudio() {
        return false;
    }

    /**
     * Returns the spoken words of the recording as TEXT. Default: unsupported.
     */
    default AiRequestResult transcribe(byte[] wav, String lang) throws AiProviderException {
        throw new AiProviderException(getLabel() + " (" + getName() + ") cannot transcribe speech");
    }

    /**
     * True when this provider's {@link #sendWithTools} can carry pictures returned by
     * tools (see {@link AiAgentLoop}). Default: false.
     */
    default boolean supportsToolsWithImages() {
        return false;
    }

    /**
     * Effective input-context budget of the underlying model, in tokens. Implementations
     * may return a larger value when the wired model takes longer inputs.
     * Used by {@link #getMaxDomChars()} to size DOM truncation. Default returns 200 000.
     */
    default int getMaxContextTokens() {
        return 200_000;
    }

    /**
     * Strips scripts, styles, comments, inline data: images and redundant whitespace
     * from the DOM, then truncates it to {@link #getMaxDomChars()} characters.
     * Null or empty input is returned unchanged.
     */
    default String trimDom(String dom) {
        if (dom == null || dom.isEmpty()) return dom;
        // <script> and <style>: semantic noise, never positioning info.
        String out = dom.replaceAll("(?is)<script\\b[^>]*>.*?</script>", "")
                        .replaceAll("(?is)<style\\b[^>]*>.*?</style>", "");
        // HTML comments.
        out = out.replaceAll("(?s)<!--.*?-->", "");
        // Inline data: images in src/href attributes can weigh megabytes of characters;
        // every other attribute is kept.
        out = out.replaceAll("(?i)\\s(?:src|href)\\s*=\\s*([\"'])data:[^\"']*\\1", "");
        // Indentation spaces inside lines and blank lines: the browser collapses them.
        out = out.replaceAll("[ \\t]{2,}", " ").replaceAll("(?m)^[ \\t]*\\r?\\n", "");
        // Hard safety net AFTER the strip: truncate against the model's input budget.
        int max = getMaxDomChars();
        if (out.length() > max) {
            // The truncation marker is added after the cut, so the result can be up to 16
            // characters longer than max.
            out = out.substring(0, max) + "\n... [truncated]";
        }
        return out;
    }

    /**
     * PNG magic bytes. {@link #encodeScreenshot(byte[])} returns {@code null} when the
     * bytes do not start with them — the caller is expected to treat that as
     * "no image available" (text-only call).
     */
    byte[] PNG_SIGNATURE = new byte[]{(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A};

    default String encodeScreenshot(byte[] rawPng) {
        // An array shorter than the 8-byte signature is rejected before indexing.
        if (rawPng == null || rawPng.length < PNG_SIGNATURE.length) return null;
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (rawPng[i] != PNG_SIGNATURE[i]) return null;
        }
        // The whole array is encoded, including the signature.
        return Base64.getEncoder().encodeToString(rawPng);
    }

    /** Upper bound on the DOM character length injected into a prompt.
     *  Scales with the model context, never below 20 000 nor above 40 000 characters. */
    default int getMaxDomChars() {
        int tokens = getMaxContextTokens();
        // Tokens are compared to characters directly: the default 200 000 clamps to 40 000, and
        // any budget of 20 000 or less gives 20 000.
        int usable = Math.max(20_000, tokens);
        return Math.min(40_000, usable);
    }
}
