/*
 * Transcribes one audio clip through a Whisper-style HTTP endpoint. transcribe checks the cancel
 * flag, has buildMultipartBody and the part writers assemble the whole multipart/form-data body in
 * memory, posts it over the transport with an optional bearer token, and returns the text field of
 * the JSON reply. Every failure surfaces as LlmException, with describe flattening I/O cause
 * chains. Settings are fixed by the Builder at construction, and close releases the transport only
 * when the adapter created it.
 */
package net.ralsania.ai.adapter.stt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.web.api.http.HttpMethod;
import net.ralsania.web.api.http.HttpRequest;
import net.ralsania.web.api.http.HttpResponse;
import net.ralsania.web.api.http.HttpTransport;
import net.ralsania.web.api.http.JdkHttpTransport;

import org.jspecify.annotations.Nullable;

/**
 * {@link SttAdapter} implementation backed by an OpenAI Whisper-compatible speech-to-text endpoint.
 * The request is a {@code multipart/form-data} POST carrying the audio under {@code file} plus
 * {@code model} (and optional {@code language}, {@code response_format}), answered by
 * {@code {"text": "..."}}.
 *
 * @see SttAdapter
 */
public final class WhisperAdapter implements SttAdapter, AutoCloseable {
    private static final System.Logger LOGGER = System.getLogger(WhisperAdapter.class.getName());

    /**
     * Default endpoint (OpenAI hosted speech-to-text).
     */
    public static final String DEFAULT_ENDPOINT = "https://api.openai.com/v1/audio/transcriptions";

    /**
     * Default model identifier (the OpenAI speech-to-text model).
     */
    public static final String DEFAULT_MODEL = "whisper-1";

