/*
 * Wraps UIManagerModule.addUIBlock: the block runs when the UI manager executes its queued
 * operations, looks up the view by tag and reports the result through the callback.
 */
package com.obdetro.react.modules.facepp;

import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

/**
 * Finds a native view by its React tag on the UI thread (in a UI block) and hands it to a
 * callback, or tells the callback that no such view exists.
 */
public class ViewTagResolver {

    public abstract static class Callback<T extends View> {
        public void onViewNotFound(IllegalViewOperationException e) {
            // The default only logs a warning; override it to react to a missing view.
            Log.w("ViewTagResolver", e.getMessage());
        }

        public abstract void onViewResolved(T view);
    }

    public static <T extends View> void resolve(ReactContext context, final int viewTag, final Callback<T> callback) {
        context.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            @SuppressWarnings("unchecked")
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                T view;
                try {
                    // The cast is unchecked, so a view of another type is not caught here.
                    view = (T) nativeViewHierarchyManager.resolveView(viewTag);
                } catch (IllegalViewOperationException e) {
                    callback.onViewNotFound(e);
                    return;
                }
                // Called outside the try, so an IllegalViewOperationException thrown by the
                // callback is not reported as not-found.
                callback.onViewResolved(view);
            }
        });
    }
}
