/*
 * Tests DirectCallAdapter, which answers "/help" and JSON tool calls from its registry itself and
 * passes other turns to a delegate adapter when one is given. registry() holds one lookup tool
 * that returns its arguments as text. Without a delegate, tool calls come back as TOOL_USE
 * responses whose ids count up as direct-1, direct-2 and so on within one adapter. A history that
 * ends in their results becomes a Markdown summary. With a ClaudeAdapter as delegate, plain turns
 * and the model's own tool calls go to the local server.
 */
package net.ralsania.ai.adapter.direct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.LlmResponse;
import net.ralsania.ai.adapter.StopReason;
import net.ralsania.ai.adapter.claude.ClaudeAdapter;
import net.ralsania.ai.message.Message;
import net.ralsania.ai.message.ToolCall;
import net.ralsania.ai.tool.Tool;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolRegistry;
import net.ralsania.ai.util.JsonSchemas;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class DirectCallAdapterTest {

  private static StandInServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = StandInServer.start(0);
  }

  @AfterAll
  static void stopServer() {
    server.close();
  }

  /**
   * "table" is a required string enum of AE or DM, and "limit" is an optional integer with no
   * description. The rows of the /help detail table checked below come from these two properties.
   */
  private static ToolRegistry<Void> registry() {
    ObjectNode schema = JsonSchemas.object();
    JsonSchemas.property(schema, "table", JsonSchemas.stringEnum(List.of("AE", "DM")), "Table name");
    JsonSchemas.property(schema, "limit", JsonSchemas.integerSchema(), null);
    JsonSchemas.required(schema, "table");
    ToolDefinition definition = new ToolDefinition("lookup", "Looks a table up.", schema, false);
    ToolRegistry<Void> registry = new ToolRegistry<>();
    registry.register(new Tool<Void>() {
      @Override
      public ToolDefinition getDefinition() {
        return definition;
      }

      @Override
      public String execute(JsonNode arguments, Void context) {
        return arguments.toString();
      }
    });
    return registry;
  }

  private static ClaudeAdapter claude() {
    return ClaudeAdapter.builder().apiKey("test-key")
        .endpoint("http://127.0.0.1:" + server.port() + "/v1/messages").build();
  }

  private static String say(DirectCallAdapter adapter, String text) throws LlmException {
    return adapter.chat("", List.of(new Message.User(text)), List.of(), null).text();
  }

  @Test
  void directCallsWithoutDelegate() throws LlmException {
    // The first argument is the delegate; null means nothing can be passed on.
    DirectCallAdapter adapter = new DirectCallAdapter(null, null, registry());

    // A bare /help lists each tool as its bold name followed by its description.
    assertTrue(say(adapter, "/help").contains("- **`lookup`** — Looks a table up."));
    // Spaces around the tool name are tolerated. The detail view has one table row per property
    // (type, required or not, description, enum values) and an example call built from the
    // required properties only.
    String detail = say(adapter, "/help  lookup ");
    assertTrue(detail.contains("| `table` | string | yes | Table name Allowed: `AE`, `DM`. |"), detail);
    assertTrue(detail.contains("| `limit` | integer | no |  |"), detail);
    assertTrue(detail.contains("{\"tool\": \"lookup\", \"args\": {\"table\": \"...\"}}"), detail);

    LlmResponse one = adapter.chat("", List.of(new Message.User("{\"tool\":\"lookup\",\"args\":{\"table\":\"AE\"}}")),
        List.of(), null);
    assertEquals(StopReason.TOOL_USE, one.stopReason());
    assertNull(one.text());
    // The first direct call on this adapter gets the id direct-1, and its args object is carried
    // over unchanged.
    assertEquals(List.of("direct-1"), one.toolCalls().stream().map(ToolCall::id).toList());
    assertEquals("AE", one.toolCalls().get(0).arguments().path("table").asText());

    // A JSON array runs several calls in one turn. The counter continues at direct-2 and direct-3,
    // and an element without "args" gets an empty object.
    List<Message> history = new ArrayList<>(List.of(new Message.User(
        "[{\"tool\":\"lookup\",\"args\":{\"table\":\"DM\"}}, {\"tool\":\"lookup\"}]")));
    LlmResponse two = adapter.chat("", history, List.of(), null);
    assertEquals(List.of("direct-2", "direct-3"), two.toolCalls().stream().map(ToolCall::id).toList());
    assertTrue(two.toolCalls().get(1).arguments().isEmpty());

    history.add(new Message.Assistant(two.text(), two.toolCalls()));
    history.add(new Message.ToolResult("direct-2", "{\"rows\":3}", false));
    history.add(new Message.ToolResult("direct-3", "no table given", true));
    // When the history ends in results of direct calls, the answer is a Markdown summary. Each
    // result appears under its tool name, JSON output is pretty-printed, and an error is marked "—
    // error" with its text left as is.
    LlmResponse summary = adapter.chat("", history, List.of(), null);
    assertEquals(StopReason.END_TURN, summary.stopReason());
    assertEquals("### Tool results\n\n**`lookup`**\n\n```json\n{\n  \"rows\" : 3\n}\n```\n\n"
        + "**`lookup`** — error\n\n```json\nno table given\n```\n\n", summary.text());

    // Without a delegate, text that is neither /help nor a tool call is answered with "Invalid
    // input.", not with an exception.
    assertTrue(say(adapter, "what tables are there?").startsWith("Invalid input."));
  }

  @Test
  void rejectsWhatItCannotRun() throws LlmException {
    DirectCallAdapter adapter = new DirectCallAdapter(null, null, registry());

    // "/helpme" is not taken as a help request. An unknown tool name in /help is answered in text.
    assertTrue(say(adapter, "/helpme").startsWith("Invalid input."));
    assertTrue(say(adapter, "/help nothing").startsWith("Unknown tool: `nothing`."));
    // One element without "tool" rejects the whole array, so nothing of it runs.
    assertTrue(say(adapter, "[{\"tool\":\"lookup\"}, {\"args\":{}}]").startsWith("Invalid input."));
    // Args that are not an object are answered with a message naming the node type and showing an
    // example call.
    assertEquals("Invalid \"args\" for tool 'lookup': expected a JSON object, got ARRAY. "
        + "Example: {\"tool\": \"lookup\", \"args\": {\"param\": \"value\"}}",
        say(adapter, "{\"tool\":\"lookup\",\"args\":[1]}"));
    // A set cancel flag throws even for /help, which needs no network.
    assertThrows(LlmException.class,
        () -> adapter.chat("", List.of(new Message.User("/help")), List.of(), new AtomicBoolean(true)));
  }

  @Test
  void inFrontOfClaude() throws LlmException {
    List<ToolDefinition> tools = registry().getAllDefinitions();
    ClaudeAdapter claude = claude();
    DirectCallAdapter adapter = new DirectCallAdapter(claude, null, registry());

    // Plain text goes to the delegate, and the server's echo comes back.
    assertEquals("hello model", say(adapter, "hello model"));
    List<String> chunks = new ArrayList<>();
    LlmResponse streamed = adapter.chatStreaming("", List.of(new Message.User("hello streaming model")),
        tools, null, chunks::add);
    assertEquals(List.of("hello", " streaming", " model"), chunks);
    assertEquals("hello streaming model", streamed.text());

    // A JSON tool call stays local, even when streaming: nothing is streamed and the id is direct.
    LlmResponse local = adapter.chatStreaming("", List.of(new Message.User("{\"tool\":\"lookup\"}")),
        tools, null, chunks::add);
    assertEquals("direct-1", local.toolCalls().get(0).id());
    // The count stays at three, because the local call streamed nothing.
    assertEquals(3, chunks.size());

    // A tool call the model made has its results sent back to the model.
    List<Message> history = new ArrayList<>(List.of(new Message.User("lookup {\"table\":\"AE\"}")));
    LlmResponse call = adapter.chat("", history, tools, null);
    // The model's call carries a "toolu_" id, not a direct one. Its result is therefore sent on to
    // the model, which echoes it.
    assertTrue(call.toolCalls().get(0).id().startsWith("toolu_"));
    history.add(new Message.Assistant(call.text(), call.toolCalls()));
    history.add(new Message.ToolResult(call.toolCalls().get(0).id(), "AE has 3 rows", false));
    assertEquals("AE has 3 rows", adapter.chat("", history, tools, null).text());

    // Once the wrapper is closed, a new DirectCallAdapter over the same ClaudeAdapter fails with
    // an I/O error, so closing the wrapper also closed its delegate.
    adapter.close();
    LlmException closed = assertThrows(LlmException.class, () -> say(new DirectCallAdapter(claude, null, registry()), "hi"));
    assertTrue(closed.getMessage().contains("I/O error"), closed.getMessage());
  }
}
