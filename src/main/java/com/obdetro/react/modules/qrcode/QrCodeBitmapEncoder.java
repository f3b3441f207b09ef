/*
 * Turns text into a QR code bitmap. QrCodeMatrixWriter builds the module matrix from the shared
 * HINTS, each cell becomes a foreground or background pixel, a matrix wider than the requested
 * width is shrunk to that width, and overlayLogo may centre a logo at one fifth of the code width.
 * Any exception along the way makes encodeFull return null.
 */
package com.obdetro.react.modules.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeBitmapEncoder {
    /**
     * This map is public and mutable, so a change affects every later encode; margin 0 replaces
     * the writer's default quiet zone of 4 modules.
     */
    public static final Map<EncodeHintType, Object> HINTS = new EnumMap<>(EncodeHintType.class);

    static {
        // 设置编码字符集
        HINTS.put(EncodeHintType.CHARACTER_SET, "utf-8");

        // 设置二维码的容错性
        HINTS.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        // 设置二维码边距
        HINTS.put(EncodeHintType.MARGIN, 0);
    }

    private QrCodeBitmapEncoder() {
    }

    /**
     * These presets use a white background and no forced resize, and add a logo only through
     * encodeWithLogo.
     */
    public static Bitmap encode(String content, int widthPix) {
        return encodeFull(content, widthPix, Color.BLACK, Color.WHITE, false, null);
    }

    public static Bitmap encodeWithColor(String content, int widthPix, int foreGroundColor) {
        return encodeFull(content, widthPix, foreGroundColor, Color.WHITE, false, null);
    }

    public static Bitmap encodeWithLogo(String content, int widthPix, int foreGroundColor, Bitmap logoBitmap) {
        return encodeFull(content, widthPix, foreGroundColor, Color.WHITE, false, logoBitmap);
    }

    public static Bitmap encodeFull(String content, int widthPix, int foreGroundColor, int backGroundColor, boolean forceResize, Bitmap logoBitmap) {
        Bitmap qrBitmap = null;
        try {
            // 创建二维码对象
            QrCodeMatrixWriter writer = new QrCodeMatrixWriter(forceResize);
            // 生成二维码矩阵对象
            BitMatrix martix = writer.encode(content, BarcodeFormat.QR_CODE, widthPix, widthPix, HINTS);
            // 新建数组，大小是图片高度*宽度
            int matrixWidth = martix.getWidth();
            // The row-major buffer is indexed y * width + x; one side length is enough because the
            // request is square and so is the matrix.
            int[] pixels = new int[matrixWidth * matrixWidth];
            // 循环，将二维码像素信息保存到新建的数组里
            for (int y = 0; y < matrixWidth; y++) {
                for (int x = 0; x < matrixWidth; x++) {
                    if (martix.get(x, y)) {
                        pixels[y * matrixWidth + x] = foreGroundColor; //设置二维码颜色
                    } else {
                        pixels[y * matrixWidth + x] = backGroundColor; //设置图片颜色
                    }
                }
            }

            // 新建一个bitmap，使用生成的二维码矩阵高度和宽度，设置颜色等信息
            Bitmap alphaBitmap = Bitmap.createBitmap(martix.getWidth(), martix.getHeight(), Bitmap.Config.ARGB_8888);

            // 将二维码像素数据，赋值给新建的Bitmap
            alphaBitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixWidth);

            // 缩放处理
            if (matrixWidth > widthPix) {
                // The writer returns a matrix at least as wide as the code plus margin, and
                // forceResize can round it up further: a 110-pixel request for a 25-module code
                // gives 125 pixels (5 per module), which this scales by 0.88 back to 110.
                Matrix matrix = new Matrix();
                float scale = widthPix * 1f / matrixWidth;
                matrix.postScale(scale, scale);
                Bitmap resizeBitmap = Bitmap.createBitmap(alphaBitmap, 0, 0, alphaBitmap.getWidth(), alphaBitmap.getHeight(), matrix, true);
                alphaBitmap.recycle();
                alphaBitmap = resizeBitmap;
            }
            qrBitmap = overlayLogo(alphaBitmap, logoBitmap);
        } catch (Exception e) {
        }
        return qrBitmap;
    }

    private static Bitmap overlayLogo(Bitmap qrBitmap, Bitmap logoBitmap) {
        if (qrBitmap == null || logoBitmap == null) return qrBitmap;
        // qrBitmap and logoBitmap are both non-null here
        int codeBmWidth = qrBitmap.getWidth();
        int codeBmHeight = qrBitmap.getHeight();
        int imgWidth = logoBitmap.getWidth();
        int imgHeight = logoBitmap.getHeight();
        // Scales the logo to one fifth of the code width around the centre: with a 500-pixel code
        // and a 200-pixel logo the ratio is 0.5, so the logo drawn at 150..350 ends up spanning
        // 200..300, which is 100 pixels.
        float sizeRatio = codeBmWidth * 1f / 5f / imgWidth;
        Bitmap newBitmap = Bitmap.createBitmap(codeBmWidth, codeBmHeight, Bitmap.Config.ARGB_8888); // a blank bitmap
        try {
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(qrBitmap, 0, 0, null);
            canvas.scale(sizeRatio, sizeRatio, codeBmWidth / 2, codeBmHeight / 2);
            canvas.drawBitmap(logoBitmap, (codeBmWidth - imgWidth) / 2, (codeBmHeight - imgHeight) / 2, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            newBitmap = null;
        }
        return newBitmap;
    }
}
