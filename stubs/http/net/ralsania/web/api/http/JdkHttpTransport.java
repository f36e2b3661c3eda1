/*
 * Stand-in for the HTTP client layer that this library is built on, which is not published: the
 * default transport, on the JDK's java.net.http client. The response body is handed on as a stream,
 * so server-sent events reach the parsers as they arrive.
 */
package net.ralsania.web.api.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.http.HttpClient;

/** {@link HttpTransport} on {@link HttpClient}; {@link #close()} releases the client. */
public final class JdkHttpTransport implements HttpTransport, AutoCloseable {

  private final HttpClient client = HttpClient.newHttpClient();

  @Override
  public HttpResponse send(HttpRequest request) throws IOException {
    InputStream body = request.body();
    java.net.http.HttpRequest.BodyPublisher publisher = body == null
        ? java.net.http.HttpRequest.BodyPublishers.noBody()
        : java.net.http.HttpRequest.BodyPublishers.ofByteArray(body.readAllBytes());
    java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(request.uri())
        .method(request.method().name(), publisher);
    request.headers().forEach(builder::setHeader);
    try {
      java.net.http.HttpResponse<InputStream> response =
          client.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream());
      return new HttpResponse(response.statusCode(), response.body());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while waiting for " + request.uri());
    }
  }

  @Override
  public void close() {
    client.close();
  }
}
