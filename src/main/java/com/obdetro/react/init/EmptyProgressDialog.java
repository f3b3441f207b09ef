/*
 * A ReactInitListener that shows no dialog and only logs each call; the shared static instance can
 * be used in place of a real progress dialog.
 */
package com.obdetro.react.init;

import android.content.Context;

import com.evsafen.sdk.utils.Logger;

public class EmptyProgressDialog implements ReactInitListener {

    private static final String logTag = "EmptyProgressDialog";

    public static final ReactInitListener instance = new EmptyProgressDialog();

    @Override
    public void showProgressDialog(Context context) {
        Logger.debug(logTag, "showProgressDialog() called");
    }

    @Override
    public void hideProgressDialog() {
        Logger.debug(logTag, "hideProgressDialog() called");
    }
}
