/*
 * Test helper: pictures made in the test. A portrait form page is drawn with a Canvas, one
 * labelled field a line, dark ink on white paper, and saved as a JPEG.
 */
package com.tordavia.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;

final class TestPictures {
    static final String CLAIM = "12345-67-12345678";
    static final String[] CLAIM_FORM = {
            "Vehicle Repair Claim",
            "Customer: Maria Jensen",
            "Date of Loss: 03/14/2026",
            "Claim Number: " + CLAIM,
            "Vehicle: 2019 Sedan, Blue",
    };
    static final String[] PLAIN_FORM = {
            "Workshop Visit Notes",
            "Customer: Maria Jensen",
            "Service: Oil change",
            "Next visit: in spring",
    };

    private TestPictures() {
    }

    static Bitmap formPage(String... lines) {
        return formPage(900, 1200, lines);
    }

    /** A camera's still must hold at least 1.5 million pixels: 1200 x 1600 does. */
    static Bitmap formPage(int width, int height, String... lines) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(0xFF111111);
        ink.setTextSize(width / 23.7f);
        ink.setTypeface(Typeface.SANS_SERIF);
        float scale = width / 900f;
        float y = 160f * scale;
        for (String line : lines) {
            canvas.drawText(line, 70f * scale, y, ink);
            y += 110f * scale;
        }
        return page;
    }

    /** A QR code of text, 8 pixels a module, with a white margin, saved as a PNG. */
    static File qrCode(String text, File file) throws Exception {
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 0, 0);
        int size = (matrix.getWidth() + 8) * 8;
        Bitmap code = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        code.eraseColor(Color.WHITE);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (!matrix.get(x, y)) continue;
                for (int dy = 0; dy < 8; dy++) {
                    for (int dx = 0; dx < 8; dx++) code.setPixel((x + 4) * 8 + dx, (y + 4) * 8 + dy, Color.BLACK);
                }
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static File saveJpeg(Bitmap picture, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        return file;
    }
}
