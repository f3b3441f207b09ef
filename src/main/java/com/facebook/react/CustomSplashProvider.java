/*
 * Declares the one hook an Application implements to build its launch view from a Context.
 */
package com.facebook.react;

import android.content.Context;
import android.view.View;

/**
 * Implemented by an Application that supplies its own launch screen view instead of a splash
 * image resource.
 */
public interface CustomSplashProvider {

    View setCustomSplashImpl(Context context);
}
