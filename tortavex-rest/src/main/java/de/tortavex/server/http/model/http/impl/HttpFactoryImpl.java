/*
 * Returns a new model object on every call, with every field at its Java default: null references,
 * and zero status and duration for responses.
 */
package de.tortavex.server.http.model.http.impl;

import de.tortavex.server.http.model.http.HttpFactory;
import de.tortavex.server.http.model.http.HttpRequest;
import de.tortavex.server.http.model.http.HttpResponse;

public class HttpFactoryImpl implements HttpFactory {

  @Override
  public HttpRequest createHttpRequest() {
    return new HttpRequestImpl();
  }

  @Override
  public HttpResponse createHttpResponse() {
    return new HttpResponseImpl();
  }
}
