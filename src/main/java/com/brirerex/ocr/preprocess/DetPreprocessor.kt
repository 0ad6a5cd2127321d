/*
 * Turns an Android Bitmap or a BGR OpenCV Mat into the flat float input the detection model
 * expects. The Bitmap overload converts to a BGR Mat and hands it to the Mat overload. The Mat
 * overload optionally swaps to RGB, resizes through ImageUtils.resizeToMultipleOf32, normalizes
 * each channel and packs the channel planes one after another. Each intermediate Mat is released
 * once its data is consumed, and the source size is returned with the tensor and its shape.
 */
package com.brirerex.ocr.preprocess

import android.graphics.Bitmap
import com.brirerex.ocr.util.BitmapUtils
import com.brirerex.ocr.util.ImageUtils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Detection model preprocessor:
 *   resize -> normalize -> HWC to CHW.
 * Normalization parameters:
 *   mean = [0.485, 0.456, 0.406]  std = [0.229, 0.224, 0.225]
 *   scale = 1.0 / 255.0
 */
object DetPreprocessor {

    private val mean = doubleArrayOf(0.485, 0.456, 0.406)
    private val std = doubleArrayOf(0.229, 0.224, 0.225)
    private const val scale = 1.0 / 255.0

    /**
     * Convert Bitmap to det model input tensor.
     *
     * @param bitmap Input image
     * @param limitSideLen Resize limit
     * @param limitType min / max / resize_long
     * @param maxSideLimit Max side constraint
     * @param imgMode "BGR" or "RGB"
     * @param maxPixels Max pixel constraint (0=disabled)
     * @return DetPreprocessResult, including FloatArray and original dimensions
     */
    fun preprocess(
        bitmap: Bitmap,
        limitSideLen: Int,
        limitType: String,
        maxSideLimit: Int,
        imgMode: String,
        maxPixels: Int = 0
    ): DetPreprocessResult {
        // 1. Convert to BGR Mat
        val bgr = BitmapUtils.bitmapToBGRMat(bitmap)
        try {
            return preprocess(bgr, limitSideLen, limitType, maxSideLimit, imgMode, maxPixels)
        } finally {
            // The BGR Mat is created here, so it is released here even when preprocessing throws;
            // callers of the Mat overload keep ownership of their own src.
            bgr.release()
        }
    }

    /**
     * Preprocess from OpenCV Mat.
     *
     * @param src BGR format Mat input image
     * @param limitSideLen Resize limit
     * @param limitType min / max / resize_long
     * @param maxSideLimit Max side constraint
     * @param imgMode "BGR" or "RGB"
     * @param maxPixels Max pixel constraint (0=disabled)
     * @return DetPreprocessResult
     */
    fun preprocess(
        src: Mat,
        limitSideLen: Int,
        limitType: String,
        maxSideLimit: Int,
        imgMode: String,
        maxPixels: Int = 0
    ): DetPreprocessResult {
        // Read before resizing so the result reports the source size rather than the resized one.
        val srcHeight = src.rows()
        val srcWidth = src.cols()

        // 2. Convert to RGB if needed (BGR is already default from bitmapToBGRMat)
        val inputMat = if (imgMode.uppercase() == "RGB") {
            val rgbMat = Mat()
            Imgproc.cvtColor(src, rgbMat, Imgproc.COLOR_BGR2RGB)
            rgbMat
        } else {
            src
        }

        // 3. Resize: limit side + 32x32 aligned
        val resized = ImageUtils.resizeToMultipleOf32(inputMat, limitSideLen, limitType, maxSideLimit, maxPixels)
        // Only a Mat created here by cvtColor is released; src itself is never released by this
        // overload.
        if (inputMat !== src) {
            inputMat.release()
        }

        val resizedHeight = resized.rows()
        val resizedWidth = resized.cols()

        // 4. Convert to float
        val floatMat = Mat(resizedHeight, resizedWidth, CvType.CV_32FC3)
        // convertTo keeps the raw 0–255 values; scaling to 0–1 happens per channel below.
        resized.convertTo(floatMat, CvType.CV_32F)
        resized.release()

        // 5. Manually normalize each channel: (pixel/255 - mean) / std
        val channels = ArrayList<Mat>()
        Core.split(floatMat, channels)
        floatMat.release()

        // Channel index c is paired with mean[c] and std[c] whatever the channel order, so in BGR
        // mode mean[0] applies to blue. For example, 255 becomes 1.0, minus 0.485 is 0.515,
        // divided by 0.229 ≈ 2.249; 0 gives ≈ −2.118.
        for (c in 0 until 3) {
            // (pixel * scale - mean[c]) / std[c]
            Core.multiply(channels[c], Scalar(scale), channels[c])
            Core.subtract(channels[c], Scalar(mean[c]), channels[c])
            Core.divide(channels[c], Scalar(std[c]), channels[c])
        }

        // 6. HWC to CHW: get float data from each channel
        val channelSize = resizedHeight * resizedWidth
        val chwData = FloatArray(3 * channelSize)
        for (c in 0 until 3) {
            val channelMat = channels[c]
            val channelData = FloatArray(channelSize)
            // Each split channel is a one-channel float Mat, so get fills channelSize values row
            // by row. For a 64x32 resize, channelSize is 2048 and channel 2 lands at index 4096.
            channelMat.get(0, 0, channelData)
            System.arraycopy(channelData, 0, chwData, c * channelSize, channelSize)
            channelMat.release()
        }

        // Batch of 1, then 3 channels, then height and width, matching how chwData was filled.
        val inputShape = longArrayOf(1, 3, resizedHeight.toLong(), resizedWidth.toLong())

        return DetPreprocessResult(chwData, inputShape, srcHeight, srcWidth)
    }
}
