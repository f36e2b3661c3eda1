/*
 * Decides per turn whether the conversation is a direct tool-call session or belongs to the
 * delegate. Routing is read from the tail of the message list: trailing tool results, then the
 * most recent user text, which is checked for `/help` and then for a JSON tool-call instruction.
 * `chat` does the routing and `chatStreaming` reuses it through `shouldDelegate`, so both paths
 * must agree. The call-id counter links the two halves of a direct call: ids it issues carry the
 * `direct-` prefix, and a later tool result with that prefix is summarised here instead of going
 * to the delegate. The closed flag makes `close` act at most once.
 */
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
 * {@link LlmAdapter} for the direct-call path:
 * <ul>
 *   <li>Recognises {@code /help} and renders the catalogue locally.</li>
 *   <li>Parses a top-level JSON tool-call instruction (single object or array of
 *       objects) and returns the matching {@link ToolCall}s.</li>
 *   <li>Results of direct tool calls are rendered as an end-turn summary.</li>
 *   <li>Anything else is forwarded to the optional delegate, or answered with an
 *       end-turn describing the expected input when there is no delegate.</li>
 * </ul>
 */
@SuppressWarnings("PMD.TooManyMethods")
public final class DirectCallAdapter implements LlmAdapter, AutoCloseable {

    private static final System.Logger LOGGER = System.getLogger(DirectCallAdapter.class.getName());

    private final @Nullable LlmAdapter mDelegate;
    private final ObjectMapper mMapper;
    private final ToolRegistry<?> mRegistry;
    /**
     * Produces ids `direct-1`, `direct-2`, … that are unique within one adapter instance;
     * `lastToolResultIsFromDirect` recognises results by this same prefix, so the two must change
     * together.
     */
    private final AtomicInteger mCallIdCounter = new AtomicInteger();
    /**
     * Lets `close` forward to the delegate only on the first call, even under concurrent calls.
     */
    private final AtomicBoolean mClosed = new AtomicBoolean();


    public DirectCallAdapter(@Nullable LlmAdapter aDelegate, @Nullable ObjectMapper aMapper,
            ToolRegistry<?> aRegistry) {
        // The registry is required because `/help` renders from it. The delegate may be null, and
        // a null mapper is replaced by a fresh default one.
        if (aRegistry == null) {
            throw new IllegalArgumentException("registry must not be null");
        }
        mDelegate = aDelegate;
        mMapper = aMapper != null ? aMapper : new ObjectMapper();
        mRegistry = aRegistry;
    }

    @Override
    public LlmResponse chat(
            String aSystemPrompt,
            List<Message> aMessages,
            List<ToolDefinition> aTools,
            AtomicBoolean aCancelFlag) throws LlmException {
        // Cancellation is checked once, before any routing; a null flag means the turn cannot be
        // cancelled.
        if (aCancelFlag != null && aCancelFlag.get()) {
            throw new LlmException("Cancelled before request.");
        }
        // Results of calls the delegate's model asked for go back to the delegate so it can
        // continue. Results of direct calls, or any results when there is no delegate, end the
        // turn with a rendered summary.
        if (lastMessageIsToolResult(aMessages)) {
            if (!lastToolResultIsFromDirect(aMessages) && mDelegate != null) {
                return mDelegate.chat(aSystemPrompt, aMessages, aTools, aCancelFlag);
            }
            return endTurnWithToolResults(aMessages);
        }
        String userText = findLastUserContent(aMessages);
        if (userText == null) {
            return endTurn("No user message found.");
        }
        String trimmed = userText.trim();
        // Matches `/help` alone or followed by a space, so `/helpx` is not a help command. For
        // `/help   search`, `rest` becomes `search` and only that tool is rendered.
        if (trimmed.equals("/help") || trimmed.startsWith("/help ")) {
            String rest = trimmed.length() > "/help".length()
                    ? trimmed.substring("/help".length()).trim()
                    : "";
            Optional<String> toolName = rest.isEmpty() ? Optional.empty() : Optional.of(rest);
            return endTurn(ToolHelpRenderer.render(mRegistry, toolName));
        }
        JsonNode json = tryParseJson(trimmed);
        // Prose, malformed JSON, or JSON without a `tool` key (for example `{"foo":1}`) is not a
        // direct call.
        if (json == null || !isToolCallInstruction(json)) {
            if (mDelegate != null) {
                return mDelegate.chat(aSystemPrompt, aMessages, aTools, aCancelFlag);
            }
            return endTurn(invalidInputMessage());
        }
        List<ToolCall> calls;
        try {
            calls = buildToolCalls(json);
        } catch (IllegalArgumentException ex) {
            String detail = ex.getMessage();
            return endTurn(detail != null ? detail : "Invalid tool call instruction.");
        }
        if (calls.isEmpty()) {
            return endTurn("No tool calls parsed from input.");
        }
        // A tool-use response carries no text; the caller runs the calls and returns with
        // `direct-` results.
        return new LlmResponse(null, calls, StopReason.TOOL_USE);
    }

