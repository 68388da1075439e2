package com.ats.driver.ai;

import com.ats.AtsSingleton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Multi-turn agent loop using the AiProvider.sendWithTools API.
 * Supports tool_use feedback: the model calls tools to inspect the page and apply fixes,
 * then signals completion via an end_turn or a final confirmation tool call.
 * Works with any provider that implements sendWithTools.
 */
public class AiAgentLoop {

    private final AiProvider provider;
    private final int maxIterations;
    private final AiPurpose purpose;
    private final List<AiToolDefinition> toolDefinitions = new ArrayList<>();
    private final Map<String, Function<String, String>> toolExecutors = new LinkedHashMap<>();
    /** Tool names that signal end-of-loop. When the model calls ≥1 of these in the
     *  same step as exploratory tools, the exploratory ones execute and the terminal
     *  ones are skipped with a tool_result asking the model to finish
     *  exploring first. This catches the "race" pattern where the model fires its
     *  suggestion in parallel with get_dom / execute_js. */
    private final Set<String> terminalToolNames = new HashSet<>();
    /** Prefix of a tool result carrying a base64 PNG picture. */
    public static final String IMAGE_RESULT = "ATS_IMAGE_PNG_B64:";

    public AiAgentLoop(AiProvider provider, int maxIterations) {
        this(provider, maxIterations, AiPurpose.OTHER);
    }

    /** {@code purpose} attributes every call this loop makes in the AI consumption report. */
    public AiAgentLoop(AiProvider provider, int maxIterations, AiPurpose purpose) {
        this.provider = provider;
        this.maxIterations = maxIterations;
        this.purpose = purpose != null ? purpose : AiPurpose.OTHER;
    }

    /** Registers a tool (non-terminal: meant to be juggled with other tools). */
    public void registerTool(String name, String description, String inputSchemaJson,
                             Function<String, String> executor) {
        registerTool(name, description, inputSchemaJson, executor, false);
    }

    /**
     * Registers a tool. {@code isTerminal=true} marks it as a "final answer" /
     * end-of-loop signal — see {@link #terminalToolNames} for the race guard.
     */
    public void registerTool(String name, String description, String inputSchemaJson,
                             Function<String, String> executor, boolean isTerminal) {
        toolDefinitions.add(new AiToolDefinition(name, description, inputSchemaJson));
        toolExecutors.put(name, executor);
        if (isTerminal) terminalToolNames.add(name);
    }

