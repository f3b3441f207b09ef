/*
 * Receives the Typeface once a font requested by name finishes loading.
 */
package com.obdetro.react.modules.font;

import android.graphics.Typeface;

public interface FontLoaderCallback {
    /**
     * 字体加载完成
     * @param typeface
     */
    void onLoaded(Typeface typeface);
}
