package com.ats.driver.ai;

import java.util.List;

/**
 * Result of one tool_use round (request → response).
 * @param text           latest assistant text, if any
 * @param toolCalls      tool invocations requested by the model
 * @param endTurn        true when the model finished its turn
 * @param rawAssistantJson full JSON content array of the assistant message (for history reconstruction)
 * @param usage          token accounting of the model call
 */
public record AiAgentResponse(String text, List<AiToolCall> toolCalls, boolean endTurn,
                               String rawAssistantJson, AiUsage usage) {

    /** Traps callers that forget the usage: the call is then counted without token
     *  figures instead of silently vanishing from the consumption report. */
    public AiAgentResponse {
        // A null usage becomes an uncounted call, so recordUsage always receives a value.
        if (usage == null) usage = AiUsage.ofUncountedCall();
    }

    public boolean hasToolCalls() {
        // Null and empty lists both mean no tool calls, which the agent loop treats as end of
        // turn.
        return toolCalls != null && !toolCalls.isEmpty();
    }
}
