/*
 * Chooses a renderer by case-insensitive type name: QR codes go through QrCodeBitmapEncoder and
 * anything else through BarcodeEncoder.
 */
package com.obdetro.react.modules.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BarcodeImageFactory {
    private static final String BAR_TYPE = "BarCode";
    private static final String QR_TYPE = "QRCode";

    public static Bitmap createBitmap(String type, String code, int width, int height, boolean exactSize) {
        if (BAR_TYPE.equalsIgnoreCase(type)) {
            return BarcodeEncoder.createBitmap(code, width, height);
        }
        if (QR_TYPE.equalsIgnoreCase(type)) {
            // Height is ignored here, and the QR image is a black-on-white square whose side is
            // width.
            return QrCodeBitmapEncoder.encodeFull(code, width, Color.BLACK, Color.WHITE, exactSize, null);
        }
        // Unrecognised or null types fall back to a bar code.
        return BarcodeEncoder.createBitmap(code, width, height);
    }
}
