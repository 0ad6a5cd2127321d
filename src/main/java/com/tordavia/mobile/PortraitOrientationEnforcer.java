/*
 * Rotates landscape captures into upright portrait pixels and rewrites the JPEG on disk.
 * enforceVerticalPortrait first reads only the image bounds and the EXIF orientation, then asks
 * computeVerticalPortraitRotation for a clockwise angle. With no turn needed it leaves the pixels
 * alone, at most resetting a leftover EXIF tag. Otherwise it decodes the image, rotates it through
 * orientBitmapVerticalPortrait, writes a temporary JPEG beside the original and swaps it in. The
 * returned Result carries the final pixel size and whether anything on disk changed.
 */
package com.tordavia.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bakes vertical portrait framing into the saved JPEG when the captured pixels are landscape.
 */
final class PortraitOrientationEnforcer {
    /**
     * Maximum JPEG quality, so re-encoding the rotated capture loses as little detail as the
     * encoder allows.
     */
    private static final int JPEG_SAVE_QUALITY = 100;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private PortraitOrientationEnforcer() {}

    /** Rotation (clockwise degrees) required so width x height pixels read as vertical portrait. */
    static int computeVerticalPortraitRotation(
            int width,
            int height,
            int exifOrientation,
            int displayRotationDegrees) {
        // Non-positive sizes, or pixels already at least as tall as wide, need no turn: 3000x4000
        // and a square 2000x2000 both return 0.
        if (width <= 0 || height <= 0 || height >= width) {
            return 0;
        }

        // An EXIF tag of 90 or 270 already says which way is up, so it wins over the display; a
        // 180 tag or any other value falls through to the display rotation.
        int orientationRotation = exifDegreesFromTag(exifOrientation);
        if (orientationRotation == 90 || orientationRotation == 270) {
            return orientationRotation;
        }

        // Folds any signed angle into 0..359, e.g. -90 gives ((-90 % 360) + 360) % 360 = 270 and
        // 450 gives 90.
        int displayRotation = ((displayRotationDegrees % 360) + 360) % 360;
        // Only a 270-degree display turns the other way; every other landscape case, including 0
        // and 180, gets 90 clockwise.
        return displayRotation == 270 ? 270 : 90;
    }

    /**
     * Returns source itself when no turn is needed, otherwise a new rotated bitmap; in that case
     * source is recycled, so callers must not use their own reference afterwards.
     */
    static Bitmap orientBitmapVerticalPortrait(Bitmap source, int exifOrientation, int displayRotationDegrees) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        int rotation = computeVerticalPortraitRotation(
                source.getWidth(),
                source.getHeight(),
                exifOrientation,
                displayRotationDegrees);
        if (rotation == 0) {
            return source;
        }

