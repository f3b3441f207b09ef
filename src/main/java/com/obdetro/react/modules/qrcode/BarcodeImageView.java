/*
 * An ImageView that shows a barcode image built off the UI thread from its content, type, size and
 * scale settings. The setters for content, width, height and scale mark the view as dirty, but
 * setType does not. BarcodeGenManager calls updateContent after each batch of prop updates. If the
 * view is dirty, updateContent stores the content and starts a BitmapTask. The task builds the
 * bitmap through BarcodeImageFactory in the background and sets it on the view if the view still
 * exists.
 */
package com.obdetro.react.modules.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * 条形码生成
 *
 *
 */
public class BarcodeImageView extends ImageView {

    /**
     * A dirty flag: the setters set it and updateContent clears it.
     */
    private boolean needsUpdate = false;
    private String content;
    private boolean scale;
    private int imageWidth;
    private int imageHeight;
    private String type;

    public BarcodeImageView(Context context) {
        super(context);
        init(context);
    }

    public BarcodeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BarcodeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // FIT_XY stretches the bitmap to the view bounds without keeping its aspect ratio.
        this.setScaleType(ScaleType.FIT_XY);
    }
    public void updateContent(String content) {
        // Calls made when nothing changed do nothing, so repeated transactions don't regenerate
        // the image. The flag is cleared before the emptiness check, so empty content clears it
        // without generating and leaves the previous bitmap on screen.
        if (needsUpdate) {
            needsUpdate = false;
            this.content = content;
            if (!TextUtils.isEmpty(content)) {
                // The current values are copied into the task, so later setter calls don't affect
                // a generation already running; generate ignores the empty String array it
                // receives.
                new BitmapTask(this, getType(), getContent(), getImageWidth(), getImageHeight(), isScale()).execute(new String[0]);
            }
        }
    }

    public int getImageWidth() {
        // Negative widths are clamped and stored as 0; for example, -5 becomes 0.
        if (this.imageWidth <= 0) {
            this.imageWidth = 0;
        }
        return this.imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.needsUpdate = true;
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        if (this.imageHeight <= 0) {
            this.imageHeight = 0;
        }

        return this.imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.needsUpdate = true;
        this.imageHeight = imageHeight;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.needsUpdate = true;
        this.content = content;
    }
    public void setScale(boolean scale) {
        this.needsUpdate = true;
        this.scale = scale;
    }

    public boolean isScale() {
        return this.scale;
    }

    public String getType() {
        // A null or empty type falls back to "QRCode", and the fallback is stored.
        if (this.type == null || "".equalsIgnoreCase(this.type)) {
            this.type = "QRCode";
        }
        return this.type;
    }

    /**
     * A type change alone does not mark the view dirty, so it shows only when another setter
     * triggers a regeneration.
     */
    public void setType(String type) {
        this.type = type;
    }


    /**
     * A raw AsyncTask: doInBackground returns the generated bitmap as an Object, and onPostExecute
     * casts it back to Bitmap.
     */
    private static class BitmapTask extends AsyncTask {
        /**
         * A weak reference, so a pending task doesn't keep a discarded view alive; if the view has
         * been collected, the result is dropped.
         */
        private WeakReference<BarcodeImageView> viewRef;
        private String type;
        private String content;
        private int width;
        private int height;
        private boolean scale;

        @Override
        protected Object doInBackground(Object[] images) {
            return this.generate((String[]) images);
        }

        @Override
        protected void onPostExecute(Object images) {
            // AsyncTask runs onPostExecute on the UI thread, which setImageBitmap needs.
            showBitmap((Bitmap) images);
        }

        public BitmapTask(BarcodeImageView view, String type, String content, int width, int height, boolean scale) {
            this.viewRef = new WeakReference<>(view);
            this.type = type;
            this.content = content;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        protected Bitmap generate(String... arg) {
            return BarcodeImageFactory.createBitmap(this.type, this.content, this.width, this.height, this.scale);
        }

        protected void showBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            BarcodeImageView image = this.viewRef.get();
            if (image != null) {
                image.setImageBitmap(bitmap);
            }
        }
    }
}
