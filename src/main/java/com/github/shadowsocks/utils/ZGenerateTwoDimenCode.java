/*
 * Renders text as a QR code with ZXing, paints the module matrix into a bitmap, and writes it out
 * as JPEG.
 */
package com.github.shadowsocks.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

public class ZGenerateTwoDimenCode {
    /** Writes a width x height QR code of content (logo centred, if given) to file as JPEG; false on failure. */
    public static boolean generate(String content, int width, int height, Bitmap logo, File file) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A centred logo hides modules, so level H, the highest error correction, is used with
            // a logo, and M without.
            hints.put(EncodeHintType.ERROR_CORRECTION, logo == null ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.H);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Row-major pixels: index y * width + x, with black for set modules and white for the
            // rest.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                // The logo is scaled to a square one fifth of the shorter side. For 500 x 400 the
                // size is 80 and the square spans x 210 to 290 and y 160 to 240.
                int size = Math.min(width, height) / 5;
                int left = (width - size) / 2;
                int top = (height - size) / 2;
                new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + size, top + size), null);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                // The result is whatever compress reports; the file holds JPEG data whatever its
                // name.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (Exception e) {
            // Encoding errors, a bitmap failure or a file that cannot be opened all give false.
            return false;
        }
    }
}
