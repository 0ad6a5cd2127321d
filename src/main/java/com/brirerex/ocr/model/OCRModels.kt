/*
 * What PaddleOCR hands its callers. A run is the recognized lines in reading order; each line has
 * its text, its box in source-image pixels and the mean confidence of its characters.
 */
package com.brirerex.ocr.model

import android.graphics.PointF

/**
 * Four corners: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left of the text line, so
 * 0→1 runs along the text and 0→3 down the line height.
 */
class OCRBox(val points: List<PointF>)

class OCRResult(val text: String, val box: OCRBox, val confidence: Float)

class OCRRunResult(val results: List<OCRResult>)
