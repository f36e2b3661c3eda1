package net.ralsania.ai.adapter.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.ralsania.ai.adapter.LlmAdapter;
import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.LlmResponse;
import net.ralsania.ai.message.Message;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.web.api.http.HttpMethod;
import net.ralsania.web.api.http.HttpRequest;
import net.ralsania.web.api.http.HttpResponse;
import net.ralsania.web.api.http.HttpTransport;
import net.ralsania.web.api.http.JdkHttpTransport;

import org.jspecify.annotations.Nullable;

/**
 * {@link LlmAdapter} implementation for the OpenAI Chat Completions API.
 *
 * <p>Supports both streaming and non-streaming modes. Delegates JSON mapping to
 * {@link OpenAiJsonMapper} and SSE parsing to {@link OpenAiSseParser}.
 *
 * <p>Create using the {@link Builder}:
 *
 * <pre>
 * OpenAiAdapter adapter = OpenAiAdapter.builder()
 *     .apiKey(System.getenv("OPENAI_API_KEY"))
 *     .model("gpt-4o-mini")
 *     .build();
 * </pre>
 */
public final class OpenAiAdapter implements LlmAdapter, AutoCloseable {

  /** Logger for debug output. */
  private static final System.Logger LOGGER = System.getLogger(OpenAiAdapter.class.getName());

  /** Default API endpoint. */
  public static final String DEFAULT_ENDPOINT = "https://api.openai.com/v1/chat/completions";

  /** Default model. */
  public static final String DEFAULT_MODEL = "gpt-4o-mini";

  /** Default max tokens. */
  public static final int DEFAULT_MAX_TOKENS = 8192;

  /** MIME type for JSON. */
  private static final String MIME_JSON = "application/json";

  /** Transport for HTTP requests. */
  private final HttpTransport transport;

  /** Whether we own the transport (and should close it). */
  private final boolean ownsTransport;

  /** JSON parser/serializer. */
  private final ObjectMapper mapper;

  /** OpenAI-specific JSON mapping. */
  private final OpenAiJsonMapper jsonMapper;

  /** SSE parser for streaming responses. */
  private final OpenAiSseParser sseParser;

  /** API key. */
  private final String apiKey;

  /** Model identifier. */
  private final String model;

  /** API endpoint URL. */
  private final String endpoint;

  /** Optional organization ID. */
  @Nullable private final String organization;

  /** Maximum output tokens. */
  private final int maxTokens;

  /** Builder for constructing an {@link OpenAiAdapter}. */
  public static final class Builder {

    /** API key for OpenAI. */
    @Nullable private String apiKey;

    /** Model identifier. */
    @Nullable private String model;

    /** API endpoint URL. */
    @Nullable private String endpoint;

    /** Optional organization ID. */
    @Nullable private String organization;

    /** Maximum output tokens. */
    private int maxTokens = DEFAULT_MAX_TOKENS;

    /** JSON mapper. */
    @Nullable private ObjectMapper mapper;

    /** HTTP transport. */
    @Nullable private HttpTransport transport;

    /** Private constructor; use {@link OpenAiAdapter#builder()}. */
    private Builder() {
    }

    /**
     * Sets the OpenAI API key.
     *
     * @param aKey The API key.
     * @return this for chaining.
     */
    public Builder apiKey(final String aKey) {
      this.apiKey = aKey;
      return this;
    }

    /**
     * Sets the model identifier.
     *
     * @param aModel The model name (e.g. {@code "gpt-4o-mini"}).
     * @return this for chaining.
     */
    public Builder model(final String aModel) {
      this.model = aModel;
      return this;
    }

    /**
     * Sets the API endpoint URL.
     *
     * @param aEndpoint The endpoint URL.
     * @return this for chaining.
     */
    public Builder endpoint(final String aEndpoint) {
      this.endpoint = aEndpoint;
      return this;
    }

    /**
     * Sets an optional organization ID.
     *
     * @param aOrganization The organization ID.
     * @return this for chaining.
     */
    public Builder organization(final String aOrganization) {
      this.organization = aOrganization;
      return this;
    }

    /**
     * Sets the maximum output tokens.
     *
     * @param aMax The max tokens value.
     * @return this for chaining.
     */
    public Builder maxTokens(final int aMax) {
      this.maxTokens = aMax;
      return this;
    }

    /**
     * Sets the JSON mapper.
     *
     * @param aMapper The mapper to use, or {@code null} to create a new one.
     * @return this for chaining.
     */
    public Builder mapper(final ObjectMapper aMapper) {
      this.mapper = aMapper;
      return this;
    }

