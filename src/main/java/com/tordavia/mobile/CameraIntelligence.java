/*
 * Fills a camera2 CaptureRequest.Builder with image-quality modes, writing each one only after two
 * checks: the device must list the request key among its available capture request keys, and it
 * must advertise the wanted mode in the matching characteristics array. Preview requests get auto
 * antibanding and the strongest face detection. Still-capture requests also get tonemap, shading
 * and, from API 28, distortion correction, each preferring HIGH_QUALITY over FAST. Any missing key
 * or mode just leaves the builder as it was, so callers need no error handling.
 */
package com.tordavia.mobile;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

import java.util.List;

final class CameraIntelligence {
    private CameraIntelligence() {
    }

    /**
     * A null argument makes the call a no-op. Preview leaves tonemap, shading and distortion
     * correction untouched; only still capture sets them.
     */
    static void applyToPreview(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        if (characteristics == null || builder == null) return;
        applyAutoAntibanding(characteristics, builder);
        applyBestFaceDetection(characteristics, builder);
    }

    /**
     * Each step writes a different request key, so the order of these calls does not change the
     * result.
     */
    static void applyToStillCapture(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        if (characteristics == null || builder == null) return;
        applyAutoAntibanding(characteristics, builder);
        applyBestFaceDetection(characteristics, builder);
        applyBestTonemap(characteristics, builder);
        applyBestShading(characteristics, builder);
        applyBestDistortionCorrection(characteristics, builder);
    }

    private static void applyAutoAntibanding(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        if (supportsAutoAntibanding(characteristics)) {
            builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
        }
    }

    private static boolean supportsAutoAntibanding(CameraCharacteristics characteristics) {
        return supportsMode(
                characteristics,
                CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES,
                CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO
        );
    }

    private static void applyBestFaceDetection(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        int best = selectBestFaceDetectionMode(characteristics);
        // OFF stands for "nothing better supported", so OFF is never written here and any
        // face-detect value already on the builder stays.
        if (best == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF) return;
        if (!canSetRequestKey(characteristics, CaptureRequest.STATISTICS_FACE_DETECT_MODE)) return;
        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, best);
    }

    /**
     * Prefers FULL over SIMPLE. A device listing {OFF, SIMPLE} gives SIMPLE, one listing {OFF,
     * SIMPLE, FULL} gives FULL, and a device that does not accept the request key gives OFF
     * without the modes array being read.
     */
    private static int selectBestFaceDetectionMode(CameraCharacteristics characteristics) {
        if (!canSetRequestKey(characteristics, CaptureRequest.STATISTICS_FACE_DETECT_MODE)) {
            return CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF;
        }
        // The array may be null; containsMode treats null as an empty list.
        int[] modes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        if (containsMode(modes, CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_FULL)) {
            return CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_FULL;
        }
        if (containsMode(modes, CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE)) {
            return CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE;
        }
        return CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF;
    }

    private static void applyBestTonemap(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        setFirstSupportedMode(
                characteristics,
                builder,
                CaptureRequest.TONEMAP_MODE,
                CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES,
                CaptureRequest.TONEMAP_MODE_HIGH_QUALITY,
                CaptureRequest.TONEMAP_MODE_FAST
        );
    }

    private static void applyBestShading(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        setFirstSupportedMode(
                characteristics,
                builder,
                CaptureRequest.SHADING_MODE,
                CameraCharacteristics.SHADING_AVAILABLE_MODES,
                CaptureRequest.SHADING_MODE_HIGH_QUALITY,
                CaptureRequest.SHADING_MODE_FAST
        );
    }

    private static void applyBestDistortionCorrection(CameraCharacteristics characteristics, CaptureRequest.Builder builder) {
        // The distortion-correction keys exist only from API 28, so older releases return here
        // before touching them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        setFirstSupportedMode(
                characteristics,
                builder,
                CaptureRequest.DISTORTION_CORRECTION_MODE,
                CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES,
                CaptureRequest.DISTORTION_CORRECTION_MODE_HIGH_QUALITY,
                CaptureRequest.DISTORTION_CORRECTION_MODE_FAST
        );
    }

    /**
     * Walks preferredModes in the given order and writes the first one the device advertises, then
     * stops. For example, with tonemap modes {CONTRAST_CURVE, FAST} and preferences HIGH_QUALITY
     * then FAST, HIGH_QUALITY is not found and FAST is set. If nothing matches or the array is
     * null, the builder is not changed.
     */
    private static void setFirstSupportedMode(
            CameraCharacteristics characteristics,
            CaptureRequest.Builder builder,
            CaptureRequest.Key<Integer> requestKey,
            CameraCharacteristics.Key<int[]> availableModesKey,
            int... preferredModes
    ) {
        if (!canSetRequestKey(characteristics, requestKey) || preferredModes == null) return;
        int[] available = characteristics.get(availableModesKey);
        for (int mode : preferredModes) {
            if (containsMode(available, mode)) {
                builder.set(requestKey, mode);
                return;
            }
        }
    }

    /**
     * True only when the request key is accepted and the mode appears in the advertised array;
     * either failure gives false.
     */
    private static boolean supportsMode(
            CameraCharacteristics characteristics,
            CaptureRequest.Key<Integer> requestKey,
            CameraCharacteristics.Key<int[]> availableModesKey,
            int mode
    ) {
        if (!canSetRequestKey(characteristics, requestKey)) return false;
        return containsMode(characteristics.get(availableModesKey), mode);
    }

    /**
     * A key counts only if it appears in getAvailableCaptureRequestKeys. A null list means no key
     * can be set, even if a modes array exists for it.
     */
    private static boolean canSetRequestKey(CameraCharacteristics characteristics, CaptureRequest.Key<?> requestKey) {
        if (characteristics == null || requestKey == null) return false;
        List<?> available = characteristics.getAvailableCaptureRequestKeys();
        return available != null && available.contains(requestKey);
    }

    /**
     * Linear search; a null array contains nothing, so every lookup on it returns false.
     */
    private static boolean containsMode(int[] modes, int mode) {
        if (modes == null) return false;
        for (int candidate : modes) {
            if (candidate == mode) return true;
        }
        return false;
    }
}
