package net.ralsania.ai.adapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.ralsania.ai.message.Message;
import net.ralsania.ai.tool.ToolDefinition;

/**
 * Minimal, stateless contract for a single LLM exchange.
 *
 * <p>An {@code LlmAdapter} sends a prepared request (conversation plus
 * available tool definitions) and returns the model's next response
 * &mdash; either a tool-use request or an end-turn. It is deliberately free
 * of concerns like retries, rate-limit handling, or token accounting;
 * those belong in a wrapping layer if needed.</p>
 *
 * <p>All wire-format concerns (message shapes, tool_use blocks, stop
 * reasons) are handled inside implementations &mdash; the caller only
 * deals with framework-neutral types like {@link Message},
 * {@link ToolDefinition}, and {@link LlmResponse}.</p>
 *
 * <h2>Cancellation</h2>
 *
 * <p>Cancellation is represented by an {@link AtomicBoolean} passed into both
 * chat methods. The caller may set this flag at any point (e.g. from another thread)
 * to signal that the LLM round should be aborted. Implementations check the flag
 * at natural points (before building the request and after the response arrives)
 * and throw {@link LlmException} if it is set. The flag may be {@code null}, in
 * which case no cancellation check is performed and the round runs to completion.</p>
 */
public interface LlmAdapter
{

  /**
   * Run a single LLM round. The implementation serializes the conversation
   * to the provider's wire format, POSTs it, and maps the response back to
   * an {@link LlmResponse}.
   *
   * @param aSystemPrompt
   *          system instructions, or {@code null}/blank for none.
   *
   * @param aMessages
   *          the conversation so far, in order.
   *
   * @param aTools
   *          tools the model may call; empty (not {@code null}) for no tools.
   *
   * @param aCancelFlag
   *          if this flag becomes {@code true} before the request is sent or
   *          before the method returns, an {@link LlmException} is thrown instead
   *          of completing the round. May be {@code null} to disable cancellation.
   *
   * @return the model's response, with tool calls if the round ended for
   *         tool-use and plain text otherwise.
   *
   * @throws LlmException
   *           on any HTTP/serialization/parse failure or when the cancel
   *           flag is set.
   */
  LlmResponse chat (String aSystemPrompt, List<Message> aMessages,
      List<ToolDefinition> aTools, AtomicBoolean aCancelFlag)
      throws LlmException;

  /**
   * Like {@link #chat} but streams text through the supplied callback as the
   * model generates it, then returns the fully assembled {@link LlmResponse}
   * once the stream completes.
   *
   * <p>The cancel flag is checked identically to {@link #chat} — before the
   * request is sent and after the response arrives.</p>
   *
   * <p>The default implementation ignores {@code aOnTextChunk} and delegates to
   * {@link #chat}, so existing adapter implementations need not override this
   * method to remain compliant.</p>
   *
   * @param aSystemPrompt system instructions, or {@code null}/blank for none.
   * @param aMessages     the conversation so far, in order.
   * @param aTools        tools the model may call; empty (not {@code null}) for none.
   * @param aCancelFlag   if {@code true} the round is aborted.  May be {@code null}.
   * @param aOnTextChunk  called with text as it arrives.
   * @return the model's response, identical in shape to what {@link #chat} returns.
   * @throws LlmException on any HTTP/serialization/parse failure or when the cancel flag is set.
   */
  default LlmResponse chatStreaming (String aSystemPrompt,
      List<Message> aMessages, List<ToolDefinition> aTools,
      AtomicBoolean aCancelFlag, Consumer<String> aOnTextChunk)
      throws LlmException
  {
    // Streaming is only an optimisation, so falling back to one blocking call keeps the contract:
    // the caller still gets a complete response, just with no intermediate chunks. The callback is
    // never invoked here, so callers must not rely on it firing even once.
    return chat (aSystemPrompt, aMessages, aTools, aCancelFlag);
  }
}
