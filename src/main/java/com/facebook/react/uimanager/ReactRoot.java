/*
 * Declares what a React root view has to supply: its JS module name and launch properties, width
 * and height measure specs, root tag and surface ID, stage notices, the backing ViewGroup, and a
 * call that starts the application.
 */
package com.facebook.react.uimanager;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * The root of a React view tree, as the fork's root views expose it.
 */
public interface ReactRoot {

    String getJSModuleName();

    Bundle getAppProperties();

    void setShouldLogContentAppeared(boolean shouldLogContentAppeared);

    String getInitialUITemplate();

    void onStage(int stage);

    int getWidthMeasureSpec();

    int getHeightMeasureSpec();

    void setRootViewTag(int rootViewTag);

    void runApplication();

    int getRootViewTag();

    ViewGroup getRootViewGroup();

    String getSurfaceID();

    int getUIManagerType();
}
