/*
 * Exposes push tokens for each push type in two ways. The first is a React method that resolves an
 * array of pushType/token pairs. The second is a scheme interceptor for
 * "<scheme>://shell_info/getToken" that shows the same pairs in a dialog. Both read
 * MessageCenter's alias results with a 1000 ms limit. The interceptor moves to the main thread and
 * polls every 500 ms until a ReactActivity is on top before it builds the dialog. The dialog can
 * copy the text to the clipboard.
 */
package com.obdetro.react.modules.push;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.garronix.push.MessageCenter;
import com.facebook.react.R;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.modules.scheme.SchemeManager;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.util.Map;

public class PushCenterModule extends ReactContextBaseJavaModule {
    public PushCenterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXPushCenter";
    }

    @ReactMethod
    public void getUsablePushInfo(final Promise promise) {
        // A fresh thread does the lookup, so the 1000 ms limit is spent away from the thread that
        // called the method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = MessageCenter.getInstance().getAliasResultsWithin(1000L);
                WritableArray array = Arguments.createArray();
                // Each map entry becomes one element. For example, {"A": "t1"} resolves to
                // [{pushType: "A", token: "t1"}], and an empty map resolves to an empty array.
                for (Map.Entry<String, String> item : result.entrySet()) {
                    WritableMap map = Arguments.createMap();
                    map.putString("pushType", item.getKey());
                    map.putString("token", item.getValue());
                    array.pushMap(map);
                }
                promise.resolve(array);
            }
        }).start();
    }

    @Override
    public void initialize() {
        super.initialize();
        // The interceptor is registered once per module initialize. It returns true for any
        // matching uri without reading it.
        SchemeManager.addInterceptor2(AppInitializer.scheme + "://shell_info/getToken", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean handle(Uri uri, String scheme) {
                // Posting to the main handler lets the activity check and the dialog run on the
                // main thread, whatever thread delivers the uri.
                MainThreadHandler.getMainHandler().post(checkRunnable);
                return true;
            }

            // Waits until a ReactActivity is on top, then shows the push tokens
            Runnable checkRunnable = new Runnable() {
                @Override
                public void run() {
                    // A null top activity also fails the instanceof test, so polling goes on every
                    // 500 ms with no retry limit.
                    if (!(ActivityStackUtil.getTopActivity() instanceof ReactActivity)) {
                        MainThreadHandler.getMainHandler().postDelayed(this, 500L);
                    } else {
                        // This lookup runs on the main thread with the same 1000 ms limit as
                        // getUsablePushInfo.
                        Map<String, String> result = MessageCenter.getInstance().getAliasResultsWithin(1000L);
                        StringBuilder builder = new StringBuilder();

                        for (Map.Entry<String, String> item : result.entrySet()) {
                            // Entries are joined with newlines, so {"A": "x", "B": "y"} gives
                            // "A:x\nB:y". An empty map gives an empty message.
                            if (builder.length() > 0) {
                                builder.append("\n");
                            }
                            builder.append(item.getKey()).append(":").append(item.getValue());
                        }
                        // text is final so the copy button's listener can capture it.
                        final String text = builder.toString();
                        // The top activity is read again here. In this same main-thread run it was
                        // just checked to be a ReactActivity.
                        new AlertDialog.Builder(ActivityStackUtil.getTopActivity(), R.style.Theme_ReactNative_AppCompat_Light)
                                .setTitle("Push Token Info")
                                .setMessage(text)
                                .setPositiveButton("复制Token", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The application context is used to get the clipboard
                                        // service, rather than the dialog's activity.
                                        ClipboardManager clipboardManager = (ClipboardManager) ApplicationUtil.getContext().getSystemService
                                                (Context.CLIPBOARD_SERVICE);
                                        // The clip carries no label, only the joined token text.
                                        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
                                        ToastUtils.show(Toast.makeText(getReactApplicationContext(), "已复制", Toast.LENGTH_LONG));
                                    }
                                })
                                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            };
        });
    }
}
