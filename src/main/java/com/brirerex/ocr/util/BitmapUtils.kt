/*
 * Bridges Android Bitmaps and OpenCV Mats. bitmapToBGRMat reads the bitmap's ARGB pixels and
 * writes them into a new three-channel 8-bit Mat in OpenCV's BGR order, dropping alpha. The caller
 * owns the returned Mat and must release it.
 */
package com.brirerex.ocr.util

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object BitmapUtils {

    /**
     * Convert an Android Bitmap (any config) to a BGR Mat of the same size.
     */
    fun bitmapToBGRMat(bitmap: Bitmap): Mat {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // ARGB ints unpack to B, G, R bytes per pixel, row by row, as CV_8UC3 lays them out.
        val bgr = ByteArray(width * height * 3)
        for (i in pixels.indices) {
            val color = pixels[i]
            bgr[i * 3] = (color and 0xFF).toByte()
            bgr[i * 3 + 1] = ((color shr 8) and 0xFF).toByte()
            bgr[i * 3 + 2] = ((color shr 16) and 0xFF).toByte()
        }
        val mat = Mat(height, width, CvType.CV_8UC3)
        mat.put(0, 0, bgr)
        return mat
    }
}
