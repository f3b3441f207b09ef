/*
 * Logs through the SDK Logger with every tag prefixed by "QP>".
 */
package com.obdetro.reswizard.core;

import com.evsafen.sdk.utils.Logger;

public class QpLogger {
  public static void logInfo(String name, String msg) {
    // Info messages are written at error level and are also sent through reportError.
    QpLogger.logError(name, msg);
    Logger.reportError("QP>" + name, msg);
  }

  public static void logDebug(String name, String msg) {
    Logger.debug("QP>" + name, msg);
  }


  public static void logError(String name, String msg) {
    Logger.error("QP>" + name, msg);
  }
}
