/*
 * Chooses one stabilization approach per camera and applies it to a capture request, deriving
 * scores and UI labels from the same choice. The selection methods turn device support into a
 * StabilizationChoice holding a kind plus the video-stabilization and optical-stabilization modes
 * to write. applyChoice then writes each mode only if the device accepts the key and lists the
 * mode. Preview prefers preview stabilization (API 33+), then OIS, then EIS; still capture ignores
 * preview stabilization and prefers OIS, then EIS. Scores and labels re-run selection on every
 * call, so they match what the apply methods would set for the same characteristics.
 */
package com.tordavia.mobile;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

import java.util.List;

final class CameraStabilization {
    private CameraStabilization() {
    }

    /**
     * Null characteristics or builder make this a no-op, like the still-capture variant.
     */
    static void applyToPreview(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        if (characteristics == null || builder == null) return;
        applyChoice(characteristics, builder, selectPreviewStabilization(characteristics));
    }

    static void applyToStillCapture(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        if (characteristics == null || builder == null) return;
        applyChoice(characteristics, builder, selectStillCaptureStabilization(characteristics));
    }

    /**
     * Preview ranking: preview stabilization 4, OIS 3, EIS 1, none 0. It comes from the same
     * selection applyToPreview uses, so the score reflects what is actually applied.
     */
    static int capabilityScore(CameraCharacteristics characteristics) {
        StabilizationKind best = selectPreviewStabilization(characteristics).kind;
        if (best == StabilizationKind.PREVIEW_STABILIZATION) return 4;
        if (best == StabilizationKind.OIS) return 3;
        if (best == StabilizationKind.EIS) return 1;
        return 0;
    }

    /**
     * Still-capture ranking: OIS 4, EIS 3. A camera whose still choice is NONE but which supports
     * preview stabilization still scores 2, above a camera with no stabilization at all, even
     * though applyToStillCapture enables nothing for it.
     */
    static int stillCaptureCapabilityScore(CameraCharacteristics characteristics) {
        StabilizationKind best = selectStillCaptureStabilization(characteristics).kind;
        if (best == StabilizationKind.OIS) return 4;
        if (best == StabilizationKind.EIS) return 3;
        if (supportsPreviewStabilization(characteristics)) return 2;
        return 0;
    }

    static String previewLabel(CameraCharacteristics characteristics) {
        return labelFor(selectPreviewStabilization(characteristics).kind);
    }

    static String stillCaptureLabel(CameraCharacteristics characteristics) {
        return labelFor(selectStillCaptureStabilization(characteristics).kind);
    }

    /**
     * Labels the still-capture choice first and falls back to the preview choice only when the
     * still choice is NONE, shortening preview stabilization to "Preview". For example, an API 33
     * device with only preview stabilization shows "Preview" rather than "Off".
     */
    static String captureScreenLabel(CameraCharacteristics characteristics) {
        StabilizationKind stillKind = selectStillCaptureStabilization(characteristics).kind;
        if (stillKind != StabilizationKind.NONE) return labelFor(stillKind);
        StabilizationKind previewKind = selectPreviewStabilization(characteristics).kind;
        if (previewKind != StabilizationKind.NONE) {
            return previewKind == StabilizationKind.PREVIEW_STABILIZATION ? "Preview" : labelFor(previewKind);
        }
        return labelFor(StabilizationKind.NONE);
    }

    /**
     * Each choice also carries OFF for the competing mechanism. For example, choosing OIS writes
     * video stabilization OFF, so a mode left on the builder is cleared when the device lists OFF.
     */
    private static StabilizationChoice selectPreviewStabilization(CameraCharacteristics characteristics) {
        if (supportsPreviewStabilization(characteristics)) {
            return new StabilizationChoice(
                    StabilizationKind.PREVIEW_STABILIZATION,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF
            );
        }
        if (supportsOis(characteristics)) {
            return new StabilizationChoice(
                    StabilizationKind.OIS,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
            );
        }
        if (supportsEis(characteristics)) {
            return new StabilizationChoice(
                    StabilizationKind.EIS,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF
            );
        }
        return noStabilization();
    }

