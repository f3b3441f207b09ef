/**
 * Copyright (c) 2015-present, Facebook, Inc.
 * All rights reserved.
 *
 * This source code is licensed under the BSD-style license found in the
 * LICENSE file in the root directory of this source tree. An additional grant
 * of patent rights can be found in the PATENTS file in the same directory.
 */

// React Native 0.30.0's JavascriptException as the app's fork of it has it: the JS error's message,
// its stack and the project whose JS threw it, in mMessage, mStackTrace and mProjectID.
package com.facebook.react.modules.core;

/**
 * A JS exception that was propagated to native. In debug mode, these exceptions are normally shown
 * to developers in a redbox.
 */
public class JavascriptException extends RuntimeException {

  /**
   * mMessage holds the JS error title, while mStackTrace holds the formatted stack string.
   */
  public final String mMessage;
  public final String mStackTrace;
  /**
   * mProjectID is null when the single-argument constructor is used, or when no active manager
   * owned the reporting module.
   */
  public final String mProjectID;

  public JavascriptException(String jsStackTrace) {
    // Here the one string serves as both message and stack.
    this(jsStackTrace, jsStackTrace, null);
  }

  public JavascriptException(String message, String jsStackTrace, String projectID) {
    // The superclass message is the full stack string, so getMessage returns the stack and
    // mMessage holds the title.
    super(jsStackTrace);
    mMessage = message;
    mStackTrace = jsStackTrace;
    mProjectID = projectID;
  }
}
