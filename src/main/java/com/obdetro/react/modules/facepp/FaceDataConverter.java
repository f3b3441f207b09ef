/*
 * Turns the face tracker's results into a React Native array that is handed to JS, one map per
 * face, in list order. Each map holds the face rectangle mapped into mirrored, screen-relative dip
 * coordinates, the pose and attribute values as strings, the raw rectangle after doubling, and the
 * track id. While doing so, convertFaces overwrites each face's rect with the doubled values, so
 * callers see changed MegfaceFace objects afterwards. When the static saveImages flag is on, each
 * face also writes the detected frame into a cache directory as an image with the doubled
 * rectangle outlined; clearImageCache empties that directory.
 */
package com.obdetro.react.modules.facepp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.obdetro.react.modules.facepp.camera.CameraPreview;
import com.obdetro.react.modules.facepp.camera.CameraUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileDirUtils;
import com.evsafen.sdk.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import megvii.megfaceandroid.MegfaceAttribute.MegfaceAttributeType;
import megvii.megfaceandroid.MegfaceAttributeBrightness;
import megvii.megfaceandroid.MegfaceAttributeEyeStatus;
import megvii.megfaceandroid.MegfaceAttributeMono;
import megvii.megfaceandroid.MegfaceAttributeQuality;
import megvii.megfaceandroid.MegfaceFace;
import megvii.megfaceandroid.a.c_2;

public class FaceDataConverter {

    private static final String TAG = FaceDataConverter.class.getSimpleName();
    /**
     * Resolved under the app cache directory by getImageDir, so saveToFile and clearImageCache
     * always work on the same folder.
     */
    private static final String IMAGE_DIR = "demo-facepp/images";

    /**
     * Global switch read once per face, so a frame with three faces writes three files while it is
     * true.
     */
    public static boolean saveImages = false;

