package net.ralsania.ai.adapter.direct;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.ralsania.ai.adapter.LlmAdapter;
import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.LlmResponse;
import net.ralsania.ai.adapter.StopReason;
import net.ralsania.ai.message.Message;
import net.ralsania.ai.message.ToolCall;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolRegistry;
import net.ralsania.ai.util.ToolHelpRenderer;

import org.jspecify.annotations.Nullable;

/**
 * An {@link LlmAdapter} that bypasses LLM backends and parses JSON tool-call instructions directly
 * from user input, producing `LlmResponse` objects that look like model output.
 *
 * <p>Optionally wraps a delegate {@link LlmAdapter}: non-matching requests are forwarded to the
 * delegate (if present) or rejected.
 *
 * @see ToolRegistry
 */
public final class DirectCallAdapter implements LlmAdapter {

  /** Optional backend to delegate non-matching requests to. */
  @Nullable private final LlmAdapter delegate;

  /** JSON parser/serializer. */
  private final ObjectMapper mapper;

  /** Tool registry for /help output. */
  private final ToolRegistry<?> registry;

  /** Monotonically increasing counter for synthetic tool-call IDs. */
  private final AtomicInteger callIdCounter = new AtomicInteger();

  /**
   * Creates an adapter with an optional delegate.
   *
   * @param aDelegate The backend to forward non-matching requests to, or {@code null} for
   *     direct-only mode.
   * @param aMapper The JSON mapper to use, or {@code null} to create a new one.
   * @param aRegistry The tool registry used for `/help` output.
   */
  public DirectCallAdapter(
      @Nullable final LlmAdapter aDelegate,
      @Nullable final ObjectMapper aMapper,
      final ToolRegistry<?> aRegistry) {
    if (aRegistry == null) {
      throw new IllegalArgumentException("registry must not be null");
    }
    this.delegate = aDelegate;
    this.mapper = aMapper != null ? aMapper : new ObjectMapper();
    this.registry = aRegistry;
  }

  @Override
  public LlmResponse chat(
      final String aSystemPrompt,
      final List<Message> aMessages,
      final List<ToolDefinition> aTools,
      final AtomicBoolean aCancelFlag)
      throws LlmException {
    if (aCancelFlag != null && aCancelFlag.get()) {
      throw new LlmException("Cancelled before request.");
    }

    // A trailing tool result means the previous turn issued tool calls; results of calls this
    // adapter made (id prefix "direct-") are rendered here, because a delegate never saw those
    // calls and could not continue from them.
    if (this.lastMessageIsToolResult(aMessages)) {
      // Without a delegate there is nobody else to answer, so any trailing results are rendered
      // locally regardless of who issued them.
      if (this.lastToolResultIsFromDirect(aMessages) || this.delegate == null) {
        return this.endTurnWithToolResults(aMessages);
      }
      return this.delegate.chat(aSystemPrompt, aMessages, aTools, aCancelFlag);
    }

    // Only the newest user message decides routing, even if later assistant messages follow it.
    final String userText = findLastUserContent(aMessages);
    if (userText == null) {
      return endTurn("No user message found.");
    }

    final String trimmed = userText.trim();
    // Matches "/help" exactly or "/help " with an argument, so "/helpme" is not treated as a
    // command and falls through to JSON or delegation.
    if (trimmed.equals("/help") || trimmed.startsWith("/help ")) {
      // Characters after "/help" name a tool; "/help   grep" yields "grep", while "/help" alone
      // yields an empty string and thus help for all tools.
      final String rest = trimmed.length() > 5 ? trimmed.substring(5).trim() : "";
      final Optional<String> toolName = rest.isEmpty() ? Optional.empty() : Optional.of(rest);
      return endTurn(ToolHelpRenderer.render(this.registry, toolName));
    }

    final JsonNode json = this.tryParseJson(trimmed);
    // Valid JSON that is not a tool-call instruction (for example an object without "tool") is not
    // rejected here but falls through to the delegate or the invalid-input message.
    if (json != null && isToolCallInstruction(json)) {
      final List<ToolCall> calls = this.buildToolCalls(json);
      // Defensive: isToolCallInstruction already requires at least one object with "tool", so this
      // branch guards against the two checks drifting apart.
      if (calls.isEmpty()) {
        return endTurn("No tool calls parsed from input.");
      }
      // Text is null so callers treat this exactly like a model turn that only requests tools.
      return new LlmResponse(null, calls, StopReason.TOOL_USE);
    }

    if (this.delegate != null) {
      return this.delegate.chat(aSystemPrompt, aMessages, aTools, aCancelFlag);
    }

    return endTurn(invalidInputMessage());
  }

