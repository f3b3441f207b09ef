// Stand-in for the Belritra barcode SDK's logo drawn by the viewfinder: the SDK's name as text,
// either set into the bottom edge of the viewfinder frame or at the bottom right of the view.
package com.belritra.barcodepicker.internal.gui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.belritra.base.system.SbSystemUtils;

public class BelritraLogo {
    private static final String TEXT = "belritra";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRightImageOffset;

    public BelritraLogo(Context context, boolean isLegacy) {
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(SbSystemUtils.pxFromDp(context, 12));
        mRightImageOffset = SbSystemUtils.pxFromDp(context, isLegacy ? 4 : 8);
    }

    public int getWidth() {
        return Math.round(mPaint.measureText(TEXT));
    }

    public int getRightImageOffset() {
        return mRightImageOffset;
    }

    public void draw(Context context, Canvas canvas, int viewHeight, Rect viewfinderRect, boolean embedInViewfinder) {
        float x;
        float y;
        if (embedInViewfinder) {
            x = viewfinderRect.right - mRightImageOffset - getWidth();
            y = viewfinderRect.bottom + mPaint.getTextSize() / 3;
        } else {
            x = canvas.getWidth() - mRightImageOffset - getWidth();
            y = viewHeight - mRightImageOffset;
        }
        canvas.drawText(TEXT, x, y, mPaint);
    }
}
