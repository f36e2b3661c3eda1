package net.ralsania.ai.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ralsania.web.api.http.HttpRequest;
import net.ralsania.web.api.http.HttpResponse;
import net.ralsania.web.api.http.HttpTransport;
import net.ralsania.web.api.http.JdkHttpTransport;

/**
 * Framework-neutral catalog of model listings per provider.
 *
 * <p>Each {@code listXxxModels} method calls the vendor's {@code GET /v1/models}
 * endpoint and returns the model id strings sorted case-insensitively. The
 * caller may provide an {@link HttpTransport}; the models URL is derived from
 * the chat endpoint so the {@code /v1/models} path can be appended correctly.</p>
 *
 * <p>The chat endpoint is the same URL that {@link net.ralsania.ai.adapter.claude.ClaudeAdapter}
 * and the OpenAI adapter POST to. For Anthropic this is
 * {@code ...\/v1\/messages}; for OpenAI it is {@code ...\/v1\/chat\/completions};
 * for Whisper it is {@code ...\/v1\/audio\/transcriptions}. The models URL
 * is obtained by replacing the last path segment:
 * {@code ...\/v1\/messages} &rarr; {@code ...\/v1\/models},
 * {@code ...\/v1\/chat\/completions} &rarr; {@code ...\/v1\/models},
 * {@code ...\/v1\/audio\/transcriptions} &rarr; {@code ...\/v1\/models}.</p>
 *
 * <p>Failures (non-2xx, malformed JSON) throw {@link LlmException} with an
 * actionable message that includes the status code and a truncated body.</p>
 */
public final class ModelCatalog
{

  /**
   * Sent as the anthropic-version header on the Claude listing call; kept equal to the adapter's
   * default version.
   */
  private static final String ANTHROPIC_VERSION = "2023-06-01";
  /**
   * Appended after "/v1" has been isolated, so the result is always ".../v1/models".
   */
  private static final String PATH_MODELS = "/models";
  private static final String HEADER_ACCEPT = "accept";
  private static final String MIME_JSON = "application/json";

  private static final ObjectMapper MAPPER = new ObjectMapper ();


  private ModelCatalog ()
  {
    // static utility
  }


  // --- Anthropic ----------------------------------------------------------

  /**
   * Fetches the list of Claude model IDs from the Anthropic API.
   *
   * <p>Calls {@code GET .../v1/models} with the
   * {@code x-api-key} and {@code anthropic-version} headers. Returns the
   * {@code id} fields of all models in the response's {@code data} array,
   * sorted case-insensitively.</p>
   *
   * @param aApiKey
   *          Anthropic API key; must be non-blank.
   *
   * @param aChatEndpoint
   *          the Claude chat URL (e.g.
   *          {@code "https://api.anthropic.com/v1/messages"}); the base
   *          path {@code /v1} is extracted from it.
   *
   * @return model IDs (non-null).
   *
   * @throws LlmException
   *           on any HTTP or parse failure.
   */
  public static List<String> listClaudeModels (final String aApiKey,
      final String aChatEndpoint)
      throws LlmException
  {
    // The transport opened here is closed when the call returns, so each call pays for a fresh
    // transport; callers listing repeatedly should pass their own.
    try (
         final JdkHttpTransport t = new JdkHttpTransport ())
    {
      return listClaudeModels (aApiKey, aChatEndpoint, t);
    }
  }


  public static List<String> listClaudeModels (final String aApiKey,
      final String aChatEndpoint, final HttpTransport aTransport)
      throws LlmException
  {
    // Only Anthropic requires a key up front; the OpenAI-style variants send no Authorization
    // header when the key is blank.
    requireNonBlank (aApiKey, "apiKey");
    final String modelsUrl = deriveModelsUrl (aChatEndpoint);
    final HttpRequest req =
        HttpRequest.get (modelsUrl)
                   .setHeader ("x-api-key", aApiKey)
                   .setHeader ("anthropic-version", ANTHROPIC_VERSION)
                   .setHeader (HEADER_ACCEPT, MIME_JSON)
                   .build ();
    return send (req, aTransport, "Claude");
  }

  // --- OpenAI / OpenRouter (same schema) -----------------------------------