    @Override
    public LlmResponse chatStreaming(
            String aSystemPrompt,
            List<Message> aMessages,
            List<ToolDefinition> aTools,
            AtomicBoolean aCancelFlag,
            Consumer<String> aOnTextChunk) throws LlmException {
        // Stream through the delegate when it would handle the turn anyway;
        // otherwise fall through to the synchronous path (callers see no chunks).
        if (mDelegate != null && shouldDelegate(aMessages)) {
            return mDelegate.chatStreaming(aSystemPrompt, aMessages, aTools, aCancelFlag, aOnTextChunk);
        }
        return chat(aSystemPrompt, aMessages, aTools, aCancelFlag);
    }

    /**
     * Must mirror the branch order in `chat` exactly; if they drift, streaming and non-streaming
     * calls would route the same input differently. The caller checks whether a delegate exists,
     * so this returns true even without one.
     */
    private boolean shouldDelegate(List<Message> aMessages) {
        if (lastMessageIsToolResult(aMessages)) {
            return !lastToolResultIsFromDirect(aMessages);
        }
        String userText = findLastUserContent(aMessages);
        if (userText == null) {
            return false;
        }
        String trimmed = userText.trim();
        if (trimmed.equals("/help") || trimmed.startsWith("/help ")) {
            return false;
        }
        JsonNode json = tryParseJson(trimmed);
        return json == null || !isToolCallInstruction(json);
    }

