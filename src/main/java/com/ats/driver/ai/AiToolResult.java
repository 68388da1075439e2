package com.ats.driver.ai;

/**
 * The outcome of running a tool, fed back to the model.
 *
 * @param toolCallId the id of the {@link AiToolCall} this answers
 * @param content    the result text shown to the model
 * @param isError    true if the tool invocation failed
 */
public record AiToolResult(String toolCallId, String content, boolean isError) {

    public AiToolResult(String toolCallId, String content) {
        // Defaults to a successful result.
        this(toolCallId, content, false);
    }
}