  /**
   * Delegates streaming to the delegate if present and the request is neither JSON input, a
   * {@code /help} command nor a result of a direct tool call, otherwise falls back to
   * {@link #chat}.
   */
  @Override
  public LlmResponse chatStreaming(
      final String aSystemPrompt,
      final List<Message> aMessages,
      final List<ToolDefinition> aTools,
      final AtomicBoolean aCancelFlag,
      final Consumer<String> aOnTextChunk)
      throws LlmException {
    // The routing test must mirror chat(); any request chat() would answer locally must not be
    // streamed to the delegate, or direct calls and /help would reach the backend.
    if (this.delegate != null && this.shouldDelegate(aMessages)) {
      return this.delegate.chatStreaming(aSystemPrompt, aMessages, aTools, aCancelFlag, aOnTextChunk);
    }
    // Local answers are not streamed, so aOnTextChunk receives no chunks on this path.
    return this.chat(aSystemPrompt, aMessages, aTools, aCancelFlag);
  }

  /** Returns {@code true} if the request should be forwarded to the delegate. */
  private boolean shouldDelegate(final List<Message> aMessages) {
    if (lastMessageIsToolResult(aMessages)) {
      return !lastToolResultIsFromDirect(aMessages);
    }
    final String userText = findLastUserContent(aMessages);
    if (userText == null) {
      return false;
    }
    final String trimmed = userText.trim();
    if (trimmed.equals("/help") || trimmed.startsWith("/help ")) {
      return false;
    }
    // Any parseable JSON stays local even if chat() would later forward it; for example `{"x":1}`
    // is answered by chat(), which still delegates it, but without streaming.
    return tryParseJson(trimmed) == null;
  }

  /** Finds the content of the last user message, or {@code null} if none is found. */
  private static @Nullable String findLastUserContent(final List<Message> aMessages) {
    // Scans backwards so the newest user message wins; returns null for an empty list or one with
    // no user messages.
    for (int i = aMessages.size() - 1; i >= 0; i--) {
      if (aMessages.get(i) instanceof Message.User(String content)) {
        return content;
      }
    }
    return null;
  }

  /** Returns {@code true} if the last message is a {@link Message.ToolResult}. */
  private static boolean lastMessageIsToolResult(final List<Message> aMessages) {
    return !aMessages.isEmpty() && aMessages.get(aMessages.size() - 1) instanceof Message.ToolResult;
  }

  /** Returns {@code true} if the last {@link Message.ToolResult} came from this adapter. */
  private static boolean lastToolResultIsFromDirect(final List<Message> aMessages) {
    if (aMessages.isEmpty()) {
      return false;
    }
    // Only the very last message is inspected; a null call id counts as not direct.
    return aMessages.get(aMessages.size() - 1) instanceof Message.ToolResult tr
        && (tr.toolCallId() != null && tr.toolCallId().startsWith("direct-"));
  }

  /**
   * Attempts to parse text starting with {@code {} or {@code [} as JSON, returning {@code null}
   * otherwise or if the input isn't valid JSON.
   */
  private @Nullable JsonNode tryParseJson(final String aText) {
    if (aText.isEmpty()) {
      return null;
    }
    final char first = aText.charAt(0);
    // The first-character check avoids invoking the parser on ordinary prose, so plain text and
    // bare JSON scalars like `42` never count as JSON.
    if (first != '{' && first != '[') {
      return null;
    }
    try {
      return this.mapper.readTree(aText);
    } catch (final JsonProcessingException e) {
      return null;
    }
  }

