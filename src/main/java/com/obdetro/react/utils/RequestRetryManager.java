/*
 * Runs a request repeatedly until a RetryPolicy is satisfied, the caller cancels, or an optional
 * time budget runs out. start posts to a background HandlerThread shared by every instance, and
 * there the first attempt is scheduled. Each attempt asks the RequestFactory for a fresh Request
 * and enqueues it on OkHttp. OkHttp's callbacks then call retry, which posts the same Runnable
 * back onto the shared handler after a backoff delay.
 */
package com.obdetro.react.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.evsafen.sdk.utils.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求调度类. <br> <ul> <li>{@link RequestFactory} 请求创建接口,内部根据需要重新组装请求</li> <li>{@link
 * RequestRetryManager} 定时请求及重试机制,若设定最大超时时间，则在最大超时时间内进行重试</li> <li>重试间隔按指数级递增, 达到最大重试间隔后
 * 不再递增, 按照最大重试间隔重试. 如1s 2s 4s 30s 30s</li></ul> <br> 是否重试由{@link RetryPolicy}接口决定.
 */
public class RequestRetryManager {

  public static final String TAG = "RequestRetryManager";
  /**
   * One looper thread for the whole class, started in the static block, so the attempts of all
   * instances run one after another on it.
   */
  private static final Handler handler;

  private final OkHttpClient client;
  private final long timeoutMs;
  private final RetryPolicy policy;
  private RequestFactory requestFactory;

  private long maxDelayMs;
  private int retryCount;
  /**
   * The retryCount at which the doubling delay first exceeded maxDelayMs; it is -1 until then, and
   * once set, later retries skip the power calculation.
   */
  private int cappedAttempt = -1;

  /**
   * -1 marks not yet started; the guard in start means repeated calls set the clock and schedule
   * only once.
   */
  private long startTime = -1;
  private Request request;

  private Runnable retryTask;
  private AtomicBoolean cancelled = new AtomicBoolean(false);


  static {
    HandlerThread handlerThread = new HandlerThread("RequestRetryManager",
        android.os.Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  public RequestRetryManager(OkHttpClient client, long maxDelayMs, RetryPolicy policy,
      RequestFactory requestFactory) {
    // A timeout of -1 disables the elapsed-time limit, since scheduleRetry checks it only when
    // timeoutMs is at least 0.
    this(client, maxDelayMs, -1, policy, requestFactory);
  }

  public RequestRetryManager(OkHttpClient client, long maxDelayMs, long timeout,
      RetryPolicy policy,
      RequestFactory requestFactory) {
    this.client = client;
    this.timeoutMs = timeout;
    this.policy = policy;
    this.maxDelayMs = maxDelayMs;
    this.requestFactory = requestFactory;
  }

  public void start() {
    //立即执行
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (startTime < 0) {
          startTime = SystemClock.elapsedRealtime();
          scheduleRetry(0L);
        }
      }
    });
  }

  public void cancel() {
    cancelled.set(true);
    // Only this instance's retry task is removed from the shared handler; a queued start post sees
    // the cancelled flag and posts nothing.
    Runnable task = retryTask;
    if (task != null) {
      handler.removeCallbacks(task);
    }
  }

  private void scheduleRetry(long delay) {
    // Measured from the first start; past the budget nothing more is posted, and cancelled is left
    // unchanged.
    if (timeoutMs >= 0 && (SystemClock.elapsedRealtime() - startTime) > timeoutMs) {
      return;
    }

    // Built once and reused, so cancel can remove the single pending instance from the handler by
    // identity.
    if (retryTask == null) {
      retryTask = new Runnable() {
        @Override
        public void run() {
          if (cancelled.get()) {
            return;
          }

          request = requestFactory.createRequest();
          // A null request is treated as a failed attempt and backed off without any network call.
          if (request == null) {
            retry();
          } else {
            client.newCall(request).enqueue(new Callback() {
              @Override
              public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (policy.shouldRetry(call, e)) {
                  retry();
                } else {
                  // Setting cancelled when the policy declines also marks a finished run, so
                  // isCancelled is true after a success as well as after cancel.
                  cancelled.set(true);
                }
              }

              @Override
              public void onResponse(@NonNull Call call, @NonNull Response response)
                  throws IOException {
                if (policy.shouldRetry(call, response)) {
                  retry();
                } else {
                  cancelled.set(true);
                }
              }
            });
          }
        }
      };
    }

    if (!cancelled.get()) {
      handler.postDelayed(retryTask, delay);
    }
  }

  private void retry() {
    double timeoutMs;
    // With maxDelayMs 30000 the delays run 1000, 2000, 4000, 8000 and 16000; then 32000 is clamped
    // to 30000 at retryCount 5, which becomes cappedAttempt, and every later retry uses 30000
    // directly.
    if (cappedAttempt >= 0 && retryCount >= cappedAttempt) {
      timeoutMs = maxDelayMs;
    } else {
      timeoutMs = 1000 * Math.pow(2, retryCount);
      if (timeoutMs > maxDelayMs) {
        timeoutMs = maxDelayMs;
        cappedAttempt = retryCount;
      }
    }

    Logger.debug("RequestRetryManager", "失败第" + retryCount + "次,timeout:" + timeoutMs);

    scheduleRetry((long) timeoutMs);
    // Incremented after scheduling, so the first retry uses 2^0, one second.
    retryCount++;
  }

  public Request getRequest() {
    return request;
  }

  public boolean isCancelled() {
    return cancelled.get();
  }


  public interface RetryPolicy {

    boolean shouldRetry(Call call, IOException error);

    boolean shouldRetry(Call call, Response response) throws IOException;
  }


  public interface RequestFactory {

    Request createRequest();
  }
}
