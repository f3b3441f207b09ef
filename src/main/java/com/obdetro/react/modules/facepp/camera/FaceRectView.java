/*
 * Draws a resource bitmap stretched into a face rectangle. updateFaceRect maps detector bounds
 * from image coordinates into this view's preview coordinates, and onDraw paints the bitmap into
 * the mapped rectangle. The stored preview size sets the scale factor, so it should match the size
 * the view is shown at.
 */
package com.obdetro.react.modules.facepp.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class FaceRectView extends View {

    private static final int DEFAULT_FACE_RECT_RES = res.R.drawable.face_rect;

    private Bitmap faceBitmap;
    private Rect bitmapBounds;

    private RectF faceRect;

    private int previewWidth;
    private int previewHeight;

    Paint paint = null;

    private Matrix m = new Matrix();

    public FaceRectView(Context context, int previewWidth, int previewHeight,
                        int faceResourceId) {
        super(context);

        init(context, previewWidth, previewHeight, faceResourceId);
    }

    private void init(Context context, int previewWidth, int previewHeight, int faceResourceId) {

        // A non-positive resource id selects the default face_rect drawable.
        int faceRectRes = faceResourceId <= 0 ? DEFAULT_FACE_RECT_RES : faceResourceId;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

        paint = new Paint();

        faceBitmap = BitmapFactory.decodeResource(context.getResources(), faceRectRes);
        bitmapBounds = new Rect(0, 0, faceBitmap.getWidth(), faceBitmap.getHeight());
        faceRect = new RectF(0, 0, 0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 更新脸部框位置
     */
    public void updateFaceRect(RectF bounds, int imgWidth, int imgHeight) {
        // The bounds are first mirrored horizontally inside the image, then scaled to the preview.
        // With imgWidth 480 and previewWidth 960, bounds x 100..200 become 280..380 and then
        // 560..760. mapRect writes the sorted result into faceRect.
        m.setScale(-1, 1);
        m.postTranslate(imgWidth, 0);
        m.postScale(previewWidth / (float) imgWidth, previewHeight / (float) imgHeight);
        m.mapRect(faceRect, bounds);
        this.requestLayout();
        // postInvalidate lets a detector call this from a non-UI thread.
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (faceRect != null) {
            canvas.drawBitmap(faceBitmap, bitmapBounds, faceRect, paint);
        }
    }
}
