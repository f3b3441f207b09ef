/*
 * Repeats an OkHttp request on one background handler thread shared by all instances. Failures are
 * retried with exponential backoff, and after a success the request is optionally polled again.
 * `start` records the first attempt time once and posts an immediate attempt. Each attempt
 * enqueues the call and forwards the outcome to the caller's callback. It then goes through
 * `onSuccess` or `scheduleRetry`, and both re-post the same runnable. A non-negative
 * `maxElapsedTime` stops any new scheduling once that long has passed since the first attempt.
 */
package com.evsafen.sdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestRetryHandler {

    public static final String TAG = "RequestRetryHandler";
    private final OkHttpClient client;
    private final Request request;
    private final long maxElapsedTime;
    /**
     * Counts consecutive failures and is reset to 0 on success.
     */
    private int retryCount = 0;
    /**
     * Stays -1 until the backoff first reaches `maxDelay`, then records the failure count at which
     * that happened.
     */
    private int retryLimit = -1;
    private long maxDelay;
    private final boolean stopOnSuccess;
    private final Callback callback;

    private long firstAttemptTime = -1;
    private boolean cancelled = false;
    private Runnable retryRunnable;

    /**
     * Uses no time limit (-1) and keeps polling every `maxDelay` after each success.
     */
    public RequestRetryHandler(OkHttpClient client, Request request, long maxDelay, Callback callback) {
        this(client, request, maxDelay, -1, false, callback);
    }

    public RequestRetryHandler(OkHttpClient client,
                               Request request,
                               long maxDelay,
                               long maxElapsedTime,
                               boolean stopOnSuccess,
                               Callback callback) {
        this.client = client;
        this.request = request;
        this.maxElapsedTime = maxElapsedTime;
        this.stopOnSuccess = stopOnSuccess;
        this.callback = callback;
        this.maxDelay = maxDelay;
    }

    private static final Handler handler;

    static {
        HandlerThread thread = new HandlerThread("RequestRetryHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first `start` call does anything, because later calls see
                // `firstAttemptTime` already set.
                if (firstAttemptTime < 0) {
                    firstAttemptTime = SystemClock.elapsedRealtime();
                    scheduleAttempt(0);
                }
            }
        });
    }

    private void scheduleAttempt(long delay) {
        // For example, with `maxElapsedTime` 60000 and 61 seconds since the first attempt, nothing
        // more is scheduled.
        if (maxElapsedTime >= 0L && SystemClock.elapsedRealtime() - firstAttemptTime > maxElapsedTime) {
            return;
        }
        // The runnable is built once and reused for every attempt.
        if (retryRunnable == null) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        return;
                    }
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            callback.onFailure(call, e);
                            scheduleRetry();
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            // The caller's callback sees every response, including non-2xx ones,
                            // before the retry decision is made.
                            callback.onResponse(call, response);
                            if (response.isSuccessful()) {
                                onSuccess();
                            } else {
                                scheduleRetry();
                            }
                        }
                    });
                }
            };
        }
        if (!cancelled) {
            handler.postDelayed(retryRunnable, delay);
        }
    }

    private void onSuccess() {
        Logger.debug(TAG, request + "success");
        // Resetting the count makes the next run of failures start again at a one-second delay.
        retryCount = 0;
        // When stopOnSuccess is false, a success schedules the next request after maxDelay; when
        // it is true, the cycle stops after a success.
        if (!stopOnSuccess) {
            scheduleAttempt(maxDelay);
        }
    }

    private void scheduleRetry() {
        // 指数退避，延迟上限为 maxDelay
        double delay;
        // Once the cap has been reached at count `retryLimit`, later failures use `maxDelay`
        // directly.
        if (retryLimit >= 0 && retryCount >= retryLimit) {
            delay = maxDelay;
        } else {
            // For example, with `maxDelay` 10000 the delays are 1000, 2000, 4000 and 8000. At
            // count 4 the value would be 16000, so it is capped to 10000 and `retryLimit` becomes
            // 4.
            delay = 1000 * Math.pow(2, retryCount);
            if (delay > maxDelay) {
                delay = maxDelay;
                retryLimit = retryCount;
            }
        }
        Logger.debug(TAG, request + "失败第" + retryCount + "次,timeout:" + delay);
        scheduleAttempt((long) delay);
        // The count is incremented after scheduling, so the first retry waits 2^0 seconds.
        retryCount++;
    }

}
