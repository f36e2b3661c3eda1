/*
 * Checks ModelCatalog's listing calls against one local server, started before all tests and
 * closed after them. Every URL is built from the port the server reports, so only the endpoint
 * path decides which models URL gets derived.
 */
package net.ralsania.ai.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.ralsania.web.api.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ModelCatalogTest {

  private static StandInServer server;

  private static String base;

  @BeforeAll
  static void startServer() throws Exception {
    // The base URL comes from port(), not from the 0 passed here.
    server = StandInServer.start(0);
    base = "http://127.0.0.1:" + server.port();
  }

  @AfterAll
  static void stopServer() {
    server.close();
  }

  @Test
  void listings() throws LlmException {
    // All three listings must return the same three names in sorted order. The endpoint may end in
    // a messages path (even with a trailing slash), a chat-completions path, a transcriptions
    // path, or just /v1.
    List<String> sorted = List.of("claude-sonnet-4-6", "gpt-4o-mini", "whisper-1");
    assertEquals(sorted, ModelCatalog.listClaudeModels("test-key", base + "/v1/messages/"));
    assertEquals(sorted, ModelCatalog.listOpenAiModels(null, base + "/v1/chat/completions"));
    assertEquals(sorted, ModelCatalog.listWhisperModels("", base + "/v1/audio/transcriptions"));
    assertEquals(sorted, ModelCatalog.listOpenAiModels("test-key", base + "/v1"));
  }

  @Test
  void errors() {
    // Without a /v1 segment no models URL can be derived. A key of only whitespace is rejected. A
    // 404 from the server comes back with its status in the message.
    LlmException noV1 = assertThrows(LlmException.class,
        () -> ModelCatalog.listOpenAiModels("test-key", base + "/v2/chat/completions"));
    assertTrue(noV1.getMessage().startsWith("Cannot derive /v1/models URL"), noV1.getMessage());
    LlmException blankKey = assertThrows(LlmException.class,
        () -> ModelCatalog.listClaudeModels(" ", base + "/v1/messages"));
    assertEquals("apiKey must not be blank", blankKey.getMessage());
    LlmException notFound = assertThrows(LlmException.class,
        () -> ModelCatalog.listWhisperModels(null, base + "/elsewhere/v1"));
    assertTrue(notFound.getMessage().startsWith("Whisper /v1/models error 404: "), notFound.getMessage());

    // This overload takes a transport lambda and never reaches the server. Its 200 reply holds
    // "models" instead of "data", so parsing fails before any name is read.
    LlmException noData = assertThrows(LlmException.class, () -> ModelCatalog.listOpenAiModels(null, base + "/v1",
        request -> new HttpResponse(200, new ByteArrayInputStream("{\"models\":[]}".getBytes(StandardCharsets.UTF_8)))));
    assertTrue(noData.getMessage().startsWith("Models response has no 'data' array"), noData.getMessage());
  }
}
