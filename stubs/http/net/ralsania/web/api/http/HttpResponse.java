/*
 * Stand-in for the HTTP client layer that this library is built on, which is not published: a
 * status code and a body stream that is read as it arrives.
 */
package net.ralsania.web.api.http;

import java.io.IOException;
import java.io.InputStream;

import org.jspecify.annotations.Nullable;

/** An HTTP response; closing it closes its body. */
public final class HttpResponse implements AutoCloseable {

  private final int statusCode;

  private final @Nullable InputStream body;

  public HttpResponse(int statusCode, @Nullable InputStream body) {
    this.statusCode = statusCode;
    this.body = body;
  }

  public int statusCode() {
    return statusCode;
  }

  public @Nullable InputStream body() {
    return body;
  }

  /** @return whether the status is 2xx */
  public boolean isSuccess() {
    return statusCode >= 200 && statusCode < 300;
  }

  @Override
  public void close() throws IOException {
    if (body != null) {
      body.close();
    }
  }
}
