/*
 * Renders a string as a CODE_128 barcode in an Android bitmap through ZXing. The two shorter
 * createBitmap overloads fill in defaults and pass them on to the five-argument form. That form
 * encodes into a BitMatrix of the requested size, turns each cell into a color and copies the
 * pixel array into an ARGB_8888 bitmap. Any exception during encoding gives null, so callers must
 * handle a null result.
 */
package com.obdetro.react.modules.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper for producing CODE_128 barcode bitmaps with the ZXing library.
 */
public class BarcodeEncoder {
	/**
	 * Filled once by the static block when the class loads; the map is public and mutable.
	 */
	public static final Map<EncodeHintType, Object> HINTS = new EnumMap<>(EncodeHintType.class);
	static {
		HINTS.put(EncodeHintType.CHARACTER_SET, "utf-8");
		HINTS.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		HINTS.put(EncodeHintType.MARGIN, 0);
	}

	/**
	 * No instances; all use goes through the static methods.
	 */
	private BarcodeEncoder() {
	}

	public static Bitmap createBitmap(String src , int width, int height) {
		// 0xFF000000 is opaque black in ARGB order, with an alpha of FF.
		return BarcodeEncoder.createBitmap(src, width, height, 0xFF000000);
	}

	public static Bitmap createBitmap(String src , int width, int height, int color) {
		// 0xFFFFFFFF is opaque white and serves as the default background.
		return BarcodeEncoder.createBitmap(src, width, height, color, 0xFFFFFFFF);
	}

	// Bars are painted with the given color; all other pixels get the background color
	public static Bitmap createBitmap(String src , int width, int height, int color, int back) {
		Bitmap bitmap = null;
		try {
			BarcodeFormat format = BarcodeFormat.CODE_128;

			// A margin of 0 asks ZXing for no quiet zone, so the bars reach the left and right
			// edges of the bitmap.
			Map<EncodeHintType, Object> hintMap = new HashMap<>();
			hintMap.put(EncodeHintType.MARGIN, 0);

			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix matrix = writer.encode(src, format, width, height, hintMap);

			// Every pixel is written: bar pixels get the bar color, the rest the background.
			int[] pixels = new int[width*height];
			for (int y=0; y<height; y++) {
				// Pixels are stored row by row, so pixel (x, y) sits at y*width + x; with width
				// 300, pixel (5, 2) is at index 605.
				int offset = y*width;
				for (int x=0; x<width; x++) {
					if (matrix.get(x, y)) {
						pixels[offset + x] = color;
					} else {
						pixels[offset + x] = back;
					}
				}
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (Exception e) {
		}
		// Reached only when encoding or bitmap creation threw, for example when ZXing rejects
		// empty content.
		return null;
	}
}
