/*
 * STAND-IN for the phone's camera, a device that can't be had here. Robolectric's camera2 shadows
 * open and configure a camera but never complete a capture or hand an ImageReader a JPEG, and a
 * TextureView never gets a surface without a GPU. These shadows fill that in for
 * FullResolutionCaptureActivity: one back camera whose JPEG and preview size is the picture's,
 * with autofocus, auto exposure and flash; every capture and repeating request completes with
 * focus locked and exposure converged, and a request aimed at the ImageReader hands it an image
 * whose plane holds the bytes of the picture file the run names (re-encoded as JPEG when it is
 * not one). Registered in src/test/resources/robolectric.properties; install() adds the camera.
 */
package com.tordavia.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Shares two static fields across the shadows: install() stores the picture's JPEG bytes, and the
 * last ImageReader to get an image listener records itself as latestReader. Session.complete()
 * then hands that reader the bytes whenever a request targets the reader's surface, before posting
 * the capture result.
 */
public final class CameraStandIn {
    /** The map takes the HAL's formats: BLOB is what JPEG outputs use, the other SurfaceTexture's. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final int HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;
    private static volatile byte[] jpeg;
    private static volatile Reader latestReader;

    private CameraStandIn() {
    }

    /** Adds camera "0" whose every still is the picture in pictureFile. */
    public static void install(Context context, File pictureFile) throws IOException {
        byte[] bytes = Files.readAllBytes(pictureFile.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (picture == null) throw new IOException("Not a picture: " + pictureFile);
        if (bytes.length < 2 || bytes[0] != (byte) 0xFF || bytes[1] != (byte) 0xD8) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            bytes = out.toByteArray();
        }
        jpeg = bytes;
        Size size = new Size(picture.getWidth(), picture.getHeight());
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{
                CameraCharacteristics.CONTROL_AE_MODE_ON, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH,
                CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, size.getWidth(), size.getHeight()));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, size)
                .addOutputSize(HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, size)
                .build());
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** The request keys a capture may set: focus and exposure triggers, regions, flash, JPEG. */
    @Implements(CameraCharacteristics.class)
    public static class Characteristics extends ShadowCameraCharacteristics {
        @Implementation
        protected List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
            return Arrays.asList(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AF_REGIONS,
                    CaptureRequest.CONTROL_AE_REGIONS, CaptureRequest.FLASH_MODE, CaptureRequest.JPEG_QUALITY,
                    CaptureRequest.JPEG_ORIENTATION, CaptureRequest.CONTROL_CAPTURE_INTENT);
        }
    }

    /** Completes every request; one aimed at the ImageReader gets the picture. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;
        private int sequence;

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            complete(request, callback, handler);
            return ++sequence;
        }

        /**
         * Completes once when set, where camera2 repeats the request and reports a result for
         * every frame.
         */
        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            complete(request, callback, handler);
            return ++sequence;
        }

        /**
         * Empty, unlike camera2, which cancels the repeating request here.
         */
        @Implementation
        protected void stopRepeating() {
        }

        @Implementation
        protected void abortCaptures() {
        }

        /**
         * Only onCaptureCompleted is called, never onCaptureStarted or onCaptureProgressed as on a
         * real camera.
         */
        private void complete(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            Reader reader = latestReader;
            if (reader != null && request.containsTarget(reader.imageReader.getSurface())) {
                reader.deliver(jpeg, target);
            }
            if (callback == null) return;
            TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
            ShadowCaptureResult shadow = Shadow.extract(result);
            shadow.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
            shadow.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
            target.post(() -> callback.onCaptureCompleted(session, request, result));
        }
    }

    /** Hands out the delivered JPEG as an Image with one plane. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject
        private ImageReader imageReader;
        private ImageReader.OnImageAvailableListener listener;
        private Image ready;

        /**
         * The handler argument is ignored, unlike ImageReader, which calls the listener on it;
         * here the listener runs on the capture's handler.
         */
        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            latestReader = this;
        }

        @Implementation
        protected synchronized Image acquireLatestImage() {
            Image image = ready;
            ready = null;
            return image;
        }

        @Implementation
        protected Image acquireNextImage() {
            return acquireLatestImage();
        }

        void deliver(byte[] bytes, Handler handler) {
            synchronized (this) {
                ready = new JpegImage(bytes, imageReader.getWidth(), imageReader.getHeight());
            }
            if (listener != null) handler.post(() -> listener.onImageAvailable(imageReader));
        }
    }

    /** A TextureView with a surface at once, as on a device with a GPU. */
    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        private SurfaceTexture texture;

        /**
         * Always true, where TextureView reports true only once its SurfaceTexture exists, and
         * getSurfaceTexture makes one on first call instead of returning null.
         */
        @Implementation
        protected boolean isAvailable() {
            return true;
        }

        @Implementation
        protected SurfaceTexture getSurfaceTexture() {
            if (texture == null) texture = new SurfaceTexture(0);
            return texture;
        }
    }

    private static final class JpegImage extends Image {
        private final byte[] bytes;
        private final int width;
        private final int height;

        JpegImage(byte[] bytes, int width, int height) {
            this.bytes = bytes;
            this.width = width;
            this.height = height;
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        /**
         * Always 0, where a real Image carries the capture's timestamp.
         */
        @Override
        public long getTimestamp() {
            return 0L;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes);
                }
            }};
        }

        /**
         * Empty, so the plane stays readable after close, unlike Image, whose planes are released.
         */
        @Override
        public void close() {
        }
    }
}
