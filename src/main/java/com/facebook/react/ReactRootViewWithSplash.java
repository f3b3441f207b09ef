/*
 * Stacks a React root view and an optional full-size splash view in one FrameLayout. The root view
 * is always inserted at child index 0, so a splash added before or after it draws on top. Setting
 * either view replaces the previous one, and passing null to setSplashView simply removes the
 * splash, which is how a page dismisses it.
 */
package com.facebook.react;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A {@link ReactRootView} with a splash view laid over it; the splash stays until it is removed
 * (JS hides it through the splash view manager).
 */
public class ReactRootViewWithSplash extends FrameLayout {

    private ReactRootView reactRootView;
    private View splashView;
    private ImageView splashImage;

    public ReactRootViewWithSplash(Context context) {
        super(context);
    }

    public void setReactRootView(ReactRootView rootView) {
        if (reactRootView != null) {
            removeView(reactRootView);
        }
        reactRootView = rootView;
        // Index 0 keeps the root view below a splash that was added first.
        addView(rootView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ReactRootView getReactRootView() {
        return reactRootView;
    }

    public void setSplashView(View view) {
        if (splashView != null) {
            removeView(splashView);
        }
        splashView = view;
        if (view != null) {
            addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public View getSplashView() {
        return splashView;
    }

    /**
     * Each call builds a new center-cropped ImageView and routes it through setSplashView, which
     * replaces any earlier splash. getSplashImage keeps returning this image even after the splash
     * view is cleared.
     */
    public void setSplashImage(int resId) {
        splashImage = new ImageView(getContext());
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashImage.setImageResource(resId);
        setSplashView(splashImage);
    }

    public ImageView getSplashImage() {
        return splashImage;
    }
}
