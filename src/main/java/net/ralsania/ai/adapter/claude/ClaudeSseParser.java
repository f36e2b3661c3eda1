/*
 * Reads a Claude streaming response line by line, groups event: and data: lines into events at
 * each blank line, and folds them into one LlmResponse. Text deltas are appended and handed to
 * onTextChunk as soon as they arrive. Tool-call argument fragments are buffered per content-block
 * index and parsed only when that block stops. Usage counters start at zero, are seeded by
 * message_start and updated by message_delta, which also sets the stop reason. The cancel flag is
 * polled before each line, and cancellation, read errors, malformed data, error events and invalid
 * tool arguments all surface as LlmException.
 */
package net.ralsania.ai.adapter.claude;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.LlmResponse;
import net.ralsania.ai.adapter.StopReason;
import net.ralsania.ai.message.ToolCall;

import org.jspecify.annotations.Nullable;

/**
 * Parses Anthropic's Server-Sent Events stream into an {@link LlmResponse},
 * firing {@code onTextChunk} for each {@code text_delta} chunk as bytes
 * arrive.
 *
 * <p>Handles the standard Claude SSE event vocabulary:</p>
 * <ul>
 *   <li>{@code message_start} — initial token usage.</li>
 *   <li>{@code content_block_start} — opens a content block.</li>
 *   <li>{@code content_block_delta} — text accumulation OR partial
 *       {@code input_json_delta} for tool calls. For tool calls, the
 *       accumulated {@code partial_json} is JSON-parsed on
 *       {@code content_block_stop}.</li>
 *   <li>{@code content_block_stop} — closes a block.</li>
 *   <li>{@code message_delta} — final usage update + stop_reason.</li>
 *   <li>{@code message_stop} — terminator.</li>
 *   <li>{@code error} — an error the provider sends inside the stream; thrown as
 *       {@link LlmException}.</li>
 * </ul>
 */
final class ClaudeSseParser {

    private static final String FIELD_INDEX = "index";
    private static final String TYPE_TOOL_USE = "tool_use";

    /**
     * Parses each event's data payload and each finished tool block's accumulated argument JSON.
     */
    private final ObjectMapper mapper;

