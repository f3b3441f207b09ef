/*
 * Crash test service: its worker thread sleeps 15 seconds and then throws an uncaught
 * NullPointerException with an empty message, producing a delayed crash in the service's process.
 */
package com.evsafen.sdk.errors.test;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

public class TestProcessService extends IntentService {

    public TestProcessService() {
        super("testService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            Thread.sleep(15 * 1000L);
            throw new NullPointerException("");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