    /**
     * An empty list yields an empty array; preview is only used for faces whose rect is non-null,
     * so it may be touched once per such face.
     */
    public static WritableArray convertFaces(List<MegfaceFace> faces, c_2 transportFrame,
            c_2 detectedFrame, CameraPreview preview) {
        WritableArray array = Arguments.createArray();

        for (MegfaceFace face : faces) {
            WritableMap map = Arguments.createMap();

            WritableMap position = Arguments.createMap();
            // Position must be computed here, before the block below overwrites face.rect;
            // swapping the two blocks would map doubled coordinates onto the screen.
            if (face.rect != null) {
                RectF rf = mapFaceRect(face, transportFrame, preview);
                position.putString("Left", "" + rf.left);
                position.putString("Right", "" + rf.right);
                position.putString("Top", "" + rf.top);
                position.putString("Bottom", "" + rf.bottom);
            }
            map.putMap("Position", position);

            RectF frf = null;
            if (face.rect != null) {
                // The doubled rectangle is written back into face.rect, which is why ImagePosition
                // below reports doubled values, e.g. a rect of 10,20,30,40 comes out as
                // 20,40,60,80.
                frf = scaleRect(new RectF(face.rect.a, face.rect.b,
                                face.rect.c, face.rect.d),
                        preview.getCameraManager().isFrontFacing(), transportFrame.b);
                face.rect.d = (int) frf.bottom;
                face.rect.b = (int) frf.top;
                face.rect.a = (int) frf.left;
                face.rect.c = (int) frf.right;
            }

            WritableMap attribute = Arguments.createMap();
            WritableMap pose = Arguments.createMap();
            if (face.pose != null) {
                pose.putDouble("Roll", face.pose.a);
                pose.putDouble("Pitch", face.pose.b);
                pose.putDouble("Yaw", face.pose.c);
            }
            attribute.putMap("Pose", pose);

            // Missing Quality or Mono become an empty string, while missing eye status or
            // brightness leave their maps empty, so JS must handle both shapes.
            MegfaceAttributeQuality quality = (MegfaceAttributeQuality) face.attributes
                    .get(MegfaceAttributeType.QUALITY);
            if (quality != null) {
                attribute.putString("Quality", quality.quality + "");
            } else {
                attribute.putString("Quality", "");
            }

            WritableMap status = Arguments.createMap();
            MegfaceAttributeEyeStatus s = (MegfaceAttributeEyeStatus) face.attributes
                    .get(MegfaceAttributeType.EYESTATUS);
            if (s != null) {
                status.putString("LeftEyeStatus", s.leftEye + "");
                status.putString("RightEyeStatus", s.rightEye + "");
            }
            attribute.putMap("EyeStatus", status);

            WritableMap brightness = Arguments.createMap();
            MegfaceAttributeBrightness br = (MegfaceAttributeBrightness) face.attributes
                    .get(MegfaceAttributeType.BRIGHTNESS);
            if (br != null) {
                brightness.putString("BrightNess", br.brightness + "");
                brightness.putString("Std", br.std + "");
            }
            attribute.putMap("Brightness", brightness);

            MegfaceAttributeMono mono = (MegfaceAttributeMono) face.attributes
                    .get(MegfaceAttributeType.MONO);

            if (mono != null) {
                attribute.putString("Mono", mono.mono + "");
            } else {
                attribute.putString("Mono", "");
            }
            map.putMap("Attribute", attribute);

            WritableMap imagePath = Arguments.createMap();
            if (face.rect != null) {
                imagePath.putString("Left", face.rect.a + "");
                imagePath.putString("Right", face.rect.c + "");
                imagePath.putString("Top", face.rect.b + "");
                imagePath.putString("Bottom", face.rect.d + "");
            }
            map.putMap("ImagePosition", imagePath);
            map.putDouble("trackId", face.trackID);

            array.pushMap(map);

            // frf is null for a face without a rect, and the image is then saved without an
            // outline; an IOException is swallowed so one failed save does not stop the remaining
            // faces.
            if (saveImages) {
                try {
                    saveToFile(ApplicationUtil.getContext(), detectedFrame, frf);
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        Logger.debug(TAG, "face data to js：" + (array));
        return array;
    }

    /**
     * 将megvii算法检测的相对图像左上角的人脸坐标，映射到相对预览容器的人脸坐标
     *
     * @return 映射的相对预览容器的人脸坐标，单位是dip。
     */
    private static RectF mapFaceRect(MegfaceFace face, c_2 transportFrame,
            CameraPreview preview) {
        // Example: with transportFrame.b = 640, c = 480, a preview measured at 1080x810 and a rect
        // left 100, right 200, top 50, the mirror gives x = 640 - x, so 540 and 440; mapRect
        // returns the bounding box, so left 440, right 540; scaling by 1080/640 = 1.6875 gives
        // 742.5 and 911.25, and top 50 becomes 50 × 810/480 = 84.375.
        Matrix m = new Matrix();
        RectF rf = new RectF();

        //算法检测的相对图像左上角的人脸坐标
        RectF frf = new RectF(face.rect.a, face.rect.b,
                face.rect.c, face.rect.d);

        Logger.debug(TAG,
                "转换前MegFace left:" + frf.left + "   right:" + frf.right + " top:" + frf.top + " bottom:"
                        + frf.bottom);

        //根据图像宽高，设置镜像和平移
        m.setScale(-1f, 1f);
        // Mirroring about x = 0 then shifting by transportFrame.b keeps the flipped rectangle
        // inside 0..b instead of at negative x.
        m.postTranslate(transportFrame.b, 0);

        //确定接收变换坐标的目标宽高，这里是确定显示图像宽高
        m.postScale(preview.getMeasuredWidth() / (float) (transportFrame.b),
                preview.getMeasuredHeight() / (float) transportFrame.c);

        //计算人脸坐标映射到人脸预览容器的坐标
        m.mapRect(rf, frf);

        Logger.debug(TAG,
                "转换成相对父控件坐标 MegFace left:" + rf.left + "   right:" + rf.right + " top:" + rf.top
                        + " bottom:" + rf.bottom);

        // Adds the preview's on-screen origin, turning view-relative pixels into screen pixels
        // before the dip conversion.
        RectF previewRect = getScreenRect(preview);
        rf.left = rf.left + previewRect.left;
        rf.right = rf.right + previewRect.left;
        rf.top = rf.top + previewRect.top;
        rf.bottom = rf.bottom + previewRect.top;

        Logger.debug(TAG,
                "转换成相对屏幕坐标 MegFace left:" + rf.left + "   right:" + rf.right + " top:" + rf.top
                        + " bottom:" + rf.bottom);

        //转换成与安卓尺寸相关的dp
        rf.left = PixelUtil.toDIPFromPixel(rf.left);
        // PixelUtil divides by the display density, so on a density of 3 a left of 742.5 px
        // becomes 247.5 dip.
        rf.top = PixelUtil.toDIPFromPixel(rf.top);
        rf.right = PixelUtil.toDIPFromPixel(rf.right);
        rf.bottom = PixelUtil.toDIPFromPixel(rf.bottom);

        Logger.debug(TAG,
                "转换成相对屏幕坐标dip MegFace left:" + rf.left + "   right:" + rf.right + " top:" + rf.top
                        + " bottom:" + rf.bottom);

        return rf;
    }

    /**
     * setScale(1, 1) and the zero translate leave the matrix as identity, so the result is simply
     * every coordinate multiplied by 2.
     */
    private static RectF scaleRect(RectF rect, boolean cameraFront, float width) {
        Matrix m = new Matrix();
        float left = rect.left, top = rect.top, right = rect.right, bottom = rect.bottom;

        //将坐标放大两倍
        m.setScale(1f, 1f);
        m.postTranslate(0, 0);
        m.postScale(2f, 2f);

        RectF tmp = new RectF(0, 0, 0, 0);
        m.mapRect(tmp, new RectF(left, top, right, bottom));
        return tmp;
    }

    /**
     * Measured width and height are 0 before layout, in which case the rectangle collapses to the
     * view's screen origin.
     */
    private static RectF getScreenRect(View view) {
        RectF rect = new RectF();

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.left = location[0];
        rect.top = location[1];

        rect.bottom = rect.top + view.getMeasuredHeight();
        rect.right = rect.left + view.getMeasuredWidth();

        return rect;
    }

    private static File getImageDir(Context context) {
        return new File(context.getCacheDir(), IMAGE_DIR);
    }

    public static void clearImageCache(Context context) {
        clearDirectory(getImageDir(context));
    }

    /**
     * Deletes only direct children and ignores each delete result, so a non-empty subdirectory
     * stays; a missing path or a plain file is left alone.
     */
    public static void clearDirectory(File directory) {
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns the file Uri on success and null when the frame or its bytes are empty, no bitmap
     * could be built, the directory cannot be created, or the file cannot be opened.
     */
    public static Uri saveToFile(Context context, c_2 frame, RectF rect)
            throws IOException {
        Uri path = null;
        if (frame == null
                || frame.a == null
                || frame.a.length <= 0) {
            Logger.debug(TAG, "saveToFile no image data!");

            return path;
        }

        Logger.debug(TAG, "saveToFile start save image data with length:" + frame.a.length);
        // A random UUID name means each call writes a new file rather than replacing an earlier
        // one.
        String fileName = UUID.randomUUID() + ".jpg";
        Bitmap bitmap = CameraUtils.convertPreviewToBitmap(context, frame.a, frame.b,
                frame.c);

        // The rectangle is drawn in bitmap pixel coordinates, so the caller must pass it in the
        // same scale as the bitmap.
        if (rect != null && bitmap != null) {
            Canvas c = new Canvas(bitmap);
            Paint p = new Paint();
            p.setColor(Color.RED);
            p.setStyle(Paint.Style.STROKE);
            c.drawRect(rect, p);
        }

        if (bitmap != null) {
            BufferedOutputStream bos = null;

            // The finally block also runs on the early return after a failed mkdirs, so the bitmap
            // is recycled on every path through this try.
            try {
                File parent = getImageDir(context);
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        return path;
                    }
                }

                File file = new File(parent, fileName);

                bos = new BufferedOutputStream(new FileOutputStream(file));
                /** save bitmap to file */
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                Logger.debug(TAG, "saveToFile success path:" + file.getAbsolutePath());
                path = Uri.fromFile(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Logger.debug(TAG, "saveToFile have exception when compress bitmap to file msg:" + e.getMessage());
            } finally {
                bitmap.recycle();
                FileDirUtils.closeQuietly(bos);
            }
        } else {
            Logger.debug(TAG, "saveToFile cant load bitmap from camera preview data");
        }

        return path;
    }

}
