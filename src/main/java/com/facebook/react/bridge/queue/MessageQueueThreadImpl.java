/**
 * Copyright (c) 2015-present, Facebook, Inc.
 * All rights reserved.
 *
 * This source code is licensed under the BSD-style license found in the
 * LICENSE file in the root directory of this source tree. An additional grant
 * of patent rights can be found in the PATENTS file in the same directory.
 */

// React Native 0.30.0's MessageQueueThreadImpl as the app's fork of it has it: runOnQueue posts
// through the handler's monitoredPost and, for the JS queue, hands each task to the block monitor
// (setBlockMonitor); getHandler added.
package com.facebook.react.bridge.queue;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import android.os.Looper;
import android.os.Process;

import com.facebook.common.logging.FLog;
import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.AssertionException;
import com.facebook.react.bridge.SoftAssertions;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.ReactConstants;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.obdetro.react.monitor.BlockMonitor;
import com.obdetro.react.monitor.MessageNode;

/**
 * Encapsulates a Thread that has a {@link Looper} running on it that can accept Runnables.
 */
@DoNotStrip
public class MessageQueueThreadImpl implements MessageQueueThread {

  private final String mName;
  private final Looper mLooper;
  private final MessageQueueThreadHandler mHandler;
  private final String mAssertionErrorMessage;
  /**
   * This field is volatile so that quitSynchronous on one thread is seen by runOnQueue calls on
   * other threads.
   */
  private volatile boolean mIsFinished = false;
  /**
   * This is volatile because setBlockMonitor may run on any thread. While it is null, tasks are
   * posted without being recorded.
   */
  private volatile BlockMonitor mBlockMonitor;

  private MessageQueueThreadImpl(
      String name,
      Looper looper,
      QueueThreadExceptionHandler exceptionHandler) {
    mName = name;
    mLooper = looper;
    mHandler = new MessageQueueThreadHandler(looper, exceptionHandler);
    // The assertion message is built once here rather than on each assertIsOnThread call.
    mAssertionErrorMessage = "Expected to be called from the '" + getName() + "' thread!";
  }

  /**
   * Runs the given Runnable on this Thread. It will be submitted to the end of the event queue even
   * if it is being submitted from the same queue Thread.
   */
  @DoNotStrip
  @Override
  public void runOnQueue(Runnable runnable) {
    // The check only logs a warning. Execution then continues to the monitor step and the post
    // below.
    if (mIsFinished) {
      FLog.w(
          ReactConstants.TAG,
          "Tried to enqueue runnable on already finished thread: '" + getName() +
              "... dropping Runnable.");
    }
    // When a monitor is set, each task is described as "<posting thread> -> <queue name>:
    // <runnable>" and handed to the monitor at post time, before it runs. For example, a post from
    // the UI thread to a queue named "js" is described as "main -> js: ...".
    if (mBlockMonitor != null) {
      MessageNode task = new MessageNode("%s -> %s: %s", Thread.currentThread().getName(), mName, runnable);
      mBlockMonitor.setCurrentTask(task);
      mBlockMonitor.recordTask(task);
    }
    // monitoredPost, from MonitorHandler, appends the runnable to the end of the queue even when
    // called from the queue's own thread.
    mHandler.monitoredPost(runnable);
  }


  @DoNotStrip
  @Override
  public <T> Future<T> callOnQueue(final Callable<T> callable) {
    // The future is completed on the queue thread. The caller gets either the callable's value or
    // the exception it threw.
    final SimpleSettableFuture<T> future = new SimpleSettableFuture<>();
    runOnQueue(
        new Runnable() {
          @Override
          public void run() {
            try {
              future.set(callable.call());
            } catch (Exception e) {
              // A failing callable does not reach the handler's exception path, because the
              // exception is stored in the future instead.
              future.setException(e);
            }
          }
        });
    return future;
  }

  /**
   * @return whether the current Thread is also the Thread associated with this MessageQueueThread.
   */
  @DoNotStrip
  @Override
  public boolean isOnThread() {
    // The current thread is on this queue only when it is the thread that owns the Looper.
    return mLooper.getThread() == Thread.currentThread();
  }

  /**
   * Asserts {@link #isOnThread()}, throwing a {@link AssertionException} (NOT an
   * {@link AssertionError}) if the assertion fails.
   */
  @DoNotStrip
  @Override
  public void assertIsOnThread() {
    // A soft assertion throws AssertionException through SoftAssertions rather than Java's
    // AssertionError.
    SoftAssertions.assertCondition(isOnThread(), mAssertionErrorMessage);
  }

