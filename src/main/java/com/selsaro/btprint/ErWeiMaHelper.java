/*
 * Encodes text as a QR code and converts ZXing's bit matrix into a black-on-white bitmap that
 * LingDianPrint.sendMessage can print.
 */
package com.selsaro.btprint;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/**
 * 二维码生成
 */
public class ErWeiMaHelper {
    private static final int SIZE = 240; // 点，适合 58mm 小票

    /**
     * 文本的二维码；内容无法编码时返回 null
     */
    public static Bitmap createImage(String text) {
        try {
            // The UTF-8 hint makes non-ASCII text encode as UTF-8 bytes.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int width = matrix.getWidth(), height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major: pixel (x, y) goes to index y * width + x, the layout createBitmap
                    // reads.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            // Content ZXing rejects, such as empty text, gives null; sendMessage then reports a
            // failed print.
            return null;
        }
    }
}
