/*
 * Links the scroll offsets of two native views so that scrolling one along a chosen axis moves the
 * other to the same offset. `bind` runs on the UI queue thread, where it turns both React tags
 * into views and maps the direction string to an axis. `bindView` then hangs a scroll-changed
 * listener on the first view's tree observer. The listener compares current offsets with a
 * snapshot to tell which view moved, and copies that offset across. An attach-state listener
 * re-registers the scroll listener when the first view is reattached and removes it when the view
 * is detached.
 */
package com.obdetro.react.modules.viewbindmanager;

import android.view.View;
import android.view.ViewTreeObserver;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.UIManagerModule;

public class ViewBindManager extends BaseJavaModule {

    public ViewBindManager(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void bind(final int firstId, final int secondId, final String direction) {
        // Tag-to-view lookup goes through the UI manager, so the work below is queued onto the UI
        // queue thread rather than done on the calling thread.
        final ReactApplicationContext reactContext = mReactApplicationContext;

        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                final View firstView = reactContext.getNativeModule(UIManagerModule.class)
                        .resolveView(firstId);
                final View secondView = reactContext.getNativeModule(UIManagerModule.class)
                        .resolveView(secondId);
                // Any direction other than "offset_x" or "offset_y" leaves the views unbound, with
                // no error reported back.
                if ("offset_x".equals(direction)) {
                    bindView(firstView, secondView, true);
                } else if ("offset_y".equals(direction)) {
                    bindView(firstView, secondView, false);
                }
            }
        });
    }

    private void bindView(final View firstView, final View secondView, final boolean horizontal) {
        // A tag that resolved to no view skips binding silently.
        if (firstView == null || secondView == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = firstView.getViewTreeObserver();
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                // Snapshot laid out as first X, first Y, second X, second Y, taken at bind time
                // and compared on each callback to see which view moved.
                int lastScrolls[] = {firstView.getScrollX(), firstView.getScrollY(), secondView.getScrollX(), secondView.getScrollY()};

                @Override
                public void onScrollChanged() {
                    if (horizontal) {
                        // The first view is checked first, so if both moved since the last
                        // callback the first one wins. Example: both X were 0 and the first
                        // scrolls to 120, so the second is set to X 120 and keeps its own Y.
                        if (firstView.getScrollX() != lastScrolls[0]) {
                            secondView.scrollTo(firstView.getScrollX(), secondView.getScrollY());
                        } else if (secondView.getScrollX() != lastScrolls[2]) {
                            firstView.scrollTo(secondView.getScrollX(), firstView.getScrollY());
                        }
                    } else {
                        if (firstView.getScrollY() != lastScrolls[1]) {
                            secondView.scrollTo(secondView.getScrollX(), firstView.getScrollY());
                        } else if (secondView.getScrollY() != lastScrolls[3]) {
                            firstView.scrollTo(firstView.getScrollX(), secondView.getScrollY());
                        }
                    }
                    // Refreshing the snapshot after the sync makes the callback caused by scrollTo
                    // see no change, so the move does not bounce back.
                    lastScrolls = new int[]{firstView.getScrollX(), firstView.getScrollY(), secondView.getScrollX(), secondView.getScrollY()};
                }
            };
            viewTreeObserver.addOnScrollChangedListener(scrollListener);
            // A reattached view can have a new tree observer, so the listener is removed before
            // being added to keep it from being registered twice on that observer.
            firstView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    ViewTreeObserver observer = v.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(scrollListener);
                    observer.addOnScrollChangedListener(scrollListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                }
            });
        }
    }

    @Override
    public String getName() {
        return "RNXViewBindManager";
    }
}