  /**
   * Quits this queue's Looper. If that Looper was running on a different Thread than the current
   * Thread, also waits for the last message being processed to finish and the Thread to die.
   */
  @DoNotStrip
  @Override
  public void quitSynchronous() {
    // The flag is set before quitting, so any later runOnQueue call logs its warning.
    mIsFinished = true;
    mLooper.quit();
    // The join is skipped on the queue's own thread, because a thread joining itself would wait
    // forever.
    if (mLooper.getThread() != Thread.currentThread()) {
      try {
        mLooper.getThread().join();
      } catch (InterruptedException e) {
        // The interruption is turned into an unchecked exception, because quitSynchronous declares
        // no checked exceptions.
        throw new RuntimeException("Got interrupted waiting to join thread " + mName);
      }
    }
  }

  public Looper getLooper() {
    return mLooper;
  }

  public MessageQueueThreadHandler getHandler() {
    return mHandler;
  }

  /**
   * The monitor that is told of each task posted to this queue.
   */
  public void setBlockMonitor(BlockMonitor blockMonitor) {
    // Setting null turns recording off for tasks posted afterwards.
    mBlockMonitor = blockMonitor;
  }

  public String getName() {
    return mName;
  }

  public static MessageQueueThreadImpl create(
      MessageQueueThreadSpec spec,
      QueueThreadExceptionHandler exceptionHandler) {
    // The spec's thread type chooses between wrapping the main looper and starting a new looper
    // thread. Any other type throws.
    switch (spec.getThreadType()) {
      case MAIN_UI:
        return createForMainThread(spec.getName(), exceptionHandler);
      case NEW_BACKGROUND:
        return startNewBackgroundThread(spec.getName(), spec.getStackSize(), exceptionHandler);
      default:
        throw new RuntimeException("Unknown thread type: " + spec.getThreadType());
    }
  }

  /**
   * @return a MessageQueueThreadImpl corresponding to Android's main UI thread.
   */
  private static MessageQueueThreadImpl createForMainThread(
      String name,
      QueueThreadExceptionHandler exceptionHandler) {
    // Process.setThreadPriority affects the calling thread. Both it and the registration therefore
    // have to run on the UI thread: inline if the caller is already there, otherwise posted to it.
    Looper mainLooper = Looper.getMainLooper();
    final MessageQueueThreadImpl mqt =
        new MessageQueueThreadImpl(name, mainLooper, exceptionHandler);

    if (UiThreadUtil.isOnUiThread()) {
      Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
      MessageQueueThreadRegistry.register(mqt);
    } else {
      UiThreadUtil.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
              MessageQueueThreadRegistry.register(mqt);
            }
          });
    }
    // When called off the UI thread, the object may be returned before its posted priority change
    // and registration have run.
    return mqt;
  }

  public static MessageQueueThreadImpl startNewBackgroundThread(
      final String name,
      QueueThreadExceptionHandler exceptionHandler) {
    // This overload uses the spec's default stack size.
    return startNewBackgroundThread(
        name,
        MessageQueueThreadSpec.DEFAULT_STACK_SIZE_BYTES,
        exceptionHandler);
  }

  /**
   * Creates and starts a new MessageQueueThreadImpl encapsulating a new Thread with a new Looper
   * running on it. Give it a name for easier debugging and optionally a suggested stack size.
   * When this method exits, the new MessageQueueThreadImpl is ready to receive events.
   */
  public static MessageQueueThreadImpl startNewBackgroundThread(
      final String name,
      long stackSize,
      QueueThreadExceptionHandler exceptionHandler) {
    // These two futures form a handshake. The new thread publishes its Looper through
    // looperFuture, and the creating thread builds the wrapper around it and publishes that
    // through mqtFuture.
    final SimpleSettableFuture<Looper> looperFuture = new SimpleSettableFuture<>();
    final SimpleSettableFuture<MessageQueueThread> mqtFuture = new SimpleSettableFuture<>();
    Thread bgThread = new Thread(null,
        new Runnable() {
          @Override
          public void run() {
            Looper.prepare();

            looperFuture.set(Looper.myLooper());
            // The new thread blocks here until the creator sets mqtFuture. The queue is therefore
            // registered on its own thread before Looper.loop starts.
            MessageQueueThreadRegistry.register(mqtFuture.getOrThrow());

            Looper.loop();
          }
        }, "mqt_" + name, stackSize);
    bgThread.start();

    // The creator blocks until Looper.prepare has run. That is why the returned object can accept
    // posts at once.
    Looper myLooper = looperFuture.getOrThrow();
    MessageQueueThreadImpl mqt = new MessageQueueThreadImpl(name, myLooper, exceptionHandler);
    mqtFuture.set(mqt);

    return mqt;
  }
}
