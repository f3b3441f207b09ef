/*
 * Native module, exposed to JS as "RNXJumpHandleManager", that opens URLs for a result and lets JS
 * answer a scheme request. sendScheme fires an ACTION_VIEW intent from the top activity and
 * reports the result to the JS callback as {ret, code, data}. schemeCallback sets RESULT_OK and
 * the given data on the most recent BaseReactSchemeActivity. That result is what a sendScheme
 * caller gets back once the scheme activity finishes.
 */
package com.obdetro.react.modules.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class SchemeModule extends ReactContextBaseJavaModule {
    private static final String TAG = "SchemeModule";

    private static final String NAME = "RNXJumpHandleManager";

    private static final String KEY_STATUS = "ret";
    private static final String KEY_DATA = "data";
    private static final String KEY_RESULT_CODE = "code";

    /**
     * Counts per module instance from 0, so each sendScheme call gets its own request code (0,
     * then 1, and so on), which its listener matches against.
     */
    private AtomicInteger mRequestCode = new AtomicInteger(0);

    public SchemeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void sendScheme(String urlString, ReadableMap dataMap, final Callback callback) {
        final Activity activity = ActivityStackUtil.getTopActivity();
        // With no top activity the call returns without invoking the callback.
        if (activity != null) {
            final int requestCode = mRequestCode.getAndIncrement();
            Uri uri = Uri.parse(urlString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // A null conversion becomes an empty Bundle, so putExtras always gets a bundle.
            Bundle bundle = Arguments.toBundle(dataMap);
            if (bundle == null) {
                bundle = new Bundle();
            }
            intent.putExtras(bundle);
            // NO_ANIMATION together with overridePendingTransition(0, 0) suppresses the transition
            // on both sides.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // The listener is added before the activity starts so the result cannot arrive first.
            // It removes itself when its code matches, so this path invokes the callback at most
            // once.
            getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
                @Override
                public void onActivityResult(int inRequestCode, int resultCode, Intent data) {
                    if (inRequestCode == requestCode) {
                        getReactApplicationContext().removeActivityEventListener(this);

                        WritableMap params = Arguments.createMap();
                        params.putBoolean(KEY_STATUS, true);
                        params.putInt(KEY_RESULT_CODE, resultCode);

                        // "data" is present only when the returned intent has extras.
                        if (data != null && data.getExtras() != null) {
                            params.putMap(KEY_DATA, Arguments.fromBundle(data.getExtras()));
                        }

                        callback.invoke(params);
                    }
                }

                @Override
                public void onNewIntent(Intent intent) {

                }
            });
            try {
                activity.startActivityForResult(intent, requestCode);
                activity.overridePendingTransition(0, 0);
            } catch (Exception e) {
                Logger.info(TAG, "start activity failed", e);
                WritableMap params = Arguments.createMap();
                params.putBoolean(KEY_STATUS, false);
                callback.invoke(params);
            }
        }
    }

    @ReactMethod
    public void schemeCallback(String url, ReadableMap dataMap) {
        // Only the most recently registered scheme activity receives the result. With none
        // registered, the call does nothing.
        BaseReactSchemeActivity schemeActivity = SchemeActivityHolder.getInstance().getLastSchemeActivity();
        if (schemeActivity != null) {
            Intent intent = new Intent();
            Bundle bundle = Arguments.toBundle(dataMap);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // setResult only records the result. The caller receives it when that activity
            // finishes, as it does after a successful launch in launchReactView.
            schemeActivity.setResult(Activity.RESULT_OK, intent);
        }
    }
}
