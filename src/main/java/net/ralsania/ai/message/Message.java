package net.ralsania.ai.message;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One entry of a conversation, in the provider-neutral shape that every {@code LlmAdapter} maps to
 * its wire format. Sealed, so the mappers' switches over it need no default.
 */
public sealed interface Message {

  /**
   * @param content the text the user typed
   */
  record User(String content) implements Message {
  }

  /**
   * @param text      the model's text, or {@code null} when it only requested tools
   * @param toolCalls the tool calls the model requested, in order
   */
  record Assistant(@Nullable String text, List<ToolCall> toolCalls) implements Message {
  }

  /**
   * @param toolCallId the id of the {@link ToolCall} this answers
   * @param result     the tool's output, or its error message
   * @param isError    whether the tool failed
   */
  record ToolResult(String toolCallId, String result, boolean isError) implements Message {
  }
}
