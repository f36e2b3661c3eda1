/*
 * Shows one user turn going through the library as a caller wires it: a ToolRegistry with one tool
 * ("add", its schema built with JsonSchemas), a ClaudeAdapter or an OpenAiAdapter for the endpoint
 * given on the command line (its path tells which; the key comes from ANTHROPIC_API_KEY or
 * OPENAI_API_KEY), and a DirectCallAdapter in front of it, so that "/help" and JSON tool calls are
 * answered locally. Streamed text goes to stdout; each requested tool call is run through the
 * registry and its result sent back, until the turn ends.
 *
 * Usage: ChatExample <endpoint URL> <user turn...>
 */
package example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.ai.adapter.LlmAdapter;
import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.LlmResponse;
import net.ralsania.ai.adapter.claude.ClaudeAdapter;
import net.ralsania.ai.adapter.direct.DirectCallAdapter;
import net.ralsania.ai.adapter.openai.OpenAiAdapter;
import net.ralsania.ai.message.Message;
import net.ralsania.ai.message.ToolCall;
import net.ralsania.ai.tool.Tool;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.tool.ToolRegistry;
import net.ralsania.ai.util.JsonSchemas;

public final class ChatExample {

  /** Adds two numbers; needs no caller context. */
  static final class AddTool implements Tool<Void> {

    @Override
    public ToolDefinition getDefinition() {
      ObjectNode schema = JsonSchemas.object();
      JsonSchemas.property(schema, "a", JsonSchemas.numberSchema(), "First addend");
      JsonSchemas.property(schema, "b", JsonSchemas.numberSchema(), "Second addend");
      JsonSchemas.required(schema, "a", "b");
      return new ToolDefinition("add", "Adds two numbers.", schema, false);
    }

    @Override
    public String execute(JsonNode arguments, Void context) throws ToolException {
      JsonNode a = arguments.path("a");
      JsonNode b = arguments.path("b");
      if (!a.isNumber() || !b.isNumber()) {
        throw new ToolException("add needs numbers \"a\" and \"b\", got " + arguments);
      }
      return a.decimalValue().add(b.decimalValue()).stripTrailingZeros().toPlainString();
    }
  }

  public static void main(String[] args) throws LlmException {
    if (args.length < 2) {
      System.err.println("usage: ChatExample <endpoint URL> <user turn...>");
      System.exit(2);
    }
    String endpoint = args[0];
    String turn = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

    ToolRegistry<Void> registry = new ToolRegistry<>();
    registry.register(new AddTool());

    LlmAdapter backend = endpoint.endsWith("/chat/completions")
        ? OpenAiAdapter.builder().endpoint(endpoint).apiKey(System.getenv("OPENAI_API_KEY")).build()
        : ClaudeAdapter.builder().endpoint(endpoint).apiKey(System.getenv("ANTHROPIC_API_KEY")).build();

    try (DirectCallAdapter adapter = new DirectCallAdapter(backend, null, registry)) {
      List<Message> messages = new ArrayList<>(List.of(new Message.User(turn)));
      AtomicBoolean cancel = new AtomicBoolean();
      while (true) {
        StringBuilder streamed = new StringBuilder();
        LlmResponse response = adapter.chatStreaming("", messages, registry.getAllDefinitions(), cancel,
            chunk -> {
              streamed.append(chunk);
              System.out.print(chunk);
              System.out.flush();
            });
        // Answers made locally (help, results of direct calls) come back whole, not streamed.
        if (streamed.isEmpty() && response.text() != null) {
          System.out.print(response.text());
        }
        if (!streamed.isEmpty() || response.text() != null) {
          System.out.println();
        }
        if (response.toolCalls().isEmpty()) {
          return;
        }
        messages.add(new Message.Assistant(response.text(), response.toolCalls()));
        for (ToolCall call : response.toolCalls()) {
          System.out.println("[tool " + call.toolName() + " " + call.arguments() + "]");
          messages.add(run(registry, call));
        }
      }
    }
  }

  private static Message.ToolResult run(ToolRegistry<Void> registry, ToolCall call) {
    try {
      Tool<Void> tool = registry.get(call.toolName())
          .orElseThrow(() -> new ToolException("Unknown tool: " + call.toolName()));
      return new Message.ToolResult(call.id(), tool.execute(call.arguments(), null), false);
    } catch (ToolException ex) {
      return new Message.ToolResult(call.id(), ex.getMessage(), true);
    }
  }
}
