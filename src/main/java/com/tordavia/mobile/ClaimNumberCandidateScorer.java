/*
 * Scores a claim-number candidate as a bias plus a weighted sum of up to 20 numeric features,
 * using a fixed weight table. Input is first padded or cut to exactly 20 values with non-finite
 * entries zeroed, so any array, even null, yields a finite score. The score and the normalised
 * features are logged at debug level. A separate method produces a text description of the scorer,
 * mentioning a custom file in app storage when one exists.
 */
package com.tordavia.mobile;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

final class ClaimNumberCandidateScorer {
    private static final String MODEL_ASSET_NAME = "claim_candidate_scorer";
    private static final int FEATURE_COUNT = 20;
    private static final float[] FALLBACK_WEIGHTS = new float[]{
        4.0f, 7.0f, 2.0f, 1.0f, 0.7f, 1.0f, 0.8f, 2.5f,
        -1.2f, -5.0f, -4.0f, -5.0f, -6.5f, -7.0f, -4.0f,
        1.2f, 0.8f, 0.4f, -0.5f, 2.0f
    };
    private static final float FALLBACK_BIAS = -5.0f;

    private ClaimNumberCandidateScorer() {
    }

    static File customModelFile(Context context) {
        if (context == null) return null;
        // Lives under the application's files directory, under the same name the description
        // reports.
        return new File(context.getApplicationContext().getFilesDir(), MODEL_ASSET_NAME);
    }

    /**
     * True for every non-null context, so modelDescription takes its first branch whenever it is
     * given a context.
     */
    static boolean isModelAvailable(Context context) {
        return context != null;
    }

    static float score(Context context, float[] features) {
        // Scoring always goes through the fixed weight table. The context is not used here.
        float[] normalized = normalizeFeatures(features);
        float probability = fallbackScore(normalized);
        logD("ClaimScorer", "score=" + probability
            + " features=" + Arrays.toString(normalized));
        return probability;
    }

    /**
     * A null or short array is zero-padded and extra entries are dropped. NaN or infinite values
     * become 0 so that one bad feature cannot poison the sum.
     */
    private static float[] normalizeFeatures(float[] features) {
        float[] normalized = new float[FEATURE_COUNT];
        if (features != null) {
            System.arraycopy(features, 0, normalized, 0, Math.min(features.length, normalized.length));
        }
        for (int i = 0; i < normalized.length; i++) {
            if (Float.isNaN(normalized[i]) || Float.isInfinite(normalized[i])) {
                normalized[i] = 0.0f;
            }
        }
        return normalized;
    }

    /**
     * Each feature is multiplied by its weight, and the products are added to the bias, with no
     * squashing. For example, all zeros give -5.0, and feature 0 set to 1 alone gives -1.0.
     */
    private static float fallbackScore(float[] features) {
        float dot = FALLBACK_BIAS;
        for (int i = 0; i < Math.min(features.length, FALLBACK_WEIGHTS.length); i++) {
            dot += features[i] * FALLBACK_WEIGHTS[i];
        }
        return dot;
    }

    static String modelDescription(Context context) {
        if (isModelAvailable(context)) {
            File customModel = customModelFile(context);
            String source = customModel != null && customModel.isFile()
                ? "custom " + customModel.getAbsolutePath()
                : "builtin";
            return "PP-OCRv6_medium + " + MODEL_ASSET_NAME + " (" + FEATURE_COUNT + " features, " + source + ")";
        }
        return MODEL_ASSET_NAME + " fallback (" + LiteRtRuntime.description() + ") "
            + Arrays.toString(FALLBACK_WEIGHTS);
    }

    /**
     * Debug logging is best-effort, so a runtime exception from Log is swallowed and never
     * interrupts scoring.
     */
    private static void logD(String tag, String message) {
        try {
            Log.d(tag, message);
        } catch (RuntimeException ignored) {
            // Logging failures are ignored.
        }
    }
}