    /**
     * Sets the HTTP transport.
     *
     * @param aTransport The transport to use, or {@code null} to use the default JDK transport.
     * @return this for chaining.
     */
    public Builder transport(final HttpTransport aTransport) {
      this.transport = aTransport;
      return this;
    }

    /**
     * Builds a new {@link OpenAiAdapter}.
     *
     * @return The configured adapter.
     */
    public OpenAiAdapter build() {
      return new OpenAiAdapter(this);
    }
  }

  /**
   * Creates an adapter from a builder.
   *
   * @param aBuilder The builder with configuration.
   */
  private OpenAiAdapter(final Builder aBuilder) {
    // Blank keys are rejected at build time so a misconfiguration fails immediately rather than as
    // an authorization error on the first request.
    if (aBuilder.apiKey == null || aBuilder.apiKey.isBlank()) {
      throw new IllegalArgumentException("apiKey must not be blank");
    }
    this.apiKey = aBuilder.apiKey;
    this.model = aBuilder.model != null ? aBuilder.model : DEFAULT_MODEL;
    this.endpoint = aBuilder.endpoint != null ? aBuilder.endpoint : DEFAULT_ENDPOINT;
    this.organization = aBuilder.organization;
    // Zero or negative values fall back to the default of 8192 instead of being sent to the API.
    this.maxTokens = aBuilder.maxTokens > 0 ? aBuilder.maxTokens : DEFAULT_MAX_TOKENS;
    this.mapper = aBuilder.mapper != null ? aBuilder.mapper : new ObjectMapper();
    this.jsonMapper = new OpenAiJsonMapper(this.mapper);
    this.sseParser = new OpenAiSseParser(this.mapper);
    // A caller-supplied transport is never closed by this adapter; only the internally created JDK
    // transport is owned and closed in close().
    if (aBuilder.transport != null) {
      this.transport = aBuilder.transport;
      this.ownsTransport = false;
    } else {
      this.transport = new JdkHttpTransport();
      this.ownsTransport = true;
    }
  }

  /**
   * Creates a new builder.
   *
   * @return A new {@link Builder}.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Gets the configured model name.
   *
   * @return The model identifier.
   */
  public String getModel() {
    return this.model;
  }

  @Override
  public LlmResponse chat(
      final String aSystemPrompt,
      final List<Message> aMessages,
      final List<ToolDefinition> aTools,
      final AtomicBoolean aCancelFlag)
      throws LlmException {
    // Cancellation is only checked before sending and after the response arrives; an in-flight
    // request is not interrupted.
    if (aCancelFlag != null && aCancelFlag.get()) {
      throw new LlmException("Cancelled before request.");
    }

    byte[] bodyBytes = this.buildRequestBytes(aSystemPrompt, aMessages, aTools, false);

    HttpRequest.Builder reqBuilder =
        HttpRequest.newBuilder(URI.create(this.endpoint))
            .method(HttpMethod.POST)
            .setHeader("authorization", "Bearer " + this.apiKey)
            .setHeader("content-type", MIME_JSON)
            .setHeader("accept", MIME_JSON)
            .body(new ByteArrayInputStream(bodyBytes));

    // The organization header is sent only when a non-blank value was configured.
    if (this.organization != null && !this.organization.isBlank()) {
      reqBuilder.setHeader("openai-organization", this.organization);
    }

    try (HttpResponse resp = this.transport.send(reqBuilder.build())) {
      // Checked before reading the body so a cancelled request does not spend time parsing a
      // response nobody wants.
      if (aCancelFlag != null && aCancelFlag.get()) {
        throw new LlmException("Cancelled after response.");
      }
      int status = resp.statusCode();
      InputStream bodyStream = resp.body();

      if (!resp.isSuccess()) {
        String errBody = bodyStream != null ? readAll(bodyStream) : "";
        // Error bodies are capped at 2000 characters, so a large HTML error page does not flood
        // the exception message.
        throw new LlmException("OpenAI API error " + status + ": " + truncate(errBody, 2000));
      }
      if (bodyStream == null) {
        throw new LlmException("OpenAI API returned empty body (status " + status + ")");
      }

      // Parse failures surface as IOException and are reported below as I/O errors.
      JsonNode parsed = this.mapper.readTree(bodyStream);
      LOGGER.log(System.Logger.Level.TRACE, "OpenAI response: {0}", parsed);
      return this.jsonMapper.parseResponse(parsed);

    } catch (IOException ex) {
      throw new LlmException("OpenAI API I/O error: " + ex.getMessage(), ex);
    }
  }

