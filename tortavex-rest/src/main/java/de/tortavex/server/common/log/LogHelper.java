/*
 * Writes Enter and Exit debug lines that name a method together with its arguments or result.
 */
package de.tortavex.server.common.log;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Logs the entry to and exit from methods at debug level.
 */
public final class LogHelper {

  private LogHelper() {
  }

  /**
   * Arrays.toString gives [] when no varargs are passed, e.g. Exit doInit []; the level check
   * skips building the text.
   */
  public static void logMethodEnter(final Logger log, final String methodName, final Object... arguments) {
    if (log.isDebugEnabled()) {
      log.debug("Enter {} {}", methodName, Arrays.toString(arguments));
    }
  }

  public static void logMethodExit(final Logger log, final String methodName, final Object... result) {
    if (log.isDebugEnabled()) {
      log.debug("Exit {} {}", methodName, Arrays.toString(result));
    }
  }
}
