/*
 * Loads the breakpad native library when the class is initialized and turns a native crash, given
 * by its dump path and native thread name, into a Java-side crash report. handleNativeCrash finds
 * the Java thread whose name matches and wraps that thread's stack in a synthetic Throwable. It
 * then gathers device info, all thread stacks and logcat output, and passes everything to
 * CrashSendService.saveAndSendCrash. Any failure inside is only logged.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.util.Log;

import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.errors.util.StackTraceUtils;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.security.KeyStore;
import java.util.Map;

/**
 * 处理崩溃
 */
@Keep
public class CrashHandler {
  static {
    PerfTrace.beginTrace("breakpadLoadSo");

    // A load failure is logged and swallowed, so the class still initializes; calls to the native
    // methods then fail with UnsatisfiedLinkError.
    try {
      System.loadLibrary("breakpad");
    } catch (Throwable e) {
      Log.i("native_crash", "load breakpad fail..", e);
    } finally {
      PerfTrace.endTrace();
    }
  }

  public native void initBreakPad(String minidumpDir);

  public static native void testNativeCrash();

  public static native KeyStore getKeyStore();

  public static void handleNativeCrash(String path, final String threadName) {
    Log.i("TestBroadcastReceiver", "path: " + path + " thread: " + threadName);
    try {
      // 从java线程堆栈中挑出出问题的线程
      StackTraceElement[] currentStack = null;
      final Application application = UncaughtInitHelper.application;

      Thread thread = null;
      // Takes the first live thread accepted by equals; if none matches, thread and currentStack
      // stay null.
      for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
        if (equals(threadName, entry.getKey().getName())) {
          thread = entry.getKey();
          currentStack = entry.getValue();
          break;
        }
      }

      final StackTraceElement[] finalCurrentStack = currentStack;
      // Overriding getStackTrace lets collectCrashInfo read the matched thread's frames as if they
      // belonged to this Throwable.
      Throwable throwable = new Throwable("Native Crash") {
        @Override
        public StackTraceElement[] getStackTrace() {
            return finalCurrentStack;
        }
      };
      Map<String, String> values = UncaughtExceptionManager.collectCrashInfo(thread, throwable, application);
      String allThreadsStacks = UncaughtExceptionManager.dumpAllThreadStacks();
      // Once the all-threads dump exceeds 81920 characters, a short marker replaces it.
      if (allThreadsStacks.length() > 81920) {
        allThreadsStacks = "over 81920";
      }

      values.put("crashType", "3");

      // Page history is taken out of the map so it travels separately instead of inside the
      // serialized params.
      String pageHistory = values.remove("_pageHistory");
      CrashSendService.saveAndSendCrash(
          application,
          values,
          path,
          UncaughtExceptionManager.execShellCommand("logcat -d -v threadtime -b main", 1000L, 20480),
          UncaughtExceptionManager.execShellCommand("logcat -d -v threadtime -b events", 1000L, 5120),
          pageHistory,
          allThreadsStacks
      );
    } catch (Throwable t) {
      Log.e("CrashHandler", StackTraceUtils.getStackTraceString(t));
    }
  }


  /**
   * Matches a native thread name (name1) against a Java thread name (name2), allowing for a
   * cut-short native name. Under 15 characters they must match exactly. A longer name1 matches
   * Java "main" when the package name ends with it; otherwise name2 needs 15 or more characters
   * and matches by prefix if it contains "@", by suffix if it contains ".", else by prefix.
   * Example: "Worker.IoThread" (15 chars) matches "com.x.Worker.IoThread" by suffix.
   */
  private static boolean equals(String name1, String name2) {
    if (name2 == null || name1 == null) {
      return false;
    }

    if (name1.length() < 15) {
      return name1.equals(name2);
    }

    if (name2.equals("main")) {
      return UncaughtInitHelper.application.getPackageName().endsWith(name1);
    }

    if (name2.length() < 15) {
      return false;
    }

    if (name2.contains("@")) {
      return name2.startsWith(name1);
    } else if (name2.contains(".")) {
      return name2.endsWith(name1);
    }

    return name2.startsWith(name1);
  }

}
