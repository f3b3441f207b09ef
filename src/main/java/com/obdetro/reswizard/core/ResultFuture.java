/*
 * Single-assignment future completed by one call to setResult or setError; until then, readers
 * wait on a latch with a count of one. getResult and getResultWithTimeout turn the checked
 * exceptions of get into RuntimeException. Cancellation is not supported.
 */
package com.obdetro.reswizard.core;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ResultFuture<T> implements Future<T> {
  private final CountDownLatch latch = new CountDownLatch(1);
  private T result;
  private Exception error;

  public void setResult(T result) {
    // A second completion of either kind throws instead of overwriting the first.
    ensureNotSet();
    this.result = result;
    latch.countDown();
  }

  public void setError(Exception e) {
    ensureNotSet();
    error = e;
    latch.countDown();
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public boolean isDone() {
    return latch.getCount() == 0;
  }

  @Override
  public T get() throws InterruptedException, ExecutionException {
    latch.await();
    // An error stored by setError is rethrown wrapped in ExecutionException.
    if (error != null) {
      throw new ExecutionException(error);
    } else {
      return result;
    }
  }

  @Override
  public T get(long timeout, TimeUnit unit) throws InterruptedException,
      ExecutionException, TimeoutException {
    boolean success = latch.await(timeout, unit);
    if (success) {
      if (error != null) {
        throw new ExecutionException(error);
      }

      return result;
    } else {
      // Reached when the latch has not opened within the timeout; getResultWithTimeout turns this
      // into a RuntimeException.
      throw new TimeoutException("Timed out waiting for result");
    }
  }

  public T getResult() {
    try {
      return get();
    } catch (InterruptedException | ExecutionException e) {
      throw new RuntimeException(e);
    }
  }

  public T getResultWithTimeout(long timeout, TimeUnit unit) {
    try {
      return get(timeout, unit);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      throw new RuntimeException(e);
    }
  }

  private void ensureNotSet() {
    if (latch.getCount() == 0) {
      throw new RuntimeException("Result has already been set!");
    }
  }
}