    @Override
    public void close() {
        // A delegate that is not AutoCloseable is left alone, but the flag is still set.
        if (mClosed.compareAndSet(false, true) && mDelegate instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception ex) {
                // A failing delegate close is logged rather than thrown, so closing this adapter
                // never fails.
                LOGGER.log(System.Logger.Level.WARNING,
                        "Failed to close the adapter behind the direct-call adapter", ex);
            }
        }
    }

    /**
     * Walks backwards past assistant messages and tool results to the most recent user message;
     * returns null if there is none.
     */
    private static @Nullable String findLastUserContent(List<Message> aMessages) {
        for (int i = aMessages.size() - 1; i >= 0; i--) {
            if (aMessages.get(i) instanceof Message.User(String content)) {
                return content;
            }
        }
        return null;
    }

    private static boolean lastMessageIsToolResult(List<Message> aMessages) {
        return !aMessages.isEmpty() && aMessages.get(aMessages.size() - 1) instanceof Message.ToolResult;
    }

    private static boolean lastToolResultIsFromDirect(List<Message> aMessages) {
        if (aMessages.isEmpty()) {
            return false;
        }
        return aMessages.get(aMessages.size() - 1) instanceof Message.ToolResult tr
                && tr.toolCallId() != null && tr.toolCallId().startsWith("direct-");
    }

    /**
     * The first-character check keeps ordinary prose from reaching the JSON parser. The caller has
     * already trimmed leading whitespace. Parse failures yield null, so they are treated like
     * prose.
     */
    private @Nullable JsonNode tryParseJson(String aText) {
        if (aText.isEmpty()) {
            return null;
        }
        char first = aText.charAt(0);
        if (first != '{' && first != '[') {
            return null;
        }
        try {
            return mMapper.readTree(aText);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * A single object needs a `tool` key. An array must be non-empty and every element must be an
     * object with `tool`. For example, `[{"tool":"a"}, 5]` and `[]` are both rejected.
     */
    private static boolean isToolCallInstruction(JsonNode aNode) {
        if (aNode.isObject()) {
            return aNode.has("tool");
        }
        if (aNode.isArray() && !aNode.isEmpty()) {
            for (JsonNode el : aNode) {
                if (!el.isObject() || !el.has("tool")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Array elements were already validated, so the object filter keeps every element, in input
     * order.
     */
    private List<ToolCall> buildToolCalls(JsonNode aNode) {
        List<ToolCall> out = new ArrayList<>();
        if (aNode.isObject()) {
            out.add(buildOne(aNode));
        } else if (aNode.isArray()) {
            for (JsonNode el : aNode) {
                if (el.isObject()) {
                    out.add(buildOne(el));
                }
            }
        }
        return out;
    }

    private ToolCall buildOne(JsonNode aObj) {
        // A missing `tool` field yields an empty name; the name is not checked against the
        // registry here.
        String name = aObj.path("tool").asText("");
        JsonNode args = aObj.get("args");
        // An absent or JSON-null `args` becomes `{}`, so `{"tool":"x"}` is valid. Arrays, strings
        // and numbers are rejected with an example of the expected shape.
        if (args == null || args.isNull()) {
            args = mMapper.createObjectNode();
        } else if (!args.isObject()) {
            throw new IllegalArgumentException(
                    "Invalid \"args\" for tool '" + name + "': expected a JSON object, got "
                    + args.getNodeType() + ". Example: {\"tool\": \"" + name + "\", "
                    + "\"args\": {\"param\": \"value\"}}");
        }
        // The id is drawn only after validation succeeds, so rejected instructions consume no ids.
        String id = "direct-" + mCallIdCounter.incrementAndGet();
        return new ToolCall(id, name, args);
    }

    /**
     * Collects the run of trailing tool results in their original order and pairs them by
     * position, not by id, with the preceding assistant's calls to name them. For example, calls
     * [a, b] with results r1, r2 give headings a and b. Extra results, or a missing assistant
     * message, fall back to showing the call id.
     */
    private LlmResponse endTurnWithToolResults(List<Message> aMessages) {
        int idx = aMessages.size() - 1;
        List<Message.ToolResult> trailing = new ArrayList<>();
        while (idx >= 0 && aMessages.get(idx) instanceof Message.ToolResult tr) {
            trailing.add(0, tr);
            idx--;
        }
        List<ToolCall> priorCalls = List.of();
        if (idx >= 0 && aMessages.get(idx) instanceof Message.Assistant assistant) {
            priorCalls = assistant.toolCalls();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("### Tool results\n\n");
        for (int i = 0; i < trailing.size(); i++) {
            Message.ToolResult toolResult = trailing.get(i);
            String toolName = i < priorCalls.size() ? priorCalls.get(i).toolName() : toolResult.toolCallId();
            sb.append("**`").append(toolName).append("`**");
            if (toolResult.isError()) {
                sb.append(" — error");
            }
            sb.append("\n\n```json\n");
            sb.append(prettyOrRaw(toolResult.result()));
            sb.append("\n```\n\n");
        }
        return endTurn(sb.toString());
    }

    /**
     * Re-indents results that parse as JSON; other text is shown verbatim, and null or empty
     * results give an empty block.
     */
    private String prettyOrRaw(String aRaw) {
        if (aRaw == null || aRaw.isEmpty()) {
            return "";
        }
        try {
            JsonNode node = mMapper.readTree(aRaw);
            return mMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
        } catch (JsonProcessingException e) {
            return aRaw;
        }
    }

    private static LlmResponse endTurn(String aText) {
        return new LlmResponse(aText, List.of(), StopReason.END_TURN);
    }

    private static String invalidInputMessage() {
        return "Invalid input. Expected a JSON tool call like `{\"tool\": \"name\", \"args\": {...}}`, "
                + "an array of such objects, or `/help` to list available tools.";
    }

}
