/*
 * Renders a Throwable as text in the shape of a printed stack trace: a header line of class name
 * and message, one "at" line per frame, then the suppressed exceptions and the whole cause chain,
 * each block prefixed and indented one extra tab. Suppressed exceptions of causes are not
 * included.
 */
package com.evsafen.sdk.errors;

import android.os.Build;

public class ThrowableStringifier {
  public static String stringify(Throwable throwable) {
    StringBuilder sb = new StringBuilder();
    sb.append(stringifySingle(throwable, "", "")).append('\n');

    // getSuppressed exists only from API 19, so older devices skip that block.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      Throwable[] ts = throwable.getSuppressed();
      if (ts != null) {
        for (Throwable t : ts) {
          sb.append(stringifySingle(t, "Suppressed: ", "\t")).append('\n');
        }
      }
    }

    Throwable cause = throwable;
    while ((cause = cause.getCause()) != null) {
      sb.append(stringifySingle(cause, "Caused by: ", "\t")).append('\n');
    }

    return sb.toString();

  }

  private static String stringifySingle(Throwable root, String prefix, String tab) {
    StringBuilder sb = new StringBuilder();
    sb.append(prefix)
        .append(root.getClass().getName())
        .append(' ')
        .append(root.getMessage())
        .append('\n');

    StackTraceElement[] stackTraceElements = root.getStackTrace();
    if (stackTraceElements != null) {
      for (StackTraceElement element : stackTraceElements) {
        sb.append(tab)
            .append("\tat ").append(element.toString()).append('\n');
      }
    }

    return sb.toString();
  }
}
