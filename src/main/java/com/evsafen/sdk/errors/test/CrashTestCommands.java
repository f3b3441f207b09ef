/*
 * Registers test command handlers that deliberately trigger failures: a Java crash, a native crash
 * and an ANR through CrashReport's test hooks, a direct call into CrashHandler's native-crash
 * callback, and a native crash on a separate thread. Each handler goes into
 * TestBroadcastReceiver.RECEIVERS under its command key, so registerCrashCommands must run before
 * a broadcast carrying that "cmd" arrives. Calling it again replaces the earlier handlers stored
 * under the same keys.
 */
package com.evsafen.sdk.errors.test;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

public class CrashTestCommands {

    public static void registerCrashCommands() {
        //Java Crash
        TestBroadcastReceiver.RECEIVERS
                .put("java_crash", new TestBroadcastReceiver.CommandHandler() {
                    @Override
                    public void handle(Context context, String command, Intent intent) {
                        CrashReport.testJavaCrash();
                    }
                });
        //Native Crash
        TestBroadcastReceiver.RECEIVERS
                .put("so_crash", new TestBroadcastReceiver.CommandHandler() {
                    @Override
                    public void handle(Context context, String command, Intent intent) {
                        CrashReport.testNativeCrash();
                    }
                });
        //ANR
        TestBroadcastReceiver.RECEIVERS
                .put("anr_crash", new TestBroadcastReceiver.CommandHandler() {
                    @Override
                    public void handle(Context context, String command, Intent intent) {
                        CrashReport.testANRCrash();
                    }
                });
        //native crash callback
        TestBroadcastReceiver.RECEIVERS
                .put("hand_callback", new TestBroadcastReceiver.CommandHandler() {
                    @Override
                    public void handle(Context context, String command, Intent intent) {
                        // Invokes CrashHandler's native-crash callback with fixed test strings, so
                        // the callback path runs without any real crash.
                        com.evsafen.sdk.errors.CrashHandler.handleNativeCrash("alex.lee_test", "test");
                    }
                });

        //breakpad
        TestBroadcastReceiver.RECEIVERS
                .put("breakpad_crash", new TestBroadcastReceiver.CommandHandler() {
                    @Override
                    public void handle(Context context, String command, Intent intent) {
                        // onReceive runs on the main thread, so the native crash is moved to a new
                        // named thread; the crash report then shows a thread other than the
                        // receiver's.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Logs the thread name so the crash report can be matched against
                                // this log line.
                                Log.i("TestBroadcastReceiver", "current thread: " + Thread.currentThread().getName());
                                com.evsafen.sdk.errors.CrashHandler.testNativeCrash();
                            }
                        }, "TestSoCrashThreadName").start();
                    }
                });
    }
}
