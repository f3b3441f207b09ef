/*
 * Decodes, downsamples, resizes and rotates images from file paths, and resolves file paths from
 * file and content URIs. The size helpers first read image bounds with a bounds-only decode. The
 * decode methods then turn those bounds into an inSampleSize using one of three sampling
 * strategies before decoding the pixels. Orientation is read separately from EXIF, and callers
 * pass the resulting degree to rotateBitmap. Alongside the image code sit an MD5 hex digest and
 * its hex encoder, and all public members are static with no state kept between calls.
 */
package com.obdetro.react.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utils for dealing with bitmap.
 */

public class BitmapUtils {
    /**
     * Threshold and clamp value, in pixels, used by computeTargetSize.
     */
    private final static int MAX_SIZE_PX = 1080;
    /**
     * Ceiling in bytes for a decoded bitmap at 4 bytes per pixel (100 MiB), used by
     * calculateBoundedSampleSize to add extra downsampling.
     */
    public final static int MAX_BITMAP_BYTES = 100 * 1024 * 1024;
    private static final String TAG = "BitmapUtils";

    // returns {width, height, 80}; when both sides exceed MAX_SIZE_PX the shorter side becomes MAX_SIZE_PX
    public static double[] computeTargetSize(@NonNull File f, double scale) {
        // A missing file, an empty file or a scale below 1 gives null before anything is decoded.
        if (!f.exists() || scale < 1 || f.length() == 0) {
            return null;
        }

        double width;
        double height;
        // Bounds-only decode; null when the file cannot be parsed as an image.
        int[] sizeBounds = readImageSize(f.getAbsolutePath());
        if (sizeBounds == null) {
            return null;
        } else {
            width = sizeBounds[0];
            height = sizeBounds[1];
        }

        // Aspect ratio is kept. Example: 4000x3000 becomes 4000/3000*1080 = 1440 by 1080, while
        // 2000x800 stays unchanged because only one side exceeds 1080.
        if (width > MAX_SIZE_PX && height > MAX_SIZE_PX) {
            if (height < width) {
                width = width / height * MAX_SIZE_PX;
                height = MAX_SIZE_PX;
            } else {
                height = height / width * MAX_SIZE_PX;
                width = MAX_SIZE_PX;
            }
        }

        // The third element is the constant 80 in every non-null result.
        return new double[]{width, height, 80};
    }

    /**
     * A null or empty string gives null without parsing; otherwise the work is delegated to
     * getPathFromUri.
     */
    public static String getPathFromUriString(Context context, String uriString) {
        String path = null;
        if (!TextUtils.isEmpty(uriString)) {
            Uri uri = Uri.parse(uriString);
            if (uri != null) {
                path = getPathFromUri(context, uri);
            }
        }
        return path;
    }

