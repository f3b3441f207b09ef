/*
 * Lazily creates one shared single-thread executor whose worker thread has a fixed name, so tasks
 * submitted through it run one at a time in submission order.
 */
package com.evsafen.sdk.utils;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CommonTaskExecutor {

    private static volatile ExecutorService executor = null;

    /**
     * Synchronized so that concurrent first calls build only one executor, and every later call
     * returns that same instance.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    return new Thread(r, "garronix-common-task");
                }
            });
        }
        return executor;
    }
}
