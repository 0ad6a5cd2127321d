/*
 * Checks ClaimNumberImageNamer and its shared PaddleOCR recognizer on rendered form pages. A page
 * showing a claim number yields a file name built from it, while a page without one keeps the
 * fallback name and an empty claim number. Reading a half-turned page with
 * recognizeInvertedBoxesSync over the turned line boxes must give exactly the text of the upright
 * pass.
 */
package com.tordavia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;

import com.brirerex.ocr.PaddleOCR;
import com.brirerex.ocr.model.OCRBox;
import com.brirerex.ocr.model.OCRResult;
import com.brirerex.ocr.model.OCRRunResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OcrNamingTest {
    private final Context context = AppStart.context();

    @Test
    public void aFormIsNamedByItsClaimNumberAndAPageWithoutOneKeepsTheFallback() throws Exception {
        File form = TestPictures.saveJpeg(TestPictures.formPage(TestPictures.CLAIM_FORM),
                new File(context.getCacheDir(), "captures/form.jpg"));
        // The same file is passed both as a Uri and as a path, along with the name to use if no
        // claim number is found.
        ClaimNumberImageNamer.Result named = ClaimNumberImageNamer.buildFileName(
                context, Uri.fromFile(form), form.getAbsolutePath(), "fallback.jpg");
        assertEquals(TestPictures.CLAIM + ".jpg", named.fileName);
        assertEquals(TestPictures.CLAIM, named.claimNumber);

        File plain = TestPictures.saveJpeg(TestPictures.formPage(TestPictures.PLAIN_FORM),
                new File(context.getCacheDir(), "captures/plain.jpg"));
        ClaimNumberImageNamer.Result unnamed = ClaimNumberImageNamer.buildFileName(
                context, Uri.fromFile(plain), plain.getAbsolutePath(), "fallback.jpg");
        assertEquals("fallback.jpg", unnamed.fileName);
        assertEquals("", unnamed.claimNumber);
    }

    @Test
    public void theInvertedProbeReadsAnUpsideDownPageAsTheUprightPassReadsItUpright() {
        PaddleOCR engine = ClaimNumberImageNamer.getSharedRecognizer(context);
        Bitmap upright = TestPictures.formPage(TestPictures.CLAIM_FORM);
        Matrix halfTurn = new Matrix();
        halfTurn.postRotate(180f);
        // The half turn keeps the width and height, so a point (x, y) maps to (width − x, height −
        // y).
        Bitmap upsideDown = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), halfTurn, true);

        OCRRunResult uprightRun = engine.recognizeSync(upright);
        // The same lines on the turned page: each corner moves to the opposite one, so the
        // top-left of a box there is the turned bottom-right of the upright box.
        List<OCRBox> turnedBoxes = new ArrayList<>();
        for (OCRResult line : uprightRun.getResults()) {
            List<PointF> p = line.getBox().getPoints();
            List<PointF> turned = new ArrayList<>();
            // On a 1000 by 1400 page, a corner at (100, 50) would land at (900, 1350); order 2, 3,
            // 0, 1 keeps each turned box starting at its new top-left.
            for (int corner : new int[]{2, 3, 0, 1}) {
                turned.add(new PointF(upright.getWidth() - p.get(corner).x, upright.getHeight() - p.get(corner).y));
            }
            turnedBoxes.add(new OCRBox(turned));
        }
        // The probe gets the same lines in turned coordinates, so only the reading of the image
        // differs between the two passes.
        String probeText = joined(engine.recognizeInvertedBoxesSync(upsideDown, turnedBoxes));

        // This first proves the upright read found the claim line, so the equality below cannot
        // pass on two empty reads.
        assertTrue(joined(uprightRun), joined(uprightRun).contains("Claim Number: " + TestPictures.CLAIM));
        assertEquals(joined(uprightRun), probeText);
    }

    /**
     * One line per result, each ending in a newline, in the order the run returns them.
     */
    private static String joined(OCRRunResult run) {
        StringBuilder text = new StringBuilder();
        for (OCRResult line : run.getResults()) text.append(line.getText()).append('\n');
        return text.toString();
    }
}