    /**
     * Line break that multipart framing needs after each header block and after each part's
     * content.
     */
    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.UTF_8);

    private final HttpTransport transport;

    /**
     * True only when the constructor made the transport itself; close checks it so an injected
     * transport stays open.
     */
    private final boolean ownsTransport;

    private final ObjectMapper mapper;

    private final @Nullable String apiKey;

    private final String model;

    private final String endpoint;

    /**
     * Each unset builder value falls back to a default, so builder().build() targets the default
     * endpoint and model with a new ObjectMapper and a JDK transport it owns.
     */
    private WhisperAdapter(Builder b) {
        this.apiKey = b.apiKey;
        this.model = b.model != null ? b.model : DEFAULT_MODEL;
        this.endpoint = b.endpoint != null ? b.endpoint : DEFAULT_ENDPOINT;
        this.mapper = b.mapper != null ? b.mapper : new ObjectMapper();

        if (b.transport != null) {
            this.transport = b.transport;
            this.ownsTransport = false;
        } else {
            this.transport = new JdkHttpTransport();
            this.ownsTransport = true;
        }
    }

    /**
     * Create a fresh {@link Builder}.
     *
     * @return new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String transcribe(AudioClip clip, @Nullable String language, AtomicBoolean cancelFlag)
            throws LlmException {
        if (clip == null) {
            throw new LlmException("Audio clip must not be null.");
        }
        // The flag is read only here; setting it later does not stop the upload or the wait for a
        // reply.
        if (cancelFlag != null && cancelFlag.get()) {
            throw new LlmException("Cancelled before request.");
        }

        // The random hex suffix gives each request its own delimiter; the same string must appear
        // in the content-type header below and in every delimiter in the body, or the parts cannot
        // be split.
        String boundary = "----RalsaniaWhisperBoundary" + Long.toHexString(ThreadLocalRandom.current().nextLong());

        byte[] body = buildMultipartBody(clip, language, boundary);

        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(endpoint))
                .method(HttpMethod.POST)
                .setHeader("content-type", "multipart/form-data; boundary=" + boundary)
                .setHeader("accept", "application/json")
                .body(new ByteArrayInputStream(body));

        // A null or blank key leaves the header out instead of sending an empty bearer token.
        if (apiKey != null && !apiKey.isBlank()) {
            rb.setHeader("authorization", "Bearer " + apiKey);
        }

        HttpRequest request = rb.build();

        // The response is closed on every path, including the exceptions thrown inside.
        try (HttpResponse resp = transport.send(request)) {
            int status = resp.statusCode();
            InputStream bodyStream = resp.body();
            // A non-success status reads any error body as UTF-8 and keeps at most 2000 characters
            // of it in the message.
            if (!resp.isSuccess()) {
                String errBody = bodyStream != null ? readAll(bodyStream) : "";
                throw new LlmException("Whisper API error " + status + ": " + truncate(errBody, 2000));
            }
            if (bodyStream == null) {
                throw new LlmException("Whisper API returned empty body (status " + status + ")");
            }
            // The request always asks for json, so the reply is parsed as a tree; malformed JSON
            // fails as an IOException handled below.
            JsonNode parsed = mapper.readTree(bodyStream);
            LOGGER.log(System.Logger.Level.TRACE, "Whisper response: {0}", parsed);
            JsonNode textNode = parsed.get("text");
            // An absent text key and an explicit JSON null both count as missing; at most 500
            // characters of the reply go into the message.
            if (textNode == null || textNode.isNull()) {
                throw new LlmException(
                        "Whisper response missing 'text' field: " + truncate(parsed.toString(), 500));
            }
            return textNode.asText("");
        } catch (IOException ex) {
            // Include the endpoint and the full cause chain: the actionable reason
            // (refused/timeout/TLS/parse) often sits in a nested cause that
            // ex.getMessage() alone does not show.
            throw new LlmException("Whisper API I/O error (" + endpoint + "): " + describe(ex), ex);
        }
    }

    /** Walks the cause chain ({@code Class: message <- …}) so no nested reason is lost. */
    private static String describe(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        Throwable t = ex;
        int depth = 0;
        // At most five links are rendered and blank messages are left out, so an IOException with
        // message x caused by a ConnectException with message Connection refused gives
        // IOException: x <- ConnectException: Connection refused.
        while (t != null && depth < 5) {
            if (!sb.isEmpty()) {
                sb.append(" <- ");
            }
            sb.append(t.getClass().getSimpleName());
            String msg = t.getMessage();
            if (msg != null && !msg.isBlank()) {
                sb.append(": ").append(msg);
            }
            t = t.getCause();
            depth++;
        }
        return sb.toString();
    }

    private byte[] buildMultipartBody(AudioClip clip, @Nullable String language, String boundary)
            throws LlmException {
        try {
            // Sized to the audio plus room for part headers and the text fields so the buffer
            // rarely needs to grow.
            ByteArrayOutputStream out = new ByteArrayOutputStream(clip.data().length + 512);
            // Parts go in the order file, model, optional language, response_format, each opened
            // by its delimiter; the closing delimiter after them must come last.
            writeFilePart(out, boundary, "file", clip);
            writeTextPart(out, boundary, "model", model);
            if (language != null && !language.isBlank()) {
                writeTextPart(out, boundary, "language", language);
            }
            writeTextPart(out, boundary, "response_format", "json");
            // The two trailing dashes mark the final delimiter that ends the body.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        } catch (IOException ex) {
            throw new LlmException("Failed to build multipart body: " + ex.getMessage(), ex);
        }
    }

    private static void writeFilePart(ByteArrayOutputStream out, String boundary, String name,
            AudioClip clip) throws IOException {
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        // The filename and content type come from the clip; the empty line written next separates
        // the part headers from the raw bytes.
        // A quote or line break in the filename is percent-encoded, as browsers do, so it cannot
        // end the quoted name or the header early.
        out.write(("content-disposition: form-data; name=\"" + name + "\"; filename=\""
                + clip.filename().replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")
                + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("content-type: " + clip.contentType() + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(CRLF);
        out.write(clip.data());
        out.write(CRLF);
    }

    private static void writeTextPart(ByteArrayOutputStream out, String boundary, String name, String value)
            throws IOException {
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("content-disposition: form-data; name=\"" + name + "\"\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(CRLF);
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.write(CRLF);
    }

    private static String readAll(InputStream stream) throws IOException {
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Null and strings within max come back unchanged; a 2500-character body with max 2000 becomes
     * its first 2000 characters followed by the truncated marker.
     */
    private static String truncate(String s, int max) {
        if (s != null && s.length() > max) {
            return s.substring(0, max) + "... [truncated]";
        }
        return s;
    }

    @Override
    public void close() {
        // Only a transport the adapter built is closed, and only if it is AutoCloseable; a close
        // failure is logged at debug level and not rethrown, so close never throws.
        if (ownsTransport && transport instanceof AutoCloseable ac) {
            try {
                ac.close();
            } catch (Exception ex) {
                LOGGER.log(System.Logger.Level.DEBUG, "Failed to close transport", ex);
            }
        }
    }

    /**
     * Fluent builder for {@link WhisperAdapter}.
     */
    public static final class Builder {
        private @Nullable String apiKey;

        private @Nullable String model;

        private @Nullable String endpoint;

        private @Nullable ObjectMapper mapper;

        /**
         * All builder fields start null, which the adapter constructor takes as use the default.
         */
        private @Nullable HttpTransport transport;

        private Builder() {
            // Use WhisperAdapter.builder().
        }

        /**
         * Set the API key (sent as {@code Authorization: Bearer …}).
         *
         * @param apiKey
         *     key; {@code null}/blank omits the header
         *
         * @return this builder
         */
        public Builder apiKey(@Nullable String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Set the model identifier (default {@code whisper-1}).
         *
         * @param model
         *     model; {@code null} keeps the default
         *
         * @return this builder
         */
        public Builder model(@Nullable String model) {
            this.model = model;
            return this;
        }

        /**
         * Set the endpoint.
         *
         * @param endpoint
         *     URL; {@code null} keeps the default
         *
         * @return this builder
         */
        public Builder endpoint(@Nullable String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Inject a {@link ObjectMapper}.
         *
         * @param mapper
         *     mapper
         *
         * @return this builder
         */
        public Builder mapper(ObjectMapper mapper) {
            this.mapper = mapper;
            return this;
        }

        /**
         * Inject an {@link HttpTransport}; an injected transport is not closed by the adapter.
         *
         * @param transport
         *     transport
         *
         * @return this builder
         */
        public Builder transport(HttpTransport transport) {
            // Null here, as with mapper, brings back the default, a JDK transport the adapter
            // owns.
            this.transport = transport;
            return this;
        }

        /**
         * Build the adapter.
         *
         * @return new adapter
         */
        public WhisperAdapter build() {
            return new WhisperAdapter(this);
        }
    }
}
