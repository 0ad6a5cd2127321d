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

    static File saveJpeg(Bitmap picture, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        return file;
    }
}
