package net.ralsania.ai.adapter;

/**
 * Why the provider stopped generating — a small, provider-neutral vocabulary
 * the agent loop can switch on without parsing each provider's raw strings.
 */
public enum StopReason {

    /**
     * The model finished its turn naturally.
     */
    END_TURN,

    /**
     * The model stopped to request one or more tool calls (see
     * {@link LlmResponse#toolCalls()}).
     */
    TOOL_USE,

    /**
     * Generation hit the configured output-token cap ({@code max_tokens} on
     * Claude) before the model finished — the output is cut off, not an
     * exception. Distinct from the {@link #OTHER} fallback below.
     */
    MAX_TOKENS,

    /**
     * The provider returned a value that has no slot in this vocabulary, or a
     * stream ended without a stop reason and without its terminator.
     */
    OTHER,

    /**
     * The provider reported no stop reason.
     */
    UNSPECIFIED
}
