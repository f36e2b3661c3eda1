/*
 * Exercises ClaudeAdapter's blocking and streaming calls. The assertions show that the local
 * server echoes the user's text, counts one token per word, turns "add {json}" into a tool call
 * and stops after maxTokens words. adapter() points a builder at that server. replying() instead
 * wires a transport that answers every request with one fixed body and status 200, for malformed
 * and cut-off replies the server does not send. All tests share the server, which is started once
 * and closed once.
 */
package net.ralsania.ai.adapter.claude;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.LlmResponse;
import net.ralsania.ai.adapter.StopReason;
import net.ralsania.ai.message.Message;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.web.api.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ClaudeAdapterTest {

  /**
   * A single tool named "add" with an empty object schema; the tool call checked below reports
   * this name.
   */
  private static final List<ToolDefinition> TOOLS =
      List.of(new ToolDefinition("add", "Adds two numbers.", JsonSchemas.object(), false));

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
   * The runs that expect the full echo pass 0; the run that must be cut after two words passes 2.
   */
  private static ClaudeAdapter adapter(String model, int maxTokens) {
    return ClaudeAdapter.builder().apiKey("test-key").model(model).maxTokens(maxTokens)
        .endpoint("http://127.0.0.1:" + server.port() + "/v1/messages").build();
  }

  /** An adapter whose every request is answered with the given body and status 200. */
  private static ClaudeAdapter replying(String body) {
    // The lambda ignores the request and builds a new stream each time, so every call reads the
    // whole body.
    return ClaudeAdapter.builder().apiKey("test-key").transport(request -> new HttpResponse(200,
        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))).build();
  }

  private static List<Message> ask(String text) {
    return List.of(new Message.User(text));
  }

  @Test
  void chat() throws LlmException {
    try (ClaudeAdapter claude = adapter(ClaudeAdapter.DEFAULT_MODEL, 0)) {
      // "hello there world" is three words in and three out, hence Usage(3, 3, 0, 0). The system
      // prompt "Be brief." does not raise the input count here, unlike in the OpenAI test.
      LlmResponse echo = claude.chat("Be brief.", ask("hello there world"), TOOLS, new AtomicBoolean());
      assertEquals("hello there world", echo.text());
      assertEquals(StopReason.END_TURN, echo.stopReason());
      assertEquals(new LlmResponse.Usage(3, 3, 0, 0), echo.usage());

      // A null cancel flag is accepted. A reply that only requests a tool has no text, so text()
      // is null, and the arguments come back as the parsed JSON object.
      LlmResponse call = claude.chat("", ask("add {\"a\":2,\"b\":3}"), TOOLS, null);
      assertEquals(StopReason.TOOL_USE, call.stopReason());
      assertNull(call.text());
      assertEquals("add", call.toolCalls().get(0).toolName());
      assertEquals("{\"a\":2,\"b\":3}", call.toolCalls().get(0).arguments().toString());

      // A flag that is already set fails the call before any request is made.
      LlmException cancelled = assertThrows(LlmException.class,
          () -> claude.chat("", ask("hello"), TOOLS, new AtomicBoolean(true)));
      assertEquals("Cancelled before request.", cancelled.getMessage());
    }
    try (ClaudeAdapter brief = adapter(ClaudeAdapter.DEFAULT_MODEL, 2)) {
      // With maxTokens 2, the echo of three words stops after "one two" and reports MAX_TOKENS.
      LlmResponse cut = brief.chat("", ask("one two three"), List.of(), null);
      assertEquals("one two", cut.text());
      assertEquals(StopReason.MAX_TOKENS, cut.stopReason());
    }
    try (ClaudeAdapter unknown = adapter("claude-nonexistent", 0)) {
      // The 404 message must contain the unknown model name.
      LlmException notFound = assertThrows(LlmException.class, () -> unknown.chat("", ask("hi"), List.of(), null));
      assertTrue(notFound.getMessage().startsWith("Claude API error 404: "), notFound.getMessage());
      assertTrue(notFound.getMessage().contains("claude-nonexistent"), notFound.getMessage());
    }
  }

  @Test
  void chatStreaming() throws LlmException {
    try (ClaudeAdapter claude = adapter(ClaudeAdapter.DEFAULT_MODEL, 0)) {
      List<String> chunks = new ArrayList<>();
      LlmResponse echo = claude.chatStreaming("", ask("hello there world"), TOOLS, null, chunks::add);
      // Streaming delivers one chunk per word, each later chunk with its leading space, and the
      // chunks join to the final text.
      assertEquals(List.of("hello", " there", " world"), chunks);
      assertEquals("hello there world", echo.text());
      assertEquals(StopReason.END_TURN, echo.stopReason());
      assertEquals(new LlmResponse.Usage(3, 3, 0, 0), echo.usage());

      LlmResponse call = claude.chatStreaming("", ask("add {\"a\":2,\"b\":3}"), TOOLS, null, chunks::add);
      assertEquals(StopReason.TOOL_USE, call.stopReason());
      assertEquals("{\"a\":2,\"b\":3}", call.toolCalls().get(0).arguments().toString());
      // The list still holds three chunks after the tool-call round, because a reply that is only
      // a tool call streams no text.
      assertEquals(3, chunks.size());

      AtomicBoolean cancel = new AtomicBoolean();
      LlmException cancelled = assertThrows(LlmException.class,
          () -> claude.chatStreaming("", ask("one two three"), TOOLS, cancel, chunk -> cancel.set(true)));
      assertEquals("Cancelled during stream.", cancelled.getMessage());
    }
  }

  @Test
  void malformedAndCutOffReplies() throws LlmException {
    // A body that is not JSON fails. A "content" that is a string instead of an array is rejected
    // by name. An empty content array is accepted with UNSPECIFIED, because no stop reason was
    // sent.
    assertThrows(LlmException.class, () -> replying("{oops").chat("", ask("hi"), List.of(), null));
    LlmException noContent = assertThrows(LlmException.class,
        () -> replying("{\"content\":\"hi\"}").chat("", ask("hi"), List.of(), null));
    assertTrue(noContent.getMessage().contains("no 'content' array"), noContent.getMessage());
    assertEquals(StopReason.UNSPECIFIED, replying("{\"content\":[]}").chat("", ask("hi"), List.of(), null).stopReason());

    // Bad JSON in a streamed event also fails. Tool input whose fragments assemble to [1] is
    // rejected for not being a JSON object.
    assertThrows(LlmException.class, () -> replying("event: message_start\ndata: {oops\n\n")
        .chatStreaming("", ask("hi"), List.of(), null, chunk -> { }));
    LlmException notAnObject = assertThrows(LlmException.class, () -> replying(
        "event: content_block_start\ndata: {\"index\":0,\"content_block\":{\"type\":\"tool_use\",\"id\":\"t1\",\"name\":\"add\"}}\n\n"
        + "event: content_block_delta\ndata: {\"index\":0,\"delta\":{\"type\":\"input_json_delta\",\"partial_json\":\"[1]\"}}\n\n"
        + "event: content_block_stop\ndata: {\"index\":0}\n\n").chatStreaming("", ask("hi"), List.of(), null, chunk -> { }));
    assertTrue(notAnObject.getMessage().contains("expected a JSON object"), notAnObject.getMessage());

    // A stream that ends before its stop reason and message_stop is not taken for a finished one.
    String partial = "event: content_block_start\ndata: {\"index\":0,\"content_block\":{\"type\":\"text\"}}\n\n"
        + "event: content_block_delta\ndata: {\"index\":0,\"delta\":{\"type\":\"text_delta\",\"text\":\"hal\"}}\n\n";
    // The text gathered so far, "hal", is still returned even though the stop reason is OTHER.
    LlmResponse cutOff = replying(partial).chatStreaming("", ask("hi"), List.of(), null, chunk -> { });
    assertEquals("hal", cutOff.text());
    assertEquals(StopReason.OTHER, cutOff.stopReason());

    // An error the provider sends inside the stream fails the round, as its status would in chat.
    LlmException overloaded = assertThrows(LlmException.class, () -> replying(partial
        + "event: error\ndata: {\"type\":\"error\",\"error\":{\"type\":\"overloaded_error\",\"message\":\"Overloaded\"}}\n\n")
        .chatStreaming("", ask("hi"), List.of(), null, chunk -> { }));
    // The error event's type must appear in the exception message.
    assertTrue(overloaded.getMessage().contains("overloaded_error"), overloaded.getMessage());
  }
}