  /** Checks whether a JSON node looks like a tool-call instruction. */
  private static boolean isToolCallInstruction(final JsonNode aNode) {
    if (aNode.isObject()) {
      return aNode.has("tool");
    }
    // An empty array is rejected, and a single element without "tool" rejects the whole array, so
    // mixed arrays are never partly executed.
    if (aNode.isArray() && !aNode.isEmpty()) {
      for (final JsonNode el : aNode) {
        if (!el.isObject() || !el.has("tool")) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /** Builds a list of tool calls from a JSON instruction node (single object or array). */
  private List<ToolCall> buildToolCalls(final JsonNode aNode) {
    final List<ToolCall> out = new ArrayList<>();
    if (aNode.isObject()) {
      out.add(this.buildOne(aNode));
    } else if (aNode.isArray()) {
      for (final JsonNode el : aNode) {
        if (el.isObject()) {
          out.add(this.buildOne(el));
        }
      }
    }
    return out;
  }

  /** Parses a single tool-call instruction object into a {@link ToolCall}. */
  private ToolCall buildOne(final JsonNode aObj) {
    // A missing or non-textual "tool" gives an empty name rather than failing; the tool lookup
    // downstream decides what to do with it.
    final String name = aObj.path("tool").asText("");
    JsonNode args = aObj.get("args");
    // Absent, null or non-object "args" (such as an array or string) become an empty object so
    // every call carries an object argument.
    if (args == null || args.isNull() || !args.isObject()) {
      args = this.mapper.createObjectNode();
    }
    // The "direct-" prefix is what lastToolResultIsFromDirect relies on to route results back
    // here; ids run direct-1, direct-2 and so on across the adapter's lifetime.
    final String id = "direct-" + this.callIdCounter.incrementAndGet();
    return new ToolCall(id, name, args);
  }

  /** Renders trailing tool results as a markdown block and ends the turn. */
  private LlmResponse endTurnWithToolResults(final List<Message> aMessages) {
    int idx = aMessages.size() - 1;
    final List<Message.ToolResult> trailing = new ArrayList<>();
    // Collects the contiguous run of trailing results, inserting at the front to keep their
    // original order.
    while (idx >= 0 && aMessages.get(idx) instanceof Message.ToolResult tr) {
      trailing.add(0, tr);
      idx--;
    }
    List<ToolCall> priorCalls = List.of();
    // Names are matched to the preceding assistant's calls by position, assuming results arrive in
    // call order; extra results fall back to showing their call id.
    if (idx >= 0 && aMessages.get(idx) instanceof Message.Assistant assistant) {
      priorCalls = assistant.toolCalls();
    }

    final StringBuilder sb = new StringBuilder();
    sb.append("### Tool results\n\n");
    for (int i = 0; i < trailing.size(); i++) {
      final Message.ToolResult toolResult = trailing.get(i);
      final String toolName =
          i < priorCalls.size() ? priorCalls.get(i).toolName() : toolResult.toolCallId();
      sb.append("**`").append(toolName).append("`**");
      if (toolResult.isError()) {
        sb.append(" — error");
      }
      sb.append("\n\n```json\n");
      sb.append(this.prettyOrRaw(toolResult.result()));
      sb.append("\n```\n\n");
    }
    return endTurn(sb.toString());
  }

  /** Pretty-prints JSON, or returns the raw string on parse failure. */
  private String prettyOrRaw(final String aRaw) {
    // Null or empty results render as an empty code block instead of failing the parse.
    if (aRaw == null || aRaw.isEmpty()) {
      return "";
    }
    try {
      final JsonNode n = this.mapper.readTree(aRaw);
      return this.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(n);
    } catch (final JsonProcessingException e) {
      return aRaw;
    }
  }

  private static LlmResponse endTurn(final String aText) {
    return new LlmResponse(aText, List.of(), StopReason.END_TURN);
  }

  /** Returns the user-facing message for invalid direct-call input. */
  private static String invalidInputMessage() {
    return "Invalid input. Expected a JSON tool call like "
        + "`{\"tool\": \"name\", \"args\": {...}}`, an array of such objects, "
        + "or `/help` to list available tools.";
  }
}
