/*
 * Stand-in for the HTTP client layer that this library is built on, which is not published: an
 * immutable request made with a mutable builder.
 */
package net.ralsania.web.api.http;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** An HTTP request: method, URI, headers and an optional body. */
public final class HttpRequest {

  private final HttpMethod method;

  private final URI uri;

  private final Map<String, String> headers;

  private final @Nullable InputStream body;

  private HttpRequest(Builder builder) {
    this.method = builder.method;
    this.uri = builder.uri;
    this.headers = Map.copyOf(builder.headers);
    this.body = builder.body;
  }

  /** @return a builder for a GET of the given URL */
  public static Builder get(String url) {
    return newBuilder(URI.create(url)).method(HttpMethod.GET);
  }

  /** @return a builder for the given URI; the method defaults to GET */
  public static Builder newBuilder(URI uri) {
    return new Builder(uri);
  }

  public HttpMethod method() {
    return method;
  }

  public URI uri() {
    return uri;
  }

  public Map<String, String> headers() {
    return headers;
  }

  public @Nullable InputStream body() {
    return body;
  }

  /** Collects the parts of a request; setters change it in place and return it for chaining. */
  public static final class Builder {

    private final URI uri;

    private HttpMethod method = HttpMethod.GET;

    private final Map<String, String> headers = new LinkedHashMap<>();

    private @Nullable InputStream body;

    private Builder(URI uri) {
      this.uri = uri;
    }

    public Builder method(HttpMethod method) {
      this.method = method;
      return this;
    }

    /** Sets a header, replacing an earlier value of the same name. */
    public Builder setHeader(String name, String value) {
      headers.put(name, value);
      return this;
    }

    public Builder body(InputStream body) {
      this.body = body;
      return this;
    }

    public HttpRequest build() {
      return new HttpRequest(this);
    }
  }
}
