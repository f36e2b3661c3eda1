/*
 * Translates between the agent's message and tool types and Claude Messages-API JSON in both
 * directions. buildRequest assembles the model, max_tokens, an optional system block, the
 * converted history and optional tools. parseResponse turns a non-streaming reply into an
 * LlmResponse of joined text, tool calls, stop reason and usage. Up to three cache_control markers
 * are placed: on the system block, on the last tool definition and on the final tool result in the
 * history. The only state is the injected ObjectMapper, which serves as the factory for every node
 * built here.
 */
package net.ralsania.ai.adapter.claude;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.LlmResponse;
import net.ralsania.ai.adapter.StopReason;
import net.ralsania.ai.message.Message;
import net.ralsania.ai.message.ToolCall;
import net.ralsania.ai.tool.ToolDefinition;

import org.jspecify.annotations.Nullable;

/**
 * Builds Anthropic Messages-API request JSON and parses non-streaming response
 * JSON.
 */
final class ClaudeJsonMapper {

    /**
     * Creates every object and array node built here, including the empty object used in place of
     * missing tool inputs.
     */
    private final ObjectMapper mapper;

    ClaudeJsonMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Build the request body. If {@code systemPrompt} is non-empty, the system
     * field is set as a cacheable array (enables prompt caching).
     */
    ObjectNode buildRequest(
            String model,
            int maxTokens,
            String systemPrompt,
            List<Message> messages,
            List<ToolDefinition> tools) {
        ObjectNode root = mapper.createObjectNode();
        root.put("model", model);
        root.put("max_tokens", maxTokens);

        // A null or empty prompt leaves out the system field entirely rather than sending an empty
        // text block. A present prompt goes out as a one-element block array, since the block form
        // is what carries cache_control here.
        if (systemPrompt != null && !systemPrompt.isEmpty()) {
            ArrayNode sys = mapper.createArrayNode();
            ObjectNode block = mapper.createObjectNode();
            block.put("type", "text");
            block.put("text", systemPrompt);
            block.set("cache_control", ephemeral());
            sys.add(block);
            root.set("system", sys);
        }

        root.set("messages", buildMessages(messages));

        // Null or empty tools leave out the tools key, so a tool-less request has no tools field
        // at all.
        if (tools != null && !tools.isEmpty()) {
            root.set("tools", buildTools(tools));
        }
        return root;
    }

    /**
     * A new node is built for each use, so no two parents share the same child node.
     */
    private ObjectNode ephemeral() {
        ObjectNode n = mapper.createObjectNode();
        n.put("type", "ephemeral");
        return n;
    }

    private ArrayNode buildMessages(List<Message> aMessages) {
        // The first pass finds the last ToolResult so that only it is marked cacheable, and -1
        // means there is none, so the later comparison never matches. For example, the history
        // [User, Assistant, ToolResult, Assistant, ToolResult] gives 4, and only the fifth entry
        // gets cache_control.
        int lastToolResultIdx = -1;
        for (int i = 0; i < aMessages.size(); i++) {
            if (aMessages.get(i) instanceof Message.ToolResult) {
                lastToolResultIdx = i;
            }
        }
        ArrayNode arr = mapper.createArrayNode();
        for (int i = 0; i < aMessages.size(); i++) {
            Message m = aMessages.get(i);
            // The pattern switch has no default, so it must cover every Message variant, and
            // adding a variant requires adding a branch here.
            switch (m) {
                case Message.User u -> arr.add(buildUserMessage(u));
                case Message.Assistant a -> arr.add(buildAssistantMessage(a));
                case Message.ToolResult tr -> arr.add(buildToolResultMessage(tr, i == lastToolResultIdx));
            }
        }
        return arr;
    }

    private ObjectNode buildUserMessage(Message.User aU) {
        ObjectNode m = mapper.createObjectNode();
        m.put("role", "user");
        // User content is sent as a plain string, not as a block array.
        m.put("content", aU.content());
        return m;
    }

    private ObjectNode buildAssistantMessage(Message.Assistant aA) {
        ObjectNode m = mapper.createObjectNode();
        m.put("role", "assistant");
        ArrayNode content = mapper.createArrayNode();
        // Null or empty text adds no text block, so a turn of only tool calls holds just tool_use
        // blocks, and a turn with neither sends an empty content array.
        if (aA.text() != null && !aA.text().isEmpty()) {
            ObjectNode txt = mapper.createObjectNode();
            txt.put("type", "text");
            txt.put("text", aA.text());
            content.add(txt);
        }
        for (ToolCall tc : aA.toolCalls()) {
            ObjectNode tu = mapper.createObjectNode();
            tu.put("type", "tool_use");
            tu.put("id", tc.id());
            tu.put("name", tc.toolName());
            // Null arguments become {}, so every tool_use block carries an input object.
            tu.set("input", tc.arguments() != null ? tc.arguments() : mapper.createObjectNode());
            content.add(tu);
        }
        m.set("content", content);
        return m;
    }

