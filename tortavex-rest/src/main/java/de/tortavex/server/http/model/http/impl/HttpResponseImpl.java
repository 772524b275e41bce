/*
 * Holds the response model's values in plain fields, which the setters assign without EMF change
 * notifications. Fields stay at Java defaults (null for references, 0 for status and duration)
 * until DimApplication fills them after dispatch.
 */
package de.tortavex.server.http.model.http.impl;

import de.tortavex.server.http.model.http.HttpResponse;

import java.util.Date;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class HttpResponseImpl extends MinimalEObjectImpl.Container implements HttpResponse {

  private String id;

  /**
   * The array is stored and returned as is, so later writes to it change the model's body.
   */
  private byte[] body;

  /**
   * Kept apart from body: setting the body does not update it, and DimApplication sets it right
   * after the body.
   */
  private String decodedBody;

  private String characterEncoding;

  private String contentType;

  private String locale;

  private int status;

  private Date timeStamp;

  private long duration;

  /**
   * One string for all headers; when it is filled by HttpModelUtil.convertHeader, each header
   * value is its own line ending in a newline.
   */
  private String header;

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(final String value) {
    id = value;
  }

  @Override
  public byte[] getBody() {
    return body;
  }

  @Override
  public void setBody(final byte[] value) {
    body = value;
  }

  @Override
  public String getDecodedBody() {
    return decodedBody;
  }

  @Override
  public void setDecodedBody(final String value) {
    decodedBody = value;
  }

  @Override
  public String getCharacterEncoding() {
    return characterEncoding;
  }

  @Override
  public void setCharacterEncoding(final String value) {
    characterEncoding = value;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public void setContentType(final String value) {
    contentType = value;
  }

  @Override
  public String getLocale() {
    return locale;
  }

  @Override
  public void setLocale(final String value) {
    locale = value;
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public void setStatus(final int value) {
    status = value;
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
  public long getDuration() {
    return duration;
  }

  @Override
  public void setDuration(final long value) {
    duration = value;
  }

  @Override
  public String getHeader() {
    return header;
  }

  @Override
  public void setHeader(final String value) {
    header = value;
  }
}
