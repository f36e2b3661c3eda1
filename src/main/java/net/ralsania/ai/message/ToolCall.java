package net.ralsania.ai.message;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * LLM-issued tool invocation.
 *
 * @param id        the per-call identifier the LLM attaches to the block
 * @param toolName  the name of the tool to call
 * @param arguments the tool arguments as JSON
 */
public record ToolCall(String id, String toolName, JsonNode arguments) {
}
