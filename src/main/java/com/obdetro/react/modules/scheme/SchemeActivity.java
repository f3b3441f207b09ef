/*
 * Takes the URI from the launching intent and hands its string to SchemeManager.handleScheme, then
 * finishes itself. A missing intent or URI simply closes the activity. When ActivityStackUtil
 * tracks no other activity, the app is cold: it starts the package's launcher intent and keeps
 * this activity alive until an RxBus event carrying KitConstants.SPLASH_FINISH_CODE arrives, so
 * the scheme is dispatched only after the splash screen ends. Otherwise the app is brought to the
 * front and the scheme is handled at once.
 */
package com.obdetro.react.modules.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obdetro.kit.KitConstants;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.sdk.utils.Logger;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

/**
 * 起Scheme映射的Activity
 */
public class SchemeActivity extends Activity {

    private final static String TAG = "SchemeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses can override shouldFinishEarly to close before any scheme handling; the base
        // version always returns false.
        if (shouldFinishEarly(savedInstanceState)) {
            finish();
        } else {
            Logger.info(TAG, "SchemeActivity onCreate(). Intent = " + getIntent());
            Intent intent = getIntent();
            if (intent == null) {
                Logger.error(TAG, "SchemeActivity cannot find intent");
                finish();
                return;
            }
            final Uri uri = intent.getData();
            if (uri == null) {
                Logger.error(TAG, "Scheme uri is null");
                finish();
                return;
            }

            if (!hasOtherActivity()) {
                Logger.info(TAG, "no activity, launch activity");
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtra("intent_ignore_is_task_root", true);
                startActivity(launchIntent);

                // 等待启动页结束后再处理 scheme
                RxBus.getInstance()
                        .observeEvents()
                        .filter(new Predicate() {
                            @Override
                            public boolean test(Object s) throws Exception {
                                // The cast assumes every event on the bus is a BusEvent; take(1)
                                // below ends the subscription after the first splash-finish event,
                                // so the scheme is handled exactly once.
                                BusEvent busEvent = (BusEvent) s;
                                return busEvent.code == KitConstants.SPLASH_FINISH_CODE;
                            }
                        })
                        .take(1)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                SchemeManager.getInstance().handleScheme(uri.toString(), null);
                                finish();
                            }
                        });
            } else {
                AppLifecycleUtils.bringAppToFront(getApplicationContext());
                SchemeManager.getInstance().handleScheme(uri.toString(), null);
                finish();
            }
        }
    }

    protected boolean shouldFinishEarly(Bundle savedInstanceState) {
        return false;
    }

    private boolean hasOtherActivity() {
        boolean hasOtherActivity = false;
        for (ActivityStackUtil.ActivityRecord activityRecord : ActivityStackUtil.getStackSnapshot()) {
            // Returns true as soon as any tracked activity is not this one; an empty snapshot, or
            // one holding only this activity, yields false and takes the cold-start path.
            if (activityRecord.getActivity() != this) {
                hasOtherActivity = true;
                break;
            }
        }
        return hasOtherActivity;
    }
}
