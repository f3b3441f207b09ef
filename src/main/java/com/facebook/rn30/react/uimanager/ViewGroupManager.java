package com.facebook.rn30.react.uimanager;

import android.view.ViewGroup;

/**
 * The view group manager of the React Native 0.30 packages ("rn30"); here React Native 0.30.0 is
 * the one in the build, so this is its {@link com.facebook.react.uimanager.ViewGroupManager}.
 */
public abstract class ViewGroupManager<T extends ViewGroup>
        extends com.facebook.react.uimanager.ViewGroupManager<T> {
}
