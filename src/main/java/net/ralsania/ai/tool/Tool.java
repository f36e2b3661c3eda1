/*
 * Contract for one tool: a definition that describes it, and execute, which takes parsed JSON
 * arguments plus a caller context and returns text or throws ToolException.
 */
package net.ralsania.ai.tool;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Call handler for a single LLM tool.
 *
 * <p>{@link #getDefinition()} takes no context; {@link #execute} takes the caller's
 * context C so the handler has whatever it needs per invocation.
 *
 * @param <C> the caller-context type the tool needs
 */
public interface Tool<C> {

  /**
   * ToolRegistry reads this for the registration key and for the definition listing.
   */
  ToolDefinition getDefinition();

  /**
   * @param arguments
   *     parsed JSON tool arguments
   * @param context
   *     caller-supplied context (C)
   *
   * @return string response of the tool
   *
   * @throws ToolException
   *     if the tool fails
   */
  String execute(JsonNode arguments, C context) throws ToolException;
}