    private ObjectNode buildToolResultMessage(Message.ToolResult aTr, boolean aCacheable) {
        ObjectNode m = mapper.createObjectNode();
        // Each tool result travels back as its own user-role message holding one tool_result
        // block, linked to its call by tool_use_id.
        m.put("role", "user");
        ArrayNode content = mapper.createArrayNode();
        ObjectNode tr = mapper.createObjectNode();
        tr.put("type", "tool_result");
        tr.put("tool_use_id", aTr.toolCallId());
        // A null result is sent as an empty string, and is_error is written only when it is true.
        tr.put("content", aTr.result() != null ? aTr.result() : "");
        if (aTr.isError()) tr.put("is_error", true);
        if (aCacheable) tr.set("cache_control", ephemeral());
        content.add(tr);
        m.set("content", content);
        return m;
    }

    private ArrayNode buildTools(List<ToolDefinition> aTools) {
        ArrayNode arr = mapper.createArrayNode();
        // Only the tool at this index gets cache_control. The caller has already checked that the
        // list is non-empty, so the index is at least 0.
        int lastIdx = aTools.size() - 1;
        for (int i = 0; i < aTools.size(); i++) {
            ToolDefinition td = aTools.get(i);
            ObjectNode t = mapper.createObjectNode();
            t.put("name", td.name());
            if (td.description() != null) t.put("description", td.description());
            JsonNode schema = td.parameterSchema();
            // A missing or JSON-null schema is replaced by {type: object, properties: {}}, so
            // input_schema is always present.
            if (schema != null && !schema.isNull()) {
                t.set("input_schema", schema);
            } else {
                ObjectNode empty = mapper.createObjectNode();
                empty.put("type", "object");
                empty.set("properties", mapper.createObjectNode());
                t.set("input_schema", empty);
            }
            if (i == lastIdx) t.set("cache_control", ephemeral());
            arr.add(t);
        }
        return arr;
    }

    /**
     * Parse the response body. Throws {@link LlmException} on missing content.
     */
    LlmResponse parseResponse(JsonNode aBody) throws LlmException {
        // Only the content array is required; every other field may be missing.
        JsonNode content = aBody.get("content");
        if (content == null || !content.isArray()) {
            throw new LlmException("Claude response has no 'content' array: " + aBody);
        }
        StringBuilder text = new StringBuilder();
        List<ToolCall> toolCalls = new ArrayList<>();
        // Text blocks are joined with a newline, so "Hi" and "there" give "Hi\nthere". Tool_use
        // blocks keep their order, and blocks of any other type are skipped.
        for (JsonNode block : content) {
            String type = block.path("type").asText("");
            switch (type) {
                case "text" -> {
                    String t = block.path("text").asText("");
                    if (!text.isEmpty()) text.append('\n');
                    text.append(t);
                }
                case "tool_use" -> {
                    // asText(null) gives null for a missing field, so a tool_use block without an
                    // id or name fails the whole parse instead of producing an unusable call.
                    String id = block.path("id").asText(null);
                    String name = block.path("name").asText(null);
                    JsonNode input = block.get("input");
                    if (id == null || name == null) {
                        throw new LlmException("tool_use block missing id or name: " + block);
                    }
                    toolCalls.add(new ToolCall(id, name, input != null ? input : mapper.createObjectNode()));
                }
                default -> {
                    // Unknown block type — ignore.
                }
            }
        }
        // A missing or null stop_reason maps to UNSPECIFIED, as in the OpenAI mapper.
        StopReason reason = parseStopReason(aBody.path("stop_reason").asText(null));
        LlmResponse.Usage usage = parseUsage(aBody.get("usage"));
        // A reply with no text at all reports null rather than an empty string.
        return new LlmResponse(text.isEmpty() ? null : text.toString(), toolCalls, reason, usage);
    }

    /**
     * Returns null when usage is absent or is not an object, and any missing counter defaults to
     * 0.
     */
    private static LlmResponse.@Nullable Usage parseUsage(@Nullable JsonNode aUsage) {
        if (aUsage == null || aUsage.isNull() || !aUsage.isObject()) {
            return null;
        }
        int input = aUsage.path("input_tokens").asInt(0);
        int output = aUsage.path("output_tokens").asInt(0);
        int cacheWrite = aUsage.path("cache_creation_input_tokens").asInt(0);
        int cacheRead = aUsage.path("cache_read_input_tokens").asInt(0);
        return new LlmResponse.Usage(input, output, cacheWrite, cacheRead);
    }

    /**
     * Known values map to their constants, and any other string, such as stop_sequence, falls to
     * OTHER.
     */
    private static StopReason parseStopReason(String aValue) {
        if (aValue == null) return StopReason.UNSPECIFIED;
        return switch (aValue) {
            case "end_turn" -> StopReason.END_TURN;
            case "tool_use" -> StopReason.TOOL_USE;
            case "max_tokens" -> StopReason.MAX_TOKENS;
            default -> StopReason.OTHER;
        };
    }

    private static final String FIELD_CONTENT = "content";
    private static final String TYPE_TOOL_USE = "tool_use";

    private static final String FIELD_CACHE_CONTROL = "cache_control";
}
