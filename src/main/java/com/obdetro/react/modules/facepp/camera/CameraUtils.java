/*
 * Static camera helpers. They pick a preview size near a target area, compute the display
 * orientation for a camera, and scale the preview to fit the real screen. They also convert an
 * NV21 preview frame into a Bitmap rotated by -90 degrees. The conversion uses RenderScript on API
 * 17 and above and a JPEG round trip below that.
 */
package com.obdetro.react.modules.facepp.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evsafen.sdk.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {

    private static final String TAG                                      = CameraUtils.class
                                                                             .getSimpleName();

    /**
     * Only landscape sizes (width greater than height) are kept and sorted by the absolute
     * difference between their area and width*height. The closest one is returned. For target
     * 640x480 (307200), 640x480 (diff 0) beats 800x600 (diff 172800) and 320x240 (diff 230400).
     * Ties keep the supported-list order because Collections.sort is stable. If no landscape size
     * exists, get(0) throws IndexOutOfBoundsException.
     */
    public static Camera.Size getOptimalPreviewSize(Camera.Parameters parameters, final int width, final int height) {

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        final List<Camera.Size> sortedSizes = new ArrayList<>();

        for (Camera.Size size : sizes) {
            if (size.width > size.height) {
                sortedSizes.add(size);
            }
        }

        Collections.sort(sortedSizes, new Comparator() {
            public int compare(Object o1, Object o2) {
                return this.compareSizes((Camera.Size) o1, (Camera.Size) o2);
            }

            public int compareSizes(Camera.Size size1, Camera.Size size2) {
                int left = size1.width * size1.height;
                int right = size2.width * size2.height;
                int target = width * height;
                int ld = Math.abs(left - target);
                int rd = Math.abs(right - target);
                return ld - rd;
            }
        });

        Camera.Size result = sortedSizes.get(0);

        return result;
    }

    /**
     * The screen rotation is converted to degrees and combined with the sensor orientation. For
     * front cameras the result is negated to undo mirroring. A front sensor at 270 with rotation 0
     * gives (360 - 270) % 360 = 90. A back sensor at 90 with rotation 90 gives (90 - 90 + 360) %
     * 360 = 0.
     */
    public static int getDisplayOrientation(Context context, int cameraID) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int rotation;
        int degrees = 0;

        Camera.getCameraInfo(cameraID, info);

        rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((degrees + info.orientation) % 360)) % 360;
        } else {
            return (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Preview sizes are landscape, so in portrait the preview height is matched to the screen
     * width. The smaller ratio keeps the whole preview on screen with its aspect ratio. On a
     * 1080x2340 portrait screen a 640x480 preview gives scale min(1080/480, 2340/640) = 2.25, so
     * Point(1080, 1440). In landscape the same w and h are returned swapped.
     */
    public static Point getScreenPreviewSize(Context context, Camera camera) {

        Camera.Size prevSize = camera.getParameters().getPreviewSize();
        float scale;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();

        // getRealMetrics is called reflectively and includes the system bar areas. If the call
        // throws, dm keeps zero fields and the resulting size is 0x0.
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isPortrait(context)) {
            scale = Math.min(dm.widthPixels * 1.0f / prevSize.height, dm.heightPixels * 1.0f
                    / prevSize.width);
        } else {
            scale = Math.min(dm.heightPixels * 1.0f / prevSize.height, dm.widthPixels * 1.0f
                    / prevSize.width);
        }

        int w = (int) (prevSize.height * scale);
        int h = (int) (prevSize.width * scale);

        return isPortrait(context) ? new Point(w, h) : new Point(h,w);
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * API 17 and above use RenderScript, and older versions use the JPEG path. Both return the
     * frame rotated by -90 degrees.
     */
    public static Bitmap convertPreviewToBitmap(final Context context, final byte[] imageData, final int width,
                                                final int height) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return convertPreviewToBitmapRs(context, imageData, width, height);
        } else {
            return convertPreviewToBitmapJpeg(imageData, width, height);
        }
    }

    /**
     * 通过RenderScript来处理将图片格式yuv转为bitmap(并做好图片旋转)由于使用了RenderScript所以提高了效率。注意需要API>=17才可以使用
     * 
     * @return 注意需要 API >= 17
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap convertPreviewToBitmapRs(final Context context, final byte[] data, final int width,
                                                  final int height) {

        long start = java.lang.System.currentTimeMillis();
        // 初始化Rs
        RenderScript rs = RenderScript.create(context);

        // 初始化YUV转RGB的内置脚本实例
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs,
            Element.U8_4(rs));
        // The input is a one-dimensional byte buffer covering the whole frame array. The output is
        // a width x height RGBA grid, so width and height must be the frame's unrotated size.
        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(data.length);
        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(
            height);

        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        // 拷贝当前帧数据到分配内存中
        in.copyFrom(data);

        // 设置脚本实例的输入数据
        yuvToRgbIntrinsic.setInput(in);

        // 计算变换
        yuvToRgbIntrinsic.forEach(out);

        // 初始化目标bitmap
        Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // 计算出来的rgb值copy到bmpout
        out.copyTo(bmpout);

        // The RenderScript objects are destroyed only after out.copyTo has filled bmpout, which
        // keeps the result.
        in.destroy();
        out.destroy();
        yuvToRgbIntrinsic.destroy();
        rs.destroy();

        // 处理图片旋转
        Bitmap finalBitmap = rotateBitmap(bmpout, width, height, -90);


        long end = java.lang.System.currentTimeMillis();
        long span = end - start;
        Logger.info(TAG, String.format("convertPreviewToBitmap17 耗时:%dms", span));
        return finalBitmap;
    }

    /**
     * 通过JPEG来处理将图片格式yuv转为bitmap(并做好图片旋转)
     * 这种方法是通过YuvImage.compressToJpeg将NV21压缩成JPEG格式,然后再用BitmapFactory.decodeByteArray
     * 将数组转成Bitmap.
     */
    public static Bitmap convertPreviewToBitmapJpeg(final byte[] data, final int width, final int height) throws IOException {

        long start = java.lang.System.currentTimeMillis();
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The full frame is compressed at quality 100 before decoding, which trades time for less
        // JPEG loss.
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 100, baos);

        byte[] jpegByteArray = baos.toByteArray();

        Bitmap initialBitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length,
            new BitmapFactory.Options());

        baos.close();

        // 处理图片旋转
        Bitmap finalBitmap = rotateBitmap(initialBitmap, width, height, -90);

        long end = java.lang.System.currentTimeMillis();
        long span = end - start;
        Logger.info(TAG, String.format("convertPreviewToBitmap17 耗时:%dms", span));

        return finalBitmap;
    }

    /**
     * createBitmap takes the width x height region from the source's origin and applies the
     * rotation. For -90 degrees a 640x480 frame becomes 480x640. The region must fit inside the
     * source, or createBitmap throws IllegalArgumentException.
     */
    public static Bitmap rotateBitmap(Bitmap source, int width, int height, float angle) {
        long start = java.lang.System.currentTimeMillis();
        Matrix matrix = new Matrix();

        matrix.setRotate(angle);

        Bitmap target = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);

        long end = java.lang.System.currentTimeMillis();
        long span = end - start;
        Logger.info(TAG, String.format("rotateBitmap 耗时:%dms", span));
        return target;
    }
}
