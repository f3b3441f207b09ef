/*
 * Holds one constant that copies the debug button icon's drawable id from the React Native R
 * class.
 */
package com.obdetro.debugbutton;

/**
 * 调试按钮用到的资源 id，与生成的 R 一致。
 */
public final class R2 {

    public static final class DrawableIds {
        public static final int debug_button_icon = com.facebook.react.R.drawable.debug_button_icon;
    }
}
