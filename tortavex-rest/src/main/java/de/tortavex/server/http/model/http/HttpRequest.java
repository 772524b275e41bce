package de.tortavex.server.http.model.http;

import java.util.Date;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of an HTTP request, with the response it got.
 */
public interface HttpRequest extends EObject {

  String getUserName();

  void setUserName(String value);

  Date getTimeStamp();

  void setTimeStamp(Date value);

  HttpResponse getHTTPResponse();

  void setHTTPResponse(HttpResponse value);
}
