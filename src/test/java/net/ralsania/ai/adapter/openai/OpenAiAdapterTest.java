/*
 * Exercises OpenAiAdapter's blocking and streaming calls. The first tests run against the shared
 * local server, which echoes user text at one token per word, turns "add {json}" into a tool call
 * and stops after maxTokens words. The rest feed fixed chat-completions SSE bodies through
 * replying(), wrapped by stream(). Those check tool calls assembled from fragments by index,
 * failures on bad JSON, a missing id, cut-off arguments and in-stream errors, and how a stream
 * that ends early is reported.
 */
package net.ralsania.ai.adapter.openai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.LlmResponse;
import net.ralsania.ai.adapter.StopReason;
import net.ralsania.ai.message.Message;
import net.ralsania.ai.message.ToolCall;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.web.api.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class OpenAiAdapterTest {

  /**
   * A single "add" tool with an empty object schema; the tool call below reports this name.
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
   * The endpoint ends in /v1/chat/completions on the shared server; maxTokens 2 is used where the
   * echo must be cut.
   */
  private static OpenAiAdapter adapter(String model, int maxTokens) {
    return OpenAiAdapter.builder().apiKey("test-key").model(model).maxTokens(maxTokens)
        .endpoint("http://127.0.0.1:" + server.port() + "/v1/chat/completions").build();
  }

  /** An adapter whose every request is answered with the given body and status 200. */
  private static OpenAiAdapter replying(String body) {
    // A new stream is built for each request, so every call reads the whole body.
    return OpenAiAdapter.builder().apiKey("test-key").transport(request -> new HttpResponse(200,
        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))).build();
  }

  private static List<Message> ask(String text) {
    return List.of(new Message.User(text));
  }

  /**
   * Uses an empty system prompt, no tools, a null flag and a callback that drops chunks, so only
   * the returned LlmResponse is checked.
   */
  private static LlmResponse stream(String body) throws LlmException {
    return replying(body).chatStreaming("", ask("hi"), List.of(), null, chunk -> { });
  }

  @Test
  void chat() throws LlmException {
    try (OpenAiAdapter openAi = adapter(OpenAiAdapter.DEFAULT_MODEL, 0)) {
      // "hello there world" is echoed in full with END_TURN.
      LlmResponse echo = openAi.chat("Be brief.", ask("hello there world"), TOOLS, new AtomicBoolean());
      assertEquals("hello there world", echo.text());
      assertEquals(StopReason.END_TURN, echo.stopReason());
      // The system message is one of the request's messages, so its two words count as input.
      assertEquals(new LlmResponse.Usage(5, 3, 0, 0), echo.usage());

      // The tool-call reply has no text, and its arguments come back as the parsed object.
      LlmResponse call = openAi.chat("", ask("add {\"a\":2,\"b\":3}"), TOOLS, null);
      assertEquals(StopReason.TOOL_USE, call.stopReason());
      assertNull(call.text());
      assertEquals("add", call.toolCalls().get(0).toolName());
      assertEquals("{\"a\":2,\"b\":3}", call.toolCalls().get(0).arguments().toString());

      // A flag that is already set fails before any request is made.
      LlmException cancelled = assertThrows(LlmException.class,
          () -> openAi.chat("", ask("hello"), TOOLS, new AtomicBoolean(true)));
      assertEquals("Cancelled before request.", cancelled.getMessage());
    }
    try (OpenAiAdapter brief = adapter(OpenAiAdapter.DEFAULT_MODEL, 2)) {
      // With maxTokens 2, only "one two" comes back, with MAX_TOKENS.
      LlmResponse cut = brief.chat("", ask("one two three"), List.of(), null);
      assertEquals("one two", cut.text());
      assertEquals(StopReason.MAX_TOKENS, cut.stopReason());
    }
    try (OpenAiAdapter unknown = adapter("gpt-nonexistent", 0)) {
      // The 404 message must contain the unknown model name.
      LlmException notFound = assertThrows(LlmException.class, () -> unknown.chat("", ask("hi"), List.of(), null));
      assertTrue(notFound.getMessage().startsWith("OpenAI API error 404: "), notFound.getMessage());
      assertTrue(notFound.getMessage().contains("gpt-nonexistent"), notFound.getMessage());
    }
  }

  @Test
  void chatStreaming() throws LlmException {
    try (OpenAiAdapter openAi = adapter(OpenAiAdapter.DEFAULT_MODEL, 0)) {
      List<String> chunks = new ArrayList<>();
      LlmResponse echo = openAi.chatStreaming("", ask("hello there world"), TOOLS, null, chunks::add);
      // One chunk per word, with the leading space kept on each later chunk.
      assertEquals(List.of("hello", " there", " world"), chunks);
      assertEquals("hello there world", echo.text());
      assertEquals(StopReason.END_TURN, echo.stopReason());
      // The system prompt is empty here, so input and output are three tokens each. The parser
      // takes this usage from the chunk that carries it.
      assertEquals(new LlmResponse.Usage(3, 3, 0, 0), echo.usage());

      LlmResponse call = openAi.chatStreaming("", ask("add {\"a\":2,\"b\":3}"), TOOLS, null, chunks::add);
      assertEquals(StopReason.TOOL_USE, call.stopReason());
      assertEquals("add", call.toolCalls().get(0).toolName());
      assertEquals("{\"a\":2,\"b\":3}", call.toolCalls().get(0).arguments().toString());
      // Still three chunks after the tool-call round, because that round streamed no text.
      assertEquals(3, chunks.size());

      // The capped adapter also reports MAX_TOKENS when streaming; its chunks go into the same
      // list but are no longer counted.
      try (OpenAiAdapter brief = adapter(OpenAiAdapter.DEFAULT_MODEL, 2)) {
        assertEquals(StopReason.MAX_TOKENS,
            brief.chatStreaming("", ask("one two three"), List.of(), null, chunks::add).stopReason());
      }

      AtomicBoolean cancel = new AtomicBoolean();
      // The callback sets the flag on the first chunk, and the parser throws at the next line it
      // reads.
      LlmException cancelled = assertThrows(LlmException.class,
          () -> openAi.chatStreaming("", ask("one two three"), TOOLS, cancel, chunk -> cancel.set(true)));
      assertEquals("Cancelled during stream.", cancelled.getMessage());
    }
  }

  @Test
  void streamedToolCallsAreAssembledByIndex() throws Exception {
    // Fragments for index 1 arrive before those for index 0, and the argument pieces of the two
    // calls interleave. The parser's TreeMap orders the calls by index, giving c1 before c2, and
    // the pieces {"x" and :1} join into {"x":1}.
    LlmResponse calls = stream(
        "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":1,\"id\":\"c2\",\"function\":{\"name\":\"b\",\"arguments\":\"\"}}]}}]}\n\n"
        + "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"c1\",\"function\":{\"name\":\"a\",\"arguments\":\"{\\\"x\\\"\"}}]}}]}\n\n"
        + "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":1,\"function\":{\"arguments\":\"{}\"}}]}}]}\n\n"
        + "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\":1}\"}}]}}]}\n\n"
        + "data: {\"choices\":[{\"delta\":{},\"finish_reason\":\"tool_calls\"}]}\n\n"
        + "data: [DONE]\n\n");
    ObjectMapper mapper = new ObjectMapper();
    assertEquals(List.of(new ToolCall("c1", "a", mapper.readTree("{\"x\":1}")),
        new ToolCall("c2", "b", mapper.readTree("{}"))), calls.toolCalls());
    // No content delta and no usage chunk were sent, so text and usage are both null.
    assertNull(calls.text());
    assertNull(calls.usage());
  }

  @Test
  void malformedAndCutOffReplies() {
    // An empty choices array is rejected under "no 'choices' array".
    LlmException noChoices = assertThrows(LlmException.class,
        () -> replying("{\"choices\":[]}").chat("", ask("hi"), List.of(), null));
    assertTrue(noChoices.getMessage().contains("no 'choices' array"), noChoices.getMessage());
    assertThrows(LlmException.class, () -> replying("{oops").chat("", ask("hi"), List.of(), null));

    // A data line that is not JSON fails with "Malformed SSE data".
    LlmException malformed = assertThrows(LlmException.class, () -> stream("data: {oops\n\n"));
    assertTrue(malformed.getMessage().startsWith("Malformed SSE data"), malformed.getMessage());
    // A call whose only fragment has a name but no id fails once the stream has ended.
    LlmException noId = assertThrows(LlmException.class, () -> stream(
        "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"name\":\"a\"}}]}}]}\n\n"));
    assertTrue(noId.getMessage().contains("missing id"), noId.getMessage());
    // The stream ends while the arguments are still {"x", which cannot be parsed.
    LlmException truncatedArguments = assertThrows(LlmException.class, () -> stream(
        "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"c1\",\"function\":{\"name\":\"a\",\"arguments\":\"{\\\"x\\\"\"}}]}}]}\n\n"));
    assertTrue(truncatedArguments.getMessage().startsWith("Unparseable tool-call arguments"), truncatedArguments.getMessage());
    // An error the provider sends inside the stream fails the round, as its status would in chat.
    LlmException serverError = assertThrows(LlmException.class, () -> stream(
        "data: {\"choices\":[{\"delta\":{\"content\":\"hal\"}}]}\n\n"
        + "data: {\"error\":{\"type\":\"server_error\",\"message\":\"The server had an error\"}}\n\n"));
    // The error object's message must appear in the exception, even after text was already
    // streamed.
    assertTrue(serverError.getMessage().contains("The server had an error"), serverError.getMessage());
  }

  @Test
  void streamThatEndsEarlyIsOther() throws LlmException {
    // Neither finish_reason nor [DONE] arrived, so the stop reason is OTHER while the text "hal"
    // is kept.
    LlmResponse cutOff = stream("data: {\"choices\":[{\"delta\":{\"content\":\"hal\"}}]}\n\n");
    assertEquals("hal", cutOff.text());
    assertEquals(StopReason.OTHER, cutOff.stopReason());
    // A stream that ends with [DONE] but reported no finish reason stays UNSPECIFIED.
    assertEquals(StopReason.UNSPECIFIED,
        stream("data: {\"choices\":[{\"delta\":{\"content\":\"hal\"}}]}\n\ndata: [DONE]\n\n").stopReason());
  }
}