    /**
     * support the scheme: content, file, null or unavailable
     * @return the path, or null if it cannot be resolved.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String absolutePath = null;
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            absolutePath = uri.getPath();
        } else if ("file".equals(scheme)) {
            absolutePath = uri.getPath();
        } else if ("content".equals(scheme)) {
            // Content URIs are resolved through the media DATA column; schemes other than file and
            // content fall through and return null.
            Cursor cursor = context.getContentResolver().query(uri
                    , new String[]{MediaStore.Images.Media.DATA}
                    , null
                    , null
                    , null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // getColumnIndex returns -1 when the provider does not expose the column, and
                    // the result then stays null.
                    if (columnIndex > -1) {
                        absolutePath = cursor.getString(columnIndex);
                    }
                }
                // Closed on every non-null cursor, including an empty one.
                cursor.close();
            }
        }
        return absolutePath;
    }

    /**
     * Returns options whose outWidth and outHeight hold the image size, or null if the file cannot
     * be decoded. The cheap bounds pass runs first. Only when it reports no size is the full
     * bitmap decoded to measure it, and that bitmap is then discarded. inJustDecodeBounds may come
     * back true or false, so callers reset it before decoding.
     */
    private static BitmapFactory.Options readImageOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // bounds not available, decode fully to get the real size
            options.inJustDecodeBounds = false;
            Bitmap preview = BitmapFactory.decodeFile(path, options);
            if (preview == null) {
                options = null;
            } else {
                Logger.debug(TAG, "getImageSize() =>"
                        + "   bitmap: height=" + preview.getHeight() + " width=" + preview.getWidth()
                        + " --- options: height=" + options.outHeight + " width=" + options.outWidth);
                // The measured size overwrites the reported one, so callers see the real
                // dimensions.
                options.outHeight = preview.getHeight();
                options.outWidth = preview.getWidth();
            }
        }
        return options;
    }

    /**
     * Unlike readImageOptions, there is no full-decode fallback: any non-positive bound yields
     * null.
     */
    private static int[] readImageSize(String path) {
        int[] sizeBounds = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            // int[] {width, height}
            sizeBounds = new int[]{options.outWidth, options.outHeight};
        }
        return sizeBounds;
    }

    /**
     * Takes the larger of the rounded width and height ratios so both sides land near the target.
     * Example: 4000x3000 with target 1000x1000 gives widthRatio round(4.0) = 4 and heightRatio
     * round(3.0) = 3, so the result is 4. Sides already within the target keep ratio 1, so for
     * positive targets the result is never below 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int width, int height) {
        final int targetHeight = height;
        final int targetWidth = width;
        final int picHeight = options.outHeight;
        final int picWidth = options.outWidth;
        int inSampleSize = 1;
        int widthRatio = 1;
        int heightRatio = 1;
        if (picWidth > targetWidth) {
            widthRatio = Math.round((float) picWidth / (float) targetWidth);
        }
        if (picHeight > targetHeight) {
            heightRatio = Math.round((float) picHeight / (float) targetHeight);
        }
        if (heightRatio < widthRatio) {
            inSampleSize = widthRatio;
        } else {
            inSampleSize = heightRatio;
        }
        Logger.debug(TAG, "calculateInSampleSize: height=" + picHeight + " width=" + picWidth + " widthRadio=" + widthRatio + " heightRatio=" + heightRatio + " result=" + inSampleSize);
        return inSampleSize;
    }

    /**
     * Doubles the sample size while both halved sides, divided by it, stay at or above the target,
     * so neither decoded side falls below the target. Example: 4000x3000 with target 1000x750
     * halves to 2000x1500; the loop goes 1→2→4 and stops because 1500/4 = 375 < 750, giving 4.
     * Non-positive targets skip every check and return 1.
     */
    private static int calculateBoundedSampleSize(BitmapFactory.Options options, int width, int height) {
        int targetHeight = height;
        int targetWidth = width;
        int picHeight = options.outHeight;
        int picWidth = options.outWidth;
        int bitmapWidth = picWidth;
        int bitmapHeight = picHeight;
        int inSampleSize = 1;
        if (targetHeight > 0 && targetWidth > 0) {
            if (bitmapHeight > targetHeight || bitmapWidth > targetWidth) {
                int halfHeight = bitmapHeight / 2;
                int halfWidth = bitmapWidth / 2;
                //calculate
                while ((halfHeight / inSampleSize) >= targetHeight && (halfWidth / inSampleSize) >= targetWidth) {
                    inSampleSize *= 2;
                }
            }

            //check the max pixel limit
            int pixel = (bitmapHeight / inSampleSize) * (bitmapWidth / inSampleSize) * 4;
            //check if (w/inSampleSize)*(h/inSampleSize)*4 >= MAX_BITMAP_BYTES
            if (pixel >= MAX_BITMAP_BYTES) {
                // Integer division, after which finalSampleSize becomes the smallest power of two
                // that is at least 2 and not below scale. Example: a bitmap 2.5 times the ceiling
                // gives scale 2 and finalSampleSize 2, which doubles inSampleSize.
                int scale = (int) (pixel / MAX_BITMAP_BYTES);
                int finalSampleSize = 2;
                for (; finalSampleSize < scale; finalSampleSize *= 2) {
                }
                inSampleSize *= finalSampleSize;
            }
        }
        return inSampleSize;
    }

    /**
     * The arguments act as the target width and height in pixels, because widthRadio*outWidth
     * comes back to about ratioWidth. An 800x600 bitmap with 400 and 300 becomes 400x300, and
     * aspect ratio is not preserved. Non-positive arguments return the origin object itself.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int ratioWidth, int ratioHeight) {
        if (ratioHeight <= 0 || ratioWidth <= 0) {
            return origin;
        }
        int outWidth = origin.getWidth();
        int outHeight = origin.getHeight();
        float widthRadio = ratioWidth / (float) outWidth;
        float heightRadio = ratioHeight / (float) outHeight;
        Bitmap newBM = Bitmap.createScaledBitmap(origin, (int) (outWidth * widthRadio)
                , (int) (outHeight * heightRadio), true);
        return newBM;
    }

    public static Bitmap rotateBitmap(Bitmap origin, int degree) {
        if (degree != 0 && origin != null) {
            Matrix matrix = new Matrix();
            // Rotates about the centre. createBitmap with the matrix sizes the new bitmap to hold
            // the rotated content, so a 90 or 270 degree turn swaps width and height. A zero
            // degree or a null origin returns the input unchanged.
            matrix.setRotate(degree, origin.getWidth() / 2, origin.getHeight() / 2);
            Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
            return newBM;
        }
        return origin;
    }

    /**
     * Maps the EXIF orientation values for 90, 180 and 270 to those degrees. Every other value
     * gives 0, including mirrored orientations and a missing tag. An unreadable file also gives 0
     * after it is logged.
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            //识别图片方向
            ExifInterface exifInterface = new ExifInterface(path);
            int tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(tag) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                    break;
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, "readPictureDegree error", e);
        }
        return degree;
    }

    /**
     * Decodes with calculateSampleSize and returns null for an empty path or an undecodable file.
     * The result can come out smaller than width by height because the ratio is rounded.
     */
    public static Bitmap decodeRatioBitmap(String path, int width, int height) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.Options opts = readImageOptions(path);
            if (opts != null) {
                opts.inSampleSize = calculateSampleSize(opts, width, height);
                // readImageOptions may leave bounds-only mode on, so it is cleared before the real
                // decode.
                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, opts);
            }
        }
        return bitmap;
    }

    /**
     * Same flow as decodeRatioBitmap, but with power-of-two sampling from
     * calculateBoundedSampleSize. That keeps both sides at or above the target and also applies
     * the byte ceiling.
     */
    public static Bitmap decodeBoundedBitmap(String path, int width, int height) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.Options opts = readImageOptions(path);
            if (opts != null) {
                opts.inSampleSize = calculateBoundedSampleSize(opts, width, height);
                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, opts);
            }
        }
        return bitmap;
    }

    /**
     * Loads the full-resolution bitmap through MediaStore, printing any exception and returning
     * null instead. It is an instance method, unlike the rest of the class.
     */
    private Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Limits the decoded image to about scale*scale pixels by passing -1 as the side limit to
     * computeSampleSize; scale 1000 means 1,000,000 pixels. The bounds pass returns null, so an
     * OutOfMemoryError in the full decode leaves null as the result.
     */
    public static Bitmap decodeScaledFile(File file, float scale) {
        Bitmap decodedBitmap = null;
        try {
            // decode image size
            BitmapFactory.Options o1 = new BitmapFactory.Options();
            o1.inJustDecodeBounds = true;
            decodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), o1);

            // set sampleSize
            o1.inSampleSize = computeSampleSize(o1, -1, (int) (scale * scale));

            // decode bitmap's info
            o1.inJustDecodeBounds = false;
            decodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), o1);
        } catch (OutOfMemoryError outOfMemoryError) {
            Logger.error("Bitmap", "", outOfMemoryError);
        }

        return decodedBitmap;
    }

    /**
     * Calculates and returns an appropriate sample size for the image
     * described by the given options.
     */
    public static int computeSampleSize(BitmapFactory.Options options,
                                        int minSideLength, int maxNumOfPixels) {
        // Small sizes are rounded up to a power of two, for example 3 to 4 and 5 to 8. Sizes above
        // 8 are rounded up to a multiple of 8, for example 13 to 16 and 17 to 24.
        int initialSize = computeRawSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * Computes an initial sample size for the image based on scaling it down
     * to be just larger than a given minimum size and just smaller than an
     * given maximum size (if any).
     */
    private static int computeRawSampleSize(BitmapFactory.Options options,
                                            int minSideLength, int maxNumOfPixels) {
        double width = options.outWidth;
        double height = options.outHeight;

        // lowerBound is the smallest factor that brings width*height within maxNumOfPixels:
        // 4000x3000 with 1,000,000 gives ceil(sqrt(12)) = 4. A value of -1 means no pixel limit.
        int lowerBound = (maxNumOfPixels == -1) ? 1
                : (int) Math.ceil(Math.sqrt(width * height / maxNumOfPixels));

        // upperBound is the largest factor that keeps both sides at least minSideLength, and it
        // defaults to 128 when there is no side limit.
        int upperBound = (minSideLength == -1) ? 128
                : (int) Math.min(Math.floor(width / minSideLength),
                Math.floor(height / minSideLength));

        // When the two limits conflict, the pixel limit wins.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        // If neither limit is given, do not downsample.
        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Produces a hex digest of the string's bytes in the platform default charset. If MD5 is
     * unavailable, it falls back to the decimal String.hashCode, which has a different format.
     * Null input throws.
     */
    public static String md5Hash(String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toHash.getBytes());
            byte[] bytes = digest.digest();
            hash = bytesToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            hash = String.valueOf(toHash.hashCode());
        }
        return hash;
    }

    /**
     * Writes two lowercase hex digits per byte. The 0xFF mask drops sign extension, so -1 becomes
     * "ff", and single digits get a leading zero, so 0x0a becomes "0a".
     */
    private static String bytesToHex(byte[] l) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < l.length; i++) {
            String str = Integer.toHexString(0xFF & l[i]);
            if (str.length() == 1) {
                result.append('0');
            }
            result.append(str);
        }
        return result.toString();
    }
}
