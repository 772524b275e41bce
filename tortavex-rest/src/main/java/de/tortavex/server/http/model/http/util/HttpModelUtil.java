package de.tortavex.server.http.model.http.util;

import javax.servlet.http.HttpServletResponse;

/**
 * Converts servlet values to the values of the HTTP model.
 */
public final class HttpModelUtil {

  private HttpModelUtil() {
  }

  /**
   * @return the response's headers as "Name: value" lines
   */
  public static String convertHeader(final HttpServletResponse response) {
    final StringBuilder header = new StringBuilder();
    for (final String name : response.getHeaderNames()) {
      for (final String value : response.getHeaders(name)) {
        header.append(name).append(": ").append(value).append('\n');
      }
    }
    return header.toString();
  }
}