        // Rotating the full bounds with filtering swaps width and height, e.g. 4000x3000 becomes
        // 3000x4000.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(
                source,
                0,
                0,
                source.getWidth(),
                source.getHeight(),
                matrix,
                true);
        // createBitmap may hand back the same instance, and recycling it then would destroy the
        // bitmap being returned.
        if (rotated != source) {
            source.recycle();
        }
        return rotated;
    }

    static Result enforceVerticalPortrait(File imageFile, int displayRotationDegrees) throws IOException {
        // A zero-length file counts as unavailable, just like a missing one.
        if (imageFile == null || !imageFile.exists() || imageFile.length() <= 0) {
            throw new IOException("Capture file is unavailable");
        }

        // A bounds-only decode reads the header dimensions without allocating pixels, so portrait
        // images and EXIF-only fixes skip the full decode.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);
        int rawWidth = bounds.outWidth;
        int rawHeight = bounds.outHeight;
        if (rawWidth <= 0 || rawHeight <= 0) {
            throw new IOException("Captured image bounds could not be read");
        }

        // A missing or unreadable EXIF block is treated as ORIENTATION_NORMAL, which leaves the
        // choice to the display rotation.
        ExifInterface exif = readExif(imageFile);
        int exifOrientation = exif == null
                ? ExifInterface.ORIENTATION_NORMAL
                : exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

        int rotation = computeVerticalPortraitRotation(
                rawWidth,
                rawHeight,
                exifOrientation,
                displayRotationDegrees);
        if (rotation == 0) {
            // The pixels are already portrait or square, so a non-normal tag would make viewers
            // turn them again; only the tag is rewritten and the pixels stay as they are.
            if (exif != null && shouldResetExifToNormal(rawWidth, rawHeight, exifOrientation)) {
                exif.setAttribute(
                        ExifInterface.TAG_ORIENTATION,
                        String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                exif.saveAttributes();
                return new Result(rawWidth, rawHeight, true);
            }
            return new Result(rawWidth, rawHeight, false);
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Full decode; orientBitmapVerticalPortrait recomputes the rotation from the bitmap's own
        // size and takes ownership of source.
        Bitmap source = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), decodeOptions);
        if (source == null) {
            throw new IOException("Captured image could not be decoded for portrait lock");
        }

        Bitmap oriented = orientBitmapVerticalPortrait(source, exifOrientation, displayRotationDegrees);
        int finalWidth = oriented.getWidth();
        int finalHeight = oriented.getHeight();

        // The JPEG is encoded into a sibling temp file first, so the original stays intact until
        // encoding succeeds; on any failure the temp file is deleted and the exception rethrown.
        File temp = new File(imageFile.getParentFile(), imageFile.getName() + ".portrait.tmp");
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            if (!oriented.compress(Bitmap.CompressFormat.JPEG, JPEG_SAVE_QUALITY, stream)) {
                throw new IOException("Failed to save portrait-locked JPEG");
            }
            stream.flush();
        } catch (IOException | RuntimeException exception) {
            temp.delete();
            throw exception;
        } finally {
            if (!oriented.isRecycled()) {
                oriented.recycle();
            }
        }

        try {
            // The baked pixels are already upright, so the temp file's orientation tag is forced
            // to normal whenever its EXIF can be opened.
            ExifInterface rewrittenExif = readExif(temp);
            if (rewrittenExif != null) {
                rewrittenExif.setAttribute(
                        ExifInterface.TAG_ORIENTATION,
                        String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                rewrittenExif.saveAttributes();
            }
            // Renaming is tried only once the original is gone or was successfully deleted.
            if (!imageFile.exists() || imageFile.delete()) {
                if (!temp.renameTo(imageFile)) {
                    throw new IOException("Failed to finalize portrait-locked image");
                }
            } else {
                // The original could not be deleted, so overwrite its contents in place.
                try (FileOutputStream stream = new FileOutputStream(imageFile)) {
                    // The whole temp file is read into memory and written over the original's
                    // bytes.
                    stream.write(readBytes(temp));
                    stream.flush();
                }
                temp.delete();
            }
            return new Result(finalWidth, finalHeight, true);
        } catch (IOException | RuntimeException exception) {
            // A failure while finalizing removes the temp file before rethrowing, unless the
            // original is already gone and the temp file is the only copy of the capture.
            if (imageFile.exists()) {
                temp.delete();
            }
            throw exception;
        }
    }

    /**
     * Any exception while opening the EXIF reader becomes null, which callers treat as no EXIF.
     */
    private static ExifInterface readExif(File file) {
        try {
            return new ExifInterface(file.getAbsolutePath());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The array is sized from the file length, and the loop repeats because a single read may
     * return fewer bytes; reaching end of stream early stops the loop.
     */
    private static byte[] readBytes(File file) throws IOException {
        byte[] buffer = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream stream = new FileInputStream(file)) {
            while (offset < buffer.length) {
                int read = stream.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        }
        return buffer;
    }

    /**
     * Only the three pure rotation tags map to degrees; normal, undefined and the flipped or
     * transposed tags all give 0.
     */
    static int exifDegreesFromTag(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Whether the EXIF orientation should be reset to normal because the pixels are already portrait. */
    static boolean shouldResetExifToNormal(int width, int height, int exifOrientation) {
        // This is the inverse of the landscape test in computeVerticalPortraitRotation: a reset is
        // possible only when height >= width, squares included.
        if (width <= 0 || height <= 0 || height < width) {
            return false;
        }
        // NORMAL and UNDEFINED already mean no turn, so only other tags trigger a rewrite, e.g.
        // ROTATE_90 on a 3000x4000 image.
        return exifOrientation != ExifInterface.ORIENTATION_NORMAL
                && exifOrientation != ExifInterface.ORIENTATION_UNDEFINED;
    }

    /**
     * width and height are the final pixel size; rewritten is true when either the pixels or the
     * orientation tag on disk changed.
     */
    static final class Result {
        final int width;
        final int height;
        final boolean rewritten;

        Result(int width, int height, boolean rewritten) {
            this.width = width;
            this.height = height;
            this.rewritten = rewritten;
        }
    }
}
