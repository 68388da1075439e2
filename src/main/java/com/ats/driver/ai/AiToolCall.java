package com.ats.driver.ai;

/**
 * A tool invocation the model asked to run, normalised across providers.
 *
 * @param id        the provider's call id (echoed back in the matching result)
 * @param name      the tool name
 * @param inputJson the tool arguments as a JSON object string
 * @param thoughtSignature opaque signature a provider may attach to a tool call, or null
 */
public record AiToolCall(String id, String name, String inputJson, String thoughtSignature) {

    /** A call carrying no signature. */
    public AiToolCall(String id, String name, String inputJson) {
        // A null signature means the call carries no signature.
        this(id, name, inputJson, null);
    }
}
