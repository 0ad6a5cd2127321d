package com.tordavia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
        Bitmap upsideDown = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), halfTurn, true);

        String uprightText = joined(engine.recognizeSync(upright));
        OCRRunResult asIs = engine.recognizeSync(upsideDown);
        List<OCRBox> boxes = new ArrayList<>();
        for (OCRResult line : asIs.getResults()) boxes.add(line.getBox());
        String probeText = joined(engine.recognizeInvertedBoxesSync(upsideDown, boxes));

        assertTrue(uprightText, uprightText.contains(TestPictures.CLAIM));
        assertTrue(probeText, probeText.contains(TestPictures.CLAIM));
        assertTrue(joined(asIs), !joined(asIs).contains(TestPictures.CLAIM));
    }

    private static String joined(OCRRunResult run) {
        StringBuilder text = new StringBuilder();
        for (OCRResult line : run.getResults()) text.append(line.getText()).append('\n');
        return text.toString();
    }
}
