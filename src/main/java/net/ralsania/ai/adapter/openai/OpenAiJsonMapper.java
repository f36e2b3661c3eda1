/*
 * Translates between the provider-neutral message and tool types and the OpenAI chat-completions
 * JSON shape, in both directions. `buildRequest` assembles the body from `buildMessages`, which
 * puts the system prompt first and then maps each message variant, and from `buildTools`.
 * `parseResponse` reads the first choice's text and tool calls, validating each call's arguments
 * through `parseArgumentsString`, then adds the stop reason and usage. The only state is the
 * injected mapper, which builds every node and serialises argument strings.
 */
package net.ralsania.ai.adapter.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.LlmResponse;
import net.ralsania.ai.adapter.StopReason;
import net.ralsania.ai.message.Message;
import net.ralsania.ai.message.ToolCall;
import net.ralsania.ai.tool.ToolDefinition;

import org.jspecify.annotations.Nullable;

final class OpenAiJsonMapper {

    private static final String FIELD_CONTENT = "content";

    private static final String FIELD_FUNCTION = "function";

    private static final String FIELD_TOOL_CALLS = "tool_calls";

    private final ObjectMapper mMapper;

    OpenAiJsonMapper(ObjectMapper aMapper) {
        mMapper = aMapper;
    }

    ObjectNode buildRequest(
            String aModel,
            int aMaxTokens,
            String aSystemPrompt,
            List<Message> aMessages,
            List<ToolDefinition> aTools) throws LlmException {
        ObjectNode root = mMapper.createObjectNode();
        root.put("model", aModel);
        root.put("max_tokens", aMaxTokens);
        root.set("messages", buildMessages(aSystemPrompt, aMessages));
        // With no tools, neither `tools` nor `tool_choice` is sent.
        if (aTools != null && !aTools.isEmpty()) {
            root.set("tools", buildTools(aTools));
            // Let the model decide whether to call a tool or reply in prose.
            root.put("tool_choice", "auto");
        }
        return root;
    }

    private ArrayNode buildMessages(String aSystemPrompt, List<Message> aMessages) throws LlmException {
        ArrayNode arr = mMapper.createArrayNode();
        // The system prompt becomes a leading `system` message; a null or empty prompt adds
        // nothing.
        if (aSystemPrompt != null && !aSystemPrompt.isEmpty()) {
            ObjectNode sys = mMapper.createObjectNode();
            sys.put("role", "system");
            sys.put(FIELD_CONTENT, aSystemPrompt);
            arr.add(sys);
        }
        for (Message m : aMessages) {
            // Pattern switches must be exhaustive, so adding a new Message variant stops this from
            // compiling until it is mapped here.
            switch (m) {
                case Message.User user -> arr.add(buildUserMessage(user));
                case Message.Assistant assistant -> arr.add(buildAssistantMessage(assistant));
                case Message.ToolResult toolResult -> arr.add(buildToolResultMessage(toolResult));
            }
        }
        return arr;
    }

    private ObjectNode buildUserMessage(Message.User aU) {
        ObjectNode m = mMapper.createObjectNode();
        m.put("role", "user");
        // A null user content is sent as an empty string.
        m.put(FIELD_CONTENT, aU.content() != null ? aU.content() : "");
        return m;
    }

    private ObjectNode buildAssistantMessage(Message.Assistant aA) throws LlmException {
        ObjectNode m = mMapper.createObjectNode();
        m.put("role", "assistant");
        // Content is always present, as an empty string when the assistant only made tool calls.
        m.put(FIELD_CONTENT, aA.text() != null ? aA.text() : "");
        if (!aA.toolCalls().isEmpty()) {
            ArrayNode calls = mMapper.createArrayNode();
            for (ToolCall tc : aA.toolCalls()) {
                ObjectNode call = mMapper.createObjectNode();
                call.put("id", tc.id());
                call.put("type", "function");
                ObjectNode fn = mMapper.createObjectNode();
                fn.put("name", tc.toolName());
                // The wire format carries arguments as a JSON-encoded string, not an object, so
                // `{"q":"x"}` is sent as `"{\"q\":\"x\"}"`. Null arguments become `"{}"`.
                JsonNode args = tc.arguments() != null ? tc.arguments() : mMapper.createObjectNode();
                try {
                    fn.put("arguments", mMapper.writeValueAsString(args));
                } catch (IOException ex) {
                    throw new LlmException("Failed to serialize tool arguments for " + tc.toolName(), ex);
                }
                call.set(FIELD_FUNCTION, fn);
                calls.add(call);
            }
            m.set(FIELD_TOOL_CALLS, calls);
        }
        return m;
    }

    private ObjectNode buildToolResultMessage(Message.ToolResult aTr) {
        ObjectNode m = mMapper.createObjectNode();
        m.put("role", "tool");
        // This id ties the result to the matching `id` in the earlier assistant `tool_calls`
        // entry.
        m.put("tool_call_id", aTr.toolCallId());
        String content = aTr.result() != null ? aTr.result() : "";
        // The format has no error field, so failures are marked in the text: a failed result
        // `timeout` is sent as `ERROR: timeout`.
        if (aTr.isError()) {
            content = "ERROR: " + content;
        }
        m.put(FIELD_CONTENT, content);
        return m;
    }