  @Override
  public LlmResponse chatStreaming(
      final String aSystemPrompt,
      final List<Message> aMessages,
      final List<ToolDefinition> aTools,
      final AtomicBoolean aCancelFlag,
      final Consumer<String> aOnTextChunk)
      throws LlmException {
    if (aCancelFlag != null && aCancelFlag.get()) {
      throw new LlmException("Cancelled before request.");
    }

    byte[] bodyBytes = this.buildRequestBytes(aSystemPrompt, aMessages, aTools, true);

    HttpRequest.Builder reqBuilder =
        HttpRequest.newBuilder(URI.create(this.endpoint))
            .method(HttpMethod.POST)
            .setHeader("authorization", "Bearer " + this.apiKey)
            .setHeader("content-type", MIME_JSON)
            .setHeader("accept", "text/event-stream")
            .body(new ByteArrayInputStream(bodyBytes));

    if (this.organization != null && !this.organization.isBlank()) {
      reqBuilder.setHeader("openai-organization", this.organization);
    }

    try (HttpResponse resp = this.transport.send(reqBuilder.build())) {
      if (aCancelFlag != null && aCancelFlag.get()) {
        throw new LlmException("Cancelled after response.");
      }
      int status = resp.statusCode();
      InputStream bodyStream = resp.body();

      if (!resp.isSuccess()) {
        String errBody = bodyStream != null ? readAll(bodyStream) : "";
        throw new LlmException("OpenAI API error " + status + ": " + truncate(errBody, 2000));
      }
      if (bodyStream == null) {
        throw new LlmException("OpenAI API returned empty body (status " + status + ")");
      }

      // The parser receives the cancel flag, so streaming can stop between events, unlike the
      // non-streaming path.
      return this.sseParser.parse(bodyStream, aOnTextChunk, aCancelFlag);
    } catch (IOException ex) {
      throw new LlmException("OpenAI API I/O error: " + ex.getMessage(), ex);
    }
  }

  /**
   * Builds the JSON request body as bytes.
   *
   * @param aSystemPrompt The system prompt.
   * @param aMessages The conversation messages.
   * @param aTools The available tools.
   * @param aStream Whether to enable streaming.
   * @return The serialized request body as bytes.
   * @throws LlmException If serialization fails.
   */
  private byte[] buildRequestBytes(
      final String aSystemPrompt,
      final List<Message> aMessages,
      final List<ToolDefinition> aTools,
      final boolean aStream)
      throws LlmException {
    ObjectNode body =
        this.jsonMapper.buildRequest(this.model, this.maxTokens, aSystemPrompt, aMessages, aTools);
    if (aStream) {
      body.put("stream", true);
      ObjectNode streamOptions = this.mapper.createObjectNode();
      // With include_usage the server sends a final chunk carrying token usage, which streaming
      // responses otherwise omit.
      streamOptions.put("include_usage", true);
      body.set("stream_options", streamOptions);
    }
    LOGGER.log(System.Logger.Level.TRACE, "OpenAI request: {0}", body);
    try {
      return this.mapper.writeValueAsBytes(body);
    } catch (IOException ex) {
      throw new LlmException("Failed to serialize request body", ex);
    }
  }

  /**
   * Reads all bytes from an input stream as a UTF-8 string.
   *
   * @param aStream The input stream.
   * @return The content as a string.
   * @throws IOException If reading fails.
   */
  private static String readAll(final InputStream aStream) throws IOException {
    return new String(aStream.readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Truncates a string to a maximum length.
   *
   * @param aStr The string to truncate.
   * @param aMax The maximum length.
   * @return The truncated string.
   */
  private static String truncate(final String aStr, final int aMax) {
    if (aStr != null && aStr.length() > aMax) {
      // The result can exceed aMax by the length of the marker; null input is returned unchanged.
      return aStr.substring(0, aMax) + "... [truncated]";
    }
    return aStr;
  }

  @Override
  public void close() {
    // Only an owned transport that is AutoCloseable is closed; failures are logged at DEBUG and
    // not rethrown, so close() never throws.
    if (this.ownsTransport && this.transport instanceof AutoCloseable closeable) {
      try {
        closeable.close();
      } catch (Exception ex) {
        LOGGER.log(System.Logger.Level.DEBUG, "Failed to close transport", ex);
      }
    }
  }
}
