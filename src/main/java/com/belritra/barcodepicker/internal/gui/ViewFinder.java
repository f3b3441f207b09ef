/*
 * Draws the default viewfinder as a stroked rounded rectangle around the rectangle supplied by
 * ViewFinderBase, optionally leaving a gap in the bottom edge where the logo is drawn. The outline
 * path is cached and rebuilt only when the rectangle changes or a new corner radius clears the
 * cache. Colour and line width go straight into the paint, so the paint must exist before any
 * setter runs.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * The default viewfinder for the scanner.
 */
public class ViewFinder extends ViewFinderBase {
    private Paint mPaint;
    private Path mPath;
    /**
     * Key for the cached path. This initializer runs after the base constructor returns, so it
     * resets the cache to null once construction ends.
     */
    private Rect mViewfinderRectForCurrentPath = null;

    /**
     * Constructs the default viewfinder.
     * @param context The context of the activity/class that wants to instantiate the viewfinder.
     * @param isLegacy Whether the scanner is in legacy mode
     */
    public ViewFinder(Context context, boolean isLegacy) {
        this(context, isLegacy, (ViewFinderBase) null);
    }

    /**
     * Constructs the default viewfinder.
     * @param context The context of the activity/class that wants to instantiate the viewfinder.
     * @param isLegacy Whether the scanner is in legacy mode
     * @param otherBase The previous viewfinder (if any), whose properties will be transferred to this viewfinder
     */
    public ViewFinder(Context context, boolean isLegacy, ViewFinderBase otherBase) {
        super(context, isLegacy, otherBase);
    }

    @Override
    protected void restoreDefaults() {
        // The base constructor calls this before this class's field initializers run, so the paint
        // and path are created here. They must exist before super.restoreDefaults, which calls the
        // overridden setColor and setLineWidth that write to mPaint.
        mPath = new Path();
        mViewfinderRectForCurrentPath = null;
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        
        super.restoreDefaults();
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        mPaint.setColor(color);
    }

    @Override
    public void setLineWidth(int lineWidth) {
        super.setLineWidth(lineWidth);
        // The width arrives in dp and is stored on the paint in pixels.
        mPaint.setStrokeWidth(pxFromDp(lineWidth));
    }

    @Override
    public void setCornerRadius(int radius) {
        super.setCornerRadius(radius);
        // The radius is not part of the cache key, so clearing the key forces a rebuild on the
        // next draw.
        mViewfinderRectForCurrentPath = null;
    }

    @Override
    public boolean shouldEmbedLogoInViewfinderRect() {
        // The logo fits only if its width, its right offset and two corner radii are narrower than
        // the rectangle, and the rectangle is taller than 6 dp.
        int logoWidthMaxBound = mLogo.getWidth() + mLogo.getRightImageOffset();
        logoWidthMaxBound += getCornerRadius() * 2;
        int logoHeightMaxBound = pxFromDp(6);

        Rect screenCenteredRect = getViewfinderRect();

        return super.shouldEmbedLogoInViewfinderRect() &&
                (logoWidthMaxBound < screenCenteredRect.width()) && (logoHeightMaxBound < screenCenteredRect.height());
    }

    @Override
    void drawIndicatorInRect(Context context, Canvas canvas, Rect rect) {
        // The path is rebuilt only when the rectangle or corner radius changes; otherwise the cached path is drawn
        // again.
        if (mViewfinderRectForCurrentPath == null || !mViewfinderRectForCurrentPath.equals(rect)) {
            mPath.reset();

            int extraWidth = mLogo.getWidth();
            int rightImageOffset = mLogo.getRightImageOffset();
            int extraLeftWidth = pxFromDp(2);

            boolean embedLogo = shouldEmbedLogoInViewfinderRect();

            if (!embedLogo) {
                extraLeftWidth = 0;
                rightImageOffset = 0;
                extraWidth = 0;
            }

            // Clamped to half the width and half the height so neighbouring arcs never overlap; a
            // 30 px tall rectangle with a 20 px radius uses 15 px.
            int effectiveCornerRadius = pxFromDp(getCornerRadius());
            effectiveCornerRadius = Math.min(effectiveCornerRadius, rect.width() / 2);
            effectiveCornerRadius = Math.min(effectiveCornerRadius, rect.height() / 2);

            if (!embedLogo) {
                // The outline starts on the bottom edge, runs left, up, right and down around all
                // four corners, then returns along the bottom edge.
                mPath.moveTo(rect.right - effectiveCornerRadius, rect.bottom);
            } else {
                // With the logo embedded, the start and end points leave a gap; for a 40 px logo,
                // a 10 px offset and 2 dp equal to 4 px, the path starts at right-58 and ends at
                // right-10, a 48 px gap.
                mPath.moveTo(rect.right - extraWidth - extraLeftWidth * 2 - rightImageOffset, rect.bottom);
            }

            mPath.lineTo(rect.left + effectiveCornerRadius, rect.bottom);

            addArc(rect.left + effectiveCornerRadius, rect.bottom, rect.left, rect.bottom, rect.left,
                    rect.bottom - effectiveCornerRadius);

            mPath.lineTo(rect.left, rect.top + effectiveCornerRadius);
            addArc(rect.left, rect.top + effectiveCornerRadius, rect.left, rect.top, rect.left + effectiveCornerRadius,
                    rect.top);

            mPath.lineTo(rect.right - effectiveCornerRadius, rect.top);
            addArc(rect.right - effectiveCornerRadius, rect.top, rect.right, rect.top, rect.right,
                    rect.top + effectiveCornerRadius);

            mPath.lineTo(rect.right, rect.bottom - effectiveCornerRadius);
            addArc(rect.right, rect.bottom - effectiveCornerRadius, rect.right, rect.bottom, rect.right
                    - effectiveCornerRadius, rect.bottom);

            if (!embedLogo) {
                mPath.lineTo(rect.right - effectiveCornerRadius, rect.bottom);
            } else {
                mPath.lineTo(rect.right - rightImageOffset, rect.bottom);
            }

            // Stores the rectangle itself as the key, compared by value with equals on later
            // draws.
            mViewfinderRectForCurrentPath = rect;
        }

        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Approximates a quarter circle with one cubic Bézier, pulling each control point from an
     * endpoint toward the corner point by the circle-approximation constant.
     */
    private void addArc(float startX, float startY, float ctrlX, float ctrlY, float endX, float endY) {
        final float KAPPA = 0.55222845f;
        mPath.cubicTo(startX + KAPPA * (ctrlX - startX), startY + KAPPA * (ctrlY - startY), endX + KAPPA
                * (ctrlX - endX), endY + KAPPA * (ctrlY - endY), endX, endY);
    }
}
