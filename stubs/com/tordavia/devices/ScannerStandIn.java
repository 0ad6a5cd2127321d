/*
 * STAND-IN for the camera that zxing-android-embedded's scanner reads, a device that can't be had
 * here. The scanner asks the legacy android.hardware.Camera for one preview frame at a time; this
 * shadow answers each request with an NV21 frame made from the picture file the run names, scaled
 * to sit in the middle of the preview, so the library's own decoder reads whatever code the picture holds.
 * As a hand-held phone's frames do, each frame tilts the picture a little from the last: zxing
 * misses some codes in one exact frame, and a camera that repeated it would never read them.
 * The scanner draws its preview on a SurfaceView, whose surface Robolectric never creates:
 * Display creates it at the view's laid-out size, as a device's display would. Registered in src/test/resources/robolectric.properties; install() adds the camera.
 */
package com.tordavia.devices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;

@Implements(Camera.class)
public class ScannerStandIn extends ShadowCamera {
    private static volatile Bitmap picture;

    /** The tilt of successive frames, in degrees. */
    private static final float[] TILTS = {0f, 5f, -5f};

    @RealObject
    private Camera camera;
    private int frames;

    /** Adds back camera 0, whose every preview frame shows the picture in pictureFile. */
    public static void install(File pictureFile) throws IOException {
        Bitmap decoded = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
        if (decoded == null) throw new IOException("Not a picture: " + pictureFile);
        picture = decoded;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Override
    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        Bitmap shown = picture;
        if (callback == null || shown == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = nv21(shown, size.width, size.height, TILTS[frames++ % TILTS.length]);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).postDelayed(() -> callback.onPreviewFrame(frame, camera), 50L);
    }

    /** A SurfaceView whose surface follows the view's size, as a device's display keeps it. */
    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;
        private int width;
        private int height;

        /** SurfaceView calls this whenever its frame, visibility or window changes. */
        @Implementation
        protected void updateSurface() {
            if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
            if (view.getWidth() == width && view.getHeight() == height) return;
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            if (width == 0) {
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            }
            width = view.getWidth();
            height = view.getHeight();
            holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBX_8888, width, height);
        }
    }

    /**
     * The picture centred on a white frame of the preview size, at half its shorter side so that it
     * sits inside the scanner's framing rectangle, turned by tilt degrees, as luminance plus
     * neutral chroma.
     */
    static byte[] nv21(Bitmap source, int width, int height, float tilt) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        canvas.rotate(tilt, width / 2f, height / 2f);
        float scale = 0.5f * Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        int w = Math.round(source.getWidth() * scale);
        int h = Math.round(source.getHeight() * scale);
        canvas.drawBitmap(source, null, new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int y = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
            nv21[i] = (byte) y;
        }
        for (int i = width * height; i < nv21.length; i++) nv21[i] = (byte) 128;
        return nv21;
    }
}