    /**
     * Preview stabilization is never chosen here, so a device that has only that mode gets NONE
     * for still capture.
     */
    private static StabilizationChoice selectStillCaptureStabilization(CameraCharacteristics characteristics) {
        if (supportsOis(characteristics)) {
            return new StabilizationChoice(
                    StabilizationKind.OIS,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
            );
        }
        if (supportsEis(characteristics)) {
            return new StabilizationChoice(
                    StabilizationKind.EIS,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF
            );
        }
        return noStabilization();
    }

    private static StabilizationChoice noStabilization() {
        return new StabilizationChoice(
                StabilizationKind.NONE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF
        );
    }

    private static void applyChoice(
            CameraCharacteristics characteristics,
            CaptureRequest.Builder builder,
            StabilizationChoice choice
    ) {
        if (choice == null) return;
        setVideoStabilization(characteristics, builder, choice.videoMode);
        // Every choice built in this class sets oisMode, but a null value would skip the optical
        // write entirely and leave the builder's existing value in place.
        if (choice.oisMode != null) {
            setOis(characteristics, builder, choice.oisMode);
        }
    }

    private static boolean supportsOis(CameraCharacteristics characteristics) {
        if (!canSetRequestKey(characteristics, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE)) return false;
        int[] available = characteristics == null
                ? null
                : characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        return containsMode(available, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
    }

    private static boolean supportsEis(CameraCharacteristics characteristics) {
        return supportsVideoStabilizationMode(characteristics, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
    }

    /**
     * The PREVIEW_STABILIZATION mode constant exists only from API 33, so older releases report it
     * as unsupported before reading any characteristics.
     */
    private static boolean supportsPreviewStabilization(CameraCharacteristics characteristics) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        return supportsVideoStabilizationMode(
                characteristics,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION
        );
    }

    private static boolean supportsVideoStabilizationMode(CameraCharacteristics characteristics, int mode) {
        if (!canSetRequestKey(characteristics, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE)) return false;
        int[] available = characteristics == null
                ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        return containsMode(available, mode);
    }

    /**
     * The mode is written only if the device lists it. Otherwise the builder keeps its earlier
     * value, so a NONE choice on a device that does not list OFF changes nothing.
     */
    private static void setVideoStabilization(CameraCharacteristics characteristics, CaptureRequest.Builder builder, int mode) {
        if (!canSetRequestKey(characteristics, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE)) return;
        int[] available = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (containsMode(available, mode)) {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, mode);
        }
    }

    /**
     * Follows the same rule as setVideoStabilization, using the lens optical-stabilization key and
     * its advertised modes array.
     */
    private static void setOis(CameraCharacteristics characteristics, CaptureRequest.Builder builder, int mode) {
        if (!canSetRequestKey(characteristics, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE)) return;
        int[] available = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (containsMode(available, mode)) {
            builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, mode);
        }
    }

    private static String labelFor(StabilizationKind kind) {
        if (kind == StabilizationKind.PREVIEW_STABILIZATION) return "Preview stabilization";
        if (kind == StabilizationKind.OIS) return "OIS";
        if (kind == StabilizationKind.EIS) return "EIS";
        return "Off";
    }

    /**
     * A key counts only if the camera lists it in getAvailableCaptureRequestKeys. A null list
     * means no key can be set.
     */
    private static boolean canSetRequestKey(CameraCharacteristics characteristics, CaptureRequest.Key<?> requestKey) {
        if (characteristics == null || requestKey == null) return false;
        List<?> available = characteristics.getAvailableCaptureRequestKeys();
        return available != null && available.contains(requestKey);
    }

    private static boolean containsMode(int[] modes, int mode) {
        if (modes == null) return false;
        for (int candidate : modes) {
            if (candidate == mode) return true;
        }
        return false;
    }

    private enum StabilizationKind {
        NONE,
        OIS,
        EIS,
        PREVIEW_STABILIZATION
    }

    /**
     * Immutable pairing of a kind with the two modes applyChoice writes. Only kind feeds the
     * scores and labels.
     */
    private static final class StabilizationChoice {
        final StabilizationKind kind;
        final int videoMode;
        final Integer oisMode;

        StabilizationChoice(StabilizationKind kind, int videoMode, Integer oisMode) {
            this.kind = kind;
            this.videoMode = videoMode;
            this.oisMode = oisMode;
        }
    }
}
