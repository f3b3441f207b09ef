package com.obdetro.react.modules.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

/**
 * This object renders a QR Code as a BitMatrix, optionally enlarging the output
 * so that it is an exact multiple of the code size.
 */
public class QrCodeMatrixWriter implements Writer {

    /**
     * The QR quiet zone in modules, used when the hints give no MARGIN.
     */
    private static final int DEFAULT_MARGIN = 4;
    private boolean fitToSize = false;

    public QrCodeMatrixWriter(boolean exactSize) {
        this.fitToSize = exactSize;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {

        // A null contents value throws NullPointerException here rather than
        // IllegalArgumentException.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // A size of zero is allowed; the output then grows to the code's minimum size.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = DEFAULT_MARGIN;
        if (hints != null) {
            ErrorCorrectionLevel requestedECLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
            if (requestedECLevel != null) {
                errorCorrectionLevel = requestedECLevel;
            }
            Integer quietZoneInt = (Integer) hints.get(EncodeHintType.MARGIN);
            if (quietZoneInt != null) {
                quietZone = quietZoneInt;
            }
        }

        QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
        return renderMatrix(code, width, height, quietZone);
    }

    // The input matrix uses 1 for dark modules; each one becomes a scale x scale block in the output.
    private BitMatrix renderMatrix(QRCode code, int width, int height, int quietZone) {
        ByteMatrix input = code.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        int qrWidth = inputWidth + (quietZone * 2);
        int qrHeight = inputHeight + (quietZone * 2);
        int matrixWidth = Math.max(width, qrWidth);
        int matrixHeight = Math.max(height, qrHeight);

        // With fitToSize, the width is rounded up to the next whole multiple of the code size so
        // the modules fill it exactly. For example, with qrWidth 25 and width 200 the width
        // becomes 225 and the scale 9. Height is rounded the same way, computed from its own
        // value.
        if (fitToSize && width >= qrWidth && width % qrWidth != 0) {
            matrixWidth = (matrixWidth / qrWidth + 1) * qrWidth;
            matrixHeight = (matrixHeight / qrHeight + 1) * qrHeight;
        }

        int scaleCol = matrixWidth / qrWidth;
        int scaleRow = matrixHeight / qrHeight;
        // Integer scale so every module is a whole number of pixels. The leftover space becomes
        // padding.
        int scale = Math.min(scaleCol, scaleRow);

        // Padding includes both the quiet zone and the extra white pixels to accommodate the requested
        // dimensions. For example, if input is 25x25 the QR will be 33x33 including the quiet zone.
        // If the requested size is 200x160, the multiple will be 4, for a QR of 132x132. These will
        // handle all the padding from 100x100 (the actual QR) up to 200x160.
        int leftPadding = (matrixWidth - (inputWidth * scale)) / 2;
        int topPadding = (matrixHeight - (inputHeight * scale)) / 2;

        BitMatrix output = new BitMatrix(matrixWidth, matrixHeight);

        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += scale) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += scale) {
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, scale, scale);
                }
            }
        }
        return output;
    }
}
