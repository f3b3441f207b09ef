/*
 * Takes screenshots in one of two ways: by drawing a View, ScrollView or WebView into a Bitmap or,
 * on API 21 and later, by mirroring the screen through MediaProjection into an ImageReader. Every
 * path ends in the same two executor stages: ScreenCropper cuts the bitmap to cropRect and fills
 * in a default savePath, then ImageSaver writes it to the system photo store and/or a PNG file and
 * reports through the options callback. Drawing runs on the main-thread handler, while cropping
 * and saving run on CommonTaskExecutor. The projection path only continues when the activity's
 * result is passed to onActivityResult, and it looks up its options through
 * ScreenShotUtil.findRequest. One ScreenShotOptions object travels through all stages and is
 * written to along the way.
 */
package com.evsafen.sdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;

public class ScreenShotTools {

    public static void requestScreenCapture(Activity activity, ScreenShotOptions options) {
        // On API 21 and later nothing is captured here; only the system consent screen is started,
        // and the capture happens later in handleProjectionResult.
        if (Build.VERSION.SDK_INT >= 21) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), options.requestCode);
        } else {
            // Below API 21 the activity's whole decor view is drawn directly, with no consent
            // screen.
            captureView(activity.getWindow().getDecorView(), options);
        }
    }

    /**
     * Names the stage that failed: drawing or cropping, the MediaStore insert, or writing the PNG
     * file.
     */
    public enum ErrorCode {
        ScreenShotFailed, SaveImageToSystemPhotoFailed, SaveImageToCacheFailed
    }

    /**
     * A single mutable instance is shared by every stage. savePath may be filled in and cropRect
     * rewritten during a capture, so a reused instance carries those values into the next capture.
     */
    public static class ScreenShotOptions {
        /**
         * When true and a cropRect is set, ScreenCropper moves the crop top down by the status bar
         * height.
         */
        public boolean includeStatusBar = true;
        /**
         * handleProjectionResult only proceeds for RequestCodeGenerator.REQUEST_CODE, so the code
         * used to start the consent screen must be that value.
         */
        public int requestCode;
        public String savePath;
        /**
         * In bitmap pixels, truncated to int when cropping; null keeps the whole bitmap.
         */
        public RectF cropRect;
        /**
         * Only read by the ScrollView and WebView entry points, where it selects the whole content
         * instead of the visible area.
         */
        public boolean fullCapture;
        public ScreenShotUtil.ScreenShotCallback callback;
        /**
         * Any value other than the two "Only" constants, including null, saves to both the photo
         * store and the cache.
         */
        public SavePosition savePosition;
    }

    /**
     * The view must already be measured, because its measured width and height set the bitmap
     * size.
     */
    public static void captureView(View v, final  ScreenShotOptions options) {
        MainThreadHandler.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                // ARGB_8888 keeps alpha at four bytes per pixel.
                Bitmap source = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(source);
                v.draw(canvas);
                if (source == null) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed, "src bitmap is null", null);
                    }
                    return;
                }

                // Only the drawing runs on the main thread; cropping and saving continue on the
                // shared executor.
                ScreenCropper cropper = new ScreenCropper(source, options);
                CommonTaskExecutor.getExecutor().submit(cropper);
            }
        });
    }

    public static void captureScrollView(ScrollView scrollView, final ScreenShotOptions options) {
        if (options.fullCapture) {
            captureLongScrollView(scrollView, options);
        } else {
            captureView(scrollView, options);
        }
    }

    public static void captureWebView(WebView webView, final ScreenShotOptions options) {
        if (options.fullCapture) {
            // Below API 19 the recorded Picture of the page is used; from 19 on, the WebView
            // itself is drawn into a bitmap sized to its scaled content.
            if (Build.VERSION.SDK_INT < 19) {
                captureWebViewPicture(webView, options);
            } else {
                captureWebViewContent(webView, options);
            }
        } else {
            captureView(webView, options);
        }
    }

    /**
     * Second stage of every path: crops the source bitmap, makes sure a save directory is set, and
     * queues ImageSaver.
     */
    private static class ScreenCropper implements Runnable {

        private Bitmap bitmap;

        private ScreenShotOptions options;

        public ScreenCropper(Bitmap bitmap, ScreenShotOptions options) {
            this.bitmap = bitmap;
            this.options = options;
        }

        @Override
        public void run() {
            Bitmap bitmapCreated = null;

            try {

                if (options.cropRect == null) {
                    // Without a crop rectangle the whole source bitmap is passed on.
                    bitmapCreated = Bitmap.createBitmap(bitmap);
                } else {
                    int left = (int) options.cropRect.left;
                    // Example: cropRect (0,100)-(1080,600) with includeStatusBar and a 63 px
                    // status bar gives top 163, width 1080, height 500. A rectangle reaching past
                    // the bitmap makes createBitmap throw, which the catch below reports as
                    // ScreenShotFailed.
                    int top = (int) options.cropRect.top + (options.includeStatusBar ? getStatusBarHeight() : 0);
                    int width = (int) options.cropRect.width();
                    int height = (int) options.cropRect.height();

                    bitmapCreated = Bitmap.createBitmap(bitmap, left, top, width, height);
                }
            } catch (Exception e) {
                if (options.callback != null) {
                    options.callback.onError(ErrorCode.ScreenShotFailed, String.format("create bitmap error:%s", e.getMessage()), e);
                }
                return;
            }

            if (bitmapCreated == null) {
                if (options.callback != null) {
                    options.callback.onError(ErrorCode.ScreenShotFailed, "created bitmap is null", null);
                }
                return;
            }

            // The default is the "screenshots" folder in the app cache. saveToCache treats
            // savePath as a directory and adds its own file name.
            if (TextUtils.isEmpty(options.savePath)) {
                options.savePath = getScreenshotFile().getAbsolutePath();
            }

            CommonTaskExecutor.getExecutor().submit(new ImageSaver(bitmapCreated, options));
        }
    }

    /**
     * Sizes the bitmap to the sum of the children's measured heights and paints white before
     * drawing, so any area the content leaves unpainted comes out white instead of transparent.
     */
    private static void captureLongScrollView(final ScrollView scrollView, final ScreenShotOptions options) {
        MainThreadHandler.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                int height = 0;
                // Example: children measured at 800 and 1200 px give a bitmap 2000 px tall at the
                // ScrollView's measured width.
                for (int i = 0; i < scrollView.getChildCount(); i++) {
                    height += scrollView.getChildAt(i).getMeasuredHeight();
                }

                Bitmap source = Bitmap.createBitmap(scrollView.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(source);
                canvas.drawColor(Color.parseColor("#ffffff"));
                scrollView.draw(canvas);

                if (source == null) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed, "src bitmap is null", null);
                    }
                    return;
                }

                ScreenCropper cropper = new ScreenCropper(source, options);
                CommonTaskExecutor.getExecutor().submit(cropper);
            }
        });
    }

    private static void captureWebViewPicture(final WebView webView, final ScreenShotOptions options) {
        MainThreadHandler.getMainHandler().post(new Runnable() {

            @Override
            public void run() {

                Picture picture = webView.capturePicture();
                // A page with no content yields a zero-size Picture, which is reported as an error
                // before any bitmap is made.
                if (picture.getWidth() <= 0 || picture.getHeight() <= 0) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed, "webvie content is empty", null);
                    }
                    return;
                }
                // RGB_565 uses two bytes per pixel and has no alpha, which halves memory compared
                // with ARGB_8888 for long pages.
                Bitmap source = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(source);
                picture.draw(canvas);

                if (source == null) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed, "src bitmap is null", null);
                    }
                    return;
                }

                ScreenCropper cropper = new ScreenCropper(source, options);
                CommonTaskExecutor.getExecutor().submit(cropper);
            }
        });
    }

    private static void captureWebViewContent(final WebView webView, final ScreenShotOptions options) {
        MainThreadHandler.getMainHandler().post(new Runnable() {

            @Override
            public void run() {

                // Draw the whole scaled content of the WebView into a bitmap
                float contentScale = webView.getScale();
                // Content size is in unscaled page units, so it is multiplied by the current zoom.
                // Example: content height 3000 at scale 2.0 gives a 6000 px bitmap; at 1080 px
                // wide in RGB_565 that is about 13 MB.
                int fullHeight = (int) (((float) (webView.getContentHeight())) * contentScale);
                int fullWidth = (int) (((float) (getWebViewContentWidth(webView)) * contentScale));

                if (fullHeight <= 0 || fullWidth <= 0) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed, "webvie content is empty", null);
                    }
                    return;
                }
                Bitmap source = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(source);
                webView.draw(canvas);

                if (source == null) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed, "src bitmap is null", null);
                    }
                    return;
                }

                ScreenCropper cropper = new ScreenCropper(source, options);
                CommonTaskExecutor.getExecutor().submit(cropper);
            }
        });

    }

    /**
     * Looks up the platform dimen "status_bar_height" and returns its pixel size, or 0 when the
     * resource is not found.
     */
    private static int getStatusBarHeight() {
        Resources resources = ApplicationUtil.getApplication().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? ApplicationUtil.getApplication().getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results without data, and any result below API 21, are dropped before reaching the
        // projection handler.
        if (data != null && Build.VERSION.SDK_INT >= 21) {
            handleProjectionResult(activity, data, requestCode, resultCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void handleProjectionResult(final Activity activity, final Intent data, int requestCode, int resultCode) {
        // A denied consent, a missing intent or any other request code ends here without a
        // callback.
        if (data == null || resultCode != Activity.RESULT_OK || requestCode != RequestCodeGenerator.REQUEST_CODE) {
            return;
        }

        // The options must have been registered with ScreenShotUtil under this request code; with
        // no match the result is ignored.
        final ScreenShotOptions options = ScreenShotUtil.findRequest(requestCode);
        if (options == null) {
            return;
        }

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        final MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data);

        final ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1); //左右两侧竟然会有两段白边。。。
        // The virtual display uses the same width, height and system density as the reader, so
        // each frame matches the screen pixel for pixel.
        final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror",
                width, height, Resources.getSystem().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        final Handler handler = MainThreadHandler.getMainHandler();
        // Listener callbacks and the delayed reads below both run on the main-thread handler.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(final ImageReader imageReader) {
                // Each frame notification schedules a read 200 ms later. The first read that
                // reaches the end releases the display, reader and projection.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        String savePath = options.savePath;
                        ScreenShotUtil.ScreenShotCallback callback = options.callback;

                        Image image;
                        try {
                            image = imageReader.acquireLatestImage();
                        } catch (IllegalStateException e) {
                            return;
                        }

                        if (image == null) {
                            if (callback != null) {
                                callback.onError(ErrorCode.ScreenShotFailed, String.format("读取Image失败:image is null"), null);
                            }
                            return;
                        }

                        int width = image.getWidth();
                        int height = image.getHeight();
                        final Image.Plane[] planes = image.getPlanes();
                        final ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows in the buffer can be longer than width × pixelStride. Example:
                        // width 1080, pixelStride 4, rowStride 4352 gives rowPadding 32 bytes.
                        int rowPadding = rowStride - pixelStride * width;
                        Bitmap bitmap = null;
                        try {
                            // The bitmap is widened by rowPadding / pixelStride pixels so that
                            // copyPixelsFromBuffer consumes each padded row whole; in the example
                            // above that is 1088 px wide. The pixelStride check avoids dividing by
                            // zero.
                            bitmap = Bitmap.createBitmap(width + (pixelStride == 0 ? 0 : rowPadding / pixelStride), height, Bitmap.Config.ARGB_8888);
                        } catch (IllegalArgumentException e) {
                            if (callback != null) {
                                callback.onError(ErrorCode.ScreenShotFailed, String.format("创建bitmap失败:%s", e.getMessage()), e);
                            }
                            return;
                        }

                        if (bitmap == null) {
                            if (callback != null) {
                                callback.onError(ErrorCode.ScreenShotFailed, "bit map is null", null);
                            }

                            return;
                        }

                        try {
                            bitmap.copyPixelsFromBuffer(buffer);
                        } catch (IllegalStateException e) {
                            if (callback != null) {
                                callback.onError(ErrorCode.ScreenShotFailed, String.format("创建bitmap失败:%s", e.getMessage()), e);
                            }
                            return;
                        }

                        if (TextUtils.isEmpty(options.savePath)) {
                            options.savePath = getScreenshotFile().getAbsolutePath();
                        }

                        // From API 24 on, cropRect is rewritten here and stored back into options
                        // before ScreenCropper applies it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (options.cropRect == null) {
                                // Example: rowPadding 32, width 1080, height 2340, a 63 px status
                                // bar with includeStatusBar gives (32,0)-(1048,2277).
                                // ScreenCropper then adds 63 to the top, keeping rows 63 to 2339
                                // and a width of 1016.
                                options.cropRect = new RectF(rowPadding, 0, width - rowPadding, height - (options.includeStatusBar ? getStatusBarHeight() : 0));
                            } else {
                                // A caller's rectangle keeps its top and bottom but is narrowed by
                                // rowPadding on each side.
                                options.cropRect = new RectF(options.cropRect.left + rowPadding, options.cropRect.top, options.cropRect.right - rowPadding, options.cropRect.bottom);
                            }
                        }
                        ScreenCropper screenCropper = new ScreenCropper(bitmap, options);
                        CommonTaskExecutor.getExecutor().submit(screenCropper);

                        // The projection resources are freed only after the bitmap has been handed
                        // to the cropper, which keeps its own reference.
                        virtualDisplay.release();
                        imageReader.close();
                        mediaProjection.stop();
                    }
                }, 200);
            }
        }, handler);
    }

    /**
     * Last stage: writes the bitmap to the chosen targets, reports success, then recycles the
     * bitmap.
     */
    private static class ImageSaver implements Runnable {
        private Bitmap bitmap;
        private ScreenShotOptions options;

        public ImageSaver(Bitmap bitmap, ScreenShotOptions options) {
            this.bitmap = bitmap;
            this.options = options;
        }

        @Override
        public void run() {
            SaveResult saveToSystemPhotosResult = null;
            if (options.savePosition == SavePosition.OnlySystemPhotoDirectory) {
                saveToSystemPhotosResult = saveToSystemPhotos(bitmap, options);
            } else if (options.savePosition == SavePosition.OnlyCache) {
                saveToSystemPhotosResult = saveToCache(bitmap, options);
            } else {
                // When saving to both, the results are merged. It succeeds if either save worked,
                // and the URI of the MediaStore entry is preferred over the cache file's.
                saveToSystemPhotosResult = saveToSystemPhotos(bitmap, options);
                SaveResult saveToCacheResult = saveToCache(bitmap, options);
                saveToSystemPhotosResult.success = saveToSystemPhotosResult.success || saveToCacheResult.success;
                saveToSystemPhotosResult.uri = saveToSystemPhotosResult.uri != null ? saveToSystemPhotosResult.uri : saveToCacheResult.uri;
            }

            ScreenShotUtil.ScreenShotCallback callback = options.callback;
            // Failures are already reported inside the save methods. With both targets, one
            // failing and one succeeding produces both onError and onSuccess.
            if (saveToSystemPhotosResult.success && callback != null) {
                callback.onSuccess(saveToSystemPhotosResult.uri.toString());
            }

            if (bitmap != null) {
                // After recycle the pixel memory is released and the bitmap can no longer be drawn
                // or saved. System.gc is only a hint to the runtime.
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
        }

        /**
         * insertImage returns the new content URI as a string, or null or empty on failure. On
         * success a media-scan broadcast is sent for that URI.
         */
        private SaveResult saveToSystemPhotos(Bitmap bitmap, ScreenShotOptions options) {
            SaveResult result = new SaveResult();
            // 保存图片
            String description = "sample_screenthos_" + UUID.randomUUID();
            String saved = MediaStore.Images.Media.insertImage(ApplicationUtil.getApplication().getContentResolver(), bitmap, description, description);

            if (!TextUtils.isEmpty(saved)) {
                Uri uri = Uri.parse(saved);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(uri);
                ApplicationUtil.getApplication().sendBroadcast(intent);

                result.uri = uri;
                result.success = true;
            } else {
                if (options.callback != null) {
                    options.callback.onError(ErrorCode.SaveImageToSystemPhotoFailed, "保存系统相册失败", null);
                }
                result.success = false;
            }
            return result;
        }

        /**
         * Creates the savePath directory and any missing parents if needed, then writes a PNG
         * named by a random UUID inside it.
         */
        private SaveResult saveToCache(Bitmap bitmap, ScreenShotOptions options) {
            SaveResult saveResult = new SaveResult();
            String savePath = options.savePath;
            ScreenShotUtil.ScreenShotCallback callback = this.options.callback;

            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }

            // Existence is checked again instead of relying on mkdirs' return value, so a
            // directory that already existed or was created by another thread still passes.
            if (!file.exists()) {
                if (callback != null) {
                    callback.onError(ErrorCode.SaveImageToCacheFailed, String.format("创建目录失败:%s", savePath), null);
                }
                saveResult.success = false;
                return saveResult;
            }

            file = new File(file, UUID.randomUUID() + ".png");
            OutputStream fout = null;
            try {
                fout = new BufferedOutputStream(new FileOutputStream(file));
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(ErrorCode.SaveImageToCacheFailed, String.format("bitmap保存文件失败:%s", e.getMessage()), e);
                }
                saveResult.success = false;
                return saveResult;
            } finally {
                // The stream is closed on both the success and failure paths. A failure while
                // closing is only printed and does not change the result.
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            saveResult.success = true;
            saveResult.uri = Uri.fromFile(file);

            return saveResult;
        }

        /**
         * Starts as unsuccessful with a null URI; a failed save returns it unchanged except for
         * success.
         */
        private class SaveResult {
            boolean success;
            Uri uri;
        }

    }

    public static enum SavePosition {
        OnlySystemPhotoDirectory, SystemPhotoDirectoryAndCache, OnlyCache
    }

    /**
     * Returns the directory itself, not a file, and does not create it; saveToCache's mkdirs does
     * that when saving.
     */
    private static File getScreenshotFile() {
        File dir = new File(ApplicationUtil.getApplication().getCacheDir(), "screenshots");
        return dir;
    }

    /**
     * Starts from the measured width and replaces it with the result of WebView's own declared
     * getContentWidth, found by reflection. Any lookup or call failure is printed and the measured
     * width is kept.
     */
    private static int getWebViewContentWidth(WebView webView) {
        int width = webView.getMeasuredWidth();
        Class<?> webViewClass = WebView.class;
        Method m;
        try {
            m = webViewClass.getDeclaredMethod("getContentWidth");
            try {
                width = (Integer) m.invoke(webView);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return width;
    }

}
