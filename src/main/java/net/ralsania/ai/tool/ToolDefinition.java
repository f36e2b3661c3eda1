package net.ralsania.ai.tool;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A single tool's schema and metadata.
 *
 * @param name                 the unique tool name sent to the LLM
 * @param description          human-readable description for the LLM
 * @param parameterSchema      JSON Schema for tool input parameters
 * @param requiresConfirmation whether execution requires user confirmation first
 */
public record ToolDefinition(
    String name,
    String description,
    JsonNode parameterSchema,
    boolean requiresConfirmation) {
}