  /**
   * Fetches the list of model IDs from an OpenAI-compatible API.
   *
   * <p>Calls {@code GET<base>/models} with a Bearer token if an API key
   * is given.</p>
   *
   * @param aApiKey
   *          API key; may be {@code null} or blank to omit the
   *          {@code Authorization} header.
   *
   * @param aChatEndpoint
   *          the chat endpoint (e.g.
   *          {@code "https://openrouter.ai/api/v1/chat/completions"});
   *          the base path and {@code /models} suffix are derived from it.
   *
   * @return model IDs (non-null).
   *
   * @throws LlmException
   *           on any HTTP or parse failure.
   */
  public static List<String> listOpenAiModels (final String aApiKey,
      final String aChatEndpoint)
      throws LlmException
  {
    try (
         final JdkHttpTransport t = new JdkHttpTransport ())
    {
      return listOpenAiModels (aApiKey, aChatEndpoint, t);
    }
  }


  public static List<String> listOpenAiModels (final String aApiKey,
      final String aChatEndpoint, final HttpTransport aTransport)
      throws LlmException
  {
    final String modelsUrl = deriveModelsUrl (aChatEndpoint);
    final HttpRequest.Builder reqBuilder =
        HttpRequest.get (modelsUrl).setHeader (HEADER_ACCEPT, MIME_JSON);
    // A blank key is treated like null, so local or keyless servers get no Authorization header
    // instead of a bare "Bearer ".
    if (aApiKey != null && !aApiKey.isBlank ())
    {
      reqBuilder.setHeader ("Authorization", "Bearer " + aApiKey);
    }
    return send (reqBuilder.build (), aTransport, "OpenAI");
  }

  // --- Whisper (speech-to-text via OpenAI /v1/audio/transcriptions) ---------

  /**
   * Fetches the list of Whisper-compatible model IDs from the transcription endpoint.
   *
   * <p>Calls {@code GET<base>/models} with a Bearer token if an API key is
   * given. The transcription endpoint ({@code /v1/audio/transcriptions}) shares
   * the same base URL as the chat completions endpoint, so the models path is
   * derived by replacing the last segment.</p>
   *
   * @param aApiKey
   *          API key; may be {@code null} or blank to omit the
   *          {@code Authorization} header.
   *
   * @param aTranscriptionsEndpoint
   *          the transcription endpoint URL (e.g.
   *          {@code "https://api.openai.com/v1/audio/transcriptions"});
   *          the base path and {@code /models} suffix are derived from it.
   *
   * @return model IDs (non-null).
   *
   * @throws LlmException
   *           on any HTTP or parse failure.
   */
  public static List<String> listWhisperModels (final String aApiKey,
      final String aTranscriptionsEndpoint)
      throws LlmException
  {
    try (
         final JdkHttpTransport t = new JdkHttpTransport ())
    {
      return listWhisperModels (aApiKey, aTranscriptionsEndpoint, t);
    }
  }


  public static List<String> listWhisperModels (final String aApiKey,
      final String aTranscriptionsEndpoint, final HttpTransport aTransport)
      throws LlmException
  {
    final String modelsUrl = deriveModelsUrl (aTranscriptionsEndpoint);
    final HttpRequest.Builder reqBuilder =
        HttpRequest.get (modelsUrl).setHeader (HEADER_ACCEPT, MIME_JSON);
    if (aApiKey != null && !aApiKey.isBlank ())
    {
      reqBuilder.setHeader ("Authorization", "Bearer " + aApiKey);
    }
    return send (reqBuilder.build (), aTransport, "Whisper");
  }

  // --- Shared -------------------------------------------------------------

