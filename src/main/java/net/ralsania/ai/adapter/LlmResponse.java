package net.ralsania.ai.adapter;

import java.util.List;

import net.ralsania.ai.message.ToolCall;

import org.jspecify.annotations.Nullable;

/**
 * Framework-neutral representation of a single LLM response.
 *
 * <p>Carries the assistant's text content, any tool-call requests, and
 * the stop reason. Implementations are responsible for mapping their
 * provider-specific wire format (e.g. Claude's {@code content} array,
 * OpenAI's {@code message.tool_calls}) into this shape.</p>
 */
public record LlmResponse(@Nullable String text,
                          List<ToolCall> toolCalls,
                          StopReason stopReason,
                          @Nullable Usage usage)
{

  /**
   * The tool-call list is normalised to an immutable copy: null becomes an empty list, so callers
   * can iterate without a null check, and later changes to the caller's list cannot alter the
   * response.
   */
  public LlmResponse
  {
    toolCalls = toolCalls == null ? List.of () : List.copyOf (toolCalls);
  }


  /**
   * For adapters that report no token usage; usage is left null rather than filled with zeros, so
   * "unknown" stays distinct from "nothing used".
   */
  public LlmResponse(@Nullable String aText, List<ToolCall> aToolCalls,
      StopReason aStopReason)
  {
    this (aText, aToolCalls, aStopReason, null);
  }

  /**
   * Prompt-cache accounting from the provider. Optional &mdash; only set
   * by adapters that support prompt caching.
   *
   * @param inputTokens
   *          total input tokens billed for this turn (net of cache reads
   *          and writes).
   * @param outputTokens
   *          generated output tokens.
   * @param cacheCreationTokens
   *          tokens written into the cache this turn.
   * @param cacheReadTokens
   *          tokens served from the cache.
   */
  public record Usage(int inputTokens,
                      int outputTokens,
                      int cacheCreationTokens,
                      int cacheReadTokens)
  {
  }
}