    /**
     * Runs the loop until end_turn or maxIterations reached.
     * @param systemPrompt system-level instruction
     * @param initialUserContent content for the first user message (text + optional screenshot image block)
     * @return AiAgentResult
     */
    public AiAgentResult run(String systemPrompt, String initialUserContent) throws AiProviderException {
        // Conversation history built ourselves (string-serialised JSON array).
        JsonArray messages = new JsonArray();

        // First user message
        JsonObject firstMsg = new JsonObject();
        firstMsg.addProperty("role", "user");
        // initialUserContent is a pre-built JSON array string; parse it
        firstMsg.add("content", JsonParser.parseString(initialUserContent));
        messages.add(firstMsg);

        String lastText = null;
        int iteration = 0;
        // Did the model call ≥1 terminal tool at any point? Drives the final-iteration
        // nudge: if still false on iteration == maxIterations - 1, the next call must
        // be a terminal one — otherwise the run ends without a decision.
        boolean terminalToolCalled = false;

        // The loop calls the model at most maxIterations times; zero or a negative value makes no
        // call and returns null text with maxReached true.
        while (iteration < maxIterations) {
            iteration++;
            // The whole history is re-serialised on every call, so the request grows with each
            // turn; providers keep no state between calls.
            AiAgentResponse response = provider.sendWithTools(systemPrompt,
                    messages.toString(), toolDefinitions);
            // Cost accounting — once per iteration, before we react to the response.
            try {
                // Accounting failures are swallowed so a reporting problem never aborts the run.
                AtsSingleton.getInstance().getAts().getAiProviderManager()
                        .recordUsage(provider, purpose, response.usage());
            } catch (Exception ignored) { }
            // Text is kept only when present, so a later tool-only turn does not erase earlier
            // text.
            if (response.text() != null) lastText = response.text();

            // Append assistant turn
            JsonObject assistantMsg = new JsonObject();
            assistantMsg.addProperty("role", "assistant");
            // The assistant turn goes into history before tool results, because each tool_result
            // must answer a tool_use id already in the conversation.
            assistantMsg.add("content", JsonParser.parseString(response.rawAssistantJson()));
            messages.add(assistantMsg);

            // If model ended the turn (no more tool calls / explicit stop_reason)
            if (response.endTurn() || !response.hasToolCalls()) {
                // No tool calls also ends the loop, even without an explicit end_turn, since there
                // is nothing to answer.
                break;
            }

            // ---- Terminal vs exploratory split (race guard) ------------------------
            // If the model bundled a terminal tool (e.g. rank_suggestions) with
            // exploratory ones (e.g. get_dom), we execute the exploratory ones and
            // SKIP the terminal ones with a tool_result instead of consuming
            // them. Forces the model to finish exploring before committing.
            // Conversely, if the model calls terminals ONLY (correct pattern):
            // execute them all, no exploration went on alongside.
            boolean hasTerminal = false;
            boolean hasNonTerminal = false;
            for (AiToolCall tc : response.toolCalls()) {
                if (terminalToolNames.contains(tc.name())) hasTerminal = true;
                else hasNonTerminal = true;
            }
            // Hedge mode needs both kinds in one step; a step of terminals only, or exploratory
            // tools only, runs every call.
            boolean hedgeMode = hasTerminal && hasNonTerminal;

            // Build tool_result blocks from executed tool calls; image tool results are
            // re-emitted as image blocks alongside the user turn.
            JsonArray toolResults = new JsonArray();
            List<String> images = new ArrayList<>();
            for (AiToolCall toolCall : response.toolCalls()) {
                boolean isTerminal = terminalToolNames.contains(toolCall.name());
                String resultContent;
                boolean isError = false;
                // A skipped terminal still gets a tool_result, because every tool_use id must be
                // answered; it is not marked as an error and does not set terminalToolCalled.
                if (hedgeMode && isTerminal) {
                    resultContent = "skipped: terminal tool '" + toolCall.name()
                            + "' was called in parallel with exploratory tool(s). "
                            + "Finish exploring first, then call exactly one terminal tool "
                            + "alone in your next response.";
                } else {
                    try {
                        // A name the model invents has no executor and becomes an error result
                        // rather than an exception, so the loop continues.
                        Function<String, String> executor = toolExecutors.get(toolCall.name());
                        if (executor == null) {
                            resultContent = "Unknown tool: " + toolCall.name();
                            isError = true;
                        } else {
                            resultContent = executor.apply(toolCall.inputJson());
                        }
                    } catch (Exception e) {
                        // Any executor exception, including a runtime one, becomes an is_error
                        // result the model can react to.
                        resultContent = "Tool error: " + e.getMessage();
                        isError = true;
                    }
                    // Mark "I have decided" only when the terminal tool actually
                    // committed something (REJECTED counts as not-committed —
                    // the model still needs to retry on the final iteration).
                    if (isTerminal && !resultContent.startsWith("REJECTED:")) {
                        terminalToolCalled = true;
                    }
                }
                String imageB64 = null;
                // The image prefix is checked on every result, including skip and error texts,
                // which never carry it.
                if (resultContent != null && resultContent.startsWith(IMAGE_RESULT)) {
                    // The executor fetched a PNG: the tool result gets a text stand-in
                    // and the picture is sent as its own image block in the same user turn.
                    String b64 = resultContent.substring(IMAGE_RESULT.length());
                    // An empty payload after the prefix means the capture failed; no image block
                    // is added.
                    if (b64.isEmpty()) resultContent = "the picture could not be taken";
                    else if (provider.supportsToolsWithImages()) {
                        imageB64 = b64;
                        resultContent = "picture taken — it is attached to this message";
                    } else {
                        // The provider cannot carry the picture: tell the model to read the page instead.
                        resultContent = "this model cannot be shown a picture; read the page with get_dom or execute_js instead";
                    }
                }
                JsonObject toolResult = new JsonObject();
                toolResult.addProperty("type", "tool_result");
                toolResult.addProperty("tool_use_id", toolCall.id());
                toolResult.addProperty("content", resultContent);
                if (isError) toolResult.addProperty("is_error", true);
                toolResults.add(toolResult);
                // Images are collected apart so that all tool_result blocks come first in the user
                // turn and the pictures after them.
                if (imageB64 != null) images.add(imageB64);
            }

            // The pictures follow the tool results.
            for (String b64 : images) toolResults.add(imageBlock(b64));

            // Add user turn with tool results (one user message containing all results)
            JsonObject userMsg = new JsonObject();
            userMsg.addProperty("role", "user");
            userMsg.add("content", toolResults);
            // All results of one step go into a single user message, one block per tool call, in
            // call order.
            messages.add(userMsg);

            // ---- Final-iteration nudge ---------------------------------------------
            // If this is the last iteration where we can still call the model and no
            // terminal tool has fired yet, force a commitment via a final user turn.
            // Otherwise the loop exits without a decision.
            boolean nextIterIsLast = (iteration == maxIterations - 1);
            // Without any terminal tool registered there is nothing to force, so the nudge is
            // skipped.
            if (nextIterIsLast && !terminalToolCalled && !terminalToolNames.isEmpty()) {
                StringBuilder forcing = new StringBuilder();
                forcing.append("FINAL TURN — you have one iteration left and have not yet ");
                forcing.append("called a terminal tool. ");
                forcing.append("You MUST NOW call ONE of: ");
                int i = 0;
                // Terminal names come from a HashSet, so their order in the message is not the
                // registration order.
                for (String tn : terminalToolNames) {
                    if (i++ > 0) forcing.append(", ");
                    forcing.append(tn);
                }
                forcing.append(". Pick your best candidate based on what you have already ");
                forcing.append("observed — do NOT call any more exploratory tools ");
                forcing.append("(get_dom, execute_js). If you genuinely cannot find a candidate, ");
                forcing.append("call no_fix; if the page is broken, call report_page_broken. ");
                forcing.append("The next assistant message MUST be a terminal tool call.");
                JsonObject forcingMsg = new JsonObject();
                forcingMsg.addProperty("role", "user");
                forcingMsg.addProperty("content", forcing.toString());
                // The nudge is a second user message in a row after the tool results; it is plain
                // string content, not a block array.
                messages.add(forcingMsg);
            }
        }

        // Snapshot the tool-schema transmitted to the model (name + description + inputSchema).
        JsonArray toolsSnapshot = new JsonArray();
        for (AiToolDefinition td : toolDefinitions) {
            JsonObject t = new JsonObject();
            t.addProperty("name", td.name());
            t.addProperty("description", td.description());
            // A schema that is not valid JSON is kept as a raw string so the snapshot still
            // records what was registered.
            try { t.add("input_schema", JsonParser.parseString(td.inputSchemaJson())); }
            catch (Exception ignored) { t.addProperty("input_schema_raw", td.inputSchemaJson()); }
            toolsSnapshot.add(t);
        }
        // maxReached is true whenever the last iteration ran, even if that final response ended
        // the turn.
        return new AiAgentResult(lastText, iteration, iteration >= maxIterations, messages, toolsSnapshot);
    }

