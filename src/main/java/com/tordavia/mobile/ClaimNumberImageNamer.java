/*
 * Reads a claim number from an image with OCR and returns it as a JPEG file name, or the caller's
 * fallback name when no value is confirmed. buildFileName waits up to 15 seconds on a single
 * worker thread. That thread decodes and downsamples the image, reads it upright, then tries other
 * rotations, contrast-enhanced copies and fixed crops within a 10-second pass budget. Each pass
 * becomes text plus 'Claim Number X' hint lines built from box geometry, and regexes harvest
 * candidates that a gate and a scorer filter before passes vote. One lazily built recognizer is
 * shared, and every call on it is serialized on its creation lock.
 */
package com.tordavia.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.brirerex.ocr.PaddleOCR;
import com.brirerex.ocr.model.OCRBox;
import com.brirerex.ocr.model.OCRResult;
import com.brirerex.ocr.model.OCRRunResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClaimNumberImageNamer {
    private static final String TAG = "ClaimNamer";

    /**
     * Minimum candidate score, from scoreCandidate with its bonus included, for a single value to
     * be accepted on its own. It is also the bar that a lone vote's summed score must reach in
     * selectVerifiedOcrVote.
     */
    private static final float MIN_ACCEPTED_SCORE = 2.75f;
    /**
     * Upper bound on how long the caller waits on the worker future; it also caps the internal
     * pass budget below.
     */
    private static final long OCR_TIMEOUT_SECONDS = 15;
    /**
     * Internal deadline for starting more OCR passes. extractClaimNumber uses min(10 s, 15 s) = 10
     * s, which leaves slack before the outer 15 s wait gives up.
     */
    private static final long OCR_FALLBACK_BUDGET_MS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Claim-line confidence that a single rotated full-frame pass needs before its strong
     * candidate is returned without consensus.
     */
    private static final float ROTATED_SINGLE_PASS_MIN_CONFIDENCE = 0.74f;
    /**
     * Claim-line confidence the first upright pass needs for an early exit; canEarlyExitPass1 also
     * lets through a value of 0 or less.
     */
    private static final float PASS1_MIN_CONFIDENCE = 0.68f;
    /**
     * Longest file stem sanitizeClaimNumber produces; longer values are cut and their trailing
     * separators dropped.
     */
    private static final int MAX_CLAIM_FILE_STEM_LENGTH = 80;
    /**
     * isPlausibleClaimNumber rejects candidate values longer than this after sanitizing.
     */
    private static final int MAX_CLAIM_NUMBER_LENGTH = 40;

    /**
     * Case-insensitive alternatives for the claim word, including spellings such as clalm and
     * cla1m next to the abbreviation clm; every label pattern shares it.
     */
    private static final String CLAIM_WORD_REGEX = "(?:claim|clm|clalm|clain|cla1m|clalrn)";
    /**
     * Optional word after the claim word (number, no, id, # and variants) that the label patterns
     * allow before the value.
     */
    private static final String CLAIM_NUMBER_WORD_REGEX = "(?:number|nurnber|num|no|n0|id|#)";
    /**
     * The one separator character allowed between groups of a dashed claim shape: hyphen,
     * underscore, slash, space, dot or colon.
     */
    private static final String CLAIM_SEPARATOR_REGEX = "[-_/ .:]";
    /**
     * Characters accepted in place of a digit inside claim shapes; normalizeOcrDigits later maps
     * each letter to a digit, for example O to 0 and S to 5.
     */
    private static final String OCR_DIGIT_REGEX = "[0-9OQDI|LSBZ]";
    /**
     * Words that mark the start of another form field. They cut a value short in
     * trimAtNextFieldLabel and make a candidate implausible in containsFieldWord. They also stop
     * the line under a bare claim label from being used as its value.
     */
    private static final String FIELD_LABEL_WORDS =
            "adjuster|address|amount|body|category|claimant|code|color|customer|date|dealer|deductible|defect|description"
            + "|email|engine|estimate|frame|hsn|insured|invoice|kilometer|kilometre|kms|license|loss|make|malf"
            + "|malfunction|mileage|mobile|model|name|number|odometer|part|parts|ph|phone|plate|policy|repair"
            + "|ro|sale|state|status|symptom|symptoms|tag|tags|tel|telephone|total|vehicle|vin|year";

    /**
     * Decoded images are sampled down by powers of two until the longer side is at most this many
     * pixels.
     */
    private static final int OCR_BITMAP_MAX_DIMENSION = 1280;
    /**
     * Region crops smaller than this on their longer side are upscaled toward it, by at most
     * 2.75x.
     */
    private static final int OCR_CROP_TARGET_MAX_DIMENSION = 960;
    /**
     * Cap on distinct candidates per text. Every add helper stops once the map reaches it, so
     * later lines are then no longer scanned.
     */
    private static final int MAX_CANDIDATES = 24;

// ── SHARED SINGLETON OCR RUNNER ──────────────────────────────────────
    private static volatile PaddleOCR sSharedRecognizer;
    /**
     * Guards lazy creation of the recognizer and is also held around every recognize call, so OCR
     * work never overlaps creation or another pass.
     */
    private static final Object sRecognizerLock = new Object();

    /**
     * Double-checked lazy creation: the volatile field lets later callers skip the lock, and the
     * second null check inside stops two racing threads from both building a recognizer. Creation
     * blocks the calling thread and uses the application context. An exception from createSync
     * propagates and leaves the field null, so the next call tries again.
     */
    public static PaddleOCR getSharedRecognizer(Context context) {
        if (sSharedRecognizer == null) {
            synchronized (sRecognizerLock) {
                if (sSharedRecognizer == null) {
                    sSharedRecognizer = PaddleOCR.createSync(context.getApplicationContext());
                }
            }
        }
        return sSharedRecognizer;
    }

    /**
     * Single worker thread that runs both warm-up and every extraction, so jobs run one after
     * another in submit order and a caller's timed wait includes any job queued ahead of it. The
     * daemon flag keeps this thread from holding the JVM open.
     */
    private static final ExecutorService sOcrExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tordavia-ocr-worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Queues recognizer creation on the OCR worker so the first real extraction does not pay for
     * it. Failures are only logged, and the later getSharedRecognizer call retries. Returns at
     * once; a null context does nothing.
     */
    public static void warmUp(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        sOcrExecutor.execute(() -> {
            try {
                getSharedRecognizer(appContext);
                logD(TAG, "PaddleOCR warmed up successfully in background.");
            } catch (Throwable t) {
                logE(TAG, "PaddleOCR background warmup failed: " + t.getMessage());
            }
        });
    }
    /**
     * Fractional crop rectangles that runEnhancedAndFocalCrops tries in order, each given as left,
     * top, right and bottom of the image width and height. The first keeps 2%–98% across and
     * 14%–86% down; all three trim the top and bottom bands.
     */
    private static final float[][] CLAIM_REGION_CROPS = {
            {0.02f, 0.14f, 0.98f, 0.86f},
            {0.12f, 0.28f, 0.99f, 0.80f},
            {0.00f, 0.22f, 1.00f, 0.72f}
    };

    /**
     * Claim word, optional number word and optional punctuation, then a captured value that starts
     * with a letter or digit and runs 3–81 characters of letters, digits, spaces and . _ - /. It
     * is matched against upper-cased text, and the capture can spill into following fields, which
     * addCandidate trims later.
     */
    private static final Pattern CLAIM_WITH_LABEL_PATTERN = Pattern.compile(
            "(?i)\\b" + CLAIM_WORD_REGEX + "\\s*" + CLAIM_NUMBER_WORD_REGEX
                    + "?\\.?\\s*[:#\\-]?\\s*([A-Z0-9][A-Z0-9 ._\\-/]{2,80})"
    );
    /**
     * Narrower variant that needs one of : # - right after the claim word, as in CLAIM:
     * 12345-01-12345678 or CLM-ABC123.
     */
    private static final Pattern CLAIM_WITH_SEPARATOR_PATTERN = Pattern.compile(
            "(?i)\\b" + CLAIM_WORD_REGEX + "\\s*[:#\\-]\\s*([A-Z0-9][A-Z0-9 ._\\-/]{2,80})"
    );
    /**
     * Matches only the label itself; it is used to strip the label from a line and to find where
     * the value text begins.
     */
    private static final Pattern CLAIM_LABEL_PATTERN = Pattern.compile(
            "(?i)\\b" + CLAIM_WORD_REGEX + "\\s*" + CLAIM_NUMBER_WORD_REGEX + "?\\.?\\s*[:#\\-]?"
    );
    /**
     * Loose identifier of 6–32 characters from letters, digits and . _ - /, starting with a letter
     * or digit, with a digit required by the lookahead. It is used only where a claim label was
     * already seen, or to test whether a line looks like a value.
     */
    private static final Pattern FALLBACK_IDENTIFIER_PATTERN = Pattern.compile(
            "\\b(?=[A-Z0-9._\\-/]*\\d)[A-Z0-9][A-Z0-9._\\-/]{5,31}\\b",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Label anchored at the start of a value; sanitizeClaimNumber removes it so a captured value
     * does not keep a leading CLAIM NO:.
     */
    private static final Pattern LABEL_PREFIX_PATTERN = Pattern.compile(
            "(?i)^\\s*" + CLAIM_WORD_REGEX + "\\s*" + CLAIM_NUMBER_WORD_REGEX + "?\\.?\\s*[:#\\-]?\\s*"
    );
    /**
     * A field word after a space or separator that runs to the end of the string, optionally with
     * its own sign and value; replacing it with nothing drops a trailing field.
     */
    private static final Pattern TRAILING_FIELD_PATTERN = Pattern.compile(
            "(?i)(?:\\s|[_\\-/|,;])\\b(?:" + FIELD_LABEL_WORDS + ")\\b\\s*(?:[:#\\-].*)?$"
    );
    /**
     * A field word after a space or separator, followed by a label sign, whitespace or the end;
     * its start marks where the claim value stops.
     */
    private static final Pattern INLINE_FIELD_BOUNDARY_PATTERN = Pattern.compile(
            "(?i)(?:\\s|[_\\-/|,;])\\b(?:" + FIELD_LABEL_WORDS + ")\\b\\s*(?:[:#\\-]|$|\\s)"
    );
    /**
     * Day-month-year or year-month-day shapes; values containing one are rejected, and the
     * features flag them.
     */
    private static final Pattern DATE_LIKE_PATTERN = Pattern.compile(
            "\\b(?:\\d{1,2}[-_/]\\d{1,2}[-_/]\\d{2,4}|\\d{4}[-_/]\\d{1,2}[-_/]\\d{1,2})\\b"
    );
    /**
     * Field words plus claim itself; any match in a candidate or in its raw text makes it
     * implausible.
     */
    private static final Pattern FIELD_WORD_PATTERN = Pattern.compile(
            "(?i)\\b(?:" + FIELD_LABEL_WORDS + "|claim)\\b"
    );
    /**
     * Field words without claim, so a line holding only a claim label still counts as clean.
     */
    private static final Pattern NON_CLAIM_FIELD_WORD_PATTERN = Pattern.compile(
            "(?i)\\b(?:" + FIELD_LABEL_WORDS + ")\\b"
    );
    /**
     * A run of 17 characters from digits and letters without I, O and Q; the lookaheads need a
     * digit and one of those letters later in the text. Such values are rejected and flagged.
     */
    private static final Pattern VIN_LIKE_PATTERN = Pattern.compile(
            "(?i)\\b(?=.*\\d)(?=.*[A-HJ-NPR-Z])[A-HJ-NPR-Z0-9]{17}\\b"
    );
    /**
     * Dashed claim shape: 4–6, then 1–3, then 6–10 digit-like characters, split by single
     * separators with optional spaces and not touching another letter or digit. For example I2345
     * - O1 - 1234S678 yields groups that normalize to 12345-01-12345678.
     */
    private static final Pattern CLAIM_NUMBER_SHAPE_PATTERN = Pattern.compile(
            "(?i)(?<![A-Z0-9])(" + OCR_DIGIT_REGEX + "{4,6})\\s*" + CLAIM_SEPARATOR_REGEX
                    + "\\s*(" + OCR_DIGIT_REGEX + "{1,3})\\s*" + CLAIM_SEPARATOR_REGEX
                    + "\\s*(" + OCR_DIGIT_REGEX + "{6,10})(?![A-Z0-9])"
    );
    /**
     * Shape with only the first separator, where the second and third groups run together as two
     * characters then 6–10. For example 12345-0112345678 gives 12345-01-12345678.
     */
    private static final Pattern CLAIM_NUMBER_ONE_SEPARATOR_PATTERN = Pattern.compile(
            "(?i)(?<![A-Z0-9])(" + OCR_DIGIT_REGEX + "{4,6})\\s*" + CLAIM_SEPARATOR_REGEX
                    + "\\s*(" + OCR_DIGIT_REGEX + "{2})(" + OCR_DIGIT_REGEX + "{6,10})(?![A-Z0-9])"
    );
    /**
     * Shape with no separators: 12–18 digit-like characters split greedily as 4–6, 2 and 6–10. On
     * the 15 characters 123450112345678 the first group takes six, giving 123450-11-2345678.
     */
    private static final Pattern COMPACT_CLAIM_NUMBER_PATTERN = Pattern.compile(
            "(?i)(?<![A-Z0-9])(" + OCR_DIGIT_REGEX + "{4,6})(" + OCR_DIGIT_REGEX + "{2})(" + OCR_DIGIT_REGEX + "{6,10})(?![A-Z0-9])"
    );
    /**
     * Fixed 5-2-8 split of exactly 15 digit-like characters. findFirstStrongClaimShape tries it
     * before the greedy compact pattern, so 123450112345678 reads as 12345-01-12345678 there.
     */
    private static final Pattern HERO_COMPACT_CLAIM_NUMBER_PATTERN = Pattern.compile(
            "(?i)(?<![A-Z0-9])(" + OCR_DIGIT_REGEX + "{5})(" + OCR_DIGIT_REGEX + "{2})(" + OCR_DIGIT_REGEX + "{8})(?![A-Z0-9])"
    );
    /**
     * The dashed form that normalizeClaimShape produces; a sanitized value matching it is a strong
     * claim shape.
     */
    private static final Pattern NORMALIZED_CLAIM_NUMBER_PATTERN = Pattern.compile(
            "^\\d{4,6}-\\d{1,3}-\\d{6,10}$"
    );
    /**
     * 11–19 plain digits; it feeds only the last feature value.
     */
    private static final Pattern COMPACT_NORMALIZED_CLAIM_NUMBER_PATTERN = Pattern.compile(
            "^\\d{11,19}$"
    );
    /**
     * Values that begin with CLM, CLAIM, CNO or CN and have at least three more characters. They
     * count as plausible even without a label and skip the number-token check.
     */
    private static final Pattern CLAIM_ALPHA_PREFIX_PATTERN = Pattern.compile(
            "(?i)^(?:CLM|CLAIM|CNO|CN)[A-Z0-9._\\-]{3,}$"
    );

    private ClaimNumberImageNamer() {}

    /**
     * Returns claimNumber.jpg when a value is confirmed, otherwise the fallback name with an empty
     * claim number. The call blocks up to 15 seconds while the worker thread reads the image.
     */
    static Result buildFileName(Context context, Uri imageUri, String imagePath, String fallbackFileName) {
        String claimNumber = extractClaimNumberWithTimeout(context, imageUri, imagePath);
        if (claimNumber.isEmpty()) {
            return new Result(fallbackFileName, "");
        }
        return new Result(claimNumber + ".jpg", claimNumber);
    }

    /**
     * Runs extraction on the worker and waits at most 15 seconds. Timeout, interruption and any
     * other failure all end as an empty string. cancel(true) interrupts the worker, and
     * isBudgetExceeded sees that flag so no further pass starts.
     */
    private static String extractClaimNumberWithTimeout(Context context, Uri imageUri, String imagePath) {
        if (context == null) return "";
        Context appContext = context.getApplicationContext();
        Future<String> future = null;
        try {
            future = sOcrExecutor.submit(() -> extractClaimNumber(appContext, imageUri, imagePath));
            // get blocks the calling thread; TimeoutException, InterruptedException and
            // ExecutionException all land in the catch below.
            String result = future.get(OCR_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return result == null ? "" : result;
        } catch (Throwable t) {
            // future is non-null only when submit succeeded, so a rejected submit leaves nothing
            // to cancel.
            if (future != null) future.cancel(true);
            logE(TAG, "extractClaimNumber bounded fallback triggered (" + t.getClass().getSimpleName() + "): " + t.getMessage());
            return "";
        }
    }

    /**
     * Orientation cascade. Pass 1 reads the upright bitmap, and a confident, conflict-free labeled
     * value returns at once. Otherwise the recognized boxes are re-read at 180 degrees as a cheap
     * probe, whose result decides the order of the full passes. Vertical-text images try a quarter
     * turn, the other quarter turn, then 180. Other images try upright with enhancement and crops,
     * 180 (first when the probe looked better), then 90 and 270. The first non-empty result wins.
     */
    private static String extractClaimNumber(Context context, Uri imageUri, String imagePath) {
        if (context == null) {
            logD(TAG, "extractClaimNumber: context is null");
            return "";
        }
        Uri resolvedUri = resolveInputUri(imageUri, imagePath);
        if (resolvedUri == null) {
            logD(TAG, "extractClaimNumber: inputUri is null, uri=" + imageUri + " path=" + imagePath);
            return "";
        }
        logD(TAG, "extractClaimNumber: inputUri=" + resolvedUri);

        Context appContext = context.getApplicationContext();
        // Declared outside try so the finally block frees the decoded bitmap on every path,
        // including early returns.
        Bitmap rawBitmap = null;
        try {
            rawBitmap = loadBitmap(appContext, resolvedUri, OCR_BITMAP_MAX_DIMENSION);
            if (rawBitmap == null) return "";

            PaddleOCR recognizer = getSharedRecognizer(appContext);
            // The budget is fixed once here and shared by every later pass; with the current
            // constants it is now plus 10 000 ms.
            long budgetDeadlineMs = System.currentTimeMillis()
                    + Math.min(OCR_FALLBACK_BUDGET_MS, TimeUnit.SECONDS.toMillis(OCR_TIMEOUT_SECONDS));

            long pass1Start = System.currentTimeMillis();
            // Pass 1 also supplies the boxes for the inverted probe and the vertical flag that
            // chooses the branch below.
            PassCapture originalPass = runOcrPass(appContext, recognizer, rawBitmap, "bitmap-original");
            long pass1Ms = System.currentTimeMillis() - pass1Start;
            logD(TAG, "Pass 1 (original) completed in " + pass1Ms + "ms vertical=" + originalPass.verticalDominant
                    + " meanConf=" + originalPass.meanConfidence + " claimConf=" + originalPass.claimConfidence);

            // A strong upright value makes other orientations unnecessary; canEarlyExitPass1
            // refuses vertical text and conflicting labeled values.
            if (canEarlyExitPass1(appContext, originalPass)) {
                logD(TAG, "Pass 1 confident claim found: " + originalPass.strongCandidate.value
                        + " -> EARLY EXIT in " + pass1Ms + "ms!");
                return originalPass.strongCandidate.value;
            }

            // Out of time after one pass: the upright value is kept only if its claim lines were
            // read with confidence of at least 0.75, a stricter bar than the 0.68 early exit.
            if (isBudgetExceeded(budgetDeadlineMs)) {
                return originalPass.strongCandidate != null
                        && !originalPass.hasConflict
                        && originalPass.claimConfidence >= 0.75f
                        ? originalPass.strongCandidate.value : "";
            }

            // Re-read the detected boxes upside down to judge whether the page is inverted.
            PassCapture invertedProbe = !originalPass.boxes.isEmpty() && !isBudgetExceeded(budgetDeadlineMs)
                    ? runInvertedBoxesProbe(appContext, recognizer, rawBitmap, originalPass.boxes)
                    : null;

            // Mostly tall boxes mean the text runs sideways, so quarter turns come first. The
            // primary turn is 90 when the inverted probe scored better than upright, else 270. The
            // other quarter turn follows, then 180 as a last try.
            if (originalPass.verticalDominant) {
                int primaryRotation = choosePrimaryVerticalRotationDegrees(originalPass, invertedProbe);
                int secondaryRotation = primaryRotation != 90 ? 90 : 270;
                // Only the primary turn gets the full enhanced-and-crop sequence; the later turns
                // get one extra enhanced pass.
                String primaryResult = extractFromRotatedOrientation(appContext, recognizer, rawBitmap,
                        primaryRotation, true, budgetDeadlineMs);
                if (!primaryResult.isEmpty()) {
                    return primaryResult;
                }
                String secondaryResult = extractFromRotatedOrientation(appContext, recognizer, rawBitmap,
                        secondaryRotation, false, budgetDeadlineMs);
                if (!secondaryResult.isEmpty()) {
                    return secondaryResult;
                }
                return extractFromRotatedOrientation(appContext, recognizer, rawBitmap, 180, false, budgetDeadlineMs);
            }

            // Inverted goes first only when the probe was clearly better; its text seeds the 180
            // pass so it can vote alongside the full-frame reads.
            boolean preferInverted = shouldPreferInvertedFirst(originalPass, invertedProbe);
            if (preferInverted) {
                logD(TAG, "180-deg crop probe beat 0-deg; prioritizing upside-down orientation");
                String invertedResult = extractFromRotatedOrientationWithSeeds(appContext, recognizer, rawBitmap,
                        180, true,
                        invertedProbe != null && !invertedProbe.passText.isEmpty()
                                ? Collections.singletonList(invertedProbe.passText)
                                : Collections.<String>emptyList(),
                        budgetDeadlineMs);
                if (!invertedResult.isEmpty()) {
                    return invertedResult;
                }
            }

            // The pass-1 text is kept as a vote, so an upright value read once in pass 1 and again
            // enhanced or cropped can reach consensus.
            List<String> uprightTexts = new ArrayList<>();
            if (!originalPass.passText.isEmpty()) {
                uprightTexts.add(originalPass.passText);
            }
            if (!isBudgetExceeded(budgetDeadlineMs)) {
                String uprightResult = runEnhancedAndFocalCrops(appContext, recognizer, rawBitmap, "0",
                        uprightTexts, budgetDeadlineMs);
                if (!uprightResult.isEmpty()) {
                    return uprightResult;
                }
            }

            // Runs 180 here only when it was not already tried first.
            if (!preferInverted) {
                String invertedResult = extractFromRotatedOrientationWithSeeds(appContext, recognizer, rawBitmap,
                        180, false,
                        invertedProbe != null && !invertedProbe.passText.isEmpty()
                                ? Collections.singletonList(invertedProbe.passText)
                                : Collections.<String>emptyList(),
                        budgetDeadlineMs);
                if (!invertedResult.isEmpty()) {
                    return invertedResult;
                }
            }

            // Quarter turns come last for non-vertical images whose upright and inverted reads
            // found nothing.
            int[] sideRotations = {90, 270};
            for (int rotation : sideRotations) {
                String sideResult = extractFromRotatedOrientation(appContext, recognizer, rawBitmap,
                        rotation, false, budgetDeadlineMs);
                if (!sideResult.isEmpty()) {
                    return sideResult;
                }
            }
            return "";
        } catch (Throwable t) {
            logE(TAG, "extractClaimNumber FAILED: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return "";
        } finally {
            recycle(rawBitmap);
        }
    }

    /**
     * True once the shared deadline has passed or the worker was interrupted by the outer timeout.
     * Callers check it before starting each further pass; a pass already running is not stopped.
     */
    private static boolean isBudgetExceeded(long deadlineMs) {
        return Thread.currentThread().isInterrupted() || System.currentTimeMillis() >= deadlineMs;
    }

    /**
     * Rotated read with no seed texts.
     */
    private static String extractFromRotatedOrientation(
            Context context,
            PaddleOCR recognizer,
            Bitmap inputBitmap,
            int rotationDegrees,
            boolean forceEnhancedCrops,
            long deadlineMs
    ) {
        return extractFromRotatedOrientationWithSeeds(
                context,
                recognizer,
                inputBitmap,
                rotationDegrees,
                forceEnhancedCrops,
                Collections.emptyList(),
                deadlineMs
        );
    }

    /**
     * Rotates the bitmap and reads it once. A strong, unconflicted candidate scoring at least 2.75
     * with claim confidence of at least 0.74 returns directly; otherwise seeds plus this pass
     * vote. Failing that, forceEnhancedCrops runs the full enhanced and crop sequence on the
     * rotated image, and without it one enhanced pass feeds a final vote. The rotated copy is
     * owned here and freed in finally.
     */
    private static String extractFromRotatedOrientationWithSeeds(
            Context context,
            PaddleOCR recognizer,
            Bitmap inputBitmap,
            int rotationDegrees,
            boolean forceEnhancedCrops,
            List<String> seedPassTexts,
            long deadlineMs
    ) {
        if (isBudgetExceeded(deadlineMs)) {
            return "";
        }
        Bitmap rotated = rotateBitmap(inputBitmap, rotationDegrees);
        // Bitmap.createBitmap can hand back its source; returning before the try keeps the finally
        // block from recycling the caller's bitmap.
        if (rotated == null || rotated == inputBitmap) {
            return "";
        }
        try {
            String tag = "rot-" + rotationDegrees;
            List<String> passTexts = new ArrayList<>();
            // Seeds are copied into a fresh list so later passes append here and not to the
            // caller's list; blank seeds are dropped.
            if (seedPassTexts != null) {
                for (String seed : seedPassTexts) {
                    if (seed != null && !seed.trim().isEmpty()) {
                        passTexts.add(seed);
                    }
                }
            }

            // Evaluate the rotated orientation with a single full-frame pass.
            PassCapture rotatedPass = runOcrPass(context, recognizer, rotated, "bitmap-" + tag);
            if (!rotatedPass.passText.isEmpty()) {
                passTexts.add(rotatedPass.passText);
            }

            if (rotatedPass.strongCandidate != null
                    && !rotatedPass.hasConflict
                    && scoreCandidate(context, rotatedPass.strongCandidate) >= MIN_ACCEPTED_SCORE
                    && rotatedPass.claimConfidence >= ROTATED_SINGLE_PASS_MIN_CONFIDENCE) {
                logD(TAG, tag + " confident claim found: " + rotatedPass.strongCandidate.value);
                return rotatedPass.strongCandidate.value;
            }

            // Seeds can supply the second vote that a single rotated pass needs.
            String consensus = selectFromRecognizedTexts(context, passTexts);
            if (!consensus.isEmpty()) {
                logD(TAG, tag + " consensus claim: " + consensus);
                return consensus;
            }

            if (isBudgetExceeded(deadlineMs)) {
                return "";
            }

            if (forceEnhancedCrops) {
                // Run enhanced full-frame + claim crops so label line and number line
                // can still combine into a consensus.
                return runEnhancedAndFocalCrops(context, recognizer, rotated, tag, passTexts, deadlineMs);
            }

            // Otherwise only one extra enhanced full-frame pass, without focal cropping.
            Bitmap enhancedRotated = createEnhancedBitmap(rotated);
            // createEnhancedBitmap returns null only for a missing or recycled source; the
            // enhanced copy is freed even if the OCR pass throws.
            if (enhancedRotated != null) {
                try {
                    PassCapture enhancedPass = runOcrPass(context, recognizer, enhancedRotated, "bitmap-" + tag + "-enhanced");
                    if (!enhancedPass.passText.isEmpty()) {
                        passTexts.add(enhancedPass.passText);
                    }
                } finally {
                    recycle(enhancedRotated);
                }
            }
            return selectFromRecognizedTexts(context, passTexts);
        } finally {
            recycle(rotated);
        }
    }

    /**
     * Adds an enhanced full-frame pass, then a plain and an enhanced pass for each region crop,
     * re-voting after each new text so the first agreed value returns early. passTexts is mutated,
     * so texts gathered here stay in the caller's list. Crops are cut from the bitmap passed in,
     * which this method does not free.
     */
    private static String runEnhancedAndFocalCrops(
            Context context,
            PaddleOCR recognizer,
            Bitmap rotated,
            String tag,
            List<String> passTexts,
            long deadlineMs
    ) {
        long enhancedStart = System.currentTimeMillis();
        Bitmap enhanced = createEnhancedBitmap(rotated);
        if (enhanced != null) {
            try {
                PassCapture enhancedPass = runOcrPass(context, recognizer, enhanced, "bitmap-" + tag + "-enhanced");
                if (!enhancedPass.passText.isEmpty()) {
                    passTexts.add(enhancedPass.passText);
                }
            } finally {
                recycle(enhanced);
            }
        }
        long enhancedMs = System.currentTimeMillis() - enhancedStart;
        logD(TAG, "Pass enhanced (" + tag + ") completed in " + enhancedMs + "ms");

        String consensus = selectFromRecognizedTexts(context, passTexts);
        if (!consensus.isEmpty()) {
            logD(TAG, "Enhanced consensus claim (" + tag + "): " + consensus);
            return consensus;
        }

        // The budget is checked before each crop and again before its enhanced copy, so the crop
        // loop can stop halfway.
        for (int i = 0; i < CLAIM_REGION_CROPS.length; i++) {
            if (isBudgetExceeded(deadlineMs)) {
                return "";
            }
            // A crop narrower or shorter than 32 px comes back null and is skipped.
            Bitmap crop = cropAndScale(rotated, CLAIM_REGION_CROPS[i], OCR_CROP_TARGET_MAX_DIMENSION);
            if (crop == null) {
                continue;
            }
            try {
                PassCapture cropPass = runOcrPass(context, recognizer, crop, tag + "-crop-" + i);
                if (!cropPass.passText.isEmpty()) {
                    passTexts.add(cropPass.passText);
                }
                consensus = selectFromRecognizedTexts(context, passTexts);
                if (!consensus.isEmpty()) {
                    logD(TAG, tag + " crop-" + i + " consensus: " + consensus);
                    return consensus;
                }

                if (isBudgetExceeded(deadlineMs)) {
                    return "";
                }

                Bitmap enhancedCrop = createEnhancedBitmap(crop);
                if (enhancedCrop != null) {
                    try {
                        PassCapture enhancedCropPass = runOcrPass(context, recognizer, enhancedCrop, tag + "-crop-" + i + "-enhanced");
                        if (!enhancedCropPass.passText.isEmpty()) {
                            passTexts.add(enhancedCropPass.passText);
                        }
                    } finally {
                        recycle(enhancedCrop);
                    }
                }
                consensus = selectFromRecognizedTexts(context, passTexts);
                if (!consensus.isEmpty()) {
                    logD(TAG, tag + " crop-" + i + "-enhanced consensus: " + consensus);
                    return consensus;
                }
            } finally {
                recycle(crop);
            }
        }
        return "";
    }

    /**
     * One full OCR read. A null recognizer, a null or recycled bitmap, and any exception from the
     * recognizer all produce an empty capture, which later steps treat as a pass with no text.
     */
    private static PassCapture runOcrPass(Context context, PaddleOCR recognizer, Bitmap bitmap, String passName) {
        if (recognizer == null || bitmap == null || bitmap.isRecycled()) return PassCapture.empty();
        try {
            OCRRunResult result;
            // Same lock as lazy creation, so passes from any thread never overlap each other or
            // creation.
            synchronized (sRecognizerLock) {
                result = recognizer.recognizeSync(bitmap);
            }
            return buildPassCapture(context, result, passName);
        } catch (Throwable t) {
            logD(TAG, "OCR pass " + passName + " skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return PassCapture.empty();
        }
    }

    /**
     * Re-reads the boxes found by an earlier pass through recognizeInvertedBoxesSync instead of
     * running a new full read, giving a cheap comparison against the upright result. Any failure
     * yields an empty capture, which never wins the orientation tests.
     */
    private static PassCapture runInvertedBoxesProbe(
            Context context,
            PaddleOCR recognizer,
            Bitmap bitmap,
            List<OCRBox> boxes
    ) {
        if (recognizer == null || bitmap == null || bitmap.isRecycled() || boxes == null || boxes.isEmpty()) {
            return PassCapture.empty();
        }
        try {
            long start = System.currentTimeMillis();
            OCRRunResult result;
            synchronized (sRecognizerLock) {
                result = recognizer.recognizeInvertedBoxesSync(bitmap, boxes);
            }
            PassCapture capture = buildPassCapture(context, result, "probe-inverted-180");
            long elapsed = System.currentTimeMillis() - start;
            logD(TAG, "180-deg crop probe in " + elapsed + "ms: meanConf=" + capture.meanConfidence
                    + " claimConf=" + capture.claimConfidence
                    + " strong=" + (capture.strongCandidate != null ? capture.strongCandidate.value : "none"));
            return capture;
        } catch (Throwable t) {
            logD(TAG, "180-deg crop probe skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return PassCapture.empty();
        }
    }

    /**
     * Turns a raw OCR result into the pass summary. It holds the line text plus spatial hints and
     * the boxes kept for the probe. It also holds the mean line confidence and the mean over lines
     * that mention a claim or hold a claim shape. It records whether vertical boxes dominate, plus
     * the best strong labeled candidate with its conflict flag.
     */
    private static PassCapture buildPassCapture(Context context, OCRRunResult result, String passName) {
        if (result == null || result.getResults() == null || result.getResults().isEmpty()) {
            return PassCapture.empty();
        }

        List<OCRBox> boxes = new ArrayList<>();
        List<LineInfo> lines = collectLineInfos(result, boxes);
        String passText = formatPassText(lines, passName);

        float meanConfidence = 0f;
        float claimConfidence = 0f;
        int meanCount = 0;
        int claimCount = 0;
        int verticalLines = 0;
        int horizontalLines = 0;

        // Lines with zero or negative confidence are left out of both averages but still count
        // toward the direction vote.
        for (LineInfo line : lines) {
            if (line.confidence > 0f) {
                meanConfidence += line.confidence;
                meanCount++;
                if (mentionsClaim(line.text) || !findFirstStrongClaimShape(line.text, true).isEmpty()) {
                    claimConfidence += line.confidence;
                    claimCount++;
                }
            }
            float w = line.maxX - line.minX;
            float h = line.maxY - line.minY;
            // Boxes under 18 px on their longer side, and boxes whose sides differ by no more than
            // 15%, vote for neither direction. A 20 × 100 box counts as vertical, a 100 × 20 box
            // as horizontal.
            if (Math.max(w, h) >= 18f) {
                if (h > w * 1.15f) {
                    verticalLines++;
                } else if (w > h * 1.15f) {
                    horizontalLines++;
                }
            }
        }

        float avgMeanConfidence = meanCount > 0 ? (meanConfidence / meanCount) : 0f;
        // With no claim-related line, claim confidence falls back to the mean so later thresholds
        // still have a value to test.
        float avgClaimConfidence = claimCount > 0 ? (claimConfidence / claimCount) : avgMeanConfidence;
        // At least two vertical boxes are needed, so one tall stamp or logo does not mark the
        // image as sideways.
        boolean verticalDominant = verticalLines >= 2 && verticalLines > horizontalLines;
        Candidate strongCandidate = findBestStrongLabeledCandidate(context, passText);
        boolean hasConflict = hasDistinctStrongLabeledCandidates(context, passText);

        return new PassCapture(
                passText,
                boxes,
                lines,
                avgMeanConfidence,
                avgClaimConfidence,
                verticalDominant,
                strongCandidate,
                hasConflict
        );
    }

    /**
     * Joins line texts with newlines, then appends the spatial hint lines. The hints read Claim
     * Number X, so a value that sat beside or below its label in the image reaches the label
     * patterns as if written on the label line.
     */
    private static String formatPassText(List<LineInfo> lines, String passName) {
        if (lines == null || lines.isEmpty()) {
            return "";
        }
        StringBuilder rawBuilder = new StringBuilder();
        for (LineInfo line : lines) {
            if (rawBuilder.length() > 0) {
                rawBuilder.append('\n');
            }
            rawBuilder.append(line.text);
        }

        String spatialHints = buildSpatialClaimHints(lines);
        if (rawBuilder.length() == 0 && spatialHints.isEmpty()) {
            return "";
        }

        StringBuilder combinedBuilder = new StringBuilder();
        if (rawBuilder.length() > 0) {
            combinedBuilder.append(rawBuilder);
        }
        if (!spatialHints.isEmpty()) {
            if (combinedBuilder.length() > 0) {
                combinedBuilder.append('\n');
            }
            combinedBuilder.append(spatialHints);
            logD(TAG, "OCR pass " + passName + " spatial hints: " + spatialHints);
        }
        return combinedBuilder.toString();
    }

    /**
     * Pass-1 early exit needs all of these: text not vertical, a strong labeled candidate scoring
     * at least 2.75, and no competing strong labeled value. Claim confidence must also be unset (0
     * or less) or at least 0.68.
     */
    static boolean canEarlyExitPass1(Context context, PassCapture capture) {
        return capture != null
                && !capture.verticalDominant
                && capture.strongCandidate != null
                && !capture.hasConflict
                && scoreCandidate(context, capture.strongCandidate) >= MIN_ACCEPTED_SCORE
                && (capture.claimConfidence <= 0f || capture.claimConfidence >= PASS1_MIN_CONFIDENCE);
    }

    /**
     * The 180 reading is preferred when the probe produced text and upright did not, or when only
     * the probe found a strong candidate. It is also preferred when the probe's orientation score
     * beats upright by more than 0.35. An empty probe never wins.
     */
    static boolean shouldPreferInvertedFirst(PassCapture uprightProbe, PassCapture invertedProbe) {
        if (invertedProbe == null || invertedProbe.passText.isEmpty()) {
            return false;
        }
        if (uprightProbe == null || uprightProbe.passText.isEmpty()) {
            return true;
        }
        if (invertedProbe.strongCandidate != null && uprightProbe.strongCandidate == null) {
            return true;
        }
        return scoreOrientationQuality(invertedProbe) > scoreOrientationQuality(uprightProbe) + 0.35f;
    }

    /**
     * Picks the first quarter turn for vertical text: 90 when the inverted probe scored above
     * upright, and 270 otherwise, including when there is no probe. Upright with empty text scores
     * negative infinity, so any non-empty probe wins that comparison.
     */
    static int choosePrimaryVerticalRotationDegrees(PassCapture uprightProbe, PassCapture invertedProbe) {
        if (invertedProbe != null
                && !invertedProbe.passText.isEmpty()
                && scoreOrientationQuality(invertedProbe) > scoreOrientationQuality(uprightProbe)) {
            return 90;
        }
        return 270;
    }

    /**
     * Orientation score is 3 × mean confidence, plus 4 for a strong labeled candidate, 2 if a
     * claim word appears and 1.5 for a dashed shape (compact forms ignored). A mean of 0.8 with
     * all three gives 2.4 + 4 + 2 + 1.5 = 9.9. Empty text scores negative infinity.
     */
    static float scoreOrientationQuality(PassCapture capture) {
        if (capture == null || capture.passText.isEmpty()) {
            return Float.NEGATIVE_INFINITY;
        }
        float score = capture.meanConfidence * 3f;
        if (capture.strongCandidate != null) {
            score += 4f;
        }
        if (mentionsClaim(capture.passText)) {
            score += 2f;
        }
        if (!findFirstStrongClaimShape(capture.passText, false).isEmpty()) {
            score += 1.5f;
        }
        return score;
    }

    /**
     * Builds a capture from given lines and confidences without running OCR. Text, strong
     * candidate and conflict are derived the same way as in buildPassCapture, and boxes stay
     * empty.
     */
    static PassCapture createPassCaptureForTest(
            Context context,
            List<LineInfo> lines,
            float meanConfidence,
            float claimConfidence,
            boolean verticalDominant
    ) {
        String text = formatPassText(lines, "test");
        Candidate strongCandidate = findBestStrongLabeledCandidate(context, text);
        boolean hasConflict = hasDistinctStrongLabeledCandidates(context, text);
        return new PassCapture(
                text,
                Collections.emptyList(),
                lines,
                meanConfidence,
                claimConfidence,
                verticalDominant,
                strongCandidate,
                hasConflict
        );
    }

    /**
     * Reads the bounds first without allocating pixels. It then decodes with a power-of-two sample
     * size so the longer side ends at most maxDimension. The result and its EXIF orientation tag
     * go to PortraitOrientationEnforcer. The image is opened three times, once per read, and any
     * exception yields null.
     */
    private static Bitmap loadBitmap(Context context, Uri imageUri, int maxDimension) {
        if (context == null || imageUri == null) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decodeBitmap(context, imageUri, bounds);
            // Non-positive bounds mean the stream was missing or not a decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            int orientation = getExifOrientationTag(context, imageUri);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decode.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxDimension);
            Bitmap rawDecoded = decodeBitmap(context, imageUri, decode);
            if (rawDecoded == null) return null;

            return PortraitOrientationEnforcer.orientBitmapVerticalPortrait(
                    rawDecoded,
                    orientation,
                    90
            );
        } catch (Exception error) {
            logD(TAG, "Bitmap decode skipped: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            return null;
        }
    }

    /**
     * Rotated copy with bitmap filtering; returns null on a missing or recycled source or on any
     * exception.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing stream or unreadable EXIF data falls back to ORIENTATION_NORMAL.
     */
    private static int getExifOrientationTag(Context context, Uri imageUri) {
        try (InputStream inputStream = openInputStream(context, imageUri)) {
            if (inputStream == null) return ExifInterface.ORIENTATION_NORMAL;
            return new ExifInterface(inputStream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
        } catch (Exception ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static Bitmap decodeBitmap(Context context, Uri imageUri, BitmapFactory.Options options) throws Exception {
        try (InputStream inputStream = openInputStream(context, imageUri)) {
            if (inputStream == null) return null;
            return BitmapFactory.decodeStream(inputStream, null, options);
        }
    }

    /**
     * file URIs are opened directly from their path; everything else goes through the content
     * resolver, which may return null.
     */
    private static InputStream openInputStream(Context context, Uri imageUri) throws Exception {
        if ("file".equalsIgnoreCase(imageUri.getScheme()) && imageUri.getPath() != null) {
            return new FileInputStream(new File(imageUri.getPath()));
        }
        return context.getContentResolver().openInputStream(imageUri);
    }

    /**
     * Doubles the sample size until the longer side fits. With 4000 × 3000 and a limit of 1280,
     * the longer side goes 4000 → 2000 → 1000, so the result is 4.
     */
    private static int calculateInSampleSize(int sourceWidth, int sourceHeight, int maxDimension) {
        int largest = Math.max(sourceWidth, sourceHeight);
        int sampleSize = 1;
        while ((largest / sampleSize) > maxDimension) {
            sampleSize *= 2;
        }
        return Math.max(1, sampleSize);
    }

    /**
     * Grayscale copy with the contrast stretched, where each channel becomes 1.85·v − 105, clamped
     * to 0–255. So 50 → 0, 128 → about 132 and 200 → 255. Returns a new bitmap the caller must
     * recycle; the source is untouched.
     */
    private static Bitmap createEnhancedBitmap(Bitmap source) {
        if (source == null || source.isRecycled()) return null;
        Bitmap enhanced = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(enhanced);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        ColorMatrix grayscale = new ColorMatrix();
        grayscale.setSaturation(0f);
        ColorMatrix contrast = new ColorMatrix(new float[]{
                1.85f, 0f, 0f, 0f, -105f,
                0f, 1.85f, 0f, 0f, -105f,
                0f, 0f, 1.85f, 0f, -105f,
                0f, 0f, 0f, 1f, 0f
        });
        grayscale.postConcat(contrast);
        paint.setColorFilter(new ColorMatrixColorFilter(grayscale));
        canvas.drawBitmap(source, 0f, 0f, paint);
        return enhanced;
    }

    /**
     * Cuts the ratio rectangle out of source and upscales small crops toward targetMaxDimension.
     * Bounds are clamped so the crop stays inside the image with at least 1 px per side, and crops
     * under 32 px on either side return null. A 400 × 300 image with ratios {0, 0.22, 1, 0.72}
     * gives a 400 × 150 crop, scaled by min(2.75, 960/400) = 2.4 to 960 × 360. Factors up to 1.05
     * return the crop unscaled.
     */
    private static Bitmap cropAndScale(Bitmap source, float[] cropRatios, int targetMaxDimension) {
        if (source == null || source.isRecycled() || cropRatios == null || cropRatios.length < 4) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int left = clamp(Math.round(width * cropRatios[0]), 0, width - 1);
        int top = clamp(Math.round(height * cropRatios[1]), 0, height - 1);
        int right = clamp(Math.round(width * cropRatios[2]), left + 1, width);
        int bottom = clamp(Math.round(height * cropRatios[3]), top + 1, height);
        int cropWidth = right - left;
        int cropHeight = bottom - top;
        if (cropWidth < 32 || cropHeight < 32) {
            return null;
        }

        Bitmap cropped = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight);
        int largestEdge = Math.max(cropWidth, cropHeight);
        if (largestEdge >= targetMaxDimension) {
            return cropped;
        }

        float scale = Math.min(2.75f, targetMaxDimension / (float) largestEdge);
        if (scale <= 1.05f) {
            return cropped;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(
                cropped,
                0,
                0,
                cropped.getWidth(),
                cropped.getHeight(),
                matrix,
                true
        );
        // The unscaled crop is freed once the scaled copy exists; the caller owns whichever bitmap
        // is returned.
        recycle(cropped);
        return scaled;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * For every line that mentions a claim word, gathers up to three hints. One is the value left
     * on the label line itself. One is the best line to its right on the same row, and one is the
     * nearest claim-shaped line within twelve rows below. Each hint is reduced to a shape or
     * identifier, duplicates are dropped, and each becomes its own Claim Number X line.
     */
    static String buildSpatialClaimHints(List<LineInfo> lines) {
        if (lines == null || lines.isEmpty()) {
            return "";
        }
        List<String> hints = new ArrayList<>();
        for (LineInfo line : lines) {
            if (!mentionsClaim(line.text)) {
                continue;
            }
            // Removes only the first label, so Claim No: ABC123 leaves ABC123 to test.
            String inlineValue = CLAIM_LABEL_PATTERN.matcher(line.text).replaceFirst("").trim();
            appendClaimHint(hints, inlineValue);

            LineInfo rightAligned = findRightAlignedValueLine(lines, line);
            if (rightAligned != null) {
                appendClaimHint(hints, rightAligned.text);
            }

            LineInfo strongShape = findNearbyStrongShapeLine(lines, line);
            if (strongShape != null) {
                appendClaimHint(hints, strongShape.text);
            }
        }

        StringBuilder builder = new StringBuilder();
        for (String hint : hints) {
            if (hint == null || hint.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append("Claim Number ").append(hint);
        }
        return builder.toString();
    }

    /**
     * Prefers a claim shape, compact forms included; otherwise it takes the first loose
     * identifier, sanitized. Text with neither adds nothing.
     */
    private static void appendClaimHint(List<String> hints, String rawValue) {
        if (hints == null || rawValue == null || rawValue.trim().isEmpty()) {
            return;
        }
        String shape = findFirstStrongClaimShape(rawValue, true);
        if (shape.isEmpty()) {
            Matcher fallback = FALLBACK_IDENTIFIER_PATTERN.matcher(rawValue.toUpperCase(Locale.US));
            if (fallback.find()) {
                shape = sanitizeClaimNumber(fallback.group());
            }
        }
        if (!shape.isEmpty() && !hints.contains(shape)) {
            hints.add(shape);
        }
    }

    /**
     * Converts recognizer lines to LineInfo, skipping blank text and boxes with fewer than four
     * points. outBoxes receives the box of each kept line in the same order, and the inverted
     * probe re-reads those boxes.
     */
    private static List<LineInfo> collectLineInfos(OCRRunResult result, List<OCRBox> outBoxes) {
        List<LineInfo> lines = new ArrayList<>();
        if (result == null || result.getResults() == null) {
            return lines;
        }
        int index = 0;
        for (OCRResult ocrResult : result.getResults()) {
            if (ocrResult == null || ocrResult.getText() == null || ocrResult.getText().trim().isEmpty()) {
                continue;
            }
            OCRBox box = ocrResult.getBox();
            if (box == null || box.getPoints() == null || box.getPoints().size() < 4) {
                continue;
            }
            float[] xs = new float[4];
            float[] ys = new float[4];
            List<PointF> points = box.getPoints();
            for (int i = 0; i < 4; i++) {
                xs[i] = points.get(i).x;
                ys[i] = points.get(i).y;
            }
            LineInfo lineInfo = createLineInfo(ocrResult.getText().trim(), xs, ys, ocrResult.getConfidence(), index++);
            if (lineInfo != null && Float.compare(lineInfo.width, 0f) > 0 && Float.compare(lineInfo.height, 0f) > 0) {
                lines.add(lineInfo);
                if (outBoxes != null) {
                    outBoxes.add(box);
                }
            }
        }
        return lines;
    }

    /**
     * Takes points 0→1 as the direction of the text and 0→3 as the line height. The unit direction
     * (dirX, dirY) and its perpendicular (−dirY, dirX) form a frame that follows rotated text; for
     * level text dir = (1, 0) and down = (0, 1), pointing down the image. A zero-length edge falls
     * back to level text. Width and height are floored at 1 so later divisions stay finite.
     */
    static LineInfo createLineInfo(String text, float[] xs, float[] ys, float confidence, int index) {
        if (xs == null || ys == null || xs.length < 4 || ys.length < 4) {
            return null;
        }
        float dx = xs[1] - xs[0];
        float dy = ys[1] - ys[0];
        float width = (float) Math.hypot(dx, dy);
        float height = (float) Math.hypot(xs[3] - xs[0], ys[3] - ys[0]);
        float dirX = width > 0.001f ? dx / width : 1f;
        float dirY = width > 0.001f ? dy / width : 0f;
        float downX = -dirY;
        float downY = dirX;
        return new LineInfo(text, xs.clone(), ys.clone(), dirX, dirY, downX, downY, Math.max(1f, width), Math.max(1f, height), confidence, index);
    }

    /**
     * Finds the value printed to the right of a label on the same row, measured in the label's own
     * frame so tilted text works. A candidate must overlap the label's row by more than a quarter
     * of its height. Its centre must also be at or past the label's centre along the text, and it
     * must hold a claim shape or loose identifier. The score is 4 × overlap in rows, minus the gap
     * in label widths, minus the centre offset in rows, plus 10 for a claim shape.
     */
    private static LineInfo findRightAlignedValueLine(List<LineInfo> lines, LineInfo labelLine) {
        if (lines == null || labelLine == null) {
            return null;
        }
        float rowHeight = Math.max(1f, labelLine.height);
        float labelWidth = Math.max(1f, labelLine.width);
        float[] labelAlong = labelLine.projectSpan(labelLine.dirX, labelLine.dirY);
        float[] labelDown = labelLine.projectSpan(labelLine.downX, labelLine.downY);
        float labelAlongCenter = (labelLine.centerX * labelLine.dirX) + (labelLine.centerY * labelLine.dirY);
        float labelDownCenter = (labelLine.centerX * labelLine.downX) + (labelLine.centerY * labelLine.downY);

        LineInfo best = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (LineInfo candidate : lines) {
            if (candidate == labelLine) {
                continue;
            }
            float[] candidateDown = candidate.projectSpan(labelLine.downX, labelLine.downY);
            float downOverlap = Math.min(labelDown[1], candidateDown[1]) - Math.max(labelDown[0], candidateDown[0]);
            if (downOverlap <= rowHeight * 0.25f) {
                continue;
            }
            float candidateAlongCenter = (candidate.centerX * labelLine.dirX) + (candidate.centerY * labelLine.dirY);
            if (candidateAlongCenter < labelAlongCenter) {
                continue;
            }
            boolean strongCandidate = !findFirstStrongClaimShape(candidate.text, true).isEmpty();
            boolean identifierLike = hasIdentifierCandidate(candidate.text);
            if (!strongCandidate && !identifierLike) {
                continue;
            }
            float[] candidateAlong = candidate.projectSpan(labelLine.dirX, labelLine.dirY);
            float score = (downOverlap / rowHeight) * 4f
                    - Math.max(0f, candidateAlong[0] - labelAlong[1]) / labelWidth
                    - Math.abs((candidate.centerX * labelLine.downX + candidate.centerY * labelLine.downY) - labelDownCenter) / rowHeight
                    + (strongCandidate ? 10f : 0f);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Finds a claim-shaped line near a label. Its near edge on the label's down axis must lie
     * between one row above the label's top and twelve rows below its bottom. The score is 12
     * minus the centre distance in rows, less 2 for lines starting more than a quarter row left of
     * the label. The closest line wins, and left-shifted ones lose close calls.
     */
    private static LineInfo findNearbyStrongShapeLine(List<LineInfo> lines, LineInfo labelLine) {
        if (lines == null || labelLine == null) {
            return null;
        }
        float rowHeight = Math.max(1f, labelLine.height);
        float[] labelAlong = labelLine.projectSpan(labelLine.dirX, labelLine.dirY);
        float[] labelDown = labelLine.projectSpan(labelLine.downX, labelLine.downY);
        float labelDownCenter = (labelLine.centerX * labelLine.downX) + (labelLine.centerY * labelLine.downY);
        float maxDown = labelDown[1] + rowHeight * 12f;
        float minDown = labelDown[0] - rowHeight;

        LineInfo best = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (LineInfo candidate : lines) {
            if (candidate == labelLine) {
                continue;
            }
            if (findFirstStrongClaimShape(candidate.text, true).isEmpty()) {
                continue;
            }
            float[] candidateDown = candidate.projectSpan(labelLine.downX, labelLine.downY);
            if (candidateDown[0] < minDown || candidateDown[0] > maxDown) {
                continue;
            }
            float score = 12f
                    - Math.abs((candidate.centerX * labelLine.downX + candidate.centerY * labelLine.downY) - labelDownCenter) / rowHeight;
            float[] candidateAlong = candidate.projectSpan(labelLine.dirX, labelLine.dirY);
            if (candidateAlong[0] < labelAlong[0] - rowHeight * 0.25f) {
                score -= 2f;
            }
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * True when the text holds a loose identifier of 6–32 characters with a digit.
     */
    private static boolean hasIdentifierCandidate(String rawText) {
        if (rawText == null) {
            return false;
        }
        Matcher matcher = FALLBACK_IDENTIFIER_PATTERN.matcher(rawText.toUpperCase(Locale.US));
        return matcher.find();
    }

    /**
     * Single-text entry without a context. It returns the best candidate of any kind, labeled or
     * not, if that candidate scores at least 2.75.
     */
    static String extractClaimNumber(String rawText) {
        return selectBestClaimNumber(null, rawText);
    }

    /**
     * Voting over several pass texts, without a context.
     */
    static String selectClaimNumberFromOcrPasses(List<String> ocrPassTexts) {
        return selectFromRecognizedTexts(null, ocrPassTexts);
    }

    /**
     * Tries the scored selection first; if nothing reaches 2.75 it takes the first claim shape in
     * the text, compact forms included, with no label or score check.
     */
    static String extractClaimNumberFromTrustedPayload(String rawPayload) {
        String selected = selectBestClaimNumber(null, rawPayload);
        if (!selected.isEmpty()) return selected;
        return findFirstStrongClaimShape(rawPayload, true);
    }

    /**
     * Each text casts at most one vote: its best candidate that is both label-bound and a claim
     * shape, keyed by value, with its score added to that value's total. The insertion-ordered map
     * keeps values from earlier texts first, which settles exact ties in selectVerifiedOcrVote.
     * Any outcome without a verified winner gives an empty string.
     */
    private static String selectFromRecognizedTexts(Context context, List<String> recognizedTexts) {
        if (recognizedTexts == null || recognizedTexts.isEmpty()) return "";

        Map<String, OcrClaimVote> votes = new LinkedHashMap<>();
        for (String text : recognizedTexts) {
            if (text == null || text.trim().isEmpty()) continue;
            Candidate candidate = findBestStrongLabeledCandidate(context, text);
            if (candidate == null) continue;
            OcrClaimVote vote = votes.get(candidate.value);
            if (vote == null) {
                vote = new OcrClaimVote(candidate.value);
                votes.put(candidate.value, vote);
            }
            vote.passCount++;
            vote.totalScore += scoreCandidate(context, candidate);
        }

        OcrClaimVote bestVote = selectVerifiedOcrVote(votes);
        if (bestVote != null) {
            logD(TAG, "OCR consensus claim='" + bestVote.value + "' votes=" + bestVote.passCount);
            return bestVote.value;
        }

        // Votes that fail verification mean the passes disagreed or a single read was too weak.
        if (!votes.isEmpty()) {
            logD(TAG, "OCR claim conflict/no consensus; automatic rename blocked: " + votes.keySet());
            return "";
        }

        logD(TAG, "No label-bound claim value found; automatic rename blocked");
        return "";
    }

    /**
     * Highest-scoring candidate of any kind, accepted only at 2.75 or more; on a tie the earlier
     * candidate stays.
     */
    private static String selectBestClaimNumber(Context context, String rawText) {
        List<Candidate> candidates = collectCandidates(rawText);
        logD(TAG, "candidates found: " + candidates.size());
        Candidate best = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (Candidate candidate : candidates) {
            float score = scoreCandidate(context, candidate);
            logD(TAG, "  candidate='" + candidate.value + "' label=" + candidate.labelMatch + " strongShape=" + candidate.strongClaimShape + " score=" + score);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        String result = (best == null || bestScore < MIN_ACCEPTED_SCORE) ? "" : best.value;
        logD(TAG, "RESULT: '" + result + "' bestScore=" + bestScore + " threshold=" + MIN_ACCEPTED_SCORE);
        return result;
    }

    /**
     * True when at least two label-bound, claim-shaped candidates each score at least 2.75 and
     * differ in value; the first qualifying value is compared with all later ones.
     */
    private static boolean hasDistinctStrongLabeledCandidates(Context context, String rawText) {
        String firstStrongValue = null;
        for (Candidate candidate : collectCandidates(rawText)) {
            if (!candidate.labelMatch || !candidate.strongClaimShape) {
                continue;
            }
            if (scoreCandidate(context, candidate) < MIN_ACCEPTED_SCORE) {
                continue;
            }
            if (firstStrongValue == null) {
                firstStrongValue = candidate.value;
                continue;
            }
            if (!firstStrongValue.equals(candidate.value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Best label-bound, claim-shaped candidate regardless of score, or null; callers apply the
     * threshold themselves.
     */
    private static Candidate findBestStrongLabeledCandidate(Context context, String rawText) {
        Candidate best = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (Candidate candidate : collectCandidates(rawText)) {
            if (!candidate.labelMatch || !candidate.strongClaimShape) {
                continue;
            }
            float score = scoreCandidate(context, candidate);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The scorer receives the 20-value feature array, and the claim-shape bonus is added on top. A
     * null candidate scores negative infinity.
     */
    private static float scoreCandidate(Context context, Candidate candidate) {
        if (candidate == null) {
            return Float.NEGATIVE_INFINITY;
        }

        // Base score from the candidate feature vector.
        float score = ClaimNumberCandidateScorer.score(context, candidate.features());

        // Bonus for candidates with the normalized claim number shape, larger when label-bound.
        if (candidate.strongClaimShape) {
            score += candidate.labelMatch ? 3.50f : 1.75f;
        }
        return score;
    }

    /**
     * Ranks votes by pass count, then by total score, and tracks the runner-up so the winner can
     * be compared with it. With A seen in 2 passes and B in 1, A wins. With A and B once each,
     * nothing is returned.
     */
    private static OcrClaimVote selectVerifiedOcrVote(Map<String, OcrClaimVote> votes) {
        if (votes == null || votes.isEmpty()) {
            return null;
        }
        OcrClaimVote bestVote = null;
        OcrClaimVote secondVote = null;
        for (OcrClaimVote vote : votes.values()) {
            if (bestVote == null
                    || vote.passCount > bestVote.passCount
                    || (vote.passCount == bestVote.passCount && vote.totalScore > bestVote.totalScore)) {
                secondVote = bestVote;
                bestVote = vote;
            } else if (secondVote == null
                    || vote.passCount > secondVote.passCount
                    || (vote.passCount == secondVote.passCount && vote.totalScore > secondVote.totalScore)) {
                secondVote = vote;
            }
        }
        if (bestVote == null) {
            return null;
        }
        // A tie on pass count with the runner-up means two values were read equally often, so the
        // result is withheld rather than picked by score.
        if (secondVote != null && secondVote.passCount >= bestVote.passCount) {
            return null;
        }

        // Accept a value seen in at least two passes, or a single-pass value
        // with no competing value that clears the score threshold.
        if (bestVote.passCount >= 2 || (secondVote == null && bestVote.totalScore >= MIN_ACCEPTED_SCORE)) {
            return bestVote;
        }
        return null;
    }

    /**
     * Scans each line for labeled values (priorities 0 and 1), values after a claim label up to
     * the next field (2), and the next line under a bare label (3). It also looks for claim shapes
     * in a 12-line window from any claim line (5). The whole text joined into one line is then
     * scanned again (4 and 5). Results are keyed by normalized value, so repeats merge. Lower
     * priority numbers give a higher position feature.
     */
    private static List<Candidate> collectCandidates(String rawText) {
        Map<String, Candidate> candidatesByValue = new LinkedHashMap<>();
        if (rawText == null || rawText.trim().isEmpty()) return new ArrayList<>();

        String[] lines = rawText.split("\\r?\\n");
        // The cap is checked per line, so a line still adds candidates until the map is full.
        for (int index = 0; index < lines.length && candidatesByValue.size() < MAX_CANDIDATES; index++) {
            String line = lines[index] == null ? "" : lines[index].trim();
            if (line.isEmpty()) continue;

            addPatternCandidates(candidatesByValue, CLAIM_WITH_LABEL_PATTERN, line, true, index, 0);
            addPatternCandidates(candidatesByValue, CLAIM_WITH_SEPARATOR_PATTERN, line, true, index, 1);
            addClaimScopedFallbackCandidates(candidatesByValue, line, index, 2);
            if (mentionsClaim(line)) {
                addClaimWindowCandidates(candidatesByValue, lines, index, 3);
            }

            // A label alone on its line takes its value from the next line, unless that line holds
            // another field word.
            if (isClaimLabelOnlyLine(line) && index + 1 < lines.length && !containsNonClaimFieldWord(lines[index + 1])) {
                addFallbackCandidates(candidatesByValue, lines[index + 1], true, index + 1, 3);
            }
        }

        // Newlines become spaces, so a label at the end of one line and its value at the start of
        // the next form one match.
        String collapsed = rawText.replace('\n', ' ').replace('\r', ' ');
        addPatternCandidates(candidatesByValue, CLAIM_WITH_LABEL_PATTERN, collapsed, true, 0, 4);
        addPatternCandidates(candidatesByValue, CLAIM_WITH_SEPARATOR_PATTERN, collapsed, true, 0, 4);
        addClaimScopedFallbackCandidates(candidatesByValue, collapsed, 0, 5);
        return new ArrayList<>(candidatesByValue.values());
    }

    /**
     * Adds group 1 of each match, read from the upper-cased text, until the cap is reached.
     */
    private static void addPatternCandidates(Map<String, Candidate> candidates, Pattern pattern, String text,
            boolean labelMatch, int lineIndex, int sourcePriority) {
        if (candidates.size() >= MAX_CANDIDATES || text == null) return;
        Matcher matcher = pattern.matcher(text.toUpperCase(Locale.US));
        while (matcher.find() && candidates.size() < MAX_CANDIDATES) {
            addCandidate(candidates, matcher.group(1), labelMatch, lineIndex, sourcePriority);
        }
    }

    /**
     * Adds every claim shape in the text, with compact forms only for label-bound calls, plus the
     * first loose identifier.
     */
    private static void addFallbackCandidates(Map<String, Candidate> candidates, String text,
            boolean labelMatch, int lineIndex, int sourcePriority) {
        if (candidates.size() >= MAX_CANDIDATES || text == null) return;
        addStrongClaimShapeCandidates(
                candidates,
                text,
                labelMatch,
                lineIndex,
                sourcePriority,
                labelMatch
        );

        Matcher matcher = FALLBACK_IDENTIFIER_PATTERN.matcher(text.toUpperCase(Locale.US));
        if (matcher.find() && candidates.size() < MAX_CANDIDATES) {
            addCandidate(candidates, matcher.group(), labelMatch, lineIndex, sourcePriority);
        }
    }

    /**
     * Joins the label line and up to eleven following lines into one string and looks only for
     * claim shapes in it, compact forms included. These candidates are not label-bound, so they
     * become votable only if another source adds the same value with a label.
     */
    private static void addClaimWindowCandidates(Map<String, Candidate> candidates, String[] lines,
            int labelLineIndex, int sourcePriority) {
        if (candidates.size() >= MAX_CANDIDATES || lines == null || labelLineIndex < 0 || labelLineIndex >= lines.length) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        int end = Math.min(lines.length, labelLineIndex + 12);
        for (int i = labelLineIndex; i < end; i++) {
            String line = lines[i];
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(line.trim());
        }
        addStrongClaimShapeCandidates(
                candidates,
                builder.toString(),
                false,
                labelLineIndex,
                sourcePriority + 2,
                true
        );
    }

    /**
     * Runs the dashed patterns, then with allowCompact the 5-2-8 and greedy compact ones. Returns
     * how many new values were added; merges into existing values do not count.
     */
    private static int addStrongClaimShapeCandidates(Map<String, Candidate> candidates, String text,
            boolean labelMatch, int lineIndex, int sourcePriority, boolean allowCompact) {
        if (candidates.size() >= MAX_CANDIDATES || text == null) {
            return 0;
        }
        int before = candidates.size();
        addStrongClaimShapeMatches(candidates, CLAIM_NUMBER_SHAPE_PATTERN, text, labelMatch, lineIndex, sourcePriority);
        addStrongClaimShapeMatches(candidates, CLAIM_NUMBER_ONE_SEPARATOR_PATTERN, text, labelMatch, lineIndex, sourcePriority);
        if (allowCompact) {
            addStrongClaimShapeMatches(candidates, HERO_COMPACT_CLAIM_NUMBER_PATTERN, text, labelMatch, lineIndex, sourcePriority);
            addStrongClaimShapeMatches(candidates, COMPACT_CLAIM_NUMBER_PATTERN, text, labelMatch, lineIndex, sourcePriority);
        }
        return candidates.size() - before;
    }

    private static void addStrongClaimShapeMatches(Map<String, Candidate> candidates, Pattern pattern,
            String text, boolean labelMatch, int lineIndex, int sourcePriority) {
        if (candidates.size() >= MAX_CANDIDATES || pattern == null || text == null) {
            return;
        }
        // The text is upper-cased and its dashes unified first, so typographic dashes count as the
        // hyphen separator.
        Matcher matcher = pattern.matcher(normalizeShapeSearchText(text));
        while (matcher.find() && candidates.size() < MAX_CANDIDATES) {
            addCandidate(
                    candidates,
                    normalizeClaimShape(matcher.group(1), matcher.group(2), matcher.group(3)),
                    labelMatch,
                    lineIndex,
                    sourcePriority
            );
        }
    }

    /**
     * Returns the first claim shape found, trying the patterns in a fixed order: three-group,
     * one-separator, then if allowed 5-2-8 and greedy compact. The order matters because the same
     * digits can match more than one pattern with different splits.
     */
    private static String findFirstStrongClaimShape(String rawText, boolean allowCompact) {
        if (rawText == null || rawText.trim().isEmpty()) {
            return "";
        }
        String normalized = normalizeShapeSearchText(rawText);
        String shape = findFirstStrongClaimShape(CLAIM_NUMBER_SHAPE_PATTERN, normalized);
        if (!shape.isEmpty()) {
            return shape;
        }
        shape = findFirstStrongClaimShape(CLAIM_NUMBER_ONE_SEPARATOR_PATTERN, normalized);
        if (!shape.isEmpty()) {
            return shape;
        }
        if (!allowCompact) {
            return "";
        }
        shape = findFirstStrongClaimShape(HERO_COMPACT_CLAIM_NUMBER_PATTERN, normalized);
        if (!shape.isEmpty()) {
            return shape;
        }
        return findFirstStrongClaimShape(COMPACT_CLAIM_NUMBER_PATTERN, normalized);
    }

    private static String findFirstStrongClaimShape(Pattern pattern, String normalizedText) {
        Matcher matcher = pattern.matcher(normalizedText);
        if (!matcher.find()) {
            return "";
        }
        return normalizeClaimShape(matcher.group(1), matcher.group(2), matcher.group(3));
    }

    /**
     * Upper-cases and maps the Unicode dash characters U+2010 to U+2014 to the ASCII hyphen, the
     * only dash the separator class accepts.
     */
    private static String normalizeShapeSearchText(String text) {
        return text == null ? "" : text.toUpperCase(Locale.US)
                .replace('\u2010', '-')
                .replace('\u2011', '-')
                .replace('\u2012', '-')
                .replace('\u2013', '-')
                .replace('\u2014', '-');
    }

    /**
     * Joins the three groups with hyphens after mapping look-alike letters, so every shape pattern
     * yields the same dashed form.
     */
    private static String normalizeClaimShape(String claimRef, String subLine, String workFile) {
        return normalizeOcrDigits(claimRef) + "-" + normalizeOcrDigits(subLine) + "-"
                + normalizeOcrDigits(workFile);
    }

    /**
     * Keeps digits and maps O, Q and D to 0, I, L and | to 1, S to 5, B to 8 and Z to 2; any other
     * character is dropped. I2O4S becomes 12045.
     */
    private static String normalizeOcrDigits(String value) {
        if (value == null) {
            return "";
        }
        String upper = value.toUpperCase(Locale.US);
        StringBuilder builder = new StringBuilder(upper.length());
        for (int i = 0; i < upper.length(); i++) {
            char ch = upper.charAt(i);
            if (ch >= '0' && ch <= '9') {
                builder.append(ch);
                continue;
            }
            switch (ch) {
                case 'O':
                case 'Q':
                case 'D':
                    builder.append('0');
                    break;
                case 'I':
                case 'L':
                case '|':
                    builder.append('1');
                    break;
                case 'S':
                    builder.append('5');
                    break;
                case 'B':
                    builder.append('8');
                    break;
                case 'Z':
                    builder.append('2');
                    break;
                default:
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * For each claim label in the text, takes what follows up to the next field label and adds its
     * shapes and first identifier as label-bound.
     */
    private static void addClaimScopedFallbackCandidates(Map<String, Candidate> candidates, String text,
            int lineIndex, int sourcePriority) {
        if (candidates.size() >= MAX_CANDIDATES || text == null) return;
        Matcher matcher = CLAIM_LABEL_PATTERN.matcher(text);
        while (matcher.find() && candidates.size() < MAX_CANDIDATES) {
            addFallbackCandidates(
                    candidates,
                    trimAtNextFieldLabel(text.substring(matcher.end())),
                    true,
                    lineIndex,
                    sourcePriority
            );
        }
    }

    /**
     * Single entry point for every source. It trims at the next field label, sanitizes and drops
     * implausible values. It then adds a new candidate or merges flags into the existing one with
     * the same normalized value. The raw value kept is the one from the first time a value was
     * seen.
     */
    private static void addCandidate(Map<String, Candidate> candidates, String value,
            boolean labelMatch, int lineIndex, int sourcePriority) {
        String trimmedRawValue = trimAtNextFieldLabel(value);
        String normalized = sanitizeClaimNumber(trimmedRawValue);
        if (!isPlausibleClaimNumber(normalized, trimmedRawValue, labelMatch)) return;
        boolean strongClaimShape = isStrongClaimShape(normalized);
        Candidate existing = candidates.get(normalized);
        if (existing == null) {
            candidates.put(normalized, new Candidate(
                    normalized,
                    trimmedRawValue,
                    labelMatch,
                    lineIndex,
                    sourcePriority,
                    strongClaimShape
            ));
        } else {
            existing.merge(labelMatch, lineIndex, sourcePriority, strongClaimShape);
        }
    }

    /**
     * A non-empty existing file path wins over the URI; otherwise the URI is used as given,
     * possibly null.
     */
    private static Uri resolveInputUri(Uri imageUri, String imagePath) {
        if (imagePath != null && !imagePath.trim().isEmpty()) {
            File file = new File(imagePath);
            if (file.exists() && file.length() > 0L) return Uri.fromFile(file);
        }
        return imageUri;
    }

    /**
     * Claim word as a whole word, ignoring case; CLAIM123 does not count because no word boundary
     * follows the M.
     */
    private static boolean mentionsClaim(String line) {
        return line != null && Pattern.compile("(?i)\\b" + CLAIM_WORD_REGEX + "\\b").matcher(line).find();
    }

    /**
     * True when nothing alphanumeric remains after the first label is removed, as for Claim No.:.
     */
    private static boolean isClaimLabelOnlyLine(String line) {
        if (!mentionsClaim(line)) return false;
        String remainder = CLAIM_LABEL_PATTERN.matcher(line).replaceFirst("")
                .toUpperCase(Locale.US)
                .replaceAll("[^A-Z0-9]+", "");
        return remainder.isEmpty();
    }

    /**
     * Cuts a value where the next field label starts; without an inline boundary, it strips a
     * trailing field. For example 12345-01-12345678 Date: 01/02/23 becomes 12345-01-12345678.
     */
    private static String trimAtNextFieldLabel(String value) {
        if (value == null) return "";
        Matcher boundary = INLINE_FIELD_BOUNDARY_PATTERN.matcher(value);
        if (boundary.find()) {
            return value.substring(0, boundary.start()).trim();
        }
        return TRAILING_FIELD_PATTERN.matcher(value).replaceFirst("").trim();
    }

    /**
     * Turns a raw value into a file-name-safe stem. It strips a leading label and a trailing
     * field, upper-cases, and replaces runs of other characters with _ and slashes with -. It then
     * collapses underscores, trims separators from both ends and limits the length to 80. For
     * example ab 12/34 becomes AB_12-34.
     */
    private static String sanitizeClaimNumber(String value) {
        if (value == null) return "";
        String sanitized = LABEL_PREFIX_PATTERN.matcher(value).replaceFirst("");
        sanitized = TRAILING_FIELD_PATTERN.matcher(sanitized).replaceFirst("").toUpperCase(Locale.US);
        sanitized = sanitized.replaceAll("[^A-Z0-9._\\-/]+", "_");
        sanitized = sanitized.replaceAll("[/]+", "-");
        sanitized = sanitized.replaceAll("_+", "_").replaceAll("^[._\\-]+|[._\\-]+$", "");
        if (sanitized.length() > MAX_CLAIM_FILE_STEM_LENGTH) {
            sanitized = sanitized.substring(0, MAX_CLAIM_FILE_STEM_LENGTH)
                    .replaceAll("[._\\-]+$", "");
        }
        return sanitized;
    }

    private static boolean isStrongClaimShape(String value) {
        return value != null && NORMALIZED_CLAIM_NUMBER_PATTERN.matcher(value).matches();
    }

    /**
     * Gate applied before a value becomes a candidate. It rejects values outside 4–40 characters,
     * dates, VIN-like strings and field words. It then needs two or more digits, four or more
     * alphanumerics and few separators. It refuses a bare 10–12 digit number, a digit-only value
     * under 8 digits, and several number groups joined by separators. Finally the value must be
     * label-bound, a dashed claim shape or carry a claim prefix.
     */
    private static boolean isPlausibleClaimNumber(String value, String rawValue, boolean labelMatch) {
        if (value == null || value.length() < 4 || value.length() > MAX_CLAIM_NUMBER_LENGTH) return false;
        if (DATE_LIKE_PATTERN.matcher(value).find()) return false;
        if (VIN_LIKE_PATTERN.matcher(value).find()) return false;
        if (containsFieldWord(value) || containsFieldWord(rawValue)) return false;

        int digits = 0;
        int letters = 0;
        int separators = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '0' && ch <= '9') digits++;
            else if (ch >= 'A' && ch <= 'Z') letters++;
            else if (ch == '-' || ch == '_' || ch == '.') separators++;
        }

        boolean strongClaimShape = isStrongClaimShape(value);
        boolean alphaPrefix = CLAIM_ALPHA_PREFIX_PATTERN.matcher(value).matches();
        // 12345678901 (11 digits) fails here, while the dashed 12345-01-12345678 passes.
        boolean digitOnlyLong = letters == 0 && digits >= 10 && digits <= 12
                && separators <= 2 && !strongClaimShape;
        // Four separators always fail; three fail only past 24 characters.
        boolean tooManySeparators = separators >= 4 || (separators >= 3 && value.length() > 24);
        boolean shortNumericWithoutShape = letters == 0 && separators == 0 && digits < 8;
        // Raw text AB 12 34 sanitizes to AB_12_34 and has three digit-like groups (B, 12 and 34),
        // so it is refused.
        boolean tooManyTokens = !strongClaimShape && !alphaPrefix
                && countNumberTokens(rawValue) > 1 && separators > 0;

        return digits >= 2
                && digits + letters >= 4
                && !tooManySeparators
                && !digitOnlyLong
                && !shortNumericWithoutShape
                && !tooManyTokens
                && (labelMatch || strongClaimShape || alphaPrefix);
    }

    /**
     * Counts runs of digit-like characters, so letters such as B and O count as digits here.
     */
    private static int countNumberTokens(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        Matcher matcher = Pattern.compile("(?i)" + OCR_DIGIT_REGEX + "+").matcher(value);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Underscores become spaces first, so a sanitized value such as AB_DATE exposes the word
     * boundary before DATE.
     */
    private static boolean containsFieldWord(String value) {
        if (value == null) return false;
        return FIELD_WORD_PATTERN.matcher(value.replace('_', ' ')).find();
    }

    private static boolean containsNonClaimFieldWord(String value) {
        if (value == null) return false;
        return NON_CLAIM_FIELD_WORD_PATTERN.matcher(value.replace('_', ' ')).find();
    }

    /**
     * RuntimeExceptions from Log are swallowed, so logging never aborts an extraction.
     */
    private static void logD(String tag, String message) {
        try { Log.d(tag, message); } catch (RuntimeException ignored) {}
    }

    private static void logE(String tag, String message) {
        try { Log.e(tag, message); } catch (RuntimeException ignored) {}
    }

    /**
     * Null-safe and repeatable, so finally blocks can call it on bitmaps that were never created
     * or were already freed.
     */
    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * Outcome of buildFileName. Both fields are non-null, and claimNumber is empty when the
     * fallback name was used.
     */
    static final class Result {
        final String fileName;
        final String claimNumber;

        Result(String fileName, String claimNumber) {
            this.fileName = fileName == null ? "" : fileName;
            this.claimNumber = claimNumber == null ? "" : claimNumber;
        }
    }

    /**
     * One recognized text line with its four box corners and a local frame in which dir runs along
     * the text and down runs across it. Centre and axis-aligned bounds are precomputed from the
     * corners. The constructor reads xs and ys at indices 0–3, so both must hold four values.
     */
    static final class LineInfo {
        final String text;
        final float[] xs;
        final float[] ys;
        final float dirX;
        final float dirY;
        final float downX;
        final float downY;
        final float width;
        final float height;
        final float confidence;
        final int index;
        final float centerX;
        final float centerY;
        final float minX;
        final float maxX;
        final float minY;
        final float maxY;

        LineInfo(String text, float[] xs, float[] ys, float dirX, float dirY,
                 float downX, float downY, float width, float height,
                 float confidence, int index) {
            this.text = text == null ? "" : text;
            this.xs = xs;
            this.ys = ys;
            this.dirX = dirX;
            this.dirY = dirY;
            this.downX = downX;
            this.downY = downY;
            this.width = width;
            this.height = height;
            this.confidence = confidence;
            this.index = index;

            float sumX = 0f;
            float sumY = 0f;
            float localMinX = Float.POSITIVE_INFINITY;
            float localMaxX = Float.NEGATIVE_INFINITY;
            float localMinY = Float.POSITIVE_INFINITY;
            float localMaxY = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < 4; i++) {
                sumX += xs[i];
                sumY += ys[i];
                localMinX = Math.min(localMinX, xs[i]);
                localMaxX = Math.max(localMaxX, xs[i]);
                localMinY = Math.min(localMinY, ys[i]);
                localMaxY = Math.max(localMaxY, ys[i]);
            }
            this.centerX = sumX * 0.25f;
            this.centerY = sumY * 0.25f;
            this.minX = localMinX;
            this.maxX = localMaxX;
            this.minY = localMinY;
            this.maxY = localMaxY;
        }

        /**
         * Projects the four corners onto the axis and returns {min, max}, the line's extent along
         * it. For corners (10,20), (110,20), (110,40), (10,40) and axis (1,0) this gives {10,
         * 110}; with (0,1) it gives {20, 40}.
         */
        float[] projectSpan(float axisX, float axisY) {
            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < 4; i++) {
                float value = xs[i] * axisX + ys[i] * axisY;
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            return new float[]{min, max};
        }
    }

    /**
     * Summary of one OCR pass. Text and lists are never null, and strongCandidate is null when no
     * label-bound claim shape was found.
     */
    static final class PassCapture {
        final String passText;
        final List<OCRBox> boxes;
        final List<LineInfo> lines;
        final float meanConfidence;
        final float claimConfidence;
        final boolean verticalDominant;
        final Candidate strongCandidate;
        final boolean hasConflict;

        PassCapture(
                String passText,
                List<OCRBox> boxes,
                List<LineInfo> lines,
                float meanConfidence,
                float claimConfidence,
                boolean verticalDominant,
                Candidate strongCandidate,
                boolean hasConflict
        ) {
            this.passText = passText == null ? "" : passText;
            this.boxes = boxes == null ? Collections.emptyList() : boxes;
            this.lines = lines == null ? Collections.emptyList() : lines;
            this.meanConfidence = meanConfidence;
            this.claimConfidence = claimConfidence;
            this.verticalDominant = verticalDominant;
            this.strongCandidate = strongCandidate;
            this.hasConflict = hasConflict;
        }

        static PassCapture empty() {
            return new PassCapture(
                    "",
                    Collections.<OCRBox>emptyList(),
                    Collections.<LineInfo>emptyList(),
                    0f,
                    0f,
                    false,
                    null,
                    false
            );
        }
    }

    /**
     * Tally for one normalized value across pass texts: how many passes chose it and the sum of
     * their scores.
     */
    private static final class OcrClaimVote {
        final String value;
        int passCount;
        float totalScore;

        OcrClaimVote(String value) {
            this.value = value == null ? "" : value;
        }
    }

    /**
     * One normalized value with the best evidence seen for it. Flags only turn on and indices only
     * fall as merges run, so the order in which sources are scanned cannot lower a candidate.
     */
    private static final class Candidate {
        final String value;
        final String rawValue;
        boolean labelMatch;
        int lineIndex;
        int sourcePriority;
        boolean strongClaimShape;

        Candidate(String value, String rawValue, boolean labelMatch, int lineIndex, int sourcePriority, boolean strongClaimShape) {
            this.value = value;
            this.rawValue = rawValue == null ? "" : rawValue;
            this.labelMatch = labelMatch;
            this.lineIndex = Math.max(0, lineIndex);
            this.sourcePriority = Math.max(0, sourcePriority);
            this.strongClaimShape = strongClaimShape;
        }

        /**
         * Flags are combined with OR, and line and priority take the minimum, with negatives
         * floored at 0 as in the constructor.
         */
        void merge(boolean nextLabelMatch, int nextLineIndex, int nextSourcePriority, boolean nextStrongClaimShape) {
            labelMatch = labelMatch || nextLabelMatch;
            lineIndex = Math.min(lineIndex, Math.max(0, nextLineIndex));
            sourcePriority = Math.min(sourcePriority, Math.max(0, nextSourcePriority));
            strongClaimShape = strongClaimShape || nextStrongClaimShape;
        }

        float[] features() {
            int length = value.length();
            int digits = 0;
            int letters = 0;
            int separators = 0;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c >= '0' && c <= '9') digits++;
                else if (c >= 'A' && c <= 'Z') letters++;
                else if (c == '-' || c == '_' || c == '.') separators++;
            }
            float denominator = Math.max(1f, length);
            float digitRatio = digits / denominator;
            float alnumRatio = (digits + letters) / denominator;
            float canonicalLengthScore = strongClaimShape ? 1f : (1f - Math.min(1f, Math.abs(length - 17) / 17f));
            float positionScore = 1f - Math.min(1f, sourcePriority / 6f);
            float lineScore = 1f - Math.min(1f, lineIndex / 12f);
            boolean digitOnly = letters == 0 && digits == length;
            boolean dateLike = DATE_LIKE_PATTERN.matcher(value).find();
            boolean digitOnlyLong = letters == 0 && digits >= 10 && digits <= 12
                    && separators <= 2 && !strongClaimShape;
            boolean vinLike = VIN_LIKE_PATTERN.matcher(value).find()
                    || VIN_LIKE_PATTERN.matcher(rawValue).find();
            // Unlike the plausibility gate, this checks only the raw text and ignores the claim
            // word.
            boolean fieldContamination = NON_CLAIM_FIELD_WORD_PATTERN.matcher(rawValue.replace('_', ' ')).find();
            boolean shortNumericWithoutShape = digitOnly && length < 8;
            boolean mixed = letters > 0 && digits > 0;
            boolean alphaPrefix = CLAIM_ALPHA_PREFIX_PATTERN.matcher(value).matches();
            boolean tooManyTokens = !strongClaimShape && !alphaPrefix
                    && countNumberTokens(rawValue) > 1;
            boolean canonicalCompact = digitOnly
                    && COMPACT_NORMALIZED_CLAIM_NUMBER_PATTERN.matcher(value).matches();

            return new float[]{
                    labelMatch ? 1f : 0f,
                    strongClaimShape ? 1f : 0f,
                    strongClaimShape ? 1f : 0f,
                    canonicalLengthScore,
                    digitRatio,
                    mixed ? 1f : 0f,
                    separators > 0 ? 1f : 0f,
                    alphaPrefix ? 1f : 0f,
                    digitOnly ? 1f : 0f,
                    shortNumericWithoutShape ? 1f : 0f,
                    digitOnlyLong ? 1f : 0f,
                    dateLike ? 1f : 0f,
                    vinLike ? 1f : 0f,
                    fieldContamination ? 1f : 0f,
                    tooManyTokens ? 1f : 0f,
                    strongClaimShape ? Math.max(positionScore, 0.95f) : positionScore,
                    lineScore,
                    alnumRatio,
                    (separators / denominator),
                    canonicalCompact ? 1f : 0f
            };
        }
    }
}
