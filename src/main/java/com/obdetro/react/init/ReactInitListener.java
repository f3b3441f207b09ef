package com.obdetro.react.init;

import android.content.Context;

/**
 * Callback for React initialisation, with and without a context.
 */
public interface ReactInitListener {

    void onInit();

    void onInit(Context context);
}
