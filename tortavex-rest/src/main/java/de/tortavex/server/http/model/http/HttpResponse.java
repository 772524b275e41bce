package de.tortavex.server.http.model.http;

import java.util.Date;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of an HTTP response.
 */
public interface HttpResponse extends EObject {

  String getId();

  void setId(String value);

  byte[] getBody();

  void setBody(byte[] value);

  String getDecodedBody();

  void setDecodedBody(String value);

  String getCharacterEncoding();

  void setCharacterEncoding(String value);

  String getContentType();

  void setContentType(String value);

  String getLocale();

  void setLocale(String value);

  int getStatus();

  void setStatus(int value);

  Date getTimeStamp();

  void setTimeStamp(Date value);

  /** milliseconds from the request's time stamp to the response's */
  long getDuration();

  void setDuration(long value);

  /** the headers as "Name: value" lines */
  String getHeader();

  void setHeader(String value);
}
