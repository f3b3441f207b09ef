/*
 * Helpers for attaching the debug button: finding a FrameLayout to host it, and converting dp to
 * pixels.
 */
package com.obdetro.debugbutton;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * 找到页面内容区所在的 FrameLayout，供调试按钮挂在页面最上层。
 */
public class ContentLayoutHelper {

    /**
     * Returns content itself if it is a FrameLayout, else its parent if that is one, else null; a
     * null content also gives null, so callers must handle null.
     */
    public static FrameLayout wrap(View content) {
        if (content instanceof FrameLayout) {
            return (FrameLayout) content;
        }
        ViewParent parent = content == null ? null : content.getParent();
        return parent instanceof FrameLayout ? (FrameLayout) parent : null;
    }

    public static int dp2px(Context context, float dp) {
        // Rounds to the nearest pixel, e.g. 10dp at density 2.75 gives 27.5, rounded to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
