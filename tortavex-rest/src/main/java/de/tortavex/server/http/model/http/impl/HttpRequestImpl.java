/*
 * Holds the request model's user name, time stamp and linked response in plain fields. The setters
 * only assign, so they send no EMF change notifications, and setting the response changes nothing
 * on the response side. DimApplication reads the time stamp to compute the duration, so it has to
 * be set before saving.
 */
package de.tortavex.server.http.model.http.impl;

import de.tortavex.server.http.model.http.HttpRequest;
import de.tortavex.server.http.model.http.HttpResponse;

import java.util.Date;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class HttpRequestImpl extends MinimalEObjectImpl.Container implements HttpRequest {

  private String userName;

  private Date timeStamp;

  private HttpResponse httpResponse;

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public void setUserName(final String value) {
    userName = value;
  }

  @Override
  public Date getTimeStamp() {
    return timeStamp;
  }

  @Override
  public void setTimeStamp(final Date value) {
    timeStamp = value;
  }

  @Override
  public HttpResponse getHTTPResponse() {
    return httpResponse;
  }

  @Override
  public void setHTTPResponse(final HttpResponse value) {
    httpResponse = value;
  }
}
