/*
 * Gives access to one shared factory, eINSTANCE, whose create methods return new, empty model
 * objects.
 */
package de.tortavex.server.http.model.http;

import de.tortavex.server.http.model.http.impl.HttpFactoryImpl;

/**
 * Creates the HTTP model objects.
 */
public interface HttpFactory {

  HttpFactory eINSTANCE = new HttpFactoryImpl();

  HttpRequest createHttpRequest();

  HttpResponse createHttpResponse();
}