    /** Outcome of the agentic loop.
     * @param text         final assistant text, if any
     * @param iterations   iterations executed
     * @param maxReached   true if the cap was hit before endTurn
     * @param conversation the full JSON array of the messages (user/assistant/tool_result)
     * @param toolsSchema  the JSON array of tool definitions transmitted to the model
     *                     (name/description/input_schema)
     */
    public record AiAgentResult(String text, int iterations, boolean maxReached,
                                 JsonArray conversation, JsonArray toolsSchema) {
        /** Constructor without snapshots. */
        public AiAgentResult(String text, int iterations, boolean maxReached) {
            this(text, iterations, maxReached, new JsonArray(), new JsonArray());
        }
    }

    // ---- Helpers for building initial user content ----

    /** Serialized content-block image (Anthropic wire format). */
    private static JsonObject imageBlock(String base64) {
        JsonObject block = new JsonObject();
        block.addProperty("type", "image");
        JsonObject source = new JsonObject();
        source.addProperty("type", "base64");
        source.addProperty("media_type", "image/png");
        // The base64 string is written as given; the media type is always PNG.
        source.addProperty("data", base64);
        block.add("source", source);
        return block;
    }

    /** Builds a JSON array string with a text block and an optional screenshot image block. */
    public static String buildInitialContent(String text, String screenshotBase64) {
        JsonArray content = new JsonArray();
        // A null or empty screenshot is left out and the content holds only the text block.
        if (screenshotBase64 != null && !screenshotBase64.isEmpty()) {
            // The image block comes before the text block.
            content.add(imageBlock(screenshotBase64));
        }
        JsonObject textBlock = new JsonObject();
        textBlock.addProperty("type", "text");
        textBlock.addProperty("text", text);
        content.add(textBlock);
        return content.toString();
    }
}
