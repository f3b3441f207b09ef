/*
 * Starts an activity for result and passes the outcome to a ResultCallback, so the host's
 * onActivityResult is not needed. Each launcher finds or adds a headless fragment tagged
 * ActivityLauncher on the host: a SupportRouterFragment for a FragmentActivity, or a framework
 * RouterFragment for a plain Activity. launch forwards to whichever one the constructor set. That
 * fragment holds the map from request code to callback and receives the result.
 */
package com.evsafen.sdk.tool.activitylaunch;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

public class ActivityLauncher {

    private static final String TAG = "ActivityLauncher";

    private Context context;

    private RouterFragment routerFragment;
    private SupportRouterFragment supportFragment;

    /**
     * android.app.Fragment.getActivity has the static type Activity, so this always takes
     * of(Activity) and the framework fragment path, even when the host is a FragmentActivity.
     */
    public static ActivityLauncher of(Fragment fragment) {
        return of(fragment.getActivity());
    }

    /**
     * Overloads are chosen by static type: only a reference typed as FragmentActivity reaches the
     * support-library path.
     */
    public static ActivityLauncher of(FragmentActivity activity) {
        return new ActivityLauncher(activity);
    }

    public static ActivityLauncher of(Activity activity) {
        return new ActivityLauncher(activity);
    }

    // 传 FragmentActivity 去构造
    private ActivityLauncher(FragmentActivity activity) {
        context = activity;
        supportFragment = attachSupportFragment(activity);
    }

    // 传 Activity 去构造
    private ActivityLauncher(Activity activity) {
        context = activity;
        routerFragment = attachRouterFragment(activity);
    }

    /**
     * Reuses a fragment already found under TAG, so every launcher on one activity shares one
     * callback map. Otherwise it adds a new one without a view and commits it allowing state loss.
     * executePendingTransactions then attaches it at once, so startForResult can run on it in the
     * same call and a later lookup by tag finds it.
     */
    private SupportRouterFragment attachSupportFragment(FragmentActivity activity) {
        SupportRouterFragment routerFragment = findSupportFragment(activity);
        if (routerFragment == null) {
            routerFragment = SupportRouterFragment.newInstance();
            android.support.v4.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(routerFragment, TAG)
                    .commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return routerFragment;
    }

    private SupportRouterFragment findSupportFragment(FragmentActivity activity) {
        return (SupportRouterFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /**
     * Framework twin of attachSupportFragment, using the activity's own FragmentManager. The
     * support and framework managers are separate, so the same tag can exist in both.
     */
    private RouterFragment attachRouterFragment(Activity activity) {
        RouterFragment routerFragment = findRouterFragment(activity);
        if (routerFragment == null) {
            routerFragment = RouterFragment.newInstance();
            FragmentManager fragmentManager = activity.getFragmentManager();
            fragmentManager.beginTransaction()
                    .add(routerFragment, TAG)
                    .commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return routerFragment;
    }

    private RouterFragment findRouterFragment(Activity activity) {
        RouterFragment router = (RouterFragment) activity.getFragmentManager().findFragmentByTag(TAG);
        return router;
    }

    public void launch(Class<?> cls, ResultCallback callback) {
        launch(new Intent(context, cls), callback);
    }

    /**
     * The support fragment is checked first, and each constructor sets only one of the two fields.
     */
    public void launch(Intent intent, ResultCallback callback) {

        if (supportFragment != null) {
            supportFragment.startForResult(intent, callback);
            return;
        }

        if (routerFragment != null) {
            routerFragment.startForResult(intent, callback);
            return;
        }

        throw new RuntimeException("please do init first!");

    }

    /**
     * Called from the router fragment's onActivityResult with the launched activity's result code
     * and data Intent.
     */
    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }
}
