package com.obdetro.react.init;

import android.content.Context;

/**
 * Shows and hides the progress while React initialises.
 */
public interface ReactInitListener {

    void hideProgressDialog();

    void showProgressDialog(Context context);
}
