package com.ats.driver.ai;

/**
 * A tool the model may call, normalised across providers.
 *
 * @param name            the tool name the model invokes
 * @param description     what the tool does (the model uses it to choose)
 * @param inputSchemaJson the JSON Schema of the tool's input, e.g.
 *                        {@code {"type":"object","properties":{...},"required":[...]}}
 */
public record AiToolDefinition(String name, String description, String inputSchemaJson) {
}