    ClaudeSseParser(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Internal state for one in-progress content block.
     */
    private static final class BlockState {
        /**
         * Holds the block type from content_block_start. Only tool_use blocks record an id and
         * name, and their partialJson grows across input_json_delta events.
         */
        final String type;
        @Nullable String toolId;
        @Nullable String toolName;
        final StringBuilder partialJson = new StringBuilder();

        BlockState(String type) {
            this.type = type;
        }
    }

    /**
     * All parse state lives in locals, so separate calls share nothing but the mapper. Both
     * onTextChunk and cancelFlag may be null, and the reader closes the stream when parsing ends.
     */
    LlmResponse parse(InputStream stream, Consumer<String> onTextChunk, AtomicBoolean cancelFlag)
            throws LlmException {
        StringBuilder accumulatedText = new StringBuilder();
        // Holds open blocks keyed by their index; each entry lives from content_block_start until
        // content_block_stop removes it.
        Map<Integer, BlockState> blocks = new HashMap<>();
        List<ToolCall> toolCalls = new ArrayList<>();
        // Changed only by a present stop_reason in message_delta or by the end-of-stream check
        // after the loop.
        StopReason stopReason = StopReason.UNSPECIFIED;
        // Set by message_stop; it tells a stream that closed normally apart from one that was cut
        // off.
        boolean sawTerminator = false;
        int inputTokens = 0;
        int outputTokens = 0;
        int cacheCreation = 0;
        int cacheRead = 0;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            // Hold the event currently being read; both are reset after each blank line.
            String eventType = null;
            StringBuilder dataBuf = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Checked once per line read, so cancellation takes effect only when the next line
                // arrives.
                if (cancelFlag != null && cancelFlag.get()) {
                    // Throw rather than return a partial response that could
                    // look like a finished one.
                    throw new LlmException("Cancelled during stream.");
                }
                // SSE format: lines beginning with "event:", "data:", or ":" (comment);
                // events are separated by blank lines.
                if (line.isEmpty()) {
                    // A blank line dispatches the buffered event, and one lacking either an event
                    // name or data is discarded.
                    if (eventType != null && !dataBuf.isEmpty()) {
                        JsonNode data;
                        try {
                            data = mapper.readTree(dataBuf.toString());
                        } catch (IOException ex) {
                            throw new LlmException("Malformed SSE data for event " + eventType + ": " + ex.getMessage(), ex);
                        }
                        switch (eventType) {
                            case "message_start" -> {
                                JsonNode usage = data.path("message").path("usage");
                                if (usage.isObject()) {
                                    // asInt(current) keeps the existing count when a field is
                                    // missing. For example, input_tokens 120 with no cache fields
                                    // sets inputTokens to 120 and leaves both cache counters at 0.
                                    inputTokens = usage.path("input_tokens").asInt(inputTokens);
                                    outputTokens = usage.path("output_tokens").asInt(outputTokens);
                                    cacheCreation = usage.path("cache_creation_input_tokens").asInt(cacheCreation);
                                    cacheRead = usage.path("cache_read_input_tokens").asInt(cacheRead);
                                }
                            }
                            case "content_block_start" -> {
                                // A missing index becomes -1, which is still used as a key, so
                                // start, delta and stop events without an index all meet on the
                                // same entry.
                                int idx = data.path("index").asInt(-1);
                                JsonNode block = data.path("content_block");
                                String type = block.path("type").asText("");
                                BlockState bs = new BlockState(type);
                                // The id and name are captured here because later delta events
                                // carry only argument fragments.
                                if ("tool_use".equals(type)) {
                                    bs.toolId = block.path("id").asText(null);
                                    bs.toolName = block.path("name").asText(null);
                                }
                                blocks.put(idx, bs);
                            }
                            case "content_block_delta" -> {
                                int idx = data.path("index").asInt(-1);
                                BlockState bs = blocks.get(idx);
                                // A delta for an index with no open block is dropped; break leaves
                                // the switch.
                                if (bs == null) break;
                                JsonNode delta = data.path("delta");
                                String dtype = delta.path("type").asText("");
                                if ("text_delta".equals(dtype)) {
                                    String t = delta.path("text").asText("");
                                    // Empty text fragments are neither stored nor passed to the
                                    // callback.
                                    if (!t.isEmpty()) {
                                        accumulatedText.append(t);
                                        if (onTextChunk != null) {
                                            onTextChunk.accept(t);
                                        }
                                    }
                                } else if ("input_json_delta".equals(dtype)) {
                                    // Fragments are concatenated without parsing, since a piece
                                    // alone is usually not valid JSON. For example, '{"ci'
                                    // followed by 'ty":"Oslo"}' forms '{"city":"Oslo"}'.
                                    bs.partialJson.append(delta.path("partial_json").asText(""));
                                }
                            }
                            case "content_block_stop" -> {
                                int idx = data.path("index").asInt(-1);
                                // Removing the entry closes the block. A tool_use block without an
                                // id or name produces no ToolCall.
                                BlockState bs = blocks.remove(idx);
                                if (bs != null && "tool_use".equals(bs.type)
                                        && bs.toolId != null && bs.toolName != null) {
                                    JsonNode input;
                                    String json = bs.partialJson.toString();
                                    // A tool call that streamed no argument fragments gets an
                                    // empty object, the same default the non-streaming mapper
                                    // uses.
                                    if (json.isEmpty()) {
                                        input = mapper.createObjectNode();
                                    } else {
                                        try {
                                            input = mapper.readTree(json);
                                        } catch (IOException ex) {
                                            // A truncated or malformed stream becomes an
                                            // attributed LlmException.
                                            throw new LlmException("Unparseable tool-call arguments from the model for '"
                                                    + bs.toolName
                                                    + "' (truncated or malformed JSON): " + json,
                                                    ex);
                                        }
                                    }
                                    if (!input.isObject()) {
                                        // Arguments are well-formed JSON but not an
                                        // object (e.g. a bare array or number): the
                                        // model emitted an invalid tool-call contract.
                                        throw new LlmException("Invalid tool-call arguments from the model for '"
                                                + bs.toolName
                                                + "': expected a JSON object, got "
                                                + input.getNodeType()
                                                + ": " + json);
                                    }
                                    // Tool calls are added in the order their blocks stop.
                                    toolCalls.add(new ToolCall(bs.toolId, bs.toolName, input));
                                }
                            }
                            case "message_delta" -> {
                                JsonNode delta = data.path("delta");
                                // An absent stop_reason leaves the current value unchanged.
                                String sr = delta.path("stop_reason").asText(null);
                                if (sr != null) {
                                    stopReason = parseStopReason(sr);
                                }
                                JsonNode usage = data.path("usage");
                                if (usage.isObject()) {
                                    // Only output_tokens is taken from this event, and it replaces
                                    // the earlier count rather than adding to it. The input and
                                    // cache counters keep their message_start values.
                                    outputTokens = usage.path("output_tokens").asInt(outputTokens);
                                }
                            }
                            case "message_stop" -> sawTerminator = true;
                            // An error event aborts parsing at once, and nothing accumulated so
                            // far is returned.
                            case "error" -> throw new LlmException("Claude stream error: " + data.path("error"));
                            // ping and unknown events — ignore.
                            default -> { /* ignore */ }
                        }
                    }
                    // Both are reset after every blank line, whether or not the event was
                    // dispatched, so fields never carry over into the next event.
                    eventType = null;
                    dataBuf.setLength(0);
                    continue;
                }
                if (line.startsWith(":")) {
                    continue; // SSE comment.
                }
                if (line.startsWith("event:")) {
                    // Takes the text after the six-character "event:" prefix, trimmed.
                    eventType = line.substring(6).trim();
                } else if (line.startsWith("data:")) {
                    // Several data: lines in one event are joined with newlines. The
                    // five-character "data:" prefix and any leading spaces are removed.
                    if (!dataBuf.isEmpty()) dataBuf.append('\n');
                    dataBuf.append(line.substring(5).stripLeading());
                }
            }
        } catch (IOException ex) {
            throw new LlmException("Error reading SSE stream: " + ex.getMessage(), ex);
        }

        // Usage is always built here, filled with whatever counts were seen and zeros for the
        // rest.
        LlmResponse.Usage usage = new LlmResponse.Usage(inputTokens, outputTokens, cacheCreation, cacheRead);
        String text = accumulatedText.isEmpty() ? null : accumulatedText.toString();
        // A stream that reported no stop reason and never sent message_stop ended early, so it
        // becomes OTHER. One that sent message_stop without a stop reason stays UNSPECIFIED.
        if (stopReason == StopReason.UNSPECIFIED && !sawTerminator) {
            stopReason = StopReason.OTHER;
        }
        return new LlmResponse(text, toolCalls, stopReason, usage);
    }

    /**
     * Receives only present stop_reason strings from message_delta, so there is no null case.
     * Unknown values map to OTHER.
     */
    private static StopReason parseStopReason(String aValue) {
        return switch (aValue) {
            case "end_turn" -> StopReason.END_TURN;
            case "tool_use" -> StopReason.TOOL_USE;
            case "max_tokens" -> StopReason.MAX_TOKENS;
            default -> StopReason.OTHER;
        };
    }

}