  static String deriveModelsUrl (final String aChatEndpoint)
      throws LlmException
  {
    // Checked before trimming so null never reaches trim().
    if (aChatEndpoint == null || aChatEndpoint.isBlank ())
    {
      throw new LlmException (
          "API URL is empty \u2014 enter the chat endpoint first.");
    }
    // Strip trailing slashes.
    String url = aChatEndpoint.trim ();
    // A loop rather than a single strip, so "…/v1/messages//" also matches the suffix tests below.
    while (url.endsWith ("/"))
    {
      url = url.substring (0, url.length () - 1);
    }
    // Detect "/v1/messages" (Anthropic), "/v1/chat/completions" (OpenAI), or "/v1/audio/transcriptions" (Whisper) and replace.
    if (url.endsWith ("/v1/messages"))
    {
      return url.substring (0,
                            url.length () - "/messages".length ()) + PATH_MODELS;
    }
    if (url.endsWith ("/v1/chat/completions"))
    {
      return url.substring (0,
                            url.length () - "/chat/completions".length ()) +
             PATH_MODELS;
    }
    if (url.endsWith ("/v1/audio/transcriptions"))
    {
      return url.substring (0,
                            url.length () - "/audio/transcriptions".length ()) +
             PATH_MODELS;
    }
    // Fallback: if the URL ends in "/v1", append /models.
    if (url.endsWith ("/v1"))
    {
      return url + PATH_MODELS;
    }
    throw new LlmException ("Cannot derive /v1/models URL from endpoint: " +
                            aChatEndpoint + " \u2014 expected a path ending " +
                            "in /v1/messages, /v1/chat/completions, " +
                            "/v1/audio/transcriptions, or /v1.");
  }


  private static List<String> send (final HttpRequest aRequest,
      final HttpTransport aTransport, final String aProviderLabel)
      throws LlmException
  {
    // Checked here so the failure surfaces as an LlmException like every other listing error, not
    // a NullPointerException.
    if (aTransport == null)
    {
      throw new LlmException ("HttpTransport must not be null");
    }
    // try-with-resources closes the response on every path, including the error throws inside the
    // block.
    try (
         final HttpResponse resp = aTransport.send (aRequest))
    {
      final InputStream bodyStream = resp.body ();
      if (!resp.isSuccess ())
      {
        // The error body is read only for the message; truncating it to 800 characters keeps a
        // large HTML error page from flooding the exception text.
        final String errBody =
            bodyStream != null ? readAll (bodyStream) : "";
        throw new LlmException (aProviderLabel + " /v1/models error " +
                                resp.statusCode () + ": " +
                                truncate (errBody, 800));
      }
      if (bodyStream == null)
      {
        throw new LlmException (aProviderLabel +
                                " /v1/models returned empty body (status " +
                                resp.statusCode () + ")");
      }
      // Parse failures are IOExceptions in Jackson, so malformed JSON is reported through the same
      // I/O catch below.
      final JsonNode root = MAPPER.readTree (bodyStream);
      return parseModelIds (root);
    }
    catch (final IOException ex)
    {
      throw new LlmException (aProviderLabel + " /v1/models I/O error: " +
                              ex.getMessage (), ex);
    }
  }


  /**
   * Parses the model IDs from a {@code /v1/models} response body.
   *
   * <p>Both Anthropic and OpenAI/OpenRouter use the same minimal envelope:
   * {@code {"data": [{"id": "...", ...}, ...]}}. Only the {@code id} field matters.</p>
   */
  private static List<String> parseModelIds (final JsonNode aRoot)
      throws LlmException
  {
    final JsonNode data = aRoot.get ("data");
    if (data == null || !data.isArray ())
    {
      throw new LlmException (
          "Models response has no 'data' array: " +
          truncate (aRoot.toString (), 500));
    }
    final List<String> ids = new ArrayList<> (data.size ());
    for (final JsonNode entry : data)
    {
      // path() with asText(null) gives null for a missing or JSON-null id instead of failing, so
      // such entries, and empty ids, are skipped silently.
      final String id = entry.path ("id").asText (null);
      if (id != null && !id.isEmpty ())
      {
        ids.add (id);
      }
    }
    // Sorted case-insensitively, so "GPT-4" and "gpt-4o" sort next to each other. The returned
    // list is mutable.
    Collections.sort (ids, String.CASE_INSENSITIVE_ORDER);
    return ids;
  }


  private static void requireNonBlank (final String aValue,
      final String aLabel)
      throws LlmException
  {
    if (aValue == null || aValue.isBlank ())
    {
      throw new LlmException (aLabel + " must not be blank");
    }
  }


  private static String readAll (final InputStream aStream)
      throws IOException
  {
    return new String (aStream.readAllBytes (), StandardCharsets.UTF_8);
  }


  /**
   * A null input is returned unchanged. Output can exceed aMax by the length of the marker suffix.
   */
  private static String truncate (final String aStr, final int aMax)
  {
    if (aStr == null || aStr.length () <= aMax)
    {
      return aStr;
    }
    return aStr.substring (0, aMax) + "... [truncated]";
  }
}
