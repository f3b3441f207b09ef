/*
 * Support-library twin of RouterFragment, attached by ActivityLauncher when the host is a
 * FragmentActivity. Each startForResult stores its callback under a fresh random request code.
 * onActivityResult looks that code up, removes it, and calls the callback once.
 * setRetainInstance(true) keeps the instance and its map across configuration changes.
 */
package com.evsafen.sdk.tool.activitylaunch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import java.util.Random;

/**
 * 继承自 v4.Fragment
 */
public class SupportRouterFragment extends Fragment {

    private SparseArray<ActivityLauncher.ResultCallback> callbacks = new SparseArray<>();
    private Random random = new Random();

    public SupportRouterFragment() {

    }

    public static SupportRouterFragment newInstance() {
        return new SupportRouterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void startForResult(Intent data, ActivityLauncher.ResultCallback callback) {
        int requestCode = nextRequestCode();
        callbacks.put(requestCode, callback);
        startActivityForResult(data, requestCode);
    }

    /**
     * Gives a code from 0 to 65534 that is not yet pending, trying at most 10 times and otherwise
     * returning the last draw. Every code fits in 16 bits, which the support FragmentActivity
     * requires for requests started from a fragment.
     */
    private int nextRequestCode() {
        int requestCode;
        int maxTry = 0;
        do {
            requestCode = random.nextInt(0xFFFF);
            maxTry++;
        } while (callbacks.indexOfKey(requestCode) >= 0 && maxTry < 10);
        return requestCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null lookup, for a foreign or already used code, is ignored. The entry is removed
        // before the call, so a repeated result cannot call the callback twice.
        ActivityLauncher.ResultCallback callback = callbacks.get(requestCode);
        callbacks.remove(requestCode);
        if (callback != null) {
            callback.onResult(resultCode, data);
        }
    }

}
