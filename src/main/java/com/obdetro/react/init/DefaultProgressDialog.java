/*
 * Shows a spinning image in a modal dialog while React initialisation runs, and keeps it visible
 * across activity changes. showProgressDialog builds the dialog on the given context and registers
 * activity lifecycle callbacks; after that, each resumed activity gets a new dialog and each
 * destroyed activity dismisses the current one. hideProgressDialog dismisses the dialog and
 * unregisters the callbacks. All dialog work runs on the main thread.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.facebook.react.R;
import com.facebook.react.bridge.UiThreadUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;

public class DefaultProgressDialog implements ReactInitListener {

    private static final String logTag = "DefaultProgressDialog";

    /**
     * The only dialog reference; each show replaces it, so only the newest dialog can be dismissed
     * later.
     */
    private Dialog progressDialog;

    /**
     * Registered between showProgressDialog and hideProgressDialog, it rebuilds the dialog on
     * whichever activity resumes, because a dialog belongs to the context it was built with.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Passes false so that a resume does not register these callbacks a second time.
            showDialog(activity, false);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Dismisses without unregistering, so the next resumed activity shows the dialog
            // again.
            hideDialog(false);
        }
    };

    @Override
    public void showProgressDialog(Context context) {
        showDialog(context, true);
    }

    private void showDialog(Context context, boolean registerCallbacks) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "showProgressDialog() called");
                // Only the public showProgressDialog passes true; calls from the lifecycle
                // callbacks pass false.
                if (registerCallbacks) {
                    ApplicationUtil.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
                }
                ImageView imageView = new ImageView(context);
                Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate_progress);
                rotate.setInterpolator(new LinearInterpolator());
                imageView.setAnimation(rotate);
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.progress_loading));
                // the dialog shown on an earlier activity goes, as only one reference is kept
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = new Dialog(context, R.style.pub_react_AlertViewStyle);
                // Touches outside the dialog do not dismiss it, so only hideDialog or a later show
                // removes it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setContentView(imageView);
                progressDialog.show();
            }
        };
        // Dialogs must be built on the main thread, so the work runs at once on that thread and is
        // posted to the main handler from any other thread.
        if (UiThreadUtil.isOnUiThread()) {
            runnable.run();
        } else {
            MainThreadHandler.getMainHandler().post(runnable);
        }
    }

    @Override
    public void hideProgressDialog() {
        hideDialog(true);
    }

    private void hideDialog(boolean registerCallbacks) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "hideProgressDialog() called");
                // Unregistering stops the next resume from bringing the dialog back.
                if (registerCallbacks) {
                    ApplicationUtil.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
                // Any failure from dismiss, including a null dialog when hide runs before any
                // show, is swallowed, so hiding never throws.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // ignore
                }
            }
        };
        if (UiThreadUtil.isOnUiThread()) {
            runnable.run();
        } else {
            MainThreadHandler.getMainHandler().post(runnable);
        }
    }
}
