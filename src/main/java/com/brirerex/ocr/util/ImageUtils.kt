/*
 * Computes and applies the resize used before detection. computeDetResizeDimensions picks a ratio
 * from limitType, then caps the longest side at maxSideLimit and optionally the area at maxPixels.
 * It rounds each side to a multiple of 32 with a floor of 32, and trims 32-pixel strips if
 * rounding pushed the area back over maxPixels. resizeToMultipleOf32 runs the source Mat's size
 * through this and bilinearly resizes to the result, returning a new Mat that the caller owns.
 */
package com.brirerex.ocr.util

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Image resize utilities for the det model.
 */
object ImageUtils {

    /**
     * Calculate det model resize target dimensions.
     *
     * @param srcHeight Original image height
     * @param srcWidth Original image width
     * @param limitSideLen Resize limit value
     * @param limitType "min" / "max" / "resize_long"
     * @param maxSideLimit Max side constraint
     * @param maxPixels Max pixel constraint (0=disabled)
     * @return Pair(targetHeight, targetWidth)
     */
    fun computeDetResizeDimensions(
        srcHeight: Int,
        srcWidth: Int,
        limitSideLen: Int,
        limitType: String,
        maxSideLimit: Int,
        maxPixels: Int = 0
    ): Pair<Int, Int> {
        // For "max" and "min", ratio stays 1.0 when the image already meets the limit, so only the
        // caps below can shrink it.
        var ratio = 1.0

        // Matching ignores case; any other value throws.
        when (limitType.lowercase()) {
            "max" -> {
                // Limit longest side to limitSideLen
                if (max(srcHeight, srcWidth) > limitSideLen) {
                    ratio = limitSideLen.toDouble() / max(srcHeight, srcWidth)
                }
            }
            "min" -> {
                // Ensure shortest side >= limitSideLen
                if (min(srcHeight, srcWidth) < limitSideLen) {
                    // For example, a 500x300 image with limit 736 has a shortest side of 300 <
                    // 736, so the ratio is ≈ 2.453, giving about 1226.7x736.
                    ratio = limitSideLen.toDouble() / min(srcHeight, srcWidth)
                }
            }
            "resize_long" -> {
                // Fix longest side to limitSideLen
                ratio = limitSideLen.toDouble() / max(srcHeight, srcWidth)
            }
            else -> throw IllegalArgumentException("Unsupported det limit type: $limitType")
        }

        // Calculate resized dimensions
        var resizeH = srcHeight * ratio
        var resizeW = srcWidth * ratio

        // Check max_side constraint - if exceeds, scale down to max_side
        if (max(resizeH, resizeW) > maxSideLimit.toDouble()) {
            // Continuing the example with maxSideLimit 1000: rate = 1000/1226.7 ≈ 0.815, giving
            // 1000x600.
            val rateForMaxSide = maxSideLimit.toDouble() / max(resizeH, resizeW)
            resizeH *= rateForMaxSide
            resizeW *= rateForMaxSide
        }

        // Check max_pixels constraint
        if (maxPixels > 0) {
            val currentPixels = resizeH * resizeW
            if (currentPixels > maxPixels.toDouble()) {
                // A square-root factor on both sides brings the area down to maxPixels while
                // keeping the aspect ratio.
                val rateForPixels = sqrt(maxPixels.toDouble() / currentPixels)
                resizeH *= rateForPixels
                resizeW *= rateForPixels
            }
        }

        // Round to nearest multiple of 32 (half to even), at least 32
        var targetH = max(MathUtils.roundHalfToEven(resizeH.toInt() / 32.0) * 32, 32)
        var targetW = max(MathUtils.roundHalfToEven(resizeW.toInt() / 32.0) * 32, 32)

        // Post-rounding max_pixels check - iteratively reduce by 32
        if (maxPixels > 0) {
            // Products are taken as Long so large sides cannot overflow Int.
            while (targetH.toLong() * targetW.toLong() > maxPixels) {
                if (targetH > 32 && targetW > 32) {
                    // Choose direction that loses fewer pixels
                    if ((targetH - 32) * targetW.toLong() >= (targetW - 32) * targetH.toLong()) {
                        targetH -= 32
                    } else {
                        targetW -= 32
                    }
                } else if (targetH > 32) {
                    targetH -= 32
                } else if (targetW > 32) {
                    targetW -= 32
                } else {
                    // Both sides are at the 32 floor; the loop stops even if 32x32 still exceeds
                    // maxPixels.
                    break
                }
            }
        }

        return Pair(targetH, targetW)
    }

    /**
     * Resize image with det model-specific resize logic.
     *
     * @param src Source image
     * @param limitSideLen Resize limit value
     * @param limitType "min" / "max" / "resize_long"
     * @param maxSideLimit Max side constraint
     * @param maxPixels Max pixel constraint (0=disabled)
     * @return Resized image
     */
    fun resizeToMultipleOf32(
        src: Mat,
        limitSideLen: Int,
        limitType: String,
        maxSideLimit: Int,
        maxPixels: Int = 0
    ): Mat {
        val (targetH, targetW) = computeDetResizeDimensions(
            src.rows(), src.cols(), limitSideLen, limitType, maxSideLimit, maxPixels
        )

        val result = Mat()
        // Size takes width first; fx and fy of 0 let the target size alone decide the scale.
        Imgproc.resize(src, result, Size(targetW.toDouble(), targetH.toDouble()), 0.0, 0.0, Imgproc.INTER_LINEAR)
        return result
    }
}
