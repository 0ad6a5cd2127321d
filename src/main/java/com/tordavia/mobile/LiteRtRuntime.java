/*
 * Reports fixed description strings for the OCR engine together with the device's ABI list.
 * Nothing here loads or probes a native library.
 */
package com.tordavia.mobile;

import android.os.Build;

final class LiteRtRuntime {
    private static final String DEFAULT_OCR_MODEL = "PP-OCRv6_medium";

    private LiteRtRuntime() {
    }

    static String loadedLibrarySource() {
        return "packaged:PaddleOCR PP-OCRv6 (ONNX Runtime 1.21.1)";
    }

    static String engineLabel() {
        // Model ids compare case-insensitively, and with the current constant this first branch
        // always returns. Other ids get underscores turned into spaces after the family prefix,
        // and an empty id gets the bare family label.
        if ("PP-OCRv6_medium".equalsIgnoreCase(DEFAULT_OCR_MODEL)) {
            return "PaddleOCR PP-OCRv6 Medium";
        }
        if ("PP-OCRv6_small".equalsIgnoreCase(DEFAULT_OCR_MODEL)) {
            return "PaddleOCR PP-OCRv6 Small";
        }
        return DEFAULT_OCR_MODEL.isEmpty() ? "PaddleOCR PP-OCRv6" : "PaddleOCR " + DEFAULT_OCR_MODEL.replace('_', ' ');
    }

    static String description() {
        return engineLabel()
                + " ("
                + primaryAbi()
                + ", ONNX Runtime 1.21.1"
                + ", OpenCV 4.5.3"
                + ")";
    }

    static String nativeSupportDescription() {
        return "engine="
                + engineLabel()
                + "; onnxruntime=1.21.1"
                + "; opencv=4.5.3"
                + "; device="
                + supportedAbis();
    }

    private static String primaryAbi() {
        // Uses the first listed ABI, falling back to "unknown ABI" when the platform lists none.
        return Build.SUPPORTED_ABIS.length == 0 ? "unknown ABI" : Build.SUPPORTED_ABIS[0];
    }

    private static String supportedAbis() {
        if (Build.SUPPORTED_ABIS.length == 0) {
            return "unknown";
        }
        StringBuilder builder = new StringBuilder();
        // Null or blank entries are skipped and the rest are joined by commas without spaces, e.g.
        // "arm64-v8a,armeabi-v7a". An all-blank list also yields "unknown".
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi == null || abi.trim().isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(abi);
        }
        return builder.length() == 0 ? "unknown" : builder.toString();
    }

    @SuppressWarnings("unused")
    static boolean isPackaged() {
        return false;
    }

    @SuppressWarnings("unused")
    static boolean isPaddlePackaged() {
        return true;
    }
}
