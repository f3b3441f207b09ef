/**
 * Copyright (c) 2015-present, Facebook, Inc.
 * All rights reserved.
 *
 * This source code is licensed under the BSD-style license found in the
 * LICENSE file in the root directory of this source tree. An additional grant
 * of patent rights can be found in the PATENTS file in the same directory.
 */

// React Native 0.30.0's MessageQueueThreadHandler as the app's fork of it has it: a MonitorHandler,
// so that the block monitor can time the tasks posted to the queue.
package com.facebook.react.bridge.queue;

import android.os.Looper;
import android.os.Message;

import com.evsafen.threadmonitor.MonitorHandler;

/**
 * Handler that can catch and dispatch Exceptions to an Exception handler.
 */
public class MessageQueueThreadHandler extends MonitorHandler {

  /**
   * Every Exception that escapes a dispatched message is given to this handler.
   */
  private final QueueThreadExceptionHandler mExceptionHandler;

  public MessageQueueThreadHandler(Looper looper, QueueThreadExceptionHandler exceptionHandler) {
    // The looper fixes which thread's queue this handler posts to and dispatches on.
    super(looper);
    mExceptionHandler = exceptionHandler;
  }

  @Override
  public void dispatchMessage(Message msg) {
    // Wrapping the whole dispatch routes an Exception from a posted Runnable or message to the
    // handler instead of letting it unwind through Looper.loop and stop the queue thread. Errors
    // are not caught and still propagate.
    try {
      super.dispatchMessage(msg);
    } catch (Exception e) {
      mExceptionHandler.handleException(e);
    }
  }
}
