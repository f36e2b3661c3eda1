/*
 * Holds tools under the names in their definitions, rejecting duplicates, and lets callers look
 * one up or list all definitions in registration order.
 */
package net.ralsania.ai.tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Tool registry keyed by tool name, invariant in the caller-context type C.
 *
 * @param <C> the caller-context type required by the registered tools
 *
 * @see Tool
 */
public final class ToolRegistry<C> {
  // Insertion order is kept so definitions are listed in registration order.
  private final Map<String, Tool<C>> tools = new LinkedHashMap<>();

  /**
   * @param tool
   *     the tool to register
   *
   * @throws IllegalStateException if a tool with the same name is already registered
   */
  public void register(Tool<C> tool) {
    // The name is read once here and stays the lookup key for this tool.
    var name = tool.getDefinition().name();

    // A duplicate throws and leaves the first tool registered.
    if (tools.containsKey(name)) {
      throw new IllegalStateException("Duplicate tool name: " + name);
    }

    tools.put(name, tool);
  }

  public Optional<Tool<C>> get(String name) {
    return Optional.ofNullable(tools.get(name));
  }

  /** @return an unmodifiable snapshot of all tool definitions */
  public List<ToolDefinition> getAllDefinitions() {
    // Definitions are fetched anew on every call, so the list is a snapshot of what the tools
    // return now.
    var res = new ArrayList<ToolDefinition>(tools.size());

    for (var t : tools.values()) {
      res.add(t.getDefinition());
    }

    return Collections.unmodifiableList(res);
  }

  public int size() {
    return tools.size();
  }
}
