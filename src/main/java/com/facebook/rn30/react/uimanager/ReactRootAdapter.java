/*
 * An Android FrameLayout that can be passed wherever a ReactRoot is expected. It keeps no state,
 * so each getter returns null or 0, and each setter, stage callback and runApplication ignores its
 * input. The four constructors only forward to FrameLayout, so it can be built in code or inflated
 * from XML.
 */
package com.facebook.rn30.react.uimanager;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ReactRoot;

public class ReactRootAdapter extends FrameLayout implements ReactRoot {
    public ReactRootAdapter(@NonNull Context context) {
        super(context);
    }

    public ReactRootAdapter(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReactRootAdapter(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReactRootAdapter(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public String getJSModuleName() {
        // A null module name gives callers no JavaScript module to start.
        return null;
    }

    @Nullable
    @Override
    public Bundle getAppProperties() {
        // No initial properties are supplied, which the Nullable annotation allows.
        return null;
    }

    @Override
    public void setShouldLogContentAppeared(boolean shouldLogContentAppeared) {

    }

    @Nullable
    @Override
    public String getInitialUITemplate() {
        return null;
    }

    @Override
    public void onStage(int stage) {

    }

    @Override
    public int getWidthMeasureSpec() {
        // A spec of 0 decodes through View.MeasureSpec as size 0 with mode UNSPECIFIED; the height
        // spec below does the same.
        return 0;
    }

    @Override
    public int getHeightMeasureSpec() {
        return 0;
    }

    @Override
    public void setRootViewTag(int rootViewTag) {

    }

    @Override
    public void runApplication() {
        // no-op
    }

    @Override
    public int getRootViewTag() {
        // Because setRootViewTag discards its argument, this stays 0 even after a tag is set.
        return 0;
    }

    @Override
    public ViewGroup getRootViewGroup() {
        // Returns null rather than this FrameLayout itself.
        return null;
    }

    @Nullable
    @Override
    public String getSurfaceID() {
        return null;
    }

    @Override
    public int getUIManagerType() {
        return 0;
    }
}
