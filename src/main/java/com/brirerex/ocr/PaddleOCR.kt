/*
 * PP-OCR text detection and recognition on ONNX Runtime and OpenCV. Detection runs the DB model
 * on DetPreprocessor's tensor and turns its probability map into rotated line boxes in source
 * coordinates; each box is cut out upright with a perspective warp and read by the CRNN model,
 * whose per-step softmax is decoded greedily (CTC) against ppocr_keys_v1.txt. The models and the
 * dictionary come from the app's assets; a failure to load them throws from createSync so the
 * caller can try again later. Every Mat is released once used, as their memory is native.
 */
package com.brirerex.ocr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import com.brirerex.ocr.model.OCRBox
import com.brirerex.ocr.model.OCRResult
import com.brirerex.ocr.model.OCRRunResult
import com.brirerex.ocr.preprocess.DetPreprocessor
import com.brirerex.ocr.util.BitmapUtils
import java.nio.FloatBuffer
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.RotatedRect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class PaddleOCR private constructor(
    private val env: OrtEnvironment,
    private val detSession: OrtSession,
    private val recSession: OrtSession,
    /** Class index → character: 0 is the CTC blank, then the dictionary, then a space. */
    private val characters: List<String>
) {

    companion object {
        const val DET_MODEL = "ch_PP-OCRv4_det_infer.onnx"
        const val REC_MODEL = "ch_PP-OCRv4_rec_infer.onnx"
        const val KEYS = "ppocr_keys_v1.txt"

        // Detection: the longest side is brought to at most 960 px, as PP-OCR's test config does.
        private const val DET_LIMIT_SIDE = 960
        private const val DET_MAX_SIDE = 4000
        private const val DB_THRESHOLD = 0.3
        private const val DB_BOX_THRESHOLD = 0.6
        // 1.5 cut the tops of capitals ("7" read as "/"); 2.0 keeps whole glyphs.
        private const val DB_UNCLIP_RATIO = 2.0
        private const val DB_MIN_SIZE = 3.0
        private const val REC_HEIGHT = 48

        @JvmStatic
        fun createSync(context: Context): PaddleOCR {
            nu.pattern.OpenCV.loadLocally()
            val assets = context.assets
            val env = OrtEnvironment.getEnvironment()
            val det = assets.open(DET_MODEL).use { env.createSession(it.readBytes(), OrtSession.SessionOptions()) }
            val rec = assets.open(REC_MODEL).use { env.createSession(it.readBytes(), OrtSession.SessionOptions()) }
            val keys = assets.open(KEYS).use { String(it.readBytes(), Charsets.UTF_8) }
                .split('\n').map { it.trimEnd('\r') }
            return PaddleOCR(env, det, rec, listOf("") + keys + " ")
        }
    }

    /** Detects every text line in the bitmap and reads it. */
    fun recognizeSync(bitmap: Bitmap): OCRRunResult {
        val boxes = detect(bitmap)
        return read(bitmap, boxes, false)
    }

    /**
     * Reads the given boxes again with each crop turned 180°: a cheap check of whether the page is
     * upside down, without a new detection.
     */
    fun recognizeInvertedBoxesSync(bitmap: Bitmap, boxes: List<OCRBox>): OCRRunResult =
        read(bitmap, boxes, true)

    private fun read(bitmap: Bitmap, boxes: List<OCRBox>, inverted: Boolean): OCRRunResult {
        if (boxes.isEmpty()) return OCRRunResult(emptyList())
        val source = BitmapUtils.bitmapToBGRMat(bitmap)
        try {
            val results = ArrayList<OCRResult>()
            for (box in boxes) {
                val upright = cropUpright(source, box)
                val crop = if (inverted) turned(upright, Core.ROTATE_180) else upright
                val (text, confidence) = try { recognize(crop) } finally { crop.release() }
                if (text.isNotBlank()) results.add(OCRResult(text, box, confidence))
            }
            return OCRRunResult(results)
        } finally {
            source.release()
        }
    }

    private fun detect(bitmap: Bitmap): List<OCRBox> {
        val input = DetPreprocessor.preprocess(bitmap, DET_LIMIT_SIDE, "max", DET_MAX_SIDE, "BGR", 0)
        val height = input.inputShape[2].toInt()
        val width = input.inputShape[3].toInt()
        val map = FloatArray(height * width)
        OnnxTensor.createTensor(env, FloatBuffer.wrap(input.chwData), input.inputShape).use { tensor ->
            detSession.run(mapOf(detSession.inputNames.first() to tensor)).use { output ->
                (output.get(0) as OnnxTensor).floatBuffer.get(map)
            }
        }
        val probability = Mat(height, width, CvType.CV_32F)
        probability.put(0, 0, map)
        val mask = Mat()
        Imgproc.threshold(probability, mask, DB_THRESHOLD, 255.0, Imgproc.THRESH_BINARY)
        mask.convertTo(mask, CvType.CV_8U)
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        hierarchy.release()
        mask.release()

        val scaleX = input.srcWidth.toDouble() / width
        val scaleY = input.srcHeight.toDouble() / height
        val boxes = ArrayList<OCRBox>()
        for (contour in contours) {
            val points = MatOfPoint2f(*contour.toArray())
            val rect = Imgproc.minAreaRect(points)
            points.release()
            if (min(rect.size.width, rect.size.height) < DB_MIN_SIZE) {
                contour.release()
                continue
            }
            val score = meanScore(probability, contour)
            contour.release()
            if (score < DB_BOX_THRESHOLD) continue
            val expanded = unclip(rect)
            if (min(expanded.size.width, expanded.size.height) < DB_MIN_SIZE + 2) continue
            val corners = arrayOfNulls<Point>(4)
            expanded.points(corners)
            val ordered = orderCorners(corners.map { it!! }).map {
                PointF(
                    (it.x * scaleX).coerceIn(0.0, input.srcWidth.toDouble()).toFloat(),
                    (it.y * scaleY).coerceIn(0.0, input.srcHeight.toDouble()).toFloat()
                )
            }
            boxes.add(OCRBox(ordered))
        }
        probability.release()
        // Reading order: top to bottom, and left to right within about one line (10 px).
        val sorted = boxes.sortedWith(compareBy({ it.points[0].y }, { it.points[0].x })).toMutableList()
        for (i in 1 until sorted.size) {
            var j = i
            while (j > 0 && Math.abs(sorted[j].points[0].y - sorted[j - 1].points[0].y) < 10 &&
                sorted[j].points[0].x < sorted[j - 1].points[0].x) {
                val swap = sorted[j]; sorted[j] = sorted[j - 1]; sorted[j - 1] = swap
                j--
            }
        }
        return sorted
    }

    /** Mean probability inside the contour, over its bounding rectangle. */
    private fun meanScore(probability: Mat, contour: MatOfPoint): Double {
        val bounds = Imgproc.boundingRect(contour)
        val region = probability.submat(bounds)
        val mask = Mat.zeros(bounds.height, bounds.width, CvType.CV_8U)
        val shifted = MatOfPoint(*contour.toArray().map { Point(it.x - bounds.x, it.y - bounds.y) }.toTypedArray())
        Imgproc.fillPoly(mask, listOf(shifted), Scalar(1.0))
        val mean = Core.mean(region, mask).`val`[0]
        shifted.release()
        mask.release()
        region.release()
        return mean
    }

    /** Grows the box on every side by area × ratio / perimeter, as DB's unclip does. */
    private fun unclip(rect: RotatedRect): RotatedRect {
        val w = rect.size.width
        val h = rect.size.height
        val distance = w * h * DB_UNCLIP_RATIO / (2 * (w + h))
        return RotatedRect(rect.center, Size(w + 2 * distance, h + 2 * distance), rect.angle)
    }

    /**
     * minAreaRect's angle and side order vary, so corners are ordered by position: the two
     * leftmost are top-left and bottom-left by height, the two rightmost top-right and bottom-right.
     */
    private fun orderCorners(points: List<Point>): List<Point> {
        val byX = points.sortedBy { it.x }
        val left = byX.take(2).sortedBy { it.y }
        val right = byX.drop(2).sortedBy { it.y }
        return listOf(left[0], right[0], right[1], left[1])
    }

    /** Cuts the box out of the source with a perspective warp; tall crops are turned to lie flat. */
    private fun cropUpright(source: Mat, box: OCRBox): Mat {
        val p = box.points
        val width = max(hypot(p[1].x - p[0].x, p[1].y - p[0].y), hypot(p[2].x - p[3].x, p[2].y - p[3].y)).toDouble()
        val height = max(hypot(p[3].x - p[0].x, p[3].y - p[0].y), hypot(p[2].x - p[1].x, p[2].y - p[1].y)).toDouble()
        val from = MatOfPoint2f(*p.map { Point(it.x.toDouble(), it.y.toDouble()) }.toTypedArray())
        val to = MatOfPoint2f(Point(0.0, 0.0), Point(width, 0.0), Point(width, height), Point(0.0, height))
        val transform = Imgproc.getPerspectiveTransform(from, to)
        val crop = Mat()
        Imgproc.warpPerspective(source, crop, transform, Size(max(width, 1.0), max(height, 1.0)),
            Imgproc.INTER_CUBIC, Core.BORDER_REPLICATE)
        from.release()
        to.release()
        transform.release()
        return if (crop.rows() >= crop.cols() * 1.5) turned(crop, Core.ROTATE_90_COUNTERCLOCKWISE) else crop
    }

    /** A turned copy of the Mat, which is released. */
    private fun turned(mat: Mat, rotation: Int): Mat {
        val out = Mat()
        Core.rotate(mat, out, rotation)
        mat.release()
        return out
    }

    /** Reads one upright line crop: height 48, (x/255 − 0.5)/0.5 in CHW, greedy CTC decode. */
    private fun recognize(crop: Mat): Pair<String, Float> {
        val width = max(ceil(REC_HEIGHT * crop.cols().toDouble() / max(crop.rows(), 1)).toInt(), 8)
        val resized = Mat()
        Imgproc.resize(crop, resized, Size(width.toDouble(), REC_HEIGHT.toDouble()))
        val pixels = ByteArray(width * REC_HEIGHT * 3)
        resized.get(0, 0, pixels)
        resized.release()
        val plane = width * REC_HEIGHT
        val chw = FloatArray(3 * plane)
        for (i in 0 until plane) {
            for (c in 0 until 3) {
                chw[c * plane + i] = ((pixels[i * 3 + c].toInt() and 0xFF) / 255f - 0.5f) / 0.5f
            }
        }
        val shape = longArrayOf(1, 3, REC_HEIGHT.toLong(), width.toLong())
        OnnxTensor.createTensor(env, FloatBuffer.wrap(chw), shape).use { tensor ->
            recSession.run(mapOf(recSession.inputNames.first() to tensor)).use { output ->
                val result = output.get(0) as OnnxTensor
                val steps = result.info.shape[1].toInt()
                val classes = result.info.shape[2].toInt()
                val scores = FloatArray(steps * classes)
                result.floatBuffer.get(scores)
                val text = StringBuilder()
                var confidence = 0f
                var kept = 0
                var previous = -1
                for (t in 0 until steps) {
                    var best = 0
                    for (k in 1 until classes) {
                        if (scores[t * classes + k] > scores[t * classes + best]) best = k
                    }
                    if (best != 0 && best != previous && best < characters.size) {
                        text.append(characters[best])
                        confidence += scores[t * classes + best]
                        kept++
                    }
                    previous = best
                }
                return Pair(text.toString(), if (kept == 0) 0f else confidence / kept)
            }
        }
    }
}
