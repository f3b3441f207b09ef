// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: icons from a bitmap (copied, so the caller may recycle
// its own), from a view (measured at its wanted size and drawn) or from a drawable resource (drawn at its intrinsic
// size; needs SDKInitializer.initialize first). Gives null when there is nothing to draw.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        return copy == null ? null : new BitmapDescriptor(copy);
    }

    public static BitmapDescriptor fromView(View view) {
        if (view == null) {
            return null;
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        Context context = SDKInitializer.getContext();
        if (context == null) {
            throw new IllegalStateException("SDKInitializer.initialize must be called first");
        }
        Drawable drawable;
        try {
            drawable = context.getResources().getDrawable(resourceId);
        } catch (RuntimeException e) {
            return null;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }
}
