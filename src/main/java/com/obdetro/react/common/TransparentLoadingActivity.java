/*
 * Starts loading a React project named by the launching intent and relays the outcome to callbacks
 * that other code queued for that project id. Callers queue callbacks with addPendingCallback, and
 * the load result later removes and runs each list. The static map of callbacks is shared by every
 * instance and is guarded by LOCK. After each result the activity finishes itself only if no
 * project still has queued callbacks.
 */
package com.obdetro.react.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.obdetro.react.ReactNative;
import com.obdetro.react.ReactNativeInitCallback;
import com.obdetro.react.init.DefaultProgressDialog;
import com.evsafen.GlobalEnv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransparentLoadingActivity extends Activity {
    /**
     * Guards pendingCallbacks. Callbacks are invoked while it is held, and a callback that
     * re-registers on the same thread re-enters it without blocking.
     */
    private static final Object LOCK = new Object();
    /**
     * Maps a project id to callbacks waiting for that project's load result. Duplicates are kept,
     * so a callback added twice runs twice.
     */
    private static Map<String, List<ReactNativeInitCallback>> pendingCallbacks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Loading only on a fresh create keeps a recreated instance from starting the same
            // project a second time.
            loadProject(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadProject(intent);
    }

    private void loadProject(Intent intent) {
        final String projectId = intent.getStringExtra("projectId");
        Bundle nilProps = null;
        DefaultProgressDialog loadingIndicator;
        // The indicator is built unless "showLoading" is false; an absent extra shows it too.
        if (!intent.getBooleanExtra("showLoading", true)) {
            loadingIndicator = null;
        } else {
            loadingIndicator = new DefaultProgressDialog();
        }

        // Loads module "naive" with no initial props, hosted by this activity, and passes -1 for
        // the launch image. The last argument comes from the "shouldStartActivity" extra and
        // defaults to false.
        ReactNative.startReactActivity(projectId, "naive", nilProps, loadingIndicator, this,
                new ReactNativeInitCallback() {
                    @Override
                    public void success() {
                        notifySuccess(projectId);
                        finishIfIdle();
                    }

                    @Override
                    public void failure(int errorCode) {
                        notifyFailure(projectId, errorCode);
                        finishIfIdle();
                    }
                }, !GlobalEnv.isProduct(), -1, intent.getBooleanExtra("shouldStartActivity", false));
    }

    private void notifySuccess(String projectId) {
        synchronized (LOCK) {
            // Removing the list rather than reading it means each queued callback fires at most
            // once. A later load of the same id starts with an empty list.
            List<ReactNativeInitCallback> callbacks = pendingCallbacks.remove(projectId);
            if (callbacks != null) {
                for (ReactNativeInitCallback callback : callbacks) {
                    callback.success();
                }
            }
        }
    }

    private void notifyFailure(String projectId, int errorCode) {
        synchronized (LOCK) {
            List<ReactNativeInitCallback> callbacks = pendingCallbacks.remove(projectId);
            if (callbacks != null) {
                for (ReactNativeInitCallback callback : callbacks) {
                    callback.failure(errorCode);
                }
            }
        }
    }

    private void finishIfIdle() {
        synchronized (LOCK) {
            // The map is empty once every project's callbacks have been delivered, or when none
            // were queued. For example, with callbacks queued for "a" and "b", the success of "a"
            // leaves "b" pending, so the activity stays until "b" reports.
            if (pendingCallbacks.isEmpty()) {
                finish();
            }
        }
    }

    /**
     * The list must be queued before the load for this id reports, because the report removes the
     * list.
     */
    public static void addPendingCallback(@NonNull String projectId, @NonNull ReactNativeInitCallback callback) {
        synchronized (LOCK) {
            List<ReactNativeInitCallback> callbacks = pendingCallbacks.get(projectId);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                pendingCallbacks.put(projectId, callbacks);
            }
            callbacks.add(callback);
        }
    }
}
