/*
 * Keeps one process-wide instance that, when created, registers two broadcast receivers on the
 * application context. One receiver flips a bridge-log flag that other code reads through
 * isBridgeLogEnabled. The other takes a projectId extra naming an active React host and writes
 * that host's native modules, as a name-to-class JSON map, to a file. Both report the outcome
 * through the broadcast result code and data: RESULT_OK on success, RESULT_CANCELED otherwise.
 */
package com.obdetro.react.devsupport;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.File;
import java.nio.charset.Charset;

import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

/**
 * 日志Debugger
 */
public class BridgeLogDebugger {
  /**
   * Built eagerly when the class is initialized, so the first touch of the class registers both
   * receivers; ApplicationUtil must already hold a context at that moment.
   */
  private static BridgeLogDebugger instance = new BridgeLogDebugger();

  private static final String ACTION_PRINT_BRIDGE_MODULE = "DEBUG_RNX_PRINT_BRIDGE_MODULE";
  private static final String ACTION_ENABLE_BRIDGE_LOG = "DEBUG_RNX_ENABLE_BRIDGE_LOG";

  private static final String EXTRA_PROJECT_ID = "projectId";

  private boolean bridgeLogEnabled = false;

  private BridgeLogDebugger() {
    init();
  }

  public static BridgeLogDebugger getInstance() {
    return instance;
  }

  private void init() {
    registerReceivers();
  }

  private void registerReceivers() {
    ApplicationUtil.getContext().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Each broadcast flips the flag, so two broadcasts restore the previous state; the flag
        // starts false.
        bridgeLogEnabled = !bridgeLogEnabled;
        setOkResult(this, "Bridge Log " + (bridgeLogEnabled ? "开启" : "关闭"));
      }
    }, new IntentFilter(ACTION_ENABLE_BRIDGE_LOG));

    ApplicationUtil.getContext().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Bundle args = intent.getExtras();
        if (args == null) {
          setCanceledResult(this, "需要输入ProjectId");
          return;
        }
        String projectId = args.getString(EXTRA_PROJECT_ID);
        // A null extra is turned into an empty string before the activity check, and only an id
        // that passes the check reaches getManager below.
        if (!ReactHostManager.getInstance().isActive(projectId == null ? "" : projectId)) {
          setCanceledResult(this, "无效的ProjectId");
          return;
        }

        BufferedSink sink = null;
        try {
          CatalystInstance currentCatalystInstance = ReactHostManager.getInstance().getManager(projectId).getCurrentReactContext().getCatalystInstance();
          // React Native 0.30 keeps the modules config to itself, so each module's class is
          // written under its name.
          JSONObject modules = new JSONObject();
          for (NativeModule module : currentCatalystInstance.getNativeModules()) {
            // Keys are module names, so if two modules share a name the later one overwrites the
            // earlier entry.
            modules.put(module.getName(), module.getClass().getName());
          }
          String modulesConfig = modules.toString();
          File outFile = new File("/sdcard/protocol.log");
          // Okio.sink on a File opens it without append, so each run replaces the contents left by
          // the previous run.
          sink = Okio.buffer(Okio.sink(outFile));
          // The map is parsed again from its own string only so that it can be printed with an
          // indent of four spaces per level.
          JSONObject jsonObject = new JSONObject(modulesConfig);
          sink.writeString(jsonObject.toString(4), Charset.forName("UTF-8"));
          sink.flush();
          setOkResult(this, "Bridge Modules输出到目录 " + outFile.getAbsolutePath());
        } catch (Exception e) {
          // Any failure along the chain, including the file write, ends as a CANCELED result that
          // carries the stringified exception.
          setCanceledResult(this, "输出bridge module时报错： " + ThrowableStringifier.stringify(e));
        } finally {
          // Runs on both the success and the failure path, so the file handle is released either
          // way.
          Util.closeQuietly(sink);
        }
      }
    }, new IntentFilter(ACTION_PRINT_BRIDGE_MODULE));
  }

  private void setCanceledResult(BroadcastReceiver receiver, String data) {
    receiver.setResultCode(Activity.RESULT_CANCELED);
    receiver.setResultData(data);
  }

  private void setOkResult(BroadcastReceiver receiver, String data) {
    receiver.setResultCode(Activity.RESULT_OK);
    receiver.setResultData(data);
  }

  /**
   * Returns the current toggle state, which starts false and changes only when the toggle
   * broadcast arrives.
   */
  public boolean isBridgeLogEnabled() {
    return bridgeLogEnabled;
  }
}
