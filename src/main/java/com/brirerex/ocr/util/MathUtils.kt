/*
 * Numeric helpers shared by the OCR preprocessing. roundHalfToEven is banker's rounding, as
 * Python's round() does, so sizes computed here match the reference PP-OCR pipeline.
 */
package com.brirerex.ocr.util

object MathUtils {

    /**
     * Round to the nearest integer; an exact .5 goes to the even neighbour (2.5 -> 2, 3.5 -> 4).
     */
    fun roundHalfToEven(value: Double): Int = Math.rint(value).toInt()
}
