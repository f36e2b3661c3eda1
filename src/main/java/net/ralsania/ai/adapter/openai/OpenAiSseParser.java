package net.ralsania.ai.adapter.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.LlmResponse;
import net.ralsania.ai.adapter.StopReason;
import net.ralsania.ai.message.ToolCall;

import org.jspecify.annotations.Nullable;

/**
 * Parses the chat-completions Server-Sent Events stream into an {@link LlmResponse}, firing
 * {@code onTextChunk} for each non-empty {@code delta.content} as it arrives.
 *
 * <p>Each event is one {@code data:} line holding a chunk; {@code data: [DONE]} ends the stream.
 * Tool calls arrive as {@code delta.tool_calls} fragments keyed by {@code index}: the first carries
 * the id and function name, later ones pieces of {@code function.arguments}. The
 * {@code finish_reason} comes in the last choice chunk, and the token usage in a final chunk with
 * no choices when {@code stream_options.include_usage} was requested.</p>
 */
final class OpenAiSseParser {

    private final ObjectMapper mapper;

    private final OpenAiJsonMapper jsonMapper;

    OpenAiSseParser(ObjectMapper mapper) {
        this.mapper = mapper;
        this.jsonMapper = new OpenAiJsonMapper(mapper);
    }

    /**
     * Internal state for one tool call being assembled from its fragments.
     */
    private static final class CallState {
        @Nullable String id;
        @Nullable String name;
        final StringBuilder arguments = new StringBuilder();
    }

    LlmResponse parse(InputStream stream, Consumer<String> onTextChunk, AtomicBoolean cancelFlag)
            throws LlmException {
        StringBuilder accumulatedText = new StringBuilder();
        // Sorted by index, so the calls come back in the order the model issued them.
        Map<Integer, CallState> calls = new TreeMap<>();
        String finishReason = null;
        boolean sawTerminator = false;
        LlmResponse.Usage usage = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // As in the Claude parser, the flag is checked once per line.
                if (cancelFlag != null && cancelFlag.get()) {
                    throw new LlmException("Cancelled during stream.");
                }
                // Blank separator lines, comments and any other field carry nothing here.
                if (!line.startsWith("data:")) {
                    continue;
                }
                String data = line.substring(5).strip();
                if (data.equals("[DONE]")) {
                    sawTerminator = true;
                    continue;
                }
                if (data.isEmpty()) {
                    continue;
                }
                JsonNode chunk;
                try {
                    chunk = mapper.readTree(data);
                } catch (IOException ex) {
                    throw new LlmException("Malformed SSE data: " + ex.getMessage(), ex);
                }
                // An error the provider sends inside the stream ends the round like an error status.
                if (chunk.hasNonNull("error")) {
                    throw new LlmException("OpenAI stream error: " + chunk.get("error"));
                }
                // Chunks other than the last carry "usage": null when usage was requested.
                if (chunk.hasNonNull("usage")) {
                    usage = OpenAiJsonMapper.parseUsage(chunk.get("usage"));
                }
                // Only the first choice is read, as in the non-streaming path.
                JsonNode choice = chunk.path("choices").path(0);
                JsonNode delta = choice.path("delta");
                String t = delta.path("content").asText("");
                if (!t.isEmpty()) {
                    accumulatedText.append(t);
                    if (onTextChunk != null) {
                        onTextChunk.accept(t);
                    }
                }
                for (JsonNode fragment : delta.path("tool_calls")) {
                    CallState cs = calls.computeIfAbsent(fragment.path("index").asInt(0), k -> new CallState());
                    if (fragment.hasNonNull("id")) {
                        cs.id = fragment.get("id").asText();
                    }
                    JsonNode fn = fragment.path("function");
                    if (fn.hasNonNull("name")) {
                        cs.name = fn.get("name").asText();
                    }
                    cs.arguments.append(fn.path("arguments").asText(""));
                }
                String fr = choice.path("finish_reason").asText(null);
                if (fr != null) {
                    finishReason = fr;
                }
            }
        } catch (IOException ex) {
            throw new LlmException("Error reading SSE stream: " + ex.getMessage(), ex);
        }

        List<ToolCall> toolCalls = new ArrayList<>();
        for (CallState cs : calls.values()) {
            if (cs.id == null || cs.name == null) {
                throw new LlmException("Streamed tool_call missing id or function.name: " + cs.arguments);
            }
            JsonNode args = jsonMapper.parseArgumentsString(TextNode.valueOf(cs.arguments.toString()));
            toolCalls.add(new ToolCall(cs.id, cs.name, args));
        }
        String text = accumulatedText.isEmpty() ? null : accumulatedText.toString();
        StopReason stopReason = OpenAiJsonMapper.parseStopReason(finishReason);
        // A stream cut off before both its finish_reason and [DONE] is reported as OTHER, as in the
        // Claude parser, so it is not mistaken for a clean one.
        if (stopReason == StopReason.UNSPECIFIED && !sawTerminator) {
            stopReason = StopReason.OTHER;
        }
        return new LlmResponse(text, toolCalls, stopReason, usage);
    }
}
