/*
 * Handles four JS-context debug actions for one React host, named by the PROJECT_ID extra. Before
 * it dispatches, it needs a non-empty id, write-storage permission, a /sdcard/v8 directory and a
 * live instance manager; if any check fails it logs and returns. Summary only logs. Detail sends a
 * moderate memory-pressure signal. The start and stop actions drive a profiler named "naive" on
 * the host's catalyst instance, and stop writes the profile into /sdcard/v8.
 */
package com.obdetro.react.devsupport;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.MemoryPressure;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.utils.PermissionManager;
import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.util.Arrays;

public class DumpJSBroadcastReceiver extends BroadcastReceiver {
  public static final String TAG = DumpJSBroadcastReceiver.class.getSimpleName();

  public static final String EXTRA_PROJECT_ID = "PROJECT_ID";

  public static final String ACTION_DUMP_JS_SUMMARY = "DUMP_JS_SUMMARY_ACTION";
  public static final String ACTION_DUMP_JS_CONTEXT = "DUMP_JS_CONTEXT_ACTION";
  public static final String ACTION_START_PROFILE_JS_CONTEXT = "START_PROFILE_JS_CONTEXT_ACTION";
  public static final String ACTION_STOP_PROFILE_JS_CONTEXT = "STOP_PROFILE_JS_CONTEXT_ACTION";

  @Override
  public void onReceive(Context context, Intent intent) {
    String projectId = intent.getStringExtra(EXTRA_PROJECT_ID);
    // A missing extra and an empty one are both rejected here.
    if (TextUtils.isEmpty(projectId)) {
      Logger.error(TAG, "Empty project id, cannot dump js context");
      return;
    }

    // Without the permission it only asks for it with request code 1100 and drops this broadcast,
    // so the action has to be sent again once access is granted.
    if (PermissionManager.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      PermissionManager.getInstance().request(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1100, new PermissionManager.PermissionCallback() {
        @Override
        public boolean onResult(int requestCode, String[] permissions, int[] grantResults) {
          if (requestCode == 1100) {
            // A first grant result of 0 equals PackageManager.PERMISSION_GRANTED, so the log shows
            // true when access was given.
            Logger.error(TAG, "Request permission " + Arrays.toString(permissions) + "  " + (grantResults[0] == 0));
          }
          return true;
        }
      });
      return;
    }

    // Created before dispatch because the stop-profile action writes its output into this
    // directory.
    File v8Dir = new File("/sdcard/v8");
    if (!v8Dir.exists()) {
      v8Dir.mkdirs();
    }

    ReactInstanceManager manager = ReactHostManager.getInstance().getManager(projectId);

    if (manager == null) {
      Logger.error(TAG, "ReactInstanceManager is null, cannot dump js context");
      return;
    }
    String action = intent.getAction();

    switch (action) {
      case ACTION_DUMP_JS_SUMMARY:
        Logger.error(TAG, "Dump js context summary " + projectId);
        break;
      case ACTION_DUMP_JS_CONTEXT:
        Logger.error(TAG, "Dump js context detail " + projectId);
        // The detail action passes a MODERATE memory-pressure signal to the catalyst instance.
        manager.getCurrentReactContext().getCatalystInstance().handleMemoryPressure(MemoryPressure.MODERATE);
        break;
      case ACTION_START_PROFILE_JS_CONTEXT:
        Logger.error(TAG, "start profile js context " + projectId);
        // Start and stop must use the same profiler name for stop to find the running profile.
        manager.getCurrentReactContext().getCatalystInstance().startProfiler("naive");
        break;
      case ACTION_STOP_PROFILE_JS_CONTEXT:
        Logger.error(TAG, "stop profile js context " + projectId);
        // The file name joins the project id and the current time in milliseconds, e.g. project
        // "demo" at time 1234 gives /sdcard/v8/demo_1234.cpuprofile.
        String outPath = "/sdcard/v8/" + projectId + "_" + System.currentTimeMillis() + ".cpuprofile";
        manager.getCurrentReactContext().getCatalystInstance().stopProfiler("naive", outPath);
        break;
      default:
        Logger.error(TAG, "Wrong action name: " + action);
        break;
    }
  }
}
