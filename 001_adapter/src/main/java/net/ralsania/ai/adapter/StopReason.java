package net.ralsania.ai.adapter;

/**
 * High-level reason the model stopped generating, normalized across
 * providers. Maps from e.g. Claude's {@code stop_reason}.
 */
public enum StopReason
{
  /**
   * Model finished its response naturally.
   */
  END_TURN,

  /**
   * Model wants to call a tool; See {@link LlmResponse#toolCalls()}.
   */
  TOOL_USE,

  /**
   * Model hit the max-tokens limit and was cut off.
   */
  MAX_TOKENS,

  /**
   * Any other provider-specific stop reason.
   */
  OTHER
}
