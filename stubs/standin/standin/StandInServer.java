/*
 * Stand-in for the providers' HTTP APIs, which cannot be reached from here; it is not a language
 * model and not a copy of any provider. The chat endpoints answer by one plain rule computed from
 * the request: results of tool calls come back joined, a prompt that starts with the name of an
 * offered tool becomes a call to it with the JSON object that follows as input, and anything else
 * is echoed; a reply longer than max_tokens words is cut. Speech recognition is handed on to
 * pocketsphinx_continuous. Serves on 127.0.0.1 only: `main` takes the port, tests call start(0).
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer implements AutoCloseable {

  /** The model ids served, deliberately unsorted. */
  static final List<String> MODELS = List.of("whisper-1", "gpt-4o-mini", "claude-sonnet-4-6");

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** A word with the white space before it, so the pieces of a text join back to it. */
  private static final Pattern WORD = Pattern.compile("\\s*\\S+");

  private final HttpServer server;

  private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

  private final AtomicInteger ids = new AtomicInteger();

  private StandInServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("usage: StandInServer <port>");
      System.exit(2);
    }
    StandInServer s = start(Integer.parseInt(args[0]));
    System.out.println("Stand-in provider server on http://127.0.0.1:" + s.port() + "/v1");
  }

  /** Starts a server on the given port of 127.0.0.1; port 0 takes a free one. */
  public static StandInServer start(int port) throws IOException {
    return new StandInServer(port);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
    executor.shutdownNow();
  }

  /**
   * No route looks at an API key or authorization header, unlike the provider APIs, which refuse a
   * request without one.
   */
  private void handle(HttpExchange exchange) throws IOException {
    try {
      String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
      switch (route) {
        // The list root holds only "data". OpenAI's models list also carries an "object" of
        // "list", and each entry has "created" and "owned_by".
        case "GET /v1/models" -> {
          ArrayNode data = MAPPER.createArrayNode();
          MODELS.forEach(id -> data.addObject().put("id", id).put("object", "model"));
          ObjectNode root = MAPPER.createObjectNode();
          root.set("data", data);
          sendJson(exchange, 200, root);
        }
        case "POST /v1/messages" -> chat(exchange, true);
        case "POST /v1/chat/completions" -> chat(exchange, false);
        case "POST /v1/audio/transcriptions" -> transcribe(exchange);
        default -> sendError(exchange, 404, "not_found_error", "No route for " + route);
      }
    } catch (RuntimeException | IOException e) {
      sendError(exchange, 500, "api_error", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  // --- Chat ------------------------------------------------------------------

  /** What the rule answers: text, or one tool call; cut tells that max_tokens ended the text. */
  private record Reply(String text, String toolName, JsonNode toolInput, boolean cut) {
  }

  private void chat(HttpExchange exchange, boolean claude) throws IOException {
    JsonNode body;
    try {
      body = MAPPER.readTree(exchange.getRequestBody());
    } catch (IOException e) {
      sendError(exchange, 400, "invalid_request_error", "Request body is not JSON: " + e.getMessage());
      return;
    }
    String model = body.path("model").asText("");
    if (!MODELS.contains(model)) {
      sendError(exchange, 404, "not_found_error", "model: " + model);
      return;
    }
    Reply reply = answer(body);
    // Usage figures are counts of whitespace-separated words, not tokenizer tokens, so "go forward
    // ten meters" counts 4 here, which a provider's count need not match.
    int inputWords = 0;
    for (JsonNode message : body.path("messages")) {
      inputWords += words(textOf(message)).size();
    }
    int outputWords = words(reply.text()).size();
    String id = (claude ? "msg_standin_" : "chatcmpl-standin-") + ids.incrementAndGet();
    String callId = (claude ? "toolu_standin_" : "call_standin_") + ids.incrementAndGet();
    if (body.path("stream").asBoolean(false)) {
      exchange.getResponseHeaders().set("content-type", "text/event-stream");
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        if (claude) {
          streamClaude(out, id, model, callId, reply, inputWords, outputWords);
        } else {
          boolean usage = body.path("stream_options").path("include_usage").asBoolean(false);
          streamOpenAi(out, id, model, callId, reply, inputWords, outputWords, usage);
        }
      }
    } else if (claude) {
      ObjectNode root = MAPPER.createObjectNode().put("id", id).put("type", "message")
          .put("role", "assistant").put("model", model);
      ObjectNode block = root.putArray("content").addObject();
      if (reply.toolName() != null) {
        block.put("type", "tool_use").put("id", callId).put("name", reply.toolName())
            .set("input", reply.toolInput());
      } else {
        block.put("type", "text").put("text", reply.text());
      }
      root.put("stop_reason", claudeStop(reply));
      root.putObject("usage").put("input_tokens", inputWords).put("output_tokens", outputWords);
      sendJson(exchange, 200, root);
    } else {
      ObjectNode root = MAPPER.createObjectNode().put("id", id).put("object", "chat.completion")
          .put("model", model);
      ObjectNode choice = root.putArray("choices").addObject().put("index", 0);
      ObjectNode message = choice.putObject("message").put("role", "assistant");
      if (reply.toolName() != null) {
        message.putNull("content");
        message.putArray("tool_calls").addObject().put("id", callId).put("type", "function")
            .putObject("function").put("name", reply.toolName())
            .put("arguments", reply.toolInput().toString());
      } else {
        message.put("content", reply.text());
      }
      choice.put("finish_reason", openAiStop(reply));
      root.set("usage", openAiUsage(inputWords, outputWords));
      sendJson(exchange, 200, root);
    }
  }

  /** Applies the rule to a request of either shape. */
  private static Reply answer(JsonNode body) {
    List<JsonNode> messages = new ArrayList<>();
    body.path("messages").forEach(messages::add);
    List<String> results = new ArrayList<>();
    for (int i = messages.size() - 1; i >= 0; i--) {
      List<String> trailing = toolResults(messages.get(i));
      if (trailing == null) {
        break;
      }
      results.addAll(0, trailing);
    }
    if (!results.isEmpty()) {
      return cut(String.join("\n", results), body);
    }
    String userText = null;
    for (int i = messages.size() - 1; i >= 0 && userText == null; i--) {
      JsonNode m = messages.get(i);
      if ("user".equals(m.path("role").asText()) && m.path("content").isTextual()) {
        userText = m.path("content").asText().strip();
      }
    }
    String text = userText != null ? userText : "";
    for (JsonNode tool : body.path("tools")) {
      String name = tool.has("function") ? tool.path("function").path("name").asText("")
                                         : tool.path("name").asText("");
      if (name.isEmpty() || !text.startsWith(name)) {
        continue;
      }
      String rest = text.substring(name.length());
      if (!rest.isEmpty() && !Character.isWhitespace(rest.charAt(0)) && rest.charAt(0) != '{') {
        continue;
      }
      JsonNode input = rest.isBlank() ? MAPPER.createObjectNode() : readObject(rest.strip());
      if (input != null) {
        return new Reply("", name, input, false);
      }
    }
    return cut(text, body);
  }

  /** The contents of a message that holds only tool results, in either shape, or null. */
  private static List<String> toolResults(JsonNode message) {
    if ("tool".equals(message.path("role").asText())) {
      return List.of(message.path("content").asText(""));
    }
    JsonNode content = message.path("content");
    if (!"user".equals(message.path("role").asText()) || !content.isArray() || content.isEmpty()) {
      return null;
    }
    List<String> out = new ArrayList<>();
    for (JsonNode block : content) {
      if (!"tool_result".equals(block.path("type").asText())) {
        return null;
      }
      out.add(block.path("content").asText(""));
    }
    return out;
  }

  private static Reply cut(String text, JsonNode body) {
    // A request with no max_tokens is never cut here, whereas Anthropic's Messages API refuses a
    // request that lacks max_tokens.
    int max = body.path("max_tokens").asInt(Integer.MAX_VALUE);
    List<String> words = words(text);
    if (words.size() <= max) {
      return new Reply(text, null, null, false);
    }
    return new Reply(String.join(" ", words.subList(0, max)), null, null, true);
  }

  private static JsonNode readObject(String json) {
    try {
      JsonNode node = MAPPER.readTree(json);
      return node != null && node.isObject() ? node : null;
    } catch (IOException e) {
      return null;
    }
  }

  /** All text a message carries: string content, text blocks and tool-result contents. */
  private static String textOf(JsonNode message) {
    JsonNode content = message.path("content");
    if (!content.isArray()) {
      return content.asText("");
    }
    StringBuilder sb = new StringBuilder();
    for (JsonNode block : content) {
      sb.append(' ').append(block.path("text").asText("")).append(' ')
          .append(block.path("content").asText(""));
    }
    return sb.toString();
  }

  private static List<String> words(String text) {
    String stripped = text == null ? "" : text.strip();
    return stripped.isEmpty() ? List.of() : Arrays.asList(stripped.split("\\s+"));
  }

  private static List<String> pieces(String text) {
    List<String> out = new ArrayList<>();
    Matcher m = WORD.matcher(text);
    while (m.find()) {
      out.add(m.group());
    }
    return out;
  }

  /** Tool input goes out in two fragments, neither of them JSON on its own. */
  private static List<String> halves(String json) {
    return List.of(json.substring(0, json.length() / 2), json.substring(json.length() / 2));
  }

  private static String claudeStop(Reply reply) {
    return reply.toolName() != null ? "tool_use" : reply.cut() ? "max_tokens" : "end_turn";
  }

  private static String openAiStop(Reply reply) {
    return reply.toolName() != null ? "tool_calls" : reply.cut() ? "length" : "stop";
  }

  private static ObjectNode openAiUsage(int inputWords, int outputWords) {
    return MAPPER.createObjectNode().put("prompt_tokens", inputWords)
        .put("completion_tokens", outputWords).put("total_tokens", inputWords + outputWords);
  }

  private static void streamClaude(OutputStream out, String id, String model, String callId,
      Reply reply, int inputWords, int outputWords) throws IOException {
    ObjectNode start = MAPPER.createObjectNode().put("type", "message_start");
    ObjectNode message = start.putObject("message").put("id", id).put("type", "message")
        .put("role", "assistant").put("model", model);
    message.putArray("content");
    message.putNull("stop_reason");
    message.putObject("usage").put("input_tokens", inputWords).put("output_tokens", 0);
    event(out, "message_start", start);
    ObjectNode blockStart = MAPPER.createObjectNode().put("type", "content_block_start").put("index", 0);
    if (reply.toolName() != null) {
      blockStart.putObject("content_block").put("type", "tool_use").put("id", callId)
          .put("name", reply.toolName()).putObject("input");
      event(out, "content_block_start", blockStart);
      for (String fragment : halves(reply.toolInput().toString())) {
        ObjectNode delta = MAPPER.createObjectNode().put("type", "content_block_delta").put("index", 0);
        delta.putObject("delta").put("type", "input_json_delta").put("partial_json", fragment);
        event(out, "content_block_delta", delta);
      }
    } else {
      blockStart.putObject("content_block").put("type", "text").put("text", "");
      event(out, "content_block_start", blockStart);
      for (String piece : pieces(reply.text())) {
        ObjectNode delta = MAPPER.createObjectNode().put("type", "content_block_delta").put("index", 0);
        delta.putObject("delta").put("type", "text_delta").put("text", piece);
        event(out, "content_block_delta", delta);
      }
    }
    event(out, "content_block_stop", MAPPER.createObjectNode().put("type", "content_block_stop").put("index", 0));
    ObjectNode messageDelta = MAPPER.createObjectNode().put("type", "message_delta");
    messageDelta.putObject("delta").put("stop_reason", claudeStop(reply));
    messageDelta.putObject("usage").put("output_tokens", outputWords);
    event(out, "message_delta", messageDelta);
    event(out, "message_stop", MAPPER.createObjectNode().put("type", "message_stop"));
  }

  private static void streamOpenAi(OutputStream out, String id, String model, String callId,
      Reply reply, int inputWords, int outputWords, boolean includeUsage) throws IOException {
    List<ObjectNode> deltas = new ArrayList<>();
    deltas.add(MAPPER.createObjectNode().put("role", "assistant").put("content", ""));
    if (reply.toolName() != null) {
      ObjectNode first = MAPPER.createObjectNode();
      first.putArray("tool_calls").addObject().put("index", 0).put("id", callId).put("type", "function")
          .putObject("function").put("name", reply.toolName()).put("arguments", "");
      deltas.add(first);
      for (String fragment : halves(reply.toolInput().toString())) {
        ObjectNode next = MAPPER.createObjectNode();
        next.putArray("tool_calls").addObject().put("index", 0).putObject("function").put("arguments", fragment);
        deltas.add(next);
      }
    } else {
      for (String piece : pieces(reply.text())) {
        deltas.add(MAPPER.createObjectNode().put("content", piece));
      }
    }
    deltas.add(MAPPER.createObjectNode());
    for (int i = 0; i < deltas.size(); i++) {
      ObjectNode chunk = MAPPER.createObjectNode().put("id", id).put("object", "chat.completion.chunk")
          .put("model", model);
      ObjectNode choice = chunk.putArray("choices").addObject().put("index", 0);
      choice.set("delta", deltas.get(i));
      if (i == deltas.size() - 1) {
        choice.put("finish_reason", openAiStop(reply));
      } else {
        choice.putNull("finish_reason");
      }
      if (includeUsage) {
        chunk.putNull("usage");
      }
      data(out, chunk.toString());
    }
    if (includeUsage) {
      ObjectNode chunk = MAPPER.createObjectNode().put("id", id).put("object", "chat.completion.chunk")
          .put("model", model);
      chunk.putArray("choices");
      chunk.set("usage", openAiUsage(inputWords, outputWords));
      data(out, chunk.toString());
    }
    data(out, "[DONE]");
  }

  private static void event(OutputStream out, String name, JsonNode data) throws IOException {
    out.write(("event: " + name + "\n").getBytes(StandardCharsets.UTF_8));
    data(out, data.toString());
  }

  private static void data(OutputStream out, String data) throws IOException {
    out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  // --- Speech to text ----------------------------------------------------------

  private void transcribe(HttpExchange exchange) throws IOException {
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("content-type"));
    Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
    if (!type.startsWith("multipart/form-data") || !boundary.find()) {
      sendError(exchange, 400, "invalid_request_error", "Expected multipart/form-data, got " + type);
      return;
    }
    Map<String, Part> parts = multipart(exchange.getRequestBody().readAllBytes(), boundary.group(1));
    String model = parts.containsKey("model") ? parts.get("model").text() : "";
    // A missing language part defaults to English and any other language is refused. The OpenAI
    // endpoint detects the language itself and accepts many languages.
    String language = parts.containsKey("language") ? parts.get("language").text() : "en";
    // Any served id, including the chat models, passes as a transcription model, unlike the OpenAI
    // endpoint, which refuses a chat model here.
    if (!MODELS.contains(model)) {
      sendError(exchange, 404, "not_found_error", "model: " + model);
      return;
    }
    if (!parts.containsKey("file")) {
      sendError(exchange, 400, "invalid_request_error", "The request has no 'file' part.");
      return;
    }
    if (!language.startsWith("en")) {
      sendError(exchange, 400, "invalid_request_error", "Language '" + language + "' is not available; only en.");
      return;
    }
    // pocketsphinx reads a file as WAV or as raw samples by its extension, so the upload's is kept.
    String filename = parts.get("file").filename();
    Path audio = Files.createTempFile("standin-audio", filename.substring(Math.max(0, filename.lastIndexOf('.'))));
    Path log = Files.createTempFile("standin-pocketsphinx", ".log");
    try {
      Files.write(audio, parts.get("file").data());
      Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", audio.toString())
          .redirectError(log.toFile()).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (!p.waitFor(120, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        sendError(exchange, 500, "api_error", "pocketsphinx did not finish in time");
      } else if (p.exitValue() != 0) {
        List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
        String error = lines.stream().filter(l -> l.startsWith("ERROR")).findFirst()
            .orElse(lines.isEmpty() ? "pocketsphinx exited with " + p.exitValue() : lines.get(lines.size() - 1));
        sendError(exchange, 400, "invalid_request_error", error);
      } else {
        // A response_format part is ignored, so the reply is always a JSON object with only
        // "text". The OpenAI endpoint also offers formats such as text, srt, vtt and verbose_json.
        sendJson(exchange, 200, MAPPER.createObjectNode().put("text", String.join(" ", out.strip().split("\\s*\\n\\s*"))));
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      sendError(exchange, 500, "api_error", "Interrupted");
    } finally {
      Files.deleteIfExists(audio);
      Files.deleteIfExists(log);
    }
  }

  /** One part of a multipart/form-data body; filename is empty for a plain field. */
  private record Part(String filename, byte[] data) {
    String text() {
      return new String(data, StandardCharsets.UTF_8);
    }
  }

  /** Splits a multipart/form-data body into its parts by name. */
  private static Map<String, Part> multipart(byte[] body, String boundary) {
    byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    // A leading CRLF makes the first delimiter look like every later one.
    byte[] all = new byte[body.length + 2];
    all[0] = '\r';
    all[1] = '\n';
    System.arraycopy(body, 0, all, 2, body.length);
    Map<String, Part> parts = new HashMap<>();
    int at = indexOf(all, delimiter, 0);
    while (at >= 0) {
      int start = at + delimiter.length;
      if (start + 2 > all.length || (all[start] == '-' && all[start + 1] == '-')) {
        break;
      }
      int next = indexOf(all, delimiter, start);
      if (next < 0) {
        break;
      }
      String part = new String(all, start, next - start, StandardCharsets.ISO_8859_1);
      int headersEnd = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
      Matcher filename = Pattern.compile("; filename=\"([^\"]*)\"").matcher(part);
      if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
        String file = filename.find() && filename.start() < headersEnd ? filename.group(1) : "";
        parts.put(name.group(1), new Part(file, Arrays.copyOfRange(all, start + headersEnd + 4, next)));
      }
      at = next;
    }
    return Collections.unmodifiableMap(parts);
  }

  private static int indexOf(byte[] haystack, byte[] needle, int from) {
    outer:
    for (int i = from; i <= haystack.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) {
        if (haystack[i + j] != needle[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  // --- Replies -------------------------------------------------------------------

  private static void sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException {
    byte[] bytes = MAPPER.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("content-type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * Every route, the OpenAI-shaped ones included, answers errors in Anthropic's shape with a
   * top-level "type" of "error". OpenAI's errors carry only the "error" object.
   */
  private static void sendError(HttpExchange exchange, int status, String type, String message) throws IOException {
    ObjectNode root = MAPPER.createObjectNode().put("type", "error");
    root.putObject("error").put("type", type).put("message", message);
    sendJson(exchange, status, root);
  }
}