    private ArrayNode buildTools(List<ToolDefinition> aTools) {
        ArrayNode arr = mMapper.createArrayNode();
        for (ToolDefinition td : aTools) {
            ObjectNode t = mMapper.createObjectNode();
            t.put("type", "function");
            ObjectNode fn = mMapper.createObjectNode();
            fn.put("name", td.name());
            if (td.description() != null) {
                fn.put("description", td.description());
            }
            // A missing or JSON-null schema is replaced with an empty object schema, so every
            // function always carries `parameters`.
            JsonNode schema = td.parameterSchema();
            if (schema != null && !schema.isNull()) {
                fn.set("parameters", schema);
            } else {
                ObjectNode empty = mMapper.createObjectNode();
                empty.put("type", "object");
                empty.set("properties", mMapper.createObjectNode());
                fn.set("parameters", empty);
            }
            t.set(FIELD_FUNCTION, fn);
            arr.add(t);
        }
        return arr;
    }

    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    LlmResponse parseResponse(JsonNode aBody) throws LlmException {
        // Only the first choice is read; any further choices are ignored.
        JsonNode choices = aBody.get("choices");
        if (choices == null || !choices.isArray() || choices.isEmpty()) {
            throw new LlmException("OpenAI response has no 'choices' array: " + aBody);
        }
        JsonNode choice = choices.get(0);
        JsonNode message = choice.path("message");
        String text = null;
        JsonNode contentNode = message.get(FIELD_CONTENT);
        // Null, non-text or empty content all leave `text` null, so a pure tool-call reply has no
        // text.
        if (contentNode != null && contentNode.isTextual() && !contentNode.asText().isEmpty()) {
            text = contentNode.asText();
        }
        List<ToolCall> toolCalls = new ArrayList<>();
        JsonNode toolCallsNode = message.get(FIELD_TOOL_CALLS);
        if (toolCallsNode != null && toolCallsNode.isArray()) {
            for (JsonNode call : toolCallsNode) {
                // A missing `id` or `name` reads as null and fails the whole response rather than
                // dropping that call.
                String id = call.path("id").asText(null);
                JsonNode fn = call.path(FIELD_FUNCTION);
                String name = fn.path("name").asText(null);
                if (id == null || name == null) {
                    throw new LlmException("tool_call missing id or function.name: " + call);
                }
                JsonNode args = parseArgumentsString(fn.path("arguments"));
                toolCalls.add(new ToolCall(id, name, args));
            }
        }
        // An absent `finish_reason` reaches the mapper as null and becomes UNSPECIFIED.
        StopReason reason = parseStopReason(choice.path("finish_reason").asText(null));
        // A missing usage block leaves usage null in the response.
        LlmResponse.Usage usage = parseUsage(aBody.get("usage"));
        return new LlmResponse(text, toolCalls, reason, usage);
    }

    /**
     * Accepts arguments as null or absent (giving `{}`), as an object node (returned as is), or as
     * a JSON string, which must parse to an object. For example, `"{\"q\":1}"` gives an object,
     * `"[1]"` fails as a non-object, and `"{\"q\":"` fails as unparseable.
     */
    JsonNode parseArgumentsString(JsonNode aArgumentsNode) throws LlmException {
        if (aArgumentsNode == null || aArgumentsNode.isNull()) {
            return mMapper.createObjectNode();
        }
        if (aArgumentsNode.isObject()) {
            return aArgumentsNode;
        }
        if (aArgumentsNode.isArray()) {
            throw new LlmException(
                    "Invalid tool-call arguments from the model: expected a JSON object, got "
                            + aArgumentsNode.getNodeType() + ": " + aArgumentsNode);
        }
        // An absent field arrives as a missing node, which is neither null nor an object, and
        // reads as an empty string here, so it also gives `{}`. A number such as 5 reads as `5`
        // and is rejected after parsing.
        String raw = aArgumentsNode.asText("");
        if (raw.isEmpty()) {
            return mMapper.createObjectNode();
        }
        JsonNode parsed;
        try {
            parsed = mMapper.readTree(raw);
        } catch (IOException ex) {
            throw new LlmException(
                    "Unparseable tool-call arguments from the model (truncated or malformed JSON): " + raw, ex);
        }
        if (!parsed.isObject()) {
            throw new LlmException(
                    "Invalid tool-call arguments from the model: expected a JSON object, got "
                            + parsed.getNodeType() + ": " + raw);
        }
        return parsed;
    }

    /**
     * Maps OpenAI's {@code finish_reason} to the provider-neutral {@link StopReason}.
     * Unknown values map to {@link StopReason#OTHER}; a missing reason maps to
     * {@link StopReason#UNSPECIFIED}.
     */
    static StopReason parseStopReason(@Nullable String aValue) {
        if (aValue == null) {
            return StopReason.UNSPECIFIED;
        }
        return switch (aValue) {
            case "stop" -> StopReason.END_TURN;
            case "tool_calls", "function_call" -> StopReason.TOOL_USE;
            case "length" -> StopReason.MAX_TOKENS;
            default -> StopReason.OTHER;
        };
    }

    /**
     * Maps OpenAI's {@code usage} object to {@link LlmResponse.Usage}. The
     * cache-write count is always {@code 0}. The input count is normalised to
     * <em>uncached</em> tokens:
     * {@code prompt_tokens - prompt_tokens_details.cached_tokens}, never below 0.
     */
    static LlmResponse.@Nullable Usage parseUsage(@Nullable JsonNode aUsage) {
        if (aUsage == null || aUsage.isNull() || !aUsage.isObject()) {
            return null;
        }
        // Missing counts default to 0. For example, prompt 1000 with 800 cached gives uncached
        // 200, and cached counts above the prompt clamp to 0.
        int prompt = aUsage.path("prompt_tokens").asInt(0);
        int completion = aUsage.path("completion_tokens").asInt(0);
        int cached = aUsage.path("prompt_tokens_details").path("cached_tokens").asInt(0);
        int uncached = Math.max(0, prompt - cached);
        return new LlmResponse.Usage(uncached, completion, 0, cached);
    }

}
