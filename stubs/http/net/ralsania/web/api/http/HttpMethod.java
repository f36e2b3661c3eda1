/*
 * Stand-in for the HTTP client layer that this library is built on, which is not published: the
 * request methods that the adapters and the model catalog use.
 */
package net.ralsania.web.api.http;

/** HTTP request method. */
public enum HttpMethod {
  GET,
  POST
}
