/*
 * Headless framework fragment that starts activities for result, records each callback under a
 * random request code, then runs and removes the callback when the result comes back.
 * setRetainInstance(true) keeps this instance, and with it the pending callbacks, across
 * configuration changes.
 */
package com.evsafen.sdk.tool.activitylaunch;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.Random;

public class RouterFragment extends Fragment {

    private SparseArray<ActivityLauncher.ResultCallback> callbacks = new SparseArray<>();
    private Random random = new Random();

    public RouterFragment() {
    }

    public static RouterFragment newInstance() {
        return new RouterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void startForResult(Intent intent, ActivityLauncher.ResultCallback callback) {
        int requestCode = nextRequestCode();
        callbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Retries while the code is already pending, for at most 10 draws in total. After the tenth
     * collision the code is used anyway, and put replaces the callback that was stored under it.
     */
    private int nextRequestCode() {
        int requestCode;
        int maxTry = 0;
        do {
            // 取值范围为 0 至 65534
            requestCode = random.nextInt(0xFFFF);
            maxTry++;
        } while (callbacks.indexOfKey(requestCode) >= 0 && maxTry < 10);
        return requestCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An unknown code gives null and is ignored. Removing the callback before calling it means
        // each callback runs at most once.
        ActivityLauncher.ResultCallback callback = callbacks.get(requestCode);
        callbacks.remove(requestCode);
        if(callback != null){
            callback.onResult(resultCode, data);
        }
    }
}
