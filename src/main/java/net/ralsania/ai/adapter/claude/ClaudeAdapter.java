package net.ralsania.ai.adapter.claude;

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
 * Anthropic Claude adapter.
 *
 * <p>Speaks the Anthropic Messages API ({@code POST /v1/messages}).</p>
 *
 * <p>Configuration is via {@link Builder}; only the API key is required.
 * Defaults are supplied for the model ({@value #DEFAULT_MODEL}), the endpoint
 * ({@code https://api.anthropic.com/v1/messages}), the API version
 * ({@code 2023-06-01}), and {@code max_tokens} ({@value #DEFAULT_MAX_TOKENS}).</p>
 *
 * <p>Each {@link #chat} call is one LLM round: we serialize the
 * provided conversation to Claude's wire format, POST it, parse the
 * response, and map it back to a framework-neutral {@link LlmResponse}.
 * Retry and rate-limiting are out of scope here \u2014 if needed, wrap an
 * instance in a delegating {@code LlmAdapter}.</p>
 *
 * <p>All wire-format concerns live in this package; the rest of the
 * framework sees only {@link Message}, {@code ToolCall}, and
 * {@link ToolDefinition}.</p>
 */
public final class ClaudeAdapter
    implements
    LlmAdapter,
    AutoCloseable
{

  private static final System.Logger LOGGER =
      System.getLogger (ClaudeAdapter.class.getName ());

  public static final String DEFAULT_ENDPOINT =
      "https://api.anthropic.com/v1/messages";

  public static final String DEFAULT_ANTHROPIC_VERSION = "2023-06-01";

  public static final String DEFAULT_MODEL = "claude-sonnet-4-6";

  public static final int DEFAULT_MAX_TOKENS = 8192;

  // --- Header constants ---------------------------------------------------

  private static final String HEADER_X_API_KEY = "x-api-key";
  private static final String HEADER_ANTHROPIC_VERSION = "anthropic-version";
  private static final String HEADER_CONTENT_TYPE = "content-type";
  private static final String HEADER_ACCEPT = "accept";

  // --- MIME-type constants ------------------------------------------------

  private static final String MIME_JSON = "application/json";
  private static final String MIME_SSE = "text/event-stream";

  private final HttpTransport transport;
  private final boolean ownsTransport;
  private final ObjectMapper mapper;
  private final ClaudeJsonMapper jsonMapper;
  private final ClaudeSseParser sseParser;
  private final String apiKey;
  private final String model;
  private final String endpoint;
  private final String anthropicVersion;
  private final int maxTokens;


  /**
   * Validation happens at build time, so a constructed adapter always has a non-blank key. Unset
   * options fall back to the public defaults.
   */
  private ClaudeAdapter(final Builder aBuilder)
  {
    if (aBuilder.apiKey == null || aBuilder.apiKey.isBlank ())
    {
      throw new IllegalArgumentException ("apiKey must not be blank");
    }
    this.apiKey = aBuilder.apiKey;
    this.model = aBuilder.model != null ? aBuilder.model : DEFAULT_MODEL;
    this.endpoint =
        aBuilder.endpoint != null ?
                                  aBuilder.endpoint :
                                  DEFAULT_ENDPOINT;
    this.anthropicVersion =
        aBuilder.anthropicVersion != null ?
                                          aBuilder.anthropicVersion :
                                          DEFAULT_ANTHROPIC_VERSION;
    // Any value of zero or less, including an explicit maxTokens(0), silently falls back to the
    // default.
    this.maxTokens =
        aBuilder.maxTokens > 0 ?
                               aBuilder.maxTokens :
                               DEFAULT_MAX_TOKENS;
    this.mapper = aBuilder.mapper != null ? aBuilder.mapper : new ObjectMapper ();
    this.jsonMapper = new ClaudeJsonMapper (mapper);
    this.sseParser = new ClaudeSseParser (mapper);
    // Ownership decides close(): a supplied transport stays the caller's to close, while the one
    // created here is closed by this adapter.
    if (aBuilder.transport != null)
    {
      this.transport = aBuilder.transport;
      this.ownsTransport = false;
    }
    else
    {
      this.transport = new JdkHttpTransport ();
      this.ownsTransport = true;
    }
  }

  // --- Factory ------------------------------------------------------------

  /**
   * @return a new builder. {@code apiKey} is required at build time.
   */
  public static Builder builder()
  {
    return new Builder ();
  }

  /**
   * @return the resolved model name.
   */
  public String getModel()
  {
    return model;
  }

  // --- LlmAdapter ---------------------------------------------------------

  /**
   * {@inheritDoc}
   *
   * <p>Blocks until the provider returns a complete response or an
   * error. Throws {@link LlmException} on any failure (HTTP non-2xx,
   * I/O, JSON parse, missing fields) or when the cancel flag is set.</p>
   */
  @Override
  public LlmResponse chat(final String aSystemPrompt,
      final List<Message> aMessages, final List<ToolDefinition> aTools,
      final AtomicBoolean aCancelFlag)
      throws
      LlmException
  {
    // Checked before serialising so a cancelled round costs neither CPU nor a network call.
    if (aCancelFlag != null && aCancelFlag.get ())
    {
      throw new LlmException ("Cancelled before request.");
    }
    final byte[] bodyBytes =
        buildRequestBytes (aSystemPrompt, aMessages, aTools, false);
    final HttpRequest req =
        HttpRequest.newBuilder (URI.create (endpoint))
                   .method (HttpMethod.POST)
                   .setHeader (HEADER_X_API_KEY, apiKey)
                   .setHeader (HEADER_ANTHROPIC_VERSION, anthropicVersion)
                   .setHeader (HEADER_CONTENT_TYPE, MIME_JSON)
                   .setHeader (HEADER_ACCEPT, MIME_JSON)
                   .body (new ByteArrayInputStream (bodyBytes))
                   .build ();
    try (
         final HttpResponse resp = transport.send (req))
    {
      // Checked after headers arrive but before the body is read; a round cancelled while the
      // request was in flight is discarded, though the provider may already have billed it.
      if (aCancelFlag != null && aCancelFlag.get ())
      {
        throw new LlmException ("Cancelled after response.");
      }
      final int status = resp.statusCode ();
      final InputStream bodyStream = resp.body ();
      if (!resp.isSuccess ())
      {
        final String errBody =
            bodyStream != null ? readAll (bodyStream) : "";
        // The status and up to 2000 characters of the provider's error body make the exception
        // actionable, as the LlmException contract asks.
        throw new LlmException ("Claude API error " + status + ": " +
                                truncate (errBody, 2000));
      }
      if (bodyStream == null)
      {
        throw new LlmException ("Claude API returned empty body (status " +
                                status + ")");
      }
      // The whole body is buffered into a tree before mapping; the trace log prints the full
      // response, including model output.
      final JsonNode parsed = mapper.readTree (bodyStream);
      LOGGER.log (System.Logger.Level.TRACE, "Claude response: {0}", parsed);
      return jsonMapper.parseResponse (parsed);
    }
    catch (final IOException ex)
    {
      throw new LlmException ("Claude API I/O error: " + ex.getMessage (), ex);
    }
  }

  /**
   * {@inheritDoc}
   *
   * <p>Sends {@code stream:true} to the Messages API, then parses the SSE
   * event stream via {@link ClaudeSseParser}, which forwards text to
   * {@code aOnTextChunk}. The method returns the fully assembled
   * {@link LlmResponse} once the stream is exhausted, or throws
   * {@link LlmException} on cancellation, an HTTP error, or an I/O failure.</p>
   */
  @Override
  public LlmResponse chatStreaming(final String aSystemPrompt,
      final List<Message> aMessages, final List<ToolDefinition> aTools,
      final AtomicBoolean aCancelFlag, final Consumer<String> aOnTextChunk)
      throws
      LlmException
  {
    if (aCancelFlag != null && aCancelFlag.get ())
    {
      throw new LlmException ("Cancelled before request.");
    }
    final byte[] bodyBytes =
        buildRequestBytes (aSystemPrompt, aMessages, aTools, true);
    final HttpRequest req =
        HttpRequest.newBuilder (URI.create (endpoint))
                   .method (HttpMethod.POST)
                   .setHeader (HEADER_X_API_KEY, apiKey)
                   .setHeader (HEADER_ANTHROPIC_VERSION, anthropicVersion)
                   .setHeader (HEADER_CONTENT_TYPE, MIME_JSON)
                   .setHeader (HEADER_ACCEPT, MIME_SSE)
                   .body (new ByteArrayInputStream (bodyBytes))
                   .build ();
    try (
         final HttpResponse resp = transport.send (req))
    {
      if (aCancelFlag != null && aCancelFlag.get ())
      {
        throw new LlmException ("Cancelled after response.");
      }
      final int status = resp.statusCode ();
      final InputStream bodyStream = resp.body ();
      if (!resp.isSuccess ())
      {
        final String errBody =
            bodyStream != null ? readAll (bodyStream) : "";
        throw new LlmException ("Claude API error " + status + ": " +
                                truncate (errBody, 2000));
      }
      if (bodyStream == null)
      {
        throw new LlmException ("Claude API returned empty body (status " +
                                status + ")");
      }
      // Cancellation is passed on as well, so the parser can also observe the flag while the
      // stream is being read, beyond the before/after checks.
      return sseParser.parse (bodyStream, aOnTextChunk, aCancelFlag);
    }
    catch (final IOException ex)
    {
      throw new LlmException ("Claude API I/O error: " + ex.getMessage (), ex);
    }
  }

  /**
   * Builds the request body bytes for a Messages API call.
   * When {@code aStream} is true the returned bytes include {@code "stream":true}.
   */
  private byte[] buildRequestBytes(final String aSystemPrompt,
      final List<Message> aMessages, final List<ToolDefinition> aTools,
      final boolean aStream)
      throws
      LlmException
  {
    // Shared by both chat paths so the blocking and streaming requests differ only in the stream
    // flag.
    final ObjectNode body =
        jsonMapper.buildRequest (model, maxTokens, aSystemPrompt, aMessages,
                                 aTools);
    if (aStream)
    {
      body.put ("stream", true);
    }
    // At TRACE level the full request is logged, which includes the conversation and system
    // prompt; the API key travels in a header and is not part of this body.
    LOGGER.log (System.Logger.Level.TRACE, "Claude request: {0}", body);
    try
    {
      return mapper.writeValueAsBytes (body);
    }
    catch (final IOException ex)
    {
      throw new LlmException ("Failed to serialize request body", ex);
    }
  }

  // --- Helpers ------------------------------------------------------------

  private static String readAll(final InputStream aStream) throws IOException
  {
    return new String (aStream.readAllBytes (),
                       StandardCharsets.UTF_8);
  }


  private static String truncate(final String aStr, final int aMax)
  {
    if (aStr == null || aStr.length () <= aMax)
    {
      return aStr;
    }
    return aStr.substring (0, aMax) + "... [truncated]";
  }

  // --- AutoCloseable ------------------------------------------------------

  @Override
  public void close()
  {
    // A caller-supplied transport is never closed here, and a transport that is not AutoCloseable
    // is left alone.
    if (ownsTransport && transport instanceof final AutoCloseable ac)
    {
      try
      {
        ac.close ();
      }
      catch (final Exception ex)
      {
        // A failed close is logged and swallowed so close() stays exception-free for
        // try-with-resources callers.
        LOGGER.log (System.Logger.Level.DEBUG, "Failed to close transport", ex);
      }
    }
  }

  // --- Builder ------------------------------------------------------------

  /**
   * Builder for {@link ClaudeAdapter}. Required: {@link #apiKey(String)}.
   */
  public static final class Builder
  {

    private @Nullable String apiKey;
    private @Nullable String model;
    private @Nullable String endpoint;
    private @Nullable String anthropicVersion;
    /**
     * The builder starts from the default; the constructor separately maps non-positive values
     * back to it.
     */
    private int maxTokens = DEFAULT_MAX_TOKENS;
    private @Nullable ObjectMapper mapper;
    private @Nullable HttpTransport transport;


    private Builder()
    {
    }


    public Builder apiKey(final String aKey)
    {
      this.apiKey = aKey;
      return this;
    }


    public Builder model(final String aModel)
    {
      this.model = aModel;
      return this;
    }


    public Builder endpoint(final String aEndpoint)
    {
      this.endpoint = aEndpoint;
      return this;
    }


    public Builder anthropicVersion(final String aVersion)
    {
      this.anthropicVersion = aVersion;
      return this;
    }


    public Builder maxTokens(final int aMax)
    {
      this.maxTokens = aMax;
      return this;
    }


    public Builder mapper(final ObjectMapper aMapper)
    {
      this.mapper = aMapper;
      return this;
    }


    /**
     * Use a custom {@link HttpTransport} instead of the default
     * {@link JdkHttpTransport}. Useful for proxies, tracing, or tests.
     *
     * @param aTransport
     *          the transport to use.
     *
     * @return {@code this}.
     */
    public Builder transport(final HttpTransport aTransport)
    {
      this.transport = aTransport;
      return this;
    }


    public ClaudeAdapter build()
    {
      return new ClaudeAdapter (this);
    }
  }
}
