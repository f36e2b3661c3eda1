/*
 * Stand-in for the HTTP client layer that this library is built on, which is not published: the
 * seam through which every adapter sends its requests.
 */
package net.ralsania.web.api.http;

import java.io.IOException;

/** Sends one {@link HttpRequest} and hands back the response, whose body the caller closes. */
public interface HttpTransport {

  HttpResponse send(HttpRequest request) throws IOException;
}
