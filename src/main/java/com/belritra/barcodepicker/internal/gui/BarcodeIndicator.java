package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.belritra.base.system.SbSystemUtils;
import com.belritra.recognition.Quadrilateral;

/**
 * BarcodeIndicator is used to show the region of interest
 * in the camera preview around the detected barcode.
 */
class BarcodeIndicator {
    Quadrilateral mQuad;

    private boolean mVisible;
    private int mRecognizedColor;
    private int mLineWidth;
    private int mCornerRadius;
    private float mPxFromDpFactor = 0.f;
    
    private Paint mPaint;
    private Path mPath;

    /**
     * BarcodeIndicator constructor.
     */
    public BarcodeIndicator(Context context) {
        // The factor is the pixel count for 100 dp divided by 100, so fractional densities survive
        // instead of rounding per dp; at a factor of 2.625, 4 dp rounds to 11 px.
        mPxFromDpFactor = SbSystemUtils.pxFromDp(context, 100) * 0.01f;
        mVisible = true;

        // Set drawing holders
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPath = new Path();
        // Resets the path; mQuad is still null here, so the path stays empty and nothing is drawn
        // until setLocation is called.
        updatePath();

        // Runs after mPaint exists, because setRecognizedColor and setLineWidth write to the
        // paint.
        restoreDefaults();
    }

    protected int pxFromDp(int dp) {
        return Math.round(mPxFromDpFactor * dp);
    }
    /**
     * Sets the visibility of this barcode indicator.
     * @param visible Set to true to make the barcode indicator visible.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
    }
    
    /**
     * Revert the barcode indicator to a default appearance.
     */
     public void restoreDefaults() {
        setRecognizedColor(Color.rgb(57, 192, 204));
        // Converted to pixels by pxFromDp, so the stroke scales with screen density.
        setLineWidth(1); // one DPI pixel
        
        // we lazily update the path only when setLocation
        // is invoked
    }
     /**
      * Set the color to use when drawing the barcode indicator.
      * Use Color.rgb() to obtain a color value with your desired RGB color.
      * @param color The desired color.
      */
    public void setRecognizedColor(int color) {
        mRecognizedColor = color;
        mPaint.setColor(color);
    }
    
    public void setLineWidth(int lineWidth) {
        // The argument is in dp; the stored width is in pixels.
        mLineWidth = pxFromDp(lineWidth);
        mPaint.setStrokeWidth(mLineWidth);
    }
    
    /**
     * Passing null clears the path, so draw then draws nothing even while visible.
     */
    public void setLocation(Quadrilateral quad) {
        mQuad = quad;
        updatePath();
    }
    
    private void updatePath() {
        mPath.reset();
        // The corners are joined in order top-left, top-right, bottom-right, bottom-left, and
        // close() draws the last edge back to top-left.
        if (mQuad != null) {
            mPath.moveTo(mQuad.top_left.x, mQuad.top_left.y);
            mPath.lineTo(mQuad.top_right.x, mQuad.top_right.y);
            mPath.lineTo(mQuad.bottom_right.x, mQuad.bottom_right.y);
            mPath.lineTo(mQuad.bottom_left.x, mQuad.bottom_left.y);
            mPath.close();
        }
    }
    
    public final void draw(Canvas canvas) {
        if (mVisible) {
            canvas.drawPath(mPath, mPaint);
        }
    }
}
