/*
 * What DetPreprocessor hands the detection model: the CHW float tensor, its NCHW shape, and the
 * source image size that detection boxes are scaled back to.
 */
package com.brirerex.ocr.preprocess

class DetPreprocessResult(
    val chwData: FloatArray,
    val inputShape: LongArray,
    val srcHeight: Int,
    val srcWidth: Int
)
