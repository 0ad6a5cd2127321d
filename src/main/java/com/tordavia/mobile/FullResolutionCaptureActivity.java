/*
 * Runs a portrait, full-screen camera2 screen that picks a still camera, previews it in a
 * TextureView, takes one JPEG at the chosen aspect ratio and pixel budget, saves it to the cache
 * and returns its path and content URI after a short review. Camera work runs on a handler thread
 * and view work on the UI thread, and both read flags such as captureInProgress, capturedFile and
 * the focus sequence counters. Setup runs onResume, openCamera, onOpened, createPreviewSession,
 * then onConfigured. A shutter press runs autofocus, AE precapture and the still request, and the
 * reader callback saves the file and calls showReview.
 */
package com.tordavia.mobile;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle callbacks, button listeners and the review timer run on the UI thread, while capture
 * callbacks, focus timeouts and image handling run on cameraHandler, so most methods guard against
 * the other side having closed the camera or finished the capture first.
 */
public class FullResolutionCaptureActivity extends Activity {
    /**
     * Read once in onCreate into selectedCaptureMode. Only the MODE_AI_OCR value changes
     * behaviour: it forces maximum quality, switches the ready status label and adds a suffix to
     * the meta line.
     */
    public static final String EXTRA_CAPTURE_MODE = "com.tordavia.mobile.extra.CAPTURE_MODE";
    /**
     * Written by finishWithCapture alongside EXTRA_IMAGE_URI on RESULT_OK; in review-only mode the
     * same two extras are read back as the image to review, and both must be present and point to
     * a non-empty file.
     */
    public static final String EXTRA_IMAGE_PATH = "com.tordavia.mobile.extra.IMAGE_PATH";
    public static final String EXTRA_IMAGE_URI = "com.tordavia.mobile.extra.IMAGE_URI";
    public static final String MODE_AI_OCR = "ai_ocr";
    /**
     * Set to true on a RESULT_CANCELED intent only when Retry is pressed in review-only mode, so
     * the caller can tell a retry request apart from a plain cancel.
     */
    public static final String EXTRA_RETRY_CAPTURE = "com.tordavia.mobile.extra.RETRY_CAPTURE";
    /**
     * When true, onResume never starts the camera thread and onCreate posts startReviewOnly, so
     * the activity only shows the supplied image and then delivers or retries it.
     */
    public static final String EXTRA_REVIEW_ONLY = "com.tordavia.mobile.extra.REVIEW_ONLY";

    /**
     * Passed as a byte to CaptureRequest.JPEG_QUALITY on the still request, and only when the
     * camera lists that key.
     */
    private static final int JPEG_CAPTURE_QUALITY = 100;
    /**
     * Absolute tolerance on the long-side over short-side ratio. For example 4000x3000 gives 1.333
     * and matches 4:3, 1920x1080 gives 1.778 and matches 16:9, while 2340x1080 gives 2.167 and
     * matches neither, so it is labelled "1:2.17".
     */
    private static final double ASPECT_RATIO_TOLERANCE = 0.03d;
    /**
     * Stored preference values for the aspect ratio; normalizeAspectRatio maps anything else,
     * including null, to ASPECT_MAX, which disables ratio filtering.
     */
    private static final String ASPECT_4_3 = "4:3";
    private static final String ASPECT_16_9 = "16:9";
    private static final String ASPECT_MAX = "max";
    /**
     * Preference keys, all kept in the same private SharedPreferences file, written with apply()
     * whenever the user changes a setting.
     */
    private static final String PREF_CAPTURE_ASPECT_RATIO = "capture_aspect_ratio";
    private static final String PREF_CAPTURE_FLASH_MODE = "capture_flash_mode";
    private static final String PREF_CAPTURE_GRID_ENABLED = "capture_grid_enabled";
    private static final String PREF_CAPTURE_MODE = "capture_mode";
    private static final String PREF_CAPTURE_QUALITY_MODE = "capture_quality_mode";
    private static final String PREF_KEEP_SCREEN_ACTIVE = "keep_screen_active";
    /**
     * Quality values map to pixel caps in maxPixelsForQualityMode: HD to 1920x1080, 4K to
     * 3840x2160 and MAX to no cap at all.
     */
    private static final String QUALITY_4K = "4k";
    private static final String QUALITY_HD = "hd";
    private static final String QUALITY_MAX = "max";
    /**
     * Flash values; normalizeFlashMode folds FLASH_TORCH into FLASH_ON, so the torch value is
     * accepted from old preferences but never kept as a selection.
     */
    private static final String FLASH_OFF = "off";
    private static final String FLASH_AUTO = "auto";
    private static final String FLASH_ON = "on";
    private static final String FLASH_TORCH = "torch";
    /**
     * Upper bound on waiting for the AE state to converge after the precapture trigger; when it
     * expires the still capture is taken anyway.
     */
    private static final long AE_PRECAPTURE_TIMEOUT_MS = 800L;
    /**
     * Upper bound on waiting for a locked or passive AF state before moving on to AE precapture,
     * so a lens that never settles cannot stall the shutter.
     */
    private static final long AUTO_FOCUS_CAPTURE_TIMEOUT_MS = 1200L;
    /**
     * Used both as the duration of the shrinking progress bar and as the delay before the reviewed
     * image is delivered automatically.
     */
    private static final long AUTO_REVIEW_SEND_DELAY_MS = 900L;
    /**
     * Sanity floor for a returned JPEG: fewer than 32768 bytes or fewer than 1.5 million pixels
     * makes validateFullResolutionCapture reject the capture as low resolution.
     */
    private static final int MIN_FULL_RES_CAPTURE_BYTES = 32 * 1024;
    private static final int MIN_FULL_RES_CAPTURE_PIXELS = 1_500_000;
    // The review preview is decoded with a sample size that keeps it within the
    // largest texture the GPU can upload (recorded from hardware canvases) and
    // within a 72MB ARGB_8888 budget. Decoding retries with larger sample sizes
    // on OutOfMemoryError so a memory-starved device shows a smaller preview
    // instead of crashing.
    private static final int REVIEW_PREVIEW_FALLBACK_MAX_DIMENSION = 4096;
    /**
     * Upper clamp on the recorded GPU texture limit, so even a device reporting a larger limit
     * decodes the review preview at no more than 8192 pixels per side.
     */
    private static final int REVIEW_PREVIEW_UPPER_MAX_DIMENSION = 8192;
    /**
     * 75,497,472 bytes; at four bytes per ARGB_8888 pixel this allows about 18.9 million decoded
     * pixels, for example 4624x3468 but not 9248x6936.
     */
    private static final long REVIEW_PREVIEW_MAX_BITMAP_BYTES = 72L * 1024L * 1024L;

    // Largest backing-texture dimension the hardware pipeline can upload.
    // Starts at the conservative fallback until a hardware-rendered frame
    // reports the real limit.
    private static volatile int hardwareMaxBitmapDimension = REVIEW_PREVIEW_FALLBACK_MAX_DIMENSION;

    /**
     * How long a tap-to-focus region stays in force before returnToContinuousAutoFocus clears it,
     * unless a newer tap has replaced it in the meantime.
     */
    private static final long TOUCH_FOCUS_HOLD_MS = 5000L;
    /**
     * Side of the square metering region as a fraction of the shorter side of the crop region; the
     * AE region is twice as wide as the AF region so exposure samples more of the scene around the
     * tapped point.
     */
    private static final float TOUCH_AF_REGION_FRACTION = 0.12f;
    private static final float TOUCH_AE_REGION_FRACTION = 0.24f;

    /**
     * ARGB colour constants for the controls; COLOR_BRAND and COLOR_BRAND_PRESSED are also read by
     * ShutterButton, and COLOR_TEXT by FocusIndicatorView.
     */
    private static final int COLOR_BRAND = 0xFFC81427;
    private static final int COLOR_BRAND_PRESSED = 0xFFA91020;
    private static final int COLOR_TEXT = 0xFFF8FAFC;
    private static final int COLOR_CTA_INK = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFF94A3B8;
    private static final int COLOR_PANEL = 0xF00B0F17;
    private static final int COLOR_PANEL_SOFT = 0xCC131A27;
    private static final int COLOR_STROKE = 0x33FFFFFF;
    private static final int COLOR_ACTIVE = 0xFF60A5FA;
    private static final int COLOR_ACTIVE_INK = 0xFFFFFFFF;

    /**
     * View references created in buildInterface; several methods assume they are non-null, so they
     * must not be used before onCreate has built the layout.
     */
    private AspectTextureView previewView;
    private FrameGuideView guideView;
    private FocusIndicatorView focusIndicatorView;
    private ZoomableReviewImageView reviewImage;
    private TextView statusText;
    private TextView metaText;
    private ShutterButton shutterButton;
    private Button retakeButton;
    private Button maxRatioButton;
    private Button ratio43Button;
    private Button ratio169Button;
    private QualityModeButton qualityModeButton;
    private ImageButton gridButton;
    private ImageButton flashModeButton;
    private LinearLayout aspectRatioSelector;
    private LinearLayout topControls;
    private LinearLayout bottomDock;
    /**
     * Full-screen white view that triggerShutterFlash briefly fades in and out when a still
     * capture starts.
     */
    private View shutterFlashOverlay;
    /**
     * Track and fill of the auto-send countdown; the fill is scaled horizontally from 1 to 0 by
     * autoSendAnimator while the review is shown.
     */
    private FrameLayout autoSendTrack;
    private View autoSendProgressFill;
    private View bottomScrim;
    private ValueAnimator autoSendAnimator;

    /**
     * Camera objects owned by this activity; they are created in openCamera and
     * createPreviewSession and released together in closeCamera, and a null value is how other
     * methods learn that the camera is not ready.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private ImageReader imageReader;
    /**
     * Background looper for every camera callback and posted capture step; cameraHandler is null
     * while the thread is stopped, which callers check before posting.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    /**
     * Counted down by the open callback of the latest openCamera; closeCamera waits on it, so a
     * device still opening is closed rather than left open once the camera thread is gone.
     */
    private volatile CountDownLatch cameraOpened = new CountDownLatch(0);
    /**
     * Sizes chosen in openCamera from the selected aspect ratio and quality; they are set to null
     * when either setting changes so the reopened camera recalculates them.
     */
    private Size captureSize;
    private Size previewSize;
    /**
     * Pending six-second timeout for the current still capture; it is removed as soon as an image
     * arrives or the capture fails.
     */
    private Runnable captureWatchdogRunnable;

    /**
     * Non-null exactly while a captured or supplied image is being reviewed; this blocks setting
     * changes, tap focus and new captures from reacting.
     */
    private File capturedFile;
    private Uri capturedUri;
    /**
     * Set only by finishWithCapture; onDestroy deletes the captured file unless this is true, so a
     * delivered image survives the activity.
     */
    private boolean resultDelivered;
    /**
     * True from the shutter press until the image is shown or the capture fails; it gates the
     * shutter, settings buttons and every asynchronous capture step.
     */
    private boolean captureInProgress;
    private boolean controlsEnabled = true;
    private boolean gridEnabled = false;
    /**
     * Filled from FLASH_INFO_AVAILABLE each time a camera opens; until then flash controls show as
     * unavailable.
     */
    private boolean flashAvailable;
    /**
     * Generation counter for the autofocus and AE precapture steps. Each step remembers the value
     * it started with, and any increment, from completion, failure or closeCamera, turns its late
     * callbacks and timeouts into no-ops.
     */
    private int autoFocusCaptureSequence;
    /**
     * Generation counter for tap focus; a delayed returnToContinuousAutoFocus only runs if no
     * newer tap or camera close has bumped it.
     */
    private int touchFocusSequence;
    /**
     * Read by applyAutoControls whenever a request is rebuilt, so while it is true every request
     * carries the tapped AF and AE regions and AUTO focus mode.
     */
    private volatile boolean touchFocusActive;
    private CameraCharacteristics cameraCharacteristics;
    /**
     * Fixed at creation from EXTRA_REVIEW_ONLY; decides whether onResume opens the camera and
     * whether Retry returns to the caller.
     */
    private boolean reviewOnly;
    /**
     * Decoded preview bitmap owned by this activity; recycleReviewBitmap detaches it from the view
     * before recycling it.
     */
    private Bitmap reviewBitmap = null;

    /**
     * Single-element region arrays for the last tap, or null when the camera reports no regions of
     * that kind; applied only while touchFocusActive is true.
     */
    private volatile MeteringRectangle[] activeAfRegions;
    private volatile MeteringRectangle[] activeAeRegions;
    /**
     * Set when the shutter is pressed before the session is ready; onConfigured clears it and
     * starts the capture once preview is running.
     */
    private volatile boolean pendingShutterCapture;
    private String selectedAspectRatio = ASPECT_MAX;
    private String selectedFlashMode = FLASH_OFF;
    private String selectedQualityMode = QUALITY_MAX;
    /**
     * Empty unless the launching intent carries EXTRA_CAPTURE_MODE.
     */
    private String selectedCaptureMode = "";
    private String cameraId;
    /**
     * Pending auto-delivery task posted on reviewImage; kept so cancelReviewAutoSend and
     * rescheduling can remove it.
     */
    private Runnable reviewDeliveryRunnable;
    /**
     * Elapsed-realtime when the review became visible, or 0 when no review is active;
     * scheduleReviewDelivery subtracts the time since then from the delay.
     */
    private long reviewShownAtMs;

    /**
     * Registered in onResume only when the TextureView surface does not exist yet, so the camera
     * opens as soon as it appears.
     */
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // openCamera returns at once if the camera is already open or the camera thread has
            // not started, so a late surface callback is harmless.
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Recomputes the centre-crop matrix for the new view size; it does nothing until
            // previewSize is known.
            configurePreviewTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself once it is
            // destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Claims the gesture on ACTION_DOWN and ACTION_MOVE only while tap focus is possible, because
     * a false on DOWN stops the rest of the gesture from arriving. Focus is requested on ACTION_UP
     * at the release point, so a drag focuses where the finger lifts.
     */
    private boolean handlePreviewTouch(View v, MotionEvent event) {
        if (event == null) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            return canUseTouchFocus();
        }
        if (action == MotionEvent.ACTION_MOVE) {
            return canUseTouchFocus();
        }
        if (action == MotionEvent.ACTION_UP) {
            if (canUseTouchFocus()) {
                focusAtPreviewPoint(event.getX(), event.getY());
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * All of these must hold for tap focus: controls enabled, no capture or review in progress, an
     * open camera, session and preview builder, a live camera handler, and a visible, laid-out
     * preview view.
     */
    private boolean canUseTouchFocus() {
        return controlsEnabled
                && !captureInProgress
                && capturedFile == null
                && cameraHandler != null
                && cameraDevice != null
                && captureSession != null
                && previewRequestBuilder != null
                && previewView != null
                && previewView.getVisibility() == View.VISIBLE
                && previewView.getWidth() > 0
                && previewView.getHeight() > 0;
    }

    /**
     * Checks again because the state may have changed since the gesture started. The view size is
     * read here on the UI thread and passed along, so the camera-thread work maps the tap against
     * the size at tap time.
     */
    private void focusAtPreviewPoint(float x, float y) {
        if (!canUseTouchFocus()) {
            return;
        }
        final int viewWidth = previewView.getWidth();
        final int viewHeight = previewView.getHeight();
        if (focusIndicatorView != null) {
            focusIndicatorView.showFocusing(x, y);
        }
        metaText.setText("Focusing...");
        // The metering rectangles and requests are built on the camera thread, in the same order
        // as all other capture-session calls.
        cameraHandler.post(() -> triggerTouchFocus(x, y, viewWidth, viewHeight));
    }

    /**
     * Preferences are loaded before buildInterface because the initial button labels, icons and
     * grid visibility are read from these fields while the views are created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        applyKeepScreenActive();
        selectedAspectRatio = loadAspectRatioPreference();
        selectedFlashMode = loadFlashModePreference();
        gridEnabled = loadGridEnabledPreference();
        selectedQualityMode = loadQualityModePreference();
        // Review-only is read from the launching intent once; a later onNewIntent would not change
        // it.
        reviewOnly = getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_REVIEW_ONLY, false);
        Intent modeIntent = getIntent();
        if (modeIntent != null && modeIntent.hasExtra(EXTRA_CAPTURE_MODE)) {
            selectedCaptureMode = modeIntent.getStringExtra(EXTRA_CAPTURE_MODE);
        }
        // The OCR override only changes the in-memory selection; the saved quality preference is
        // left untouched, so normal capture keeps its own choice.
        if (MODE_AI_OCR.equals(selectedCaptureMode)) {
            // OCR capture always uses the maximum quality, whatever quality
            // preference was saved.
            selectedQualityMode = QUALITY_MAX;
        }
        configureSystemBars();
        buildInterface();
        if (reviewOnly) {
            // Deferred onto the preview view's queue so it runs after setContentView has attached
            // the layout that showReview updates.
            previewView.post(this::startReviewOnly);
        }
        ClaimNumberImageNamer.warmUp(this);
    }

    /**
     * Review-only mode never touches the camera. Otherwise the camera thread must start before
     * openCamera, because openCamera returns early without a handler.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (reviewOnly) {
            return;
        }
        startCameraThread();
        // If the surface already exists, for example when resuming after a pause, the listener
        // callback will not fire again, so the camera is opened directly.
        if (previewView.isAvailable()) {
            openCamera();
        } else {
            previewView.setSurfaceTextureListener(textureListener);
        }
    }

    /**
     * The camera is closed before the thread is stopped, so its close callbacks still have a live
     * looper to run on.
     */
    @Override
    protected void onPause() {
        closeCamera();
        stopCameraThread();
        super.onPause();
    }

    /**
     * Clears everything that could fire after destruction: queued shutter requests, the capture
     * watchdog, view animations, the focus indicator and the review timer. The review bitmap is
     * then recycled, and the captured file is removed unless it was handed to the caller.
     */
    @Override
    protected void onDestroy() {
        pendingShutterCapture = false;
        if (captureWatchdogRunnable != null && cameraHandler != null) {
            cameraHandler.removeCallbacks(captureWatchdogRunnable);
            captureWatchdogRunnable = null;
        }
        if (shutterFlashOverlay != null) {
            shutterFlashOverlay.animate().cancel();
        }
        if (reviewImage != null) {
            reviewImage.animate().cancel();
        }
        if (focusIndicatorView != null) {
            focusIndicatorView.hide();
        }
        cancelReviewAutoSend();
        recycleReviewBitmap();
        if (!resultDelivered) {
            deleteCapturedFile();
        }
        super.onDestroy();
    }

    /**
     * Back behaves like the close button: any captured file is deleted and the activity finishes
     * with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        cancelCapture();
    }

    /**
     * Only ever adds FLAG_KEEP_SCREEN_ON; when the preference is false the window keeps its
     * default behaviour.
     */
    private void applyKeepScreenActive() {
        SharedPreferences prefs = getSharedPreferences("tordavia_prefs", MODE_PRIVATE);
        boolean keepActive = prefs.getBoolean(PREF_KEEP_SCREEN_ACTIVE, false);
        if (keepActive) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Accepts only the two stored ratio values; null or any other string falls back to ASPECT_MAX.
     */
    private String normalizeAspectRatio(String aspectRatio) {
        if (ASPECT_4_3.equals(aspectRatio)) {
            return ASPECT_4_3;
        }
        if (ASPECT_16_9.equals(aspectRatio)) {
            return ASPECT_16_9;
        }
        return ASPECT_MAX;
    }

    /**
     * Null or unknown values become FLASH_OFF, and the torch value becomes FLASH_ON.
     */
    private String normalizeFlashMode(String flashMode) {
        if (FLASH_AUTO.equals(flashMode)) {
            return FLASH_AUTO;
        }
        if (FLASH_TORCH.equals(flashMode) || FLASH_ON.equals(flashMode)) {
            return FLASH_ON;
        }
        return FLASH_OFF;
    }

    /**
     * Unlike the loader's default of QUALITY_MAX, an unknown stored string normalizes to
     * QUALITY_4K; only a missing key yields maximum quality.
     */
    private String normalizeQualityMode(String qualityMode) {
        if (QUALITY_MAX.equals(qualityMode)) {
            return QUALITY_MAX;
        }
        if (QUALITY_HD.equals(qualityMode)) {
            return QUALITY_HD;
        }
        return QUALITY_4K;
    }

    /**
     * Each loader runs the stored string through its normalizer, so a corrupted preference falls
     * back to a valid value instead of reaching the size selection.
     */
    private String loadAspectRatioPreference() {
        SharedPreferences prefs = getSharedPreferences("tordavia_prefs", MODE_PRIVATE);
        return normalizeAspectRatio(prefs.getString(PREF_CAPTURE_ASPECT_RATIO, ASPECT_MAX));
    }

    private String loadFlashModePreference() {
        SharedPreferences prefs = getSharedPreferences("tordavia_prefs", MODE_PRIVATE);
        return normalizeFlashMode(prefs.getString(PREF_CAPTURE_FLASH_MODE, FLASH_OFF));
    }

    private boolean loadGridEnabledPreference() {
        SharedPreferences prefs = getSharedPreferences("tordavia_prefs", MODE_PRIVATE);
        return prefs.getBoolean(PREF_CAPTURE_GRID_ENABLED, false);
    }

    private String loadQualityModePreference() {
        SharedPreferences prefs = getSharedPreferences("tordavia_prefs", MODE_PRIVATE);
        return normalizeQualityMode(prefs.getString(PREF_CAPTURE_QUALITY_MODE, QUALITY_MAX));
    }

    /**
     * Each save writes the current field with apply(), which returns before the write reaches
     * disk.
     */
    private void saveFlashModePreference() {
        SharedPreferences prefs = getSharedPreferences("tordavia_prefs", MODE_PRIVATE);
        prefs.edit().putString(PREF_CAPTURE_FLASH_MODE, selectedFlashMode).apply();
    }

    private void saveGridEnabledPreference() {
        SharedPreferences prefs = getSharedPreferences("tordavia_prefs", MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_CAPTURE_GRID_ENABLED, gridEnabled).apply();
    }

    private void saveQualityModePreference() {
        SharedPreferences prefs = getSharedPreferences("tordavia_prefs", MODE_PRIVATE);
        prefs.edit().putString(PREF_CAPTURE_QUALITY_MODE, selectedQualityMode).apply();
    }

    private void saveAspectRatioPreference() {
        SharedPreferences prefs = getSharedPreferences("tordavia_prefs", MODE_PRIVATE);
        prefs.edit().putString(PREF_CAPTURE_ASPECT_RATIO, selectedAspectRatio).apply();
    }

    /**
     * Lets content extend into the short-edge display cutout and behind the system bars; the
     * insets listener in buildInterface adds matching padding to the controls so they stay
     * reachable.
     */
    private void configureSystemBars() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        applyImmersiveMode();
    }

    /**
     * The system can reveal the bars while the window is out of focus, so immersive mode is
     * reapplied each time focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    /**
     * Sets the legacy system UI flags on every version and also uses the insets controller on
     * Android R and later, where bars reappear temporarily on a swipe.
     */
    private void applyImmersiveMode() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().hide(
                    WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            getWindow().getInsetsController().setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /**
     * Builds the whole layout in code. Children are added in drawing order: preview, grid guide,
     * review image, shutter flash, top and bottom scrims, focus indicator, then the top control
     * row and the bottom dock, so the controls always draw above the image.
     */
    private void buildInterface() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewView = new AspectTextureView(this);
        previewView.setOnTouchListener(this::handlePreviewTouch);
        root.addView(previewView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        guideView = new FrameGuideView(this);
        guideView.setVisibility(gridEnabled ? View.VISIBLE : View.GONE);
        root.addView(guideView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        reviewImage = new ZoomableReviewImageView(this);
        reviewImage.setBackgroundColor(Color.BLACK);
        reviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        reviewImage.setPadding(0, 0, 0, 0);
        reviewImage.setVisibility(View.GONE);
        root.addView(reviewImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        shutterFlashOverlay = new View(this);
        shutterFlashOverlay.setBackgroundColor(Color.WHITE);
        shutterFlashOverlay.setVisibility(View.GONE);
        shutterFlashOverlay.setAlpha(0f);
        shutterFlashOverlay.setClickable(false);
        root.addView(shutterFlashOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Soft gradient behind the top controls, 118dp tall and not clickable, so touches pass
        // through to the preview.
        root.addView(createVerticalScrim(0x550B0F17, 0x000B0F17), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(118),
                Gravity.TOP));

        // Kept in a field so the review and retake paths can show it again.
        bottomScrim = createVerticalScrim(0x000B0F17, 0xCC0B0F17);
        FrameLayout.LayoutParams bottomScrimParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(210),
                Gravity.BOTTOM);
        root.addView(bottomScrim, bottomScrimParams);

        focusIndicatorView = new FocusIndicatorView(this);
        focusIndicatorView.setVisibility(View.GONE);
        root.addView(focusIndicatorView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        topControls = new LinearLayout(this);
        topControls.setOrientation(LinearLayout.HORIZONTAL);
        topControls.setGravity(Gravity.CENTER_VERTICAL);
        topControls.setPadding(dp(14), dp(14), dp(14), dp(8));

        // Closing always cancels: it deletes any captured file and finishes with RESULT_CANCELED.
        ImageButton closeButton = createIconButton(R.drawable.ic_capture_close, "Close camera");
        closeButton.setBackground(TordaViaDesignSystem.pressable(
                oval(0xBF0F172A, dp(1), 0x38FFFFFF),
                0x33FFFFFF));
        TordaViaDesignSystem.attachSpringTouch(closeButton, 0.90f);
        closeButton.setOnClickListener(v -> {
            TordaViaDesignSystem.performTactileTick(v, false);
            cancelCapture();
        });
        topControls.addView(closeButton, new LinearLayout.LayoutParams(dp(42), dp(42)));

        // Status pill centered in the space between the close button and the
        // icon row.
        FrameLayout statusZone = new FrameLayout(this);

        statusText = new TextView(this);
        statusText.setText("AUTO CLAIM");
        statusText.setTextColor(COLOR_TEXT);
        statusText.setTextSize(11.5f);
        statusText.setTypeface(TordaViaDesignSystem.fontSemiBold());
        statusText.setGravity(Gravity.CENTER);
        statusText.setMaxLines(1);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        // Auto-shrink long status labels (9-12sp) so they fit the pill.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(statusText, 9, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        statusText.setPadding(dp(12), dp(6), dp(12), dp(6));
        statusText.setBackground(roundedStroke(0xBF0F172A, dp(TordaViaDesignSystem.RADIUS_PILL_DP), dp(1), 0x38FFFFFF));
        statusText.setLetterSpacing(0.05f);
        statusText.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(34), Gravity.CENTER);
        statusZone.addView(statusText, statusLp);

        // Status expands into the remaining space while quality, grid and flash
        // stay compact on the right.
        LinearLayout.LayoutParams statusZoneParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        statusZoneParams.setMargins(dp(6), 0, dp(6), 0);
        topControls.addView(statusZone, statusZoneParams);

        LinearLayout topIconRow = new LinearLayout(this);
        topIconRow.setOrientation(LinearLayout.HORIZONTAL);
        topIconRow.setGravity(Gravity.CENTER_VERTICAL);
        topIconRow.setPadding(dp(4), dp(3), dp(4), dp(3));
        topIconRow.setBackground(roundedStroke(0xBF0F172A, dp(TordaViaDesignSystem.RADIUS_PILL_DP), dp(1), 0x38FFFFFF));

        // Created with the current label, then restyled by updateQualityButton at the end of
        // buildInterface once the other controls exist.
        qualityModeButton = createQualityButton(selectedQualityModeLabel());
        qualityModeButton.setContentDescription("Change capture quality");
        TordaViaDesignSystem.attachSpringTouch(qualityModeButton, 0.90f);
        qualityModeButton.setOnClickListener(v -> {
            TordaViaDesignSystem.performTactileTick(v, false);
            cycleQualityMode();
        });
        topIconRow.addView(qualityModeButton, new LinearLayout.LayoutParams(dp(36), dp(36)));

        gridButton = createIconButton(selectedGridIcon(), selectedGridDescription());
        TordaViaDesignSystem.attachSpringTouch(gridButton, 0.90f);
        gridButton.setOnClickListener(v -> {
            TordaViaDesignSystem.performTactileTick(v, false);
            toggleGrid();
        });
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(dp(36), dp(36));
        gridLp.setMargins(dp(2), 0, 0, 0);
        topIconRow.addView(gridButton, gridLp);

        // The initial icon reflects flashAvailable, which is still false here; openCamera
        // refreshes it once the camera characteristics are known.
        flashModeButton = createIconButton(selectedFlashModeIcon(), selectedFlashModeDescription());
        TordaViaDesignSystem.attachSpringTouch(flashModeButton, 0.90f);
        flashModeButton.setOnClickListener(v -> {
            TordaViaDesignSystem.performTactileTick(v, false);
            cycleFlashMode();
        });
        LinearLayout.LayoutParams flashLp = new LinearLayout.LayoutParams(dp(36), dp(36));
        flashLp.setMargins(dp(2), 0, 0, 0);
        topIconRow.addView(flashModeButton, flashLp);

        topControls.addView(topIconRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        root.addView(topControls, topParams);

        bottomDock = new LinearLayout(this);
        bottomDock.setOrientation(LinearLayout.VERTICAL);
        bottomDock.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomDock.setPadding(dp(18), 0, dp(18), dp(18));

        aspectRatioSelector = new LinearLayout(this);
        aspectRatioSelector.setOrientation(LinearLayout.HORIZONTAL);
        aspectRatioSelector.setGravity(Gravity.CENTER);
        aspectRatioSelector.setPadding(dp(4), dp(4), dp(4), dp(4));
        aspectRatioSelector.setBackground(roundedStroke(0xCC0F172A, dp(14), dp(1), COLOR_STROKE));
        aspectRatioSelector.setVisibility(View.VISIBLE);

        // Labels are written portrait-style: ASPECT_4_3 shows as 3:4 and ASPECT_16_9 as 9:16,
        // matching selectedAspectRatioLabel.
        maxRatioButton = createAspectButton("Max");
        ratio43Button = createAspectButton("3:4");
        ratio169Button = createAspectButton("9:16");

        TordaViaDesignSystem.attachSpringTouch(maxRatioButton, 0.96f);
        TordaViaDesignSystem.attachSpringTouch(ratio43Button, 0.96f);
        TordaViaDesignSystem.attachSpringTouch(ratio169Button, 0.96f);
        maxRatioButton.setOnClickListener(v -> selectAspectRatio(ASPECT_MAX));
        ratio43Button.setOnClickListener(v -> selectAspectRatio(ASPECT_4_3));
        ratio169Button.setOnClickListener(v -> selectAspectRatio(ASPECT_16_9));

        LinearLayout.LayoutParams maxLp = new LinearLayout.LayoutParams(0, dp(38), 1f);
        maxLp.setMargins(0, 0, dp(4), 0);
        aspectRatioSelector.addView(maxRatioButton, maxLp);
        LinearLayout.LayoutParams ratioLp = new LinearLayout.LayoutParams(0, dp(38), 1f);
        ratioLp.setMargins(0, 0, dp(4), 0);
        aspectRatioSelector.addView(ratio43Button, ratioLp);
        aspectRatioSelector.addView(ratio169Button, new LinearLayout.LayoutParams(0, dp(38), 1f));
        LinearLayout.LayoutParams selectorParams = new LinearLayout.LayoutParams(
                dp(264),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        selectorParams.setMargins(0, 0, 0, dp(10));
        bottomDock.addView(aspectRatioSelector, selectorParams);
        // Applies the selected-segment styling for the ratio restored from preferences.
        updateAspectRatioButtons();

        metaText = new TextView(this);
        metaText.setText("Portrait JPEG");
        metaText.setTextColor(COLOR_MUTED);
        metaText.setTextSize(12f);
        metaText.setGravity(Gravity.CENTER);
        metaText.setMaxLines(2);
        metaText.setEllipsize(TextUtils.TruncateAt.END);
        metaText.setPadding(dp(12), dp(6), dp(12), dp(6));
        metaText.setBackground(roundedStroke(COLOR_PANEL_SOFT, dp(14), dp(1), COLOR_STROKE));
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        metaParams.setMargins(dp(32), 0, dp(32), dp(6));
        bottomDock.addView(metaText, metaParams);

        // Hidden until a review starts; the fill fills the track at full scale and shrinks as the
        // countdown runs.
        autoSendTrack = new FrameLayout(this);
        autoSendTrack.setBackground(roundedStroke(0xFF1B2436, dp(TordaViaDesignSystem.RADIUS_PILL_DP), dp(1), COLOR_STROKE));
        autoSendTrack.setVisibility(View.GONE);
        autoSendProgressFill = new View(this);
        autoSendProgressFill.setBackground(rounded(COLOR_BRAND, dp(TordaViaDesignSystem.RADIUS_PILL_DP)));
        autoSendTrack.addView(autoSendProgressFill, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(dp(208), dp(4));
        trackParams.setMargins(0, 0, 0, dp(6));
        bottomDock.addView(autoSendTrack, trackParams);

        FrameLayout actionRow = new FrameLayout(this);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(88));
        bottomDock.addView(actionRow, actionParams);

        // Hidden until a review is showing; the same button retries a normal capture or asks the
        // caller for a retry in review-only mode.
        retakeButton = createButton("Retry", 0xFF1B2436, COLOR_TEXT);
        retakeButton.setTextSize(14.5f);
        retakeButton.setMaxLines(1);
        retakeButton.setEllipsize(TextUtils.TruncateAt.END);
        // Auto-shrink the Retry label (11-15sp) before long labels can clip.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(retakeButton, 11, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        retakeButton.setTypeface(TordaViaDesignSystem.fontSemiBold());
        retakeButton.setPadding(dp(18), 0, dp(18), 0);
        retakeButton.setBackground(TordaViaDesignSystem.pressable(
                roundedStroke(0xFF1B2436, dp(TordaViaDesignSystem.RADIUS_PILL_DP), dp(1), 0x55FFFFFF),
                0x33D91E32));
        // The icon is mutated before tinting so other users of the same drawable keep their
        // colours.
        try {
            Drawable retakeIcon = getDrawable(R.drawable.ic_action_refresh);
            if (retakeIcon != null) {
                retakeIcon = retakeIcon.mutate();
                retakeIcon.setTint(COLOR_TEXT);
                int iconSize = dp(17);
                retakeIcon.setBounds(0, 0, iconSize, iconSize);
                retakeButton.setCompoundDrawables(retakeIcon, null, null, null);
                retakeButton.setCompoundDrawablePadding(dp(8));
            }
        } catch (Exception e) {
            // The button keeps its text label when the icon cannot be loaded.
        }
        retakeButton.setContentDescription("Discard photo and retry capture");
        TordaViaDesignSystem.attachSpringTouch(retakeButton, 0.96f);
        retakeButton.setVisibility(View.GONE);
        retakeButton.setOnClickListener(v -> {
            TordaViaDesignSystem.performTactileTick(v, false);
            retakeCapture();
        });
        actionRow.addView(retakeButton, new FrameLayout.LayoutParams(
                dp(156),
                dp(48),
                Gravity.CENTER));

        // A press runs captureStillImage, which queues the shot if the camera session is not ready
        // yet.
        shutterButton = createShutterButton();
        TordaViaDesignSystem.attachSpringTouch(shutterButton, 0.90f);
        shutterButton.setOnClickListener(v -> {
            TordaViaDesignSystem.performTactileTick(v, true);
            captureStillImage();
        });
        actionRow.addView(shutterButton, new FrameLayout.LayoutParams(
                dp(78),
                dp(78),
                Gravity.CENTER));

        updateQualityButton();
        updateGridButton();

        FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        root.addView(bottomDock, dockParams);

        // Padding is always rebuilt from the base values plus the current insets, so repeated
        // inset dispatches never stack. On Android R and later the cutout is part of the inset
        // type mask; earlier versions take the larger of the system-window and cutout safe insets.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            int topInset;
            int bottomInset;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets systemBars = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                topInset = systemBars.top;
                bottomInset = systemBars.bottom;
            } else {
                topInset = windowInsets.getSystemWindowInsetTop();
                bottomInset = windowInsets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets.getDisplayCutout() != null) {
                    topInset = Math.max(topInset, windowInsets.getDisplayCutout().getSafeInsetTop());
                    bottomInset = Math.max(bottomInset, windowInsets.getDisplayCutout().getSafeInsetBottom());
                }
            }
            topControls.setPadding(dp(14), dp(12) + topInset, dp(14), dp(8));
            bottomDock.setPadding(dp(18), 0, dp(18), dp(18) + bottomInset);
            if (reviewImage != null && reviewImage.getVisibility() == View.VISIBLE) {
                // Posted so the review image is adjusted after the inset-driven relayout.
                reviewImage.post(this::applyReviewImagePadding);
            }
            return windowInsets;
        });
        setContentView(root);
    }

    /**
     * Vertical two-colour gradient view; it is not clickable so it never blocks the preview or
     * focus taps beneath it.
     */
    private View createVerticalScrim(int topColor, int bottomColor) {
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { topColor, bottomColor }));
        scrim.setClickable(false);
        return scrim;
    }

    /**
     * Shared styling for text buttons; zero minimum sizes and no font padding let the layout
     * params alone decide the height.
     */
    private Button createButton(String label, int backgroundColor, int textColor) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(12f);
        button.setAllCaps(false);
        button.setTextColor(textColor);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setBackground(roundedStroke(backgroundColor, dp(16), dp(1), COLOR_STROKE));
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setIncludeFontPadding(false);
        return button;
    }

    /**
     * The content description is set here and again by the caller, with the same text.
     */
    private QualityModeButton createQualityButton(String label) {
        QualityModeButton button = new QualityModeButton(this);
        button.setLabel(label);
        button.setContentDescription("Change capture quality");
        return button;
    }

    /**
     * Icon-only button with a rounded background; update methods later replace that background
     * with null and use alpha and a colour filter for state.
     */
    private ImageButton createIconButton(int iconRes, String contentDescription) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(iconRes);
        button.setContentDescription(contentDescription);
        button.setBackground(roundedStroke(0x66181818, dp(22), dp(1), 0x24FFFFFF));
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        button.setScaleType(ImageView.ScaleType.CENTER);
        return button;
    }

    private ShutterButton createShutterButton() {
        ShutterButton button = new ShutterButton(this);
        button.setContentDescription("Capture");
        return button;
    }

    /**
     * Transparent base segment; setAspectButtonState replaces the background and text colour
     * according to the selection.
     */
    private Button createAspectButton(String label) {
        Button button = createButton(label, 0x00181818, 0xFFF8F5F1);
        button.setTextSize(11f);
        return button;
    }

    /**
     * Steps Max to 4:3 to 16:9 and back to Max through selectAspectRatio, so the same capture and
     * review guards apply.
     */
    private void cycleAspectRatio() {
        if (ASPECT_MAX.equals(selectedAspectRatio)) {
            selectAspectRatio(ASPECT_4_3);
        } else if (ASPECT_4_3.equals(selectedAspectRatio)) {
            selectAspectRatio(ASPECT_16_9);
        } else {
            selectAspectRatio(ASPECT_MAX);
        }
    }

    /**
     * Steps 4K to HD to MAX and back to 4K; the quality badge calls this on every tap.
     */
    private void cycleQualityMode() {
        if (QUALITY_4K.equals(selectedQualityMode)) {
            selectQualityMode(QUALITY_HD);
        } else if (QUALITY_HD.equals(selectedQualityMode)) {
            selectQualityMode(QUALITY_MAX);
        } else {
            selectQualityMode(QUALITY_4K);
        }
    }

    /**
     * Ignored during a capture or a review, or when the mode does not change. The camera is closed
     * and reopened because the ImageReader is created at captureSize, which depends on the quality
     * cap; when the surface is not ready, the reopen waits for the texture listener.
     */
    private void selectQualityMode(String qualityMode) {
        String nextMode = normalizeQualityMode(qualityMode);
        if (nextMode.equals(selectedQualityMode) || captureInProgress || capturedFile != null) {
            return;
        }
        selectedQualityMode = nextMode;
        saveQualityModePreference();
        updateQualityButton();
        statusText.setText(selectedQualityModeLabel());
        metaText.setText("Quality changed");
        closeCamera();
        captureSize = null;
        previewSize = null;
        if (previewView.isAvailable()) {
            openCamera();
        }
    }

    /**
     * Same reopen sequence as selectQualityMode: the capture size and preview size both depend on
     * the ratio, so both are cleared and chosen again by openCamera.
     */
    private void selectAspectRatio(String aspectRatio) {
        String nextAspect = normalizeAspectRatio(aspectRatio);
        if (nextAspect.equals(selectedAspectRatio) || captureInProgress || capturedFile != null) {
            return;
        }
        selectedAspectRatio = nextAspect;
        saveAspectRatioPreference();
        updateAspectRatioButtons();
        statusText.setText("Switching ratio…");
        metaText.setText(selectedAspectRatioLabel() + " selected");
        closeCamera();
        captureSize = null;
        previewSize = null;
        if (previewView.isAvailable()) {
            openCamera();
        }
    }

    /**
     * Tapping only toggles between off and on; FLASH_AUTO can still come from a stored preference
     * but is never reached by cycling.
     */
    private void cycleFlashMode() {
        if (!flashAvailable) {
            selectFlashMode(FLASH_OFF);
            return;
        }
        if (FLASH_OFF.equals(selectedFlashMode)) {
            selectFlashMode(FLASH_ON);
        } else {
            selectFlashMode(FLASH_OFF);
        }
    }

    /**
     * Ignored during a capture or a review. On a camera without flash any non-off request forces
     * off without saving the preference. Otherwise the new mode is saved and the preview request
     * reapplied, although the preview itself always keeps flash off; the choice only reaches still
     * and precapture requests.
     */
    private void selectFlashMode(String flashMode) {
        String nextFlashMode = normalizeFlashMode(flashMode);
        if (captureInProgress || capturedFile != null) {
            return;
        }
        if (!flashAvailable && !FLASH_OFF.equals(nextFlashMode)) {
            selectedFlashMode = FLASH_OFF;
            updateFlashButtons();
            metaText.setText("Flash is not available on this camera.");
            return;
        }
        if (nextFlashMode.equals(selectedFlashMode)) {
            return;
        }
        selectedFlashMode = nextFlashMode;
        saveFlashModePreference();
        updateFlashButtons();
        metaText.setText(formatCaptureMeta());
        if (previewRequestBuilder != null) {
            applyAutoControls(previewRequestBuilder);
            resumePreview();
        }
    }

    /**
     * Exactly one of the three segments is shown as selected.
     */
    private void updateAspectRatioButtons() {
        setAspectButtonState(maxRatioButton, ASPECT_MAX.equals(selectedAspectRatio));
        setAspectButtonState(ratio43Button, ASPECT_4_3.equals(selectedAspectRatio));
        setAspectButtonState(ratio169Button, ASPECT_16_9.equals(selectedAspectRatio));
    }

    /**
     * Returns early while buildInterface has not yet created the button. Disabled means controls
     * are off, a capture is running or a review is showing, and the frame and text then turn
     * translucent white.
     */
    private void updateQualityButton() {
        if (qualityModeButton == null) {
            return;
        }
        qualityModeButton.setLabel(selectedQualityModeLabel());
        boolean enabled = controlsEnabled && !captureInProgress && capturedFile == null;
        qualityModeButton.setEnabled(enabled);
        qualityModeButton.setAlpha(enabled ? 1f : 0.46f);
        qualityModeButton.setColors(enabled ? COLOR_ACTIVE : 0x88FFFFFF, enabled ? COLOR_ACTIVE : 0x88FFFFFF);
        qualityModeButton.setBackground(null);
    }

    /**
     * A null button, as can happen before creation, is skipped.
     */
    private void setAspectButtonState(Button button, boolean selected) {
        if (button == null) {
            return;
        }
        // Selected segment: white text on a solid brand fill; others stay muted
        // on a transparent background.
        button.setTextColor(selected ? COLOR_CTA_INK : COLOR_MUTED);
        button.setTypeface(selected ? TordaViaDesignSystem.fontBold() : TordaViaDesignSystem.fontMedium());
        button.setBackground(roundedStroke(
                selected ? COLOR_BRAND : 0x00131A27,
                dp(10),
                selected ? dp(1) : 0,
                selected ? 0x44FFFFFF : 0x00000000));
    }

    /**
     * An active flash keeps full opacity even while disabled; inactive states are dimmer when the
     * button is disabled.
     */
    private void updateFlashButtons() {
        if (flashModeButton != null) {
            flashModeButton.setImageResource(selectedFlashModeIcon());
            flashModeButton.setContentDescription(selectedFlashModeDescription());
            boolean enabled = controlsEnabled && flashAvailable && !captureInProgress && capturedFile == null;
            flashModeButton.setEnabled(enabled);
            boolean active = !FLASH_OFF.equals(selectedFlashMode);
            flashModeButton.setAlpha(active ? 1f : (enabled ? 0.60f : 0.42f));
            flashModeButton.setColorFilter(active ? COLOR_ACTIVE : 0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            flashModeButton.setBackground(null);
        }
    }

    /**
     * Allowed at any time, including during a capture, because it only toggles an overlay and does
     * not touch the camera.
     */
    private void toggleGrid() {
        gridEnabled = !gridEnabled;
        saveGridEnabledPreference();
        updateGridButton();
    }

    /**
     * Updates the overlay and the button together, so calling it after any enable change keeps
     * their look in sync.
     */
    private void updateGridButton() {
        if (guideView != null) {
            guideView.setVisibility(gridEnabled ? View.VISIBLE : View.GONE);
        }
        if (gridButton != null) {
            gridButton.setImageResource(selectedGridIcon());
            gridButton.setContentDescription(selectedGridDescription());
            gridButton.setAlpha(gridEnabled ? 1f : (gridButton.isEnabled() ? 0.60f : 0.42f));
            gridButton.setColorFilter(gridEnabled ? COLOR_ACTIVE : 0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            gridButton.setBackground(null);
        }
    }

    /**
     * Display labels in portrait orientation; the stored values keep landscape notation.
     */
    private String selectedAspectRatioLabel() {
        if (ASPECT_4_3.equals(selectedAspectRatio)) {
            return "3:4";
        }
        if (ASPECT_16_9.equals(selectedAspectRatio)) {
            return "9:16";
        }
        return "Max";
    }

    private String selectedQualityModeLabel() {
        if (QUALITY_MAX.equals(selectedQualityMode)) {
            return "MAX";
        }
        if (QUALITY_HD.equals(selectedQualityMode)) {
            return "HD";
        }
        return "4K";
    }

    /**
     * Lower-case word used in the meta line; it reports unavailable before the selected mode
     * whenever the camera has no flash.
     */
    private String selectedFlashModeLabel() {
        if (!flashAvailable) {
            return "unavailable";
        }
        if (FLASH_AUTO.equals(selectedFlashMode)) {
            return "auto";
        }
        if (FLASH_ON.equals(selectedFlashMode)) {
            return "on";
        }
        return "off";
    }

    private String selectedFlashModeDescription() {
        if (!flashAvailable) {
            return "Flash unavailable";
        }
        if (FLASH_ON.equals(selectedFlashMode)) {
            return "Flash off";
        }
        return "Flash on while capturing";
    }

    /**
     * The off icon is shown both when flash is off and when the camera has no flash.
     */
    private int selectedFlashModeIcon() {
        if (!flashAvailable || FLASH_OFF.equals(selectedFlashMode)) {
            return R.drawable.ic_capture_flash_off;
        }
        return R.drawable.ic_capture_flash;
    }

    private String selectedGridDescription() {
        return gridEnabled ? "Hide grid" : "Show grid";
    }

    private int selectedGridIcon() {
        return gridEnabled ? R.drawable.ic_capture_grid : R.drawable.ic_capture_grid_off;
    }

    /**
     * Returns a new drawable on each call, so callers can change one without affecting the others.
     */
    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private GradientDrawable roundedStroke(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = rounded(color, radius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    private GradientDrawable oval(int color, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Converts dp to pixels rounding to nearest; at density 2.75, dp(14) is 38.5 plus 0.5, which
     * truncates to 39.
     */
    private int dp(int value) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }

    /**
     * Does nothing when a thread already exists, so repeated onResume calls never start a second
     * camera looper.
     */
    private void startCameraThread() {
        if (cameraThread != null) {
            return;
        }
        cameraThread = new HandlerThread("TordaViaCamera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * quitSafely lets messages that are already due finish while delayed ones are dropped, and
     * join blocks the UI thread until the looper exits. Clearing cameraHandler afterwards makes
     * later posts see that the thread is gone.
     */
    private void stopCameraThread() {
        if (cameraThread == null) {
            return;
        }
        cameraThread.quitSafely();
        try {
            cameraThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        cameraThread = null;
        cameraHandler = null;
    }

    /**
     * Needs an open camera thread, no camera already open and an available preview surface.
     * Without the camera permission the activity finishes with RESULT_CANCELED instead of asking
     * for it. On success this only starts opening; the session is built later in onOpened.
     */
    private void openCamera() {
        if (cameraDevice != null || cameraHandler == null || !previewView.isAvailable()) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            statusText.setText("Camera permission required");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            if (manager == null) {
                throw new IOException("Camera service unavailable");
            }
            // Refreshed on each open, so characteristics, flash availability and sizes always
            // belong to the camera that is about to be opened.
            cameraId = selectBestStillCameraId(manager);
            cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
            Boolean flashAvailableForCamera = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashAvailable = Boolean.TRUE.equals(flashAvailableForCamera);
            // Runs at once when called on the UI thread, which is where onResume and the texture
            // listener call openCamera.
            runOnUiThread(this::updateFlashButtons);
            StreamConfigurationMap map = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                throw new IOException("Camera output unavailable");
            }
            // The still size is chosen first and the preview size is then matched to its ratio, so
            // the preview shows the same framing as the saved JPEG.
            captureSize = selectJpegSizeForAspectRatio(map);
            previewSize = selectPreviewSize(map.getOutputSizes(SurfaceTexture.class), captureSize);
            // Posted so the transform is set again after layout, because the direct call below
            // returns early while the view still reports zero size.
            previewView.post(() -> configurePreviewTransform(previewView.getWidth(), previewView.getHeight()));

            // The reader is fixed to captureSize, which is why ratio and quality changes close and
            // reopen the camera. Two buffers let one image be read while another is delivered.
            imageReader = ImageReader.newInstance(
                    captureSize.getWidth(),
                    captureSize.getHeight(),
                    ImageFormat.JPEG,
                    2);
            imageReader.setOnImageAvailableListener(this::handleImageAvailable, cameraHandler);

            configurePreviewTransform(previewView.getWidth(), previewView.getHeight());
            CountDownLatch opened = cameraOpened = new CountDownLatch(1);
            // Callbacks arrive on cameraHandler, so cameraDevice is written from the camera
            // thread; onDisconnected and onError close the device and leave the screen showing a
            // failure.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    createPreviewSession();
                    opened.countDown();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    cameraDevice = null;
                    showFailure("Camera disconnected");
                    opened.countDown();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    showFailure("Camera error");
                    opened.countDown();
                }
            }, cameraHandler);
        } catch (Exception e) {
            cameraOpened.countDown();
            showFailure("Camera could not open: " + safeMessage(e));
        }
    }

    /**
     * Looks only at cameras that offer JPEG output. The best back-facing camera wins whatever its
     * score; otherwise the best camera of any facing is used only when its score is positive, and
     * failing that the first camera with JPEG output. An IOException is thrown when no camera can
     * produce JPEG.
     */
    private String selectBestStillCameraId(CameraManager manager) throws CameraAccessException, IOException {
        String bestBackCameraId = null;
        String bestAnyCameraId = null;
        int bestAnyScore = -1;
        long bestAnyOutputArea = -1L;
        int bestBackScore = -1;
        long bestBackOutputArea = -1L;
        String firstAvailableCameraId = null;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] jpegSizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
            if (jpegSizes == null || jpegSizes.length == 0) {
                continue;
            }
            if (firstAvailableCameraId == null) {
                firstAvailableCameraId = id;
            }
            // Both rankings use the same score and area, but the back-facing one is kept
            // separately so a higher-scoring front camera cannot displace it.
            int score = CameraStabilization.stillCaptureCapabilityScore(characteristics);
            long outputArea = largestOutputArea(jpegSizes);
            // Rank cameras by still-capture score, breaking ties by the largest
            // JPEG output.
            if (score > bestAnyScore || (score == bestAnyScore && outputArea > bestAnyOutputArea)) {
                bestAnyCameraId = id;
                bestAnyScore = score;
                bestAnyOutputArea = outputArea;
            }
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK
                    && (score > bestBackScore || (score == bestBackScore && outputArea > bestBackOutputArea))) {
                bestBackCameraId = id;
                bestBackScore = score;
                bestBackOutputArea = outputArea;
            }
        }
        if (bestBackCameraId != null) {
            return bestBackCameraId;
        }
        if (bestAnyCameraId != null && bestAnyScore > 0) {
            return bestAnyCameraId;
        }
        if (firstAvailableCameraId != null) {
            return firstAvailableCameraId;
        }
        throw new IOException("Camera output unavailable");
    }

    /**
     * Largest width times height among the sizes, skipping nulls; 0 when the array is null or
     * empty.
     */
    private long largestOutputArea(Size[] sizes) {
        long bestArea = 0L;
        if (sizes == null) {
            return 0L;
        }
        for (Size size : sizes) {
            if (size == null) {
                continue;
            }
            bestArea = Math.max(bestArea, area(size));
        }
        return bestArea;
    }

    /**
     * With no ratio filter and no pixel cap the largest JPEG size is returned. Otherwise, among
     * ratio-matching sizes, the largest under the cap wins; if all exceed it, the smallest above
     * it. For example, 4:3 at 4K (cap 8,294,400) skips 4000x3000 and picks 3264x2448 at 7,990,272
     * pixels.
     */
    private Size selectJpegSizeForAspectRatio(StreamConfigurationMap map) throws IOException {
        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
        if (sizes == null || sizes.length == 0) {
            throw new IOException("Camera JPEG output unavailable");
        }
        Size largest = Collections.max(Arrays.asList(sizes), Comparator.comparingLong(this::area));
        double targetRatio = targetAspectRatio(selectedAspectRatio);
        long maxPixels = maxPixelsForQualityMode();
        if (targetRatio <= 0 && maxPixels <= 0) {
            return largest;
        }
        Size best = null;
        Size bestFallback = null;
        for (Size candidate : sizes) {
            if (targetRatio > 0 && !matchesAspectRatio(candidate, targetRatio)) {
                continue;
            }
            long candidateArea = area(candidate);
            if (maxPixels <= 0) {
                if (best == null || candidateArea > area(best)) {
                    best = candidate;
                }
                continue;
            }
            if (candidateArea <= maxPixels) {
                if (best == null || candidateArea > area(best)) {
                    best = candidate;
                }
            } else if (bestFallback == null || candidateArea < area(bestFallback)) {
                bestFallback = candidate;
            }
        }
        if (best != null) {
            return best;
        }
        if (bestFallback != null) {
            return bestFallback;
        }
        // Reached only when no size matched the ratio, in which case the largest JPEG size is
        // used, and formatCaptureMeta then shows the requested ratio next to the actual one.
        return largest;
    }

    /**
     * Returns 0 for MAX, which selectJpegSizeForAspectRatio treats as no cap.
     */
    private long maxPixelsForQualityMode() {
        if (QUALITY_MAX.equals(selectedQualityMode)) {
            return 0L;
        }
        if (QUALITY_HD.equals(selectedQualityMode)) {
            return 1920L * 1080L;
        }
        return 3840L * 2160L;
    }

    /**
     * Keeps only preview sizes with the still ratio and prefers the largest within 2560x1440
     * (3,686,400 pixels). Above that cap it takes the largest, not the smallest; when no size
     * matches the ratio, selectClosestPreviewSize picks the nearest ratio under the cap.
     */
    private Size selectPreviewSize(Size[] sizes, Size captureSize) throws IOException {
        if (sizes == null || sizes.length == 0) {
            throw new IOException("Camera preview output unavailable");
        }
        double targetRatio = normalizedAspectRatio(captureSize);
        Size best = null;
        Size bestFallback = null;
        for (Size candidate : sizes) {
            if (!matchesAspectRatio(candidate, targetRatio)) {
                continue;
            }
            long candidateArea = area(candidate);
            if (candidateArea <= 2560L * 1440L) {
                if (best == null || candidateArea > area(best)) {
                    best = candidate;
                }
            } else if (bestFallback == null || candidateArea > area(bestFallback)) {
                bestFallback = candidate;
            }
        }
        if (best != null) {
            return best;
        }
        if (bestFallback != null) {
            return bestFallback;
        }
        return selectClosestPreviewSize(sizes, targetRatio, 2560L * 1440L);
    }

    /**
     * Long multiplication, so large sensor sizes cannot overflow an int.
     */
    private long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    /**
     * Chooses the size whose ratio is nearest the target among those within maxArea. Ratios within
     * 0.001 of each other count as tied and the larger area wins. When every size exceeds maxArea,
     * the smallest size overall is returned.
     */
    private Size selectClosestPreviewSize(Size[] sizes, double targetRatio, long maxArea) {
        Size best = null;
        double bestRatioDelta = Double.MAX_VALUE;
        for (Size candidate : sizes) {
            if (area(candidate) > maxArea) {
                continue;
            }
            double ratioDelta = Math.abs(normalizedAspectRatio(candidate) - targetRatio);
            if (best == null
                    || ratioDelta < bestRatioDelta
                    || (Math.abs(ratioDelta - bestRatioDelta) < 0.001d && area(candidate) > area(best))) {
                best = candidate;
                bestRatioDelta = ratioDelta;
            }
        }
        if (best != null) {
            return best;
        }
        return Collections.min(Arrays.asList(sizes), Comparator.comparingLong(this::area));
    }

    /**
     * Compares orientation-free ratios, so 3000x4000 matches 4:3 just like 4000x3000.
     */
    private boolean matchesAspectRatio(Size size, double targetRatio) {
        return Math.abs(normalizedAspectRatio(size) - targetRatio) <= ASPECT_RATIO_TOLERANCE;
    }

    private double normalizedAspectRatio(Size size) {
        return normalizedAspectRatio(size.getWidth(), size.getHeight());
    }

    /**
     * Always at least 1.0 because the long side is divided by the short side; a zero or negative
     * side gives 0, which matches no target ratio.
     */
    private double normalizedAspectRatio(int width, int height) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        return shortSide <= 0 ? 0d : longSide / (double) shortSide;
    }

    /**
     * Returns -1 for Max, which selectJpegSizeForAspectRatio reads as "no ratio filter".
     */
    private double targetAspectRatio(String aspectRatioMode) {
        if (ASPECT_4_3.equals(aspectRatioMode)) {
            return 4d / 3d;
        }
        if (ASPECT_16_9.equals(aspectRatioMode)) {
            return 16d / 9d;
        }
        return -1d;
    }

    /**
     * Runs on the camera thread from onOpened. The session holds both the preview surface and the
     * image reader surface so still requests can target the reader later, while the repeating
     * preview request targets only the preview surface.
     */
    @SuppressWarnings("deprecation")
    private void createPreviewSession() {
        try {
            SurfaceTexture texture = previewView.getSurfaceTexture();
            if (texture == null || cameraDevice == null || imageReader == null || previewSize == null) {
                return;
            }
            // The buffer size must be set before the Surface is created, otherwise the camera
            // streams at the texture's default size and the transform and tap mapping would use
            // the wrong ratio.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            Surface imageSurface = imageReader.getSurface();
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);
            applyAutoControls(previewRequestBuilder);

            CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera may have been closed while the session was being configured, in
                    // which case the new session is not adopted.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    resumePreview();
                    runOnUiThread(() -> {
                        statusText.setText(buildReadyStatusLabel());
                        statusText.setVisibility(View.VISIBLE);
                        metaText.setText(formatCaptureMeta());
                    });
                    // A shutter press that arrived while the camera was still opening runs now, on
                    // the UI thread like a normal press.
                    if (pendingShutterCapture) {
                        pendingShutterCapture = false;
                        runOnUiThread(() -> captureStillImage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    showFailure("Camera preview failed");
                }
            };

            // On Android 13 and later the session is built from a SessionConfiguration with the
            // preview request as session parameters and callbacks routed to cameraHandler; any
            // exception there falls back to the older surface-list call, which is the deprecated
            // API the annotation covers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    OutputConfiguration previewConfig = new OutputConfiguration(previewSurface);
                    OutputConfiguration imageConfig = new OutputConfiguration(imageSurface);
                    SessionConfiguration sessionConfig = new SessionConfiguration(
                            SessionConfiguration.SESSION_REGULAR,
                            Arrays.asList(previewConfig, imageConfig),
                            command -> cameraHandler.post(command),
                            sessionStateCallback);
                    sessionConfig.setSessionParameters(previewRequestBuilder.build());
                    cameraDevice.createCaptureSession(sessionConfig);
                } catch (Exception e) {
                    cameraDevice.createCaptureSession(
                            Arrays.asList(previewSurface, imageSurface),
                            sessionStateCallback,
                            cameraHandler);
                }
            } else {
                cameraDevice.createCaptureSession(
                        Arrays.asList(previewSurface, imageSurface),
                        sessionStateCallback,
                        cameraHandler);
            }
        } catch (Exception e) {
            showFailure("Camera preview failed: " + safeMessage(e));
        }
    }

    /**
     * Resets the AF trigger to idle so the repeating request does not restart autofocus on every
     * frame, reapplies controls and tap regions, and restarts the preview. It is also how preview
     * returns after a failed capture or a retake, since captureFocusedStillImage stops the
     * repeating request.
     */
    private void resumePreview() {
        try {
            if (captureSession == null || previewRequestBuilder == null) {
                return;
            }
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            applyAutoControls(previewRequestBuilder);
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, cameraHandler);
        } catch (Exception e) {
            showFailure("Camera preview failed: " + safeMessage(e));
        }
    }

    /**
     * Runs on the UI thread. A second press during a capture is ignored, and a press before the
     * session exists is remembered in pendingShutterCapture. Any earlier captured file is deleted
     * first, then the rest of the sequence is posted to the camera thread.
     */
    private void captureStillImage() {
        if (captureInProgress) {
            return;
        }
        if (cameraDevice == null || captureSession == null || imageReader == null) {
            pendingShutterCapture = true;
            runOnUiThread(() -> {
                statusText.setText("Preparing camera...");
                metaText.setText("Hold steady");
            });
            return;
        }
        captureInProgress = true;
        setButtonsEnabled(false);
        statusText.setText("Preparing focus...");
        metaText.setText("Hold steady");
        deleteCapturedFile();

        // Without a camera handler the capture would never run and
        // captureInProgress would stay set, so fail it right away.
        Handler capturePostHandler = cameraHandler;
        if (capturePostHandler == null) {
            failCapture("Capture failed. Try again.", "Camera is not ready");
            return;
        }

        capturePostHandler.post(() -> {
            try {
                // Cameras that can autofocus run focus and then AE precapture before the still
                // request; fixed-focus cameras go straight to the still request.
                if (shouldAutoFocusBeforeStillCapture()) {
                    startAutoFocusBeforeStillCapture();
                } else {
                    captureFocusedStillImage();
                }
            } catch (Exception e) {
                failCapture("Capture failed. Try again.", safeMessage(e));
            }
        });
    }

    /**
     * False for a fixed-focus lens, whose minimum focus distance is 0. Otherwise true only when
     * continuous-picture or auto focus is listed, because only those modes react to the AF trigger
     * sent before capture.
     */
    private boolean shouldAutoFocusBeforeStillCapture() {
        if (cameraCharacteristics == null || captureSession == null || previewRequestBuilder == null) {
            return false;
        }
        Float minimumFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        if (minimumFocusDistance != null && minimumFocusDistance <= 0f) {
            return false;
        }
        int[] availableFocusModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        return containsMode(availableFocusModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                || containsMode(availableFocusModes, CaptureRequest.CONTROL_AF_MODE_AUTO);
    }

    /**
     * Sends a single cancel request, then a single start request, then a repeating idle request
     * whose results are watched for a settled AF state. Whichever comes first, a ready state, a
     * failed frame or the 1200 ms timeout, moves on to AE precapture; the sequence number lets
     * only that first one proceed.
     */
    private void startAutoFocusBeforeStillCapture() throws CameraAccessException {
        if (!captureInProgress) {
            return;
        }
        if (cameraDevice == null || captureSession == null || previewRequestBuilder == null
                || !canSetRequestKey(CaptureRequest.CONTROL_AF_TRIGGER)) {
            failCapture("Capture failed. Try again.", "Camera is not ready");
            return;
        }
        // The sequence number lets the result callback and the timeout detect
        // that this focus pass has already been finished or superseded.
        final int focusSequence = ++autoFocusCaptureSequence;
        runOnUiThread(() -> metaText.setText("Autofocusing..."));
        applyAutoControls(previewRequestBuilder);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        captureSession.capture(previewRequestBuilder.build(), null, cameraHandler);
        applyAutoControls(previewRequestBuilder);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        captureSession.capture(previewRequestBuilder.build(), null, cameraHandler);

        CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
                // The callback fires on every repeating frame, so it only forwards states that
                // count as ready; finishAutoFocusBeforeStillCapture ignores repeats.
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                if (isAutoFocusReadyForCapture(afState)) {
                    finishAutoFocusBeforeStillCapture(focusSequence);
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                    CaptureFailure failure) {
                finishAutoFocusBeforeStillCapture(focusSequence);
            }
        };
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        captureSession.setRepeatingRequest(previewRequestBuilder.build(), focusCallback, cameraHandler);
        cameraHandler.postDelayed(() -> finishAutoFocusBeforeStillCapture(focusSequence), AUTO_FOCUS_CAPTURE_TIMEOUT_MS);
    }

    /**
     * Locked states and the passive continuous-focus states all count as ready, including
     * NOT_FOCUSED_LOCKED, so a failed focus still leads to a capture rather than waiting for the
     * timeout.
     */
    private boolean isAutoFocusReadyForCapture(Integer afState) {
        if (afState == null) {
            return false;
        }
        return afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED;
    }

    /**
     * Only the first caller for the current sequence proceeds; the increment turns the remaining
     * frame callbacks and the pending timeout into no-ops.
     */
    private void finishAutoFocusBeforeStillCapture(int focusSequence) {
        if (focusSequence != autoFocusCaptureSequence || !captureInProgress) {
            return;
        }
        autoFocusCaptureSequence++;
        startAePrecaptureBeforeStillCapture();
    }

    /**
     * Skips straight to the still request when the camera or session is gone or the precapture
     * trigger key is not supported. Otherwise it triggers precapture with the still flash
     * settings, keeps them on the repeating request, and captures on AE convergence, a failed
     * frame or after 800 ms, whichever comes first.
     */
    private void startAePrecaptureBeforeStillCapture() {
        if (!captureInProgress || cameraDevice == null || captureSession == null || previewRequestBuilder == null) {
            captureFocusedStillImage();
            return;
        }
        if (!canSetRequestKey(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER)) {
            captureFocusedStillImage();
            return;
        }
        runOnUiThread(() -> metaText.setText("Metering..."));
        try {
            // A fresh sequence value separates this AE wait from the autofocus step that just
            // finished, so stale focus callbacks cannot start the capture.
            final int aePrecaptureSequence = ++autoFocusCaptureSequence;
            applyAutoControls(previewRequestBuilder);
            // The precapture request uses the user's flash mode, so an auto or forced flash can
            // fire its pre-flash here before the still.
            applyStillFlashControls(previewRequestBuilder);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureSession.capture(previewRequestBuilder.build(), null, cameraHandler);
            // The trigger is returned to idle for the repeating request so precapture is not
            // restarted every frame.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(previewRequestBuilder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                TotalCaptureResult result) {
                            if (aePrecaptureSequence != autoFocusCaptureSequence || !captureInProgress) {
                                return;
                            }
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            if (isAeConverged(aeState)) {
                                autoFocusCaptureSequence++;
                                captureFocusedStillImage();
                            }
                        }

                        @Override
                        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                CaptureFailure failure) {
                            if (aePrecaptureSequence == autoFocusCaptureSequence && captureInProgress) {
                                autoFocusCaptureSequence++;
                                captureFocusedStillImage();
                            }
                        }
                    },
                    cameraHandler);
            cameraHandler.postDelayed(() -> {
                if (aePrecaptureSequence == autoFocusCaptureSequence && captureInProgress) {
                    autoFocusCaptureSequence++;
                    captureFocusedStillImage();
                }
            }, AE_PRECAPTURE_TIMEOUT_MS);
        } catch (Exception e) {
            // Any error while starting precapture still leads to an attempt at the still capture
            // instead of leaving the shutter stuck.
            captureFocusedStillImage();
        }
    }

    /**
     * A missing AE state counts as converged, so cameras that do not report it capture on the
     * first frame. FLASH_REQUIRED counts as converged too.
     */
    private boolean isAeConverged(Integer aeState) {
        if (aeState == null) {
            return true;
        }
        return aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED;
    }

    /**
     * Builds a fresh still request targeting only the image reader, with auto controls, capture
     * intent, JPEG quality, orientation, quality modes and flash. A six-second watchdog is armed
     * before capture. The repeating preview is stopped first, so preview stays frozen until
     * failCapture or retakeCapture resumes it; a successful capture goes to review without
     * restarting it.
     */
    private void captureFocusedStillImage() {
        if (!captureInProgress) {
            return;
        }
        if (cameraDevice == null || captureSession == null || imageReader == null) {
            failCapture("Capture failed. Try again.", "Camera is not ready");
            return;
        }
        try {
            CaptureRequest.Builder stillRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            stillRequest.addTarget(imageReader.getSurface());
            applyAutoControls(stillRequest);
            setIfSupported(stillRequest, CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            setIfSupported(stillRequest, CaptureRequest.CONTROL_CAPTURE_INTENT,
                    CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            setIfSupported(stillRequest, CaptureRequest.JPEG_QUALITY, (byte) JPEG_CAPTURE_QUALITY);
            setIfSupported(stillRequest, CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
            // Applied after applyAutoControls so its high-quality modes, and the flash settings
            // after it, replace the preview values set there.
            applyStillCaptureQualityControls(stillRequest);
            applyStillFlashControls(stillRequest);

            runOnUiThread(() -> {
                triggerShutterFlash();
                statusText.setText("Capturing full-resolution...");
                metaText.setText("Hold steady");
            });
            if (captureWatchdogRunnable != null && cameraHandler != null) {
                cameraHandler.removeCallbacks(captureWatchdogRunnable);
            }
            // Only fires if no image has arrived; handleImageAvailable removes it as soon as the
            // reader delivers.
            captureWatchdogRunnable = () -> {
                if (captureInProgress) {
                    failCapture("Capture timed out. Try again.", "Camera response delayed");
                }
            };
            if (cameraHandler != null) {
                cameraHandler.postDelayed(captureWatchdogRunnable, 6000L);
            }
            captureSession.stopRepeating();
            captureSession.capture(stillRequest.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    failCapture("Capture failed. Try again.", formatCaptureMeta());
                }
            }, cameraHandler);
        } catch (Exception e) {
            failCapture("Capture failed. Try again.", safeMessage(e));
        }
    }

    /**
     * Can be called from either thread. The watchdog is removed and the sequence bumped so pending
     * focus or AE callbacks stop. View updates are posted to the UI thread, and preview is
     * restarted because the still capture stopped the repeating request.
     */
    private void failCapture(String statusMessage, String detailMessage) {
        if (captureWatchdogRunnable != null && cameraHandler != null) {
            cameraHandler.removeCallbacks(captureWatchdogRunnable);
            captureWatchdogRunnable = null;
        }
        autoFocusCaptureSequence++;
        captureInProgress = false;
        runOnUiThread(() -> {
            setButtonsEnabled(true);
            statusText.setText(statusMessage);
            metaText.setText(detailMessage == null || detailMessage.trim().isEmpty()
                    ? formatCaptureMeta()
                    : detailMessage);
        });
        resumePreview();
    }

    /**
     * Shared by preview, focus, precapture and still requests. Order matters:
     * applyPreviewFlashControls runs last and forces AE on with flash off, so callers wanting
     * flash must call applyStillFlashControls afterwards, as the precapture and still paths do.
     */
    private void applyAutoControls(CaptureRequest.Builder builder) {
        setIfSupported(builder, CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        setIfSupported(builder, CaptureRequest.CONTROL_AF_MODE, selectAutoFocusMode());
        setFirstAvailableMode(builder, CaptureRequest.CONTROL_AWB_MODE,
                CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
                CaptureRequest.CONTROL_AWB_MODE_AUTO);
        CameraIntelligence.applyToPreview(cameraCharacteristics, builder);
        CameraStabilization.applyToPreview(cameraCharacteristics, builder);
        applyTouchMeteringRegions(builder);
        applyPreviewFlashControls(builder);
    }

    /**
     * While a tap region is active, AUTO mode is preferred so the triggered focus stays on the
     * region; otherwise continuous-picture, then AUTO, then OFF when neither is listed or
     * characteristics are unknown.
     */
    private int selectAutoFocusMode() {
        int[] availableFocusModes = cameraCharacteristics == null
                ? null
                : cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (touchFocusActive && containsMode(availableFocusModes, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            return CaptureRequest.CONTROL_AF_MODE_AUTO;
        }
        if (containsMode(availableFocusModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            return CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        }
        if (containsMode(availableFocusModes, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            return CaptureRequest.CONTROL_AF_MODE_AUTO;
        }
        return CaptureRequest.CONTROL_AF_MODE_OFF;
    }

    /**
     * The preview builder is reused across taps, so when no tap is active the region keys are set
     * to null to replace regions from an earlier tap.
     */
    private void applyTouchMeteringRegions(CaptureRequest.Builder builder) {
        if (touchFocusActive) {
            if (activeAfRegions != null && activeAfRegions.length > 0) {
                setIfSupported(builder, CaptureRequest.CONTROL_AF_REGIONS, activeAfRegions);
            }
            if (activeAeRegions != null && activeAeRegions.length > 0) {
                setIfSupported(builder, CaptureRequest.CONTROL_AE_REGIONS, activeAeRegions);
            }
        } else {
            setIfSupported(builder, CaptureRequest.CONTROL_AF_REGIONS, null);
            setIfSupported(builder, CaptureRequest.CONTROL_AE_REGIONS, null);
        }
    }

    /**
     * Runs on the camera thread. It stops if the camera has no AF or AE regions or no sensor
     * rectangle, cancels any running focus, stores the new regions, triggers a single AF start
     * whose result colours the indicator, then returns the repeating request to idle with the
     * regions kept. After TOUCH_FOCUS_HOLD_MS continuous focus returns unless a newer tap came
     * first.
     */
    private void triggerTouchFocus(float viewX, float viewY, int viewWidth, int viewHeight) {
        if (captureInProgress || capturedFile != null || cameraDevice == null || captureSession == null
                || previewRequestBuilder == null) {
            return;
        }
        try {
            int maxAfRegions = getMaxMeteringRegions(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            int maxAeRegions = getMaxMeteringRegions(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            Rect cropRegion = getMeteringCropRegion();
            if (cropRegion == null || (maxAfRegions <= 0 && maxAeRegions <= 0)) {
                runOnUiThread(() -> showTouchFocusResult(false, "Tap focus unavailable"));
                return;
            }
            MeteringRectangle afRectangle = buildMeteringRectangle(viewX, viewY, viewWidth, viewHeight,
                    cropRegion, TOUCH_AF_REGION_FRACTION);
            MeteringRectangle aeRectangle = buildMeteringRectangle(viewX, viewY, viewWidth, viewHeight,
                    cropRegion, TOUCH_AE_REGION_FRACTION);

            // The cancel is sent with the old regions still in place, so the focus pass already
            // running is reset before the new regions take effect.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(previewRequestBuilder.build(), null, cameraHandler);

            activeAfRegions = maxAfRegions > 0 ? new MeteringRectangle[] { afRectangle } : null;
            activeAeRegions = maxAeRegions > 0 ? new MeteringRectangle[] { aeRectangle } : null;
            touchFocusActive = true;
            // Captured for the delayed return so that only the latest tap's timer can clear the
            // regions.
            final int focusSequence = ++touchFocusSequence;

            applyAutoControls(previewRequestBuilder);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                        TotalCaptureResult result) {
                    if (captureInProgress || capturedFile != null) {
                        return;
                    }
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // Only NOT_FOCUSED_LOCKED is reported as a failure; any other state on this
                    // single frame, including a still-scanning or missing one, is shown as locked.
                    boolean notLocked = afState != null && afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
                    runOnUiThread(() -> showTouchFocusResult(!notLocked,
                            notLocked ? "Focus not locked" : "Focus locked"));
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    runOnUiThread(() -> showTouchFocusResult(false, "Focus failed"));
                }
            }, cameraHandler);

            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // Skips restarting the repeating request if a capture or review started while this tap
            // was being handled.
            if (!captureInProgress && capturedFile == null) {
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, cameraHandler);
                cameraHandler.postDelayed(() -> returnToContinuousAutoFocus(focusSequence), TOUCH_FOCUS_HOLD_MS);
            }
        } catch (Exception e) {
            runOnUiThread(() -> showTouchFocusResult(false, "Tap focus failed"));
            resumePreview();
        }
    }

    /**
     * Does nothing if a newer tap, a capture, a review or a closed session has replaced this tap.
     * Otherwise it clears the regions, cancels the AUTO focus pass and reinstates the default
     * focus mode on the repeating request.
     */
    private void returnToContinuousAutoFocus(int focusSequence) {
        if (focusSequence != touchFocusSequence || captureInProgress || capturedFile != null
                || captureSession == null || previewRequestBuilder == null) {
            return;
        }
        try {
            touchFocusActive = false;
            activeAfRegions = null;
            activeAeRegions = null;
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(previewRequestBuilder.build(), null, cameraHandler);
            applyAutoControls(previewRequestBuilder);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, cameraHandler);
            runOnUiThread(() -> {
                if (!captureInProgress && capturedFile == null) {
                    metaText.setText(formatCaptureMeta());
                }
            });
        } catch (Exception e) {
            resumePreview();
        }
    }

    /**
     * The meta line is only changed when no capture or review is using it for its own messages.
     */
    private void showTouchFocusResult(boolean locked, String message) {
        if (focusIndicatorView != null) {
            focusIndicatorView.showResult(locked);
        }
        if (!captureInProgress && capturedFile == null) {
            metaText.setText(message);
        }
    }

    /**
     * Returns 0 when characteristics or the key's value are missing, which triggerTouchFocus
     * treats as "no regions of this kind".
     */
    private int getMaxMeteringRegions(CameraCharacteristics.Key<Integer> key) {
        if (cameraCharacteristics == null) {
            return 0;
        }
        Integer value = cameraCharacteristics.get(key);
        return value == null ? 0 : value;
    }

    /**
     * Metering rectangles are in active-array coordinates, so the base is the current crop region
     * when the preview builder has one, otherwise the full active array. A copy is returned so
     * callers never change the stored Rect.
     */
    private Rect getMeteringCropRegion() {
        if (cameraCharacteristics == null) {
            return null;
        }
        Rect activeArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (activeArraySize == null) {
            return null;
        }
        Rect zoomRegion = previewRequestBuilder == null
                ? null
                : previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        return zoomRegion == null ? new Rect(activeArraySize) : new Rect(zoomRegion);
    }

    /**
     * The square side is the fraction times the shorter crop side, centred on the mapped point and
     * shifted to stay inside the crop. For a 4000x3000 crop and fraction 0.12, the side is 360; a
     * centre tap gives a rectangle from 1820,1320; a tap in the top-left corner starts at 0,0.
     */
    private MeteringRectangle buildMeteringRectangle(float viewX, float viewY, int viewWidth, int viewHeight,
            Rect cropRegion, float fraction) {
        float[] sensorNorm = mapPreviewPointToSensor(viewX, viewY, viewWidth, viewHeight);
        int cropWidth = Math.max(1, cropRegion.width());
        int cropHeight = Math.max(1, cropRegion.height());
        int side = Math.max(1, Math.round(Math.min(cropWidth, cropHeight) * fraction));
        side = Math.min(side, Math.min(cropWidth, cropHeight));
        int centerX = cropRegion.left + Math.round(sensorNorm[0] * cropWidth);
        int centerY = cropRegion.top + Math.round(sensorNorm[1] * cropHeight);
        int left = clamp(centerX - side / 2, cropRegion.left, cropRegion.right - side);
        int top = clamp(centerY - side / 2, cropRegion.top, cropRegion.bottom - side);
        Rect rect = new Rect(left, top, left + side, top + side);
        return new MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX);
    }

    /**
     * Maps a view point into normalized sensor coordinates. First it undoes the centre crop set by
     * configurePreviewTransform, then it rotates by the sensor orientation. For a 1920x1080
     * preview at 90 degrees in a 1080x2340 view, the displayed width is 1316.25, so a tap at x=0
     * lands at u of about 0.09.
     */
    private float[] mapPreviewPointToSensor(float viewX, float viewY, int viewWidth, int viewHeight) {
        float u = clamp(viewX / Math.max(1f, viewWidth), 0f, 1f);
        float v = clamp(viewY / Math.max(1f, viewHeight), 0f, 1f);
        if (previewSize != null && viewWidth > 0 && viewHeight > 0) {
            int rotation = getPreviewRotationDegrees();
            boolean swapped = rotation == 90 || rotation == 270;
            float sourceWidth = swapped ? previewSize.getHeight() : previewSize.getWidth();
            float sourceHeight = swapped ? previewSize.getWidth() : previewSize.getHeight();
            float displayAspect = sourceWidth / Math.max(1f, sourceHeight);
            float viewAspect = viewWidth / (float) Math.max(1, viewHeight);
            // The preview is wider than the view, so its sides are cropped: x is shifted by half
            // the hidden width and divided by the full displayed width, while y maps directly.
            if (displayAspect > viewAspect) {
                float fittedWidth = viewHeight * displayAspect;
                float croppedX = viewX + ((fittedWidth - viewWidth) / 2f);
                u = clamp(croppedX / Math.max(1f, fittedWidth), 0f, 1f);
                v = clamp(viewY / Math.max(1f, viewHeight), 0f, 1f);
            } else if (displayAspect < viewAspect) {
                float fittedHeight = viewWidth / Math.max(0.001f, displayAspect);
                float croppedY = viewY + ((fittedHeight - viewHeight) / 2f);
                u = clamp(viewX / Math.max(1f, viewWidth), 0f, 1f);
                v = clamp(croppedY / Math.max(1f, fittedHeight), 0f, 1f);
            }
        }
        int rotation = getPreviewRotationDegrees();
        // Rotates from display orientation back to sensor orientation; at 90 degrees the display's
        // vertical axis runs along the sensor's x axis, so the sensor point is (v, 1 - u).
        switch (rotation) {
            case 90:
                return new float[] { clamp(v, 0f, 1f), clamp(1f - u, 0f, 1f) };
            case 180:
                return new float[] { clamp(1f - u, 0f, 1f), clamp(1f - v, 0f, 1f) };
            case 270:
                return new float[] { clamp(1f - v, 0f, 1f), clamp(u, 0f, 1f) };
            case 0:
            default:
                return new float[] { u, v };
        }
    }

    /**
     * When the range is empty, for example a region wider than the space left in the crop, min is
     * returned rather than a value past the upper bound.
     */
    private int clamp(int value, int min, int max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    private float clamp(float value, float min, float max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Used only for the still request. Each processing stage takes high quality when the camera
     * lists it, fast otherwise, and keeps the template value when neither is listed. ZSL is turned
     * off where the key exists.
     */
    private void applyStillCaptureQualityControls(CaptureRequest.Builder builder) {
        if (cameraCharacteristics == null) {
            return;
        }
        CameraIntelligence.applyToStillCapture(cameraCharacteristics, builder);
        setFirstAvailableMode(builder, CaptureRequest.NOISE_REDUCTION_MODE,
                CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES,
                CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY,
                CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        setFirstAvailableMode(builder, CaptureRequest.EDGE_MODE,
                CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES,
                CaptureRequest.EDGE_MODE_HIGH_QUALITY,
                CaptureRequest.EDGE_MODE_FAST);
        setFirstAvailableMode(builder, CaptureRequest.HOT_PIXEL_MODE,
                CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES,
                CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY,
                CaptureRequest.HOT_PIXEL_MODE_FAST);
        setFirstAvailableMode(builder, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES,
                CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY,
                CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_FAST);
        CameraStabilization.applyToStillCapture(cameraCharacteristics, builder);
        setIfSupported(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
    }

    /**
     * Sets the first preferred mode that the camera lists for this key. When the key cannot be
     * set, or none of the modes are listed, the builder keeps whatever value it already had.
     */
    private void setFirstAvailableMode(CaptureRequest.Builder builder, CaptureRequest.Key<Integer> key,
            CameraCharacteristics.Key<int[]> availableModesKey, int... preferredModes) {
        if (!canSetRequestKey(key) || preferredModes == null) {
            return;
        }
        if (cameraCharacteristics == null) {
            return;
        }
        int[] availableModes = cameraCharacteristics.get(availableModesKey);
        for (int mode : preferredModes) {
            if (containsMode(availableModes, mode)) {
                builder.set(key, mode);
                return;
            }
        }
    }

    /**
     * Leaves the builder unchanged when the camera does not list the key, so unsupported keys
     * never reach a request.
     */
    private <T> void setIfSupported(CaptureRequest.Builder builder, CaptureRequest.Key<T> key, T value) {
        if (builder != null && canSetRequestKey(key)) {
            builder.set(key, value);
        }
    }

    /**
     * False until characteristics are loaded, so request tuning before openCamera does nothing.
     */
    private boolean canSetRequestKey(CaptureRequest.Key<?> key) {
        if (cameraCharacteristics == null || key == null) {
            return false;
        }
        List<CaptureRequest.Key<?>> availableKeys = cameraCharacteristics.getAvailableCaptureRequestKeys();
        return availableKeys != null && availableKeys.contains(key);
    }

    private boolean containsMode(int[] availableModes, int mode) {
        if (availableModes == null) {
            return false;
        }
        for (int availableMode : availableModes) {
            if (availableMode == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Preview requests always run with AE on and the flash off, so a preview never fires the flash
     * or holds it lit whatever mode is selected.
     */
    private void applyPreviewFlashControls(CaptureRequest.Builder builder) {
        setFirstAvailableMode(builder, CaptureRequest.CONTROL_AE_MODE,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
                CaptureRequest.CONTROL_AE_MODE_ON);
        setIfSupported(builder, CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
    }

    /**
     * Flash only counts when the camera has one. Auto uses ON_AUTO_FLASH when listed, otherwise
     * plain AE with the flash off. On uses ON_ALWAYS_FLASH when listed, otherwise plain AE with a
     * single flash. Off, and any unavailable flash, get plain AE with the flash off.
     */
    private void applyStillFlashControls(CaptureRequest.Builder builder) {
        String effectiveFlashMode = flashAvailable ? selectedFlashMode : FLASH_OFF;
        if (FLASH_AUTO.equals(effectiveFlashMode)) {
            int aeMode = selectAutoFlashAeMode();
            setIfSupported(builder, CaptureRequest.CONTROL_AE_MODE, aeMode);
            if (aeMode == CaptureRequest.CONTROL_AE_MODE_ON) {
                setIfSupported(builder, CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            return;
        }
        if (FLASH_ON.equals(effectiveFlashMode)) {
            int aeMode = selectAlwaysFlashAeMode();
            setIfSupported(builder, CaptureRequest.CONTROL_AE_MODE, aeMode);
            if (aeMode == CaptureRequest.CONTROL_AE_MODE_ON) {
                setIfSupported(builder, CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
            return;
        }
        setIfSupported(builder, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        setIfSupported(builder, CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
    }

    private int selectAutoFlashAeMode() {
        int[] availableAeModes = cameraCharacteristics == null
                ? null
                : cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (containsMode(availableAeModes, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)) {
            return CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
        }
        return CaptureRequest.CONTROL_AE_MODE_ON;
    }

    private int selectAlwaysFlashAeMode() {
        int[] availableAeModes = cameraCharacteristics == null
                ? null
                : cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (containsMode(availableAeModes, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)) {
            return CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
        }
        return CaptureRequest.CONTROL_AE_MODE_ON;
    }

    /**
     * Returns the sensor orientation modulo 360, or 0 when unknown. No device rotation is added,
     * and the activity is locked to portrait in onCreate.
     */
    private int getJpegOrientation() {
        if (cameraCharacteristics == null) {
            return 0;
        }
        Integer sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (sensorOrientation == null) {
            return 0;
        }
        return sensorOrientation % 360;
    }

    /**
     * Runs on the camera thread when the reader has a JPEG. The bytes are copied out and the image
     * closed at once so the reader buffer is free again, then the data is checked, written to the
     * cache, passed through the orientation step and shown for review on the UI thread. Any
     * failure resets the capture state and restarts preview; the finally block closes an image
     * that was acquired but never reached the early close.
     */
    private void handleImageAvailable(ImageReader reader) {
        // Removed first so the watchdog cannot report a timeout while a delivered image is still
        // being saved.
        if (captureWatchdogRunnable != null && cameraHandler != null) {
            cameraHandler.removeCallbacks(captureWatchdogRunnable);
            captureWatchdogRunnable = null;
        }
        Image image = null;
        try {
            // acquireNextImage is only tried when acquireLatestImage returns null.
            image = reader.acquireLatestImage();
            if (image == null) {
                image = reader.acquireNextImage();
            }
            if (image == null) {
                throw new IOException("Camera did not return an image");
            }
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpegBytes = new byte[buffer.remaining()];
            buffer.get(jpegBytes);
            image.close();
            image = null;

            // Runs before any file is created, so a rejected capture never leaves a file behind.
            validateFullResolutionCapture(jpegBytes);
            File file = createCaptureFile();
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(jpegBytes);
                output.flush();
            }
            // The returned width and height reflect the file after this step and are used for the
            // review labels instead of the raw capture size.
            PortraitOrientationEnforcer.Result orientation =
                    PortraitOrientationEnforcer.enforceVerticalPortrait(file, getJpegOrientation());
            ImageInfo info = new ImageInfo(orientation.width, orientation.height);
            long size = file.length();
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws and the capture is reported as failed.
            Uri uri = FileProvider.getUriForFile(this, "com.tordavia.mobile.fileprovider", file);
            runOnUiThread(() -> showReview(file, uri, info, size));
        } catch (Exception e) {
            runOnUiThread(() -> {
                captureInProgress = false;
                setButtonsEnabled(true);
                statusText.setText("Capture failed. Try again.");
                metaText.setText(safeMessage(e));
            });
            resumePreview();
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * Finishes with RESULT_CANCELED unless the intent gives an existing, non-empty file and a
     * non-blank URI that decodes to a positive size. The orientation step runs with a fixed
     * 90-degree hint, and if it throws, the raw decoded bounds are used for the labels.
     */
    private void startReviewOnly() {
        String imagePath = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        String imageUriString = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_IMAGE_URI);
        File reviewFile = imagePath == null ? null : new File(imagePath);
        Uri reviewUri = imageUriString == null || imageUriString.trim().isEmpty()
                ? null
                : Uri.parse(imageUriString);
        if (reviewFile == null || !reviewFile.exists() || reviewFile.length() <= 0 || reviewUri == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(reviewFile.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        int width = options.outWidth;
        int height = options.outHeight;
        try {
            PortraitOrientationEnforcer.Result result =
                    PortraitOrientationEnforcer.enforceVerticalPortrait(reviewFile, 90);
            width = result.width;
            height = result.height;
        } catch (Exception ignored) {
        }
        showReview(reviewFile, reviewUri, new ImageInfo(width, height), reviewFile.length());
    }

    /**
     * Files go to a captures folder in the cache. The millisecond stamp plus createTempFile's own
     * unique part keeps two captures in the same millisecond from colliding.
     */
    private File createCaptureFile() throws IOException {
        String stamp = String.valueOf(System.currentTimeMillis());
        File captureDir = new File(getCacheDir(), "captures");
        if (!captureDir.exists() && !captureDir.mkdirs()) {
            throw new IOException("Temporary capture storage unavailable");
        }
        return File.createTempFile("TORDAVIA_FULL_" + stamp + "_", ".jpg", captureDir);
    }

    /**
     * Rejects data under the byte floor before decoding, then decodes only the bounds. For
     * example, 4000x3000 gives 12,000,000 pixels and passes, while 1280x960 gives 1,228,800 and is
     * rejected.
     */
    private ImageInfo validateFullResolutionCapture(byte[] jpegBytes) throws IOException {
        if (jpegBytes == null || jpegBytes.length < MIN_FULL_RES_CAPTURE_BYTES) {
            throw new IOException("Camera returned a low-resolution image");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
        long pixelCount = (long) options.outWidth * options.outHeight;
        if (options.outWidth <= 0
                || options.outHeight <= 0
                || pixelCount < MIN_FULL_RES_CAPTURE_PIXELS) {
            throw new IOException("Camera returned a low-resolution image");
        }
        return new ImageInfo(options.outWidth, options.outHeight);
    }

    /**
     * Skipped when animations are turned off; otherwise any running fade is cancelled so rapid
     * captures restart the flash from 0.72 opacity.
     */
    private void triggerShutterFlash() {
        if (shutterFlashOverlay == null) {
            return;
        }
        if (!TordaViaDesignSystem.animationsEnabled()) {
            return;
        }
        shutterFlashOverlay.animate().cancel();
        shutterFlashOverlay.setAlpha(0.72f);
        shutterFlashOverlay.setVisibility(View.VISIBLE);
        shutterFlashOverlay.animate()
                .alpha(0f)
                .setDuration(150)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> shutterFlashOverlay.setVisibility(View.GONE))
                .start();
    }

    /**
     * Runs on the UI thread. It cancels any earlier review timer, records the file, URI and show
     * time, swaps the camera controls for Retry and the countdown, loads a scaled bitmap, and
     * schedules automatic delivery. Setting capturedFile here is what blocks settings changes and
     * tap focus from now on.
     */
    private void showReview(File file, Uri uri, ImageInfo info, long sizeBytes) {
        cancelReviewAutoSend();
        capturedFile = file;
        capturedUri = uri;
        captureInProgress = false;
        reviewShownAtMs = SystemClock.elapsedRealtime();

        previewView.setVisibility(View.INVISIBLE);
        focusIndicatorView.hide();
        qualityModeButton.setVisibility(View.GONE);
        gridButton.setVisibility(View.GONE);
        flashModeButton.setVisibility(View.GONE);
        aspectRatioSelector.setVisibility(View.GONE);
        shutterButton.setVisibility(View.GONE);
        metaText.setVisibility(View.VISIBLE);
        if (bottomScrim != null) {
            bottomScrim.setVisibility(View.VISIBLE);
        }
        retakeButton.setVisibility(View.VISIBLE);
        retakeButton.setEnabled(true);
        if (autoSendTrack != null && autoSendProgressFill != null) {
            autoSendTrack.setVisibility(View.VISIBLE);
            // Pivot at the left edge, so the fill shrinks toward the left as the scale runs from 1
            // to 0.
            autoSendProgressFill.setPivotX(0f);
            autoSendProgressFill.setScaleX(1f);
            if (TordaViaDesignSystem.animationsEnabled()) {
                // Runs for the same 900 ms as the delivery delay, so the bar empties when the
                // image is sent; without animations the bar stays full and delivery still happens.
                autoSendAnimator = ValueAnimator.ofFloat(1f, 0f);
                autoSendAnimator.setDuration(AUTO_REVIEW_SEND_DELAY_MS);
                autoSendAnimator.setInterpolator(new LinearInterpolator());
                autoSendAnimator.addUpdateListener(animation -> {
                    if (autoSendProgressFill != null) {
                        autoSendProgressFill.setScaleX((Float) animation.getAnimatedValue());
                    }
                });
                autoSendAnimator.start();
            }
        }
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("Sending automatically…");
        metaText.setText("Vertical Portrait • " + aspectLabelFor(info.width, info.height)
                + " • " + info.width + " × " + info.height
                + " • " + formatBytes(sizeBytes));

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        imageParams.setMargins(0, 0, 0, 0);
        reviewImage.resetZoom();
        reviewImage.setLayoutParams(imageParams);
        reviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        applyReviewImagePadding();

        recycleReviewBitmap();

        // Decoding runs on the UI thread before delivery is scheduled; scheduleReviewDelivery
        // subtracts the time spent here from the delay.
        Bitmap bitmap = loadReviewBitmap(file, uri);
        reviewBitmap = bitmap;

        if (bitmap != null) {
            reviewImage.setImageBitmap(bitmap);
        } else {
            // Clearing first forces the view to reload even when the same URI was shown before;
            // this path runs only when the scaled decode returned null.
            reviewImage.setImageURI(null);
            reviewImage.setImageURI(uri);
        }

        if (TordaViaDesignSystem.animationsEnabled()) {
            reviewImage.setAlpha(0f);
            reviewImage.setScaleX(0.96f);
            reviewImage.setScaleY(0.96f);
            reviewImage.setVisibility(View.VISIBLE);
            reviewImage.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(180)
                    .setInterpolator(new DecelerateInterpolator(2.0f))
                    .start();
        } else {
            reviewImage.setAlpha(1f);
            reviewImage.setVisibility(View.VISIBLE);
        }

        scheduleReviewDelivery(file, uri, AUTO_REVIEW_SEND_DELAY_MS);
    }

    /**
     * Padding is reset only when it is non-zero, so the insets listener can call this repeatedly
     * without requesting new layouts.
     */
    private void applyReviewImagePadding() {
        if (reviewImage == null) {
            return;
        }
        if (reviewImage.getPaddingLeft() != 0
                || reviewImage.getPaddingTop() != 0
                || reviewImage.getPaddingRight() != 0
                || reviewImage.getPaddingBottom() != 0) {
            reviewImage.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * The delay counts from when the review was shown. For example, if decoding took 300 ms, the
     * task is posted with 600 ms left out of 900. The task checks isActiveReview again when it
     * runs, so a retry, cancel or replaced file in between stops delivery.
     */
    private void scheduleReviewDelivery(File file, Uri uri, long delayMs) {
        if (!isActiveReview(file, uri)) {
            return;
        }
        if (reviewDeliveryRunnable != null) {
            reviewImage.removeCallbacks(reviewDeliveryRunnable);
        }
        reviewDeliveryRunnable = () -> {
            reviewDeliveryRunnable = null;
            if (isActiveReview(file, uri)) {
                finishWithCapture(file, uri);
            }
        };
        long elapsed = reviewShownAtMs <= 0 ? 0L : SystemClock.elapsedRealtime() - reviewShownAtMs;
        reviewImage.postDelayed(reviewDeliveryRunnable, Math.max(0L, delayMs - elapsed));
    }

    /**
     * True only while this exact file and URI are still the current, undelivered review and the
     * file still exists with content.
     */
    private boolean isActiveReview(File file, Uri uri) {
        return !resultDelivered
                && file != null
                && file.equals(capturedFile)
                && uri != null
                && uri.equals(capturedUri)
                && file.exists()
                && file.length() > 0;
    }

    /**
     * Stops the countdown animation, hides its track and removes any pending delivery, then resets
     * the shown time so a new review starts its delay from zero.
     */
    private void cancelReviewAutoSend() {
        if (autoSendAnimator != null) {
            autoSendAnimator.cancel();
            autoSendAnimator = null;
        }
        if (autoSendTrack != null) {
            autoSendTrack.setVisibility(View.GONE);
        }
        if (reviewImage != null && reviewDeliveryRunnable != null) {
            reviewImage.removeCallbacks(reviewDeliveryRunnable);
        }
        reviewDeliveryRunnable = null;
        reviewShownAtMs = 0L;
    }

    /**
     * In review-only mode the reviewed file is deleted and the caller is told to retry through
     * EXTRA_RETRY_CAPTURE. Otherwise the review is torn down, the capture controls return and
     * preview restarts, since the still capture stopped the repeating request.
     */
    private void retakeCapture() {
        if (reviewOnly) {
            cancelReviewAutoSend();
            deleteCapturedFile();
            Intent retakeIntent = new Intent();
            retakeIntent.putExtra(EXTRA_RETRY_CAPTURE, true);
            setResult(Activity.RESULT_CANCELED, retakeIntent);
            finish();
            return;
        }
        cancelReviewAutoSend();
        recycleReviewBitmap();
        deleteCapturedFile();
        capturedUri = null;

        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        previewParams.setMargins(0, 0, 0, 0);
        reviewImage.resetZoom();
        reviewImage.setLayoutParams(previewParams);
        reviewImage.setPadding(0, 0, 0, 0);
        reviewImage.setImageURI(null);
        reviewImage.setVisibility(View.GONE);

        previewView.setVisibility(View.VISIBLE);
        qualityModeButton.setVisibility(View.VISIBLE);
        gridButton.setVisibility(View.VISIBLE);
        flashModeButton.setVisibility(View.VISIBLE);
        aspectRatioSelector.setVisibility(View.VISIBLE);
        shutterButton.setVisibility(View.VISIBLE);
        retakeButton.setVisibility(View.GONE);
        metaText.setVisibility(View.VISIBLE);
        if (bottomScrim != null) {
            bottomScrim.setVisibility(View.VISIBLE);
        }

        statusText.setVisibility(View.VISIBLE);
        statusText.setText(buildReadyStatusLabel());
        // Falls back to the plain label when no capture size is known yet, for example if the
        // camera never opened.
        metaText.setText(captureSize == null ? "Portrait JPEG" : formatCaptureMeta());
        setButtonsEnabled(true);
        resumePreview();
    }

    /**
     * Marks the result delivered before finishing, so onDestroy keeps the file the caller is about
     * to read. A missing or empty file leaves the activity open with a status message.
     */
    private void finishWithCapture(File file, Uri uri) {
        if (file == null || uri == null || !file.exists() || file.length() <= 0) {
            statusText.setText("Capture file is unavailable");
            return;
        }
        cancelReviewAutoSend();
        capturedFile = file;
        capturedUri = uri;
        resultDelivered = true;

        Intent data = new Intent();
        data.putExtra(EXTRA_IMAGE_PATH, file.getAbsolutePath());
        data.putExtra(EXTRA_IMAGE_URI, uri.toString());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Shared by Close and Back: stops the review timer, deletes any captured file and finishes
     * with RESULT_CANCELED.
     */
    private void cancelCapture() {
        cancelReviewAutoSend();
        deleteCapturedFile();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * The delete result is not checked, but the field is always cleared, so the rest of the
     * activity treats the capture as gone either way.
     */
    private void deleteCapturedFile() {
        if (capturedFile != null && capturedFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            capturedFile.delete();
        }
        capturedFile = null;
    }

    /**
     * Also stores the flag in controlsEnabled, which tap focus and the button styling read, then
     * restyles the quality, grid and flash buttons so their dimming matches.
     */
    private void setButtonsEnabled(boolean enabled) {
        controlsEnabled = enabled;
        shutterButton.setEnabled(enabled);
        if (retakeButton != null) {
            retakeButton.setEnabled(enabled);
        }
        maxRatioButton.setEnabled(enabled);
        ratio43Button.setEnabled(enabled);
        ratio169Button.setEnabled(enabled);
        if (qualityModeButton != null) {
            qualityModeButton.setEnabled(enabled);
        }
        updateQualityButton();
        if (gridButton != null) {
            gridButton.setEnabled(enabled);
        }
        updateGridButton();
        updateFlashButtons();
    }

    /**
     * Waits for an open still in flight, invalidates tap focus and pending capture steps, then
     * closes the session, device and reader in that order. Fields are cleared so openCamera can run
     * again, and a capture cut off here is failed, since its callbacks and watchdog go with the
     * camera thread, so the shutter works again once the camera reopens.
     */
    private void closeCamera() {
        try {
            cameraOpened.await(2500L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        clearTouchFocusState();
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (captureInProgress) {
            failCapture("Capture failed. Try again.", "Camera closed");
        }
    }

    /**
     * Bumping both sequences makes delayed focus, AE and tap-return tasks from the old camera
     * no-ops after a close.
     */
    private void clearTouchFocusState() {
        autoFocusCaptureSequence++;
        touchFocusSequence++;
        touchFocusActive = false;
        activeAfRegions = null;
        activeAeRegions = null;
        if (focusIndicatorView != null) {
            focusIndicatorView.hide();
        }
    }

    /**
     * The TextureView stretches the buffer to fill the view, so this matrix scales it back to its
     * true ratio using the larger fill scale, cropping the overflow around the centre. For a
     * 1920x1080 preview at 90 degrees in a 1080x2340 view, scale is max(1.0, 1.219) = 1.219,
     * giving scaleX 1.219 and scaleY 1.0.
     */
    private void configurePreviewTransform(int viewWidth, int viewHeight) {
        if (previewView == null || previewSize == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        int rotation = getPreviewRotationDegrees();
        boolean swapped = rotation == 90 || rotation == 270;
        float sourceWidth = swapped ? previewSize.getHeight() : previewSize.getWidth();
        float sourceHeight = swapped ? previewSize.getWidth() : previewSize.getHeight();
        float scale = Math.max(viewWidth / sourceWidth, viewHeight / sourceHeight);
        float scaleX = scale * sourceWidth / viewWidth;
        float scaleY = scale * sourceHeight / viewHeight;
        matrix.setScale(scaleX, scaleY, centerX, centerY);
        int displayRotation = getDisplayRotationDegrees();
        if (displayRotation != 0) {
            matrix.postRotate(-displayRotation, centerX, centerY);
        }
        previewView.setTransform(matrix);
    }

    /**
     * Sensor orientation modulo 360, or 0 before characteristics are loaded; both facings use the
     * same value.
     */
    private int getPreviewRotationDegrees() {
        if (cameraCharacteristics == null) {
            return 0;
        }
        Integer sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (sensorOrientation == null) {
            return 0;
        }
        return sensorOrientation % 360;
    }

    /**
     * Returns 0, so configurePreviewTransform never applies its rotation step.
     */
    private int getDisplayRotationDegrees() {
        return 0;
    }

    /**
     * The view drops the bitmap before it is recycled, so it never tries to draw a recycled
     * bitmap.
     */
    private void recycleReviewBitmap() {
        if (reviewBitmap != null) {
            reviewImage.setImageBitmap(null);
            if (!reviewBitmap.isRecycled()) {
                reviewBitmap.recycle();
            }
            reviewBitmap = null;
        }
    }

    /**
     * Record the hardware pipeline's backing-texture limit so the review bitmap
     * cap tracks the device the app is running on. Called from onDraw of the
     * capture views; software canvases are ignored.
     */
    static void recordHardwareBitmapLimit(Canvas canvas) {
        if (canvas == null || !canvas.isHardwareAccelerated()) {
            return;
        }
        int limit = Math.min(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
        // Limits below the fallback are ignored, so the stored value never drops below 4096;
        // larger limits are capped at 8192.
        if (limit >= REVIEW_PREVIEW_FALLBACK_MAX_DIMENSION) {
            hardwareMaxBitmapDimension =
                    Math.min(limit, REVIEW_PREVIEW_UPPER_MAX_DIMENSION);
        }
    }

    /** The maximum decoded preview dimension the current hardware pipeline can safely upload. */
    static int resolveMaxReviewPreviewDimension() {
        // A recorded 16384 yields 8192, and any value below 4096 yields 4096.
        int limit = hardwareMaxBitmapDimension;
        return limit < REVIEW_PREVIEW_FALLBACK_MAX_DIMENSION
                ? REVIEW_PREVIEW_FALLBACK_MAX_DIMENSION
                : Math.min(limit, REVIEW_PREVIEW_UPPER_MAX_DIMENSION);
    }

    /**
     * Compute the smallest power-of-two inSampleSize whose decoded bitmap
     * (ceil-divided width/height) stays under both maxDimension and maxBytes,
     * giving up at a sample size of 64.
     */
    static int computeReviewPreviewSampleSize(int srcWidth, int srcHeight, int maxDimension, long maxBytes) {
        if (srcWidth <= 0 || srcHeight <= 0) {
            return 1;
        }
        // Caller values are floored: a maxDimension below 4096 becomes 4096, and a non-positive
        // byte budget becomes the 72MB default.
        int safeMaxDimension = Math.max(REVIEW_PREVIEW_FALLBACK_MAX_DIMENSION, maxDimension);
        long safeMaxBytes = maxBytes > 0 ? maxBytes : REVIEW_PREVIEW_MAX_BITMAP_BYTES;
        int sampleSize = 1;
        while (true) {
            // Ceiling division mirrors how a sampled decode rounds partial blocks; for example
            // 9248x6936 fails at sample 1 on width, then at sample 2 gives 4624x3468, using
            // 64,144,128 bytes, and passes.
            long sampledWidth = (srcWidth + sampleSize - 1) / sampleSize;
            long sampledHeight = (srcHeight + sampleSize - 1) / sampleSize;
            if (sampledWidth <= safeMaxDimension
                    && sampledHeight <= safeMaxDimension
                    && sampledWidth * sampledHeight * 4L <= safeMaxBytes) {
                return sampleSize;
            }
            // At 64 the size is returned even if still too large, so the loop always ends.
            if (sampleSize >= 64) {
                return sampleSize;
            }
            sampleSize <<= 1;
        }
    }

    /**
     * Reads bounds from the file when it exists, otherwise from the URI, picks a sample size,
     * decodes as ARGB_8888, reads the EXIF orientation and hands the bitmap to the orientation
     * step. Any exception or empty bounds returns null, and showReview then loads the URI directly
     * into the view.
     */
    private Bitmap loadReviewBitmap(File file, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            if (file != null && file.exists()) {
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            } else if (uri != null) {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in != null) {
                        BitmapFactory.decodeStream(in, null, bounds);
                    }
                }
            }
            int srcWidth = bounds.outWidth;
            int srcHeight = bounds.outHeight;
            if (srcWidth <= 0 || srcHeight <= 0) {
                return null;
            }

            int sampleSize = computeReviewPreviewSampleSize(srcWidth, srcHeight,
                    resolveMaxReviewPreviewDimension(), REVIEW_PREVIEW_MAX_BITMAP_BYTES);

            final int MAX_OOM_RETRIES = 3;
            Bitmap decoded = null;
            // Up to four decodes; each null result or OutOfMemoryError doubles the sample size,
            // for example 1, 2, 4, 8.
            for (int attempt = 0; attempt <= MAX_OOM_RETRIES && decoded == null; attempt++) {
                BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
                decodeOpts.inSampleSize = sampleSize;
                decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    if (file != null && file.exists()) {
                        decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOpts);
                    } else if (uri != null) {
                        try (InputStream in = getContentResolver().openInputStream(uri)) {
                            if (in != null) {
                                decoded = BitmapFactory.decodeStream(in, null, decodeOpts);
                            }
                        }
                    }
                } catch (OutOfMemoryError oom) {
                    decoded = null;
                }
                if (decoded == null) {
                    sampleSize *= 2;
                }
            }
            if (decoded == null) {
                return null;
            }

            // A missing or unreadable EXIF block leaves the orientation at normal, so decoding
            // still succeeds.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                ExifInterface exif = null;
                if (file != null && file.exists()) {
                    exif = new ExifInterface(file.getAbsolutePath());
                } else if (uri != null) {
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        if (in != null) {
                            exif = new ExifInterface(in);
                        }
                    }
                }
                if (exif != null) {
                    orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                }
            } catch (Exception ignored) {
            }

            return PortraitOrientationEnforcer.orientBitmapVerticalPortrait(decoded, orientation, getJpegOrientation());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The prefix depends on the capture mode, and the stability label is shown in upper case.
     */
    private String buildReadyStatusLabel() {
        String stabilityLabel = CameraStabilization.captureScreenLabel(cameraCharacteristics)
                .toUpperCase(Locale.US);
        if (MODE_AI_OCR.equals(selectedCaptureMode)) {
            return "AUTO CLAIM · " + stabilityLabel;
        }
        return "DOCUMENT · " + stabilityLabel;
    }

    /**
     * Builds the meta line from the actual capture size. For a 4000x3000 capture with MAX quality
     * and flash off it starts "3:4 | 3000 x 4000 | MAX | Flash off". When a 16:9 ratio was
     * requested but no size matched, the ratio reads "3:4 (requested 9:16)".
     */
    private String formatCaptureMeta() {
        if (captureSize == null) {
            return "Portrait JPEG";
        }
        int shortSide = Math.min(captureSize.getWidth(), captureSize.getHeight());
        int longSide = Math.max(captureSize.getWidth(), captureSize.getHeight());
        String actualRatioLabel = aspectLabelFor(shortSide, longSide);
        String requestedRatioLabel = selectedAspectRatioLabel();
        String ratioLabel = ASPECT_MAX.equals(selectedAspectRatio)
                ? actualRatioLabel
                : (actualRatioLabel.equals(requestedRatioLabel)
                        ? requestedRatioLabel
                        : actualRatioLabel + " (requested " + requestedRatioLabel + ")");
        return ratioLabel + " | "
                + shortSide + " x " + longSide
                + " | " + selectedQualityModeLabel()
                + " | Flash " + selectedFlashModeLabel()
                + " | Stab " + CameraStabilization.captureScreenLabel(cameraCharacteristics)
                + (MODE_AI_OCR.equals(selectedCaptureMode) ? " | AI Claim OCR" : "");
    }

    /**
     * Argument order does not matter since the ratio is normalized; 1080x2340 gives "1:2.17".
     */
    private String aspectLabelFor(int shortSide, int longSide) {
        double ratio = normalizedAspectRatio(shortSide, longSide);
        if (Math.abs(ratio - (4d / 3d)) <= ASPECT_RATIO_TOLERANCE) {
            return "3:4";
        }
        if (Math.abs(ratio - (16d / 9d)) <= ASPECT_RATIO_TOLERANCE) {
            return "9:16";
        }
        return String.format(Locale.US, "1:%.2f", ratio);
    }

    /**
     * Leaves every control disabled with a close-and-retry message; only Close or Back can leave
     * this state.
     */
    private void showFailure(String message) {
        runOnUiThread(() -> {
            statusText.setText(message);
            metaText.setText("Close and try again.");
            setButtonsEnabled(false);
        });
    }

    /**
     * Never returns blank, so error text always has something to show.
     */
    private String safeMessage(Exception e) {
        if (e == null || e.getMessage() == null || e.getMessage().trim().isEmpty()) {
            return "unknown error";
        }
        return e.getMessage();
    }

    /**
     * Uses binary units; 3,500,000 bytes shows as "3.3 MB".
     */
    private String formatBytes(long bytes) {
        if (bytes >= 1024L * 1024L) {
            return String.format(Locale.US, "%.1f MB", bytes / 1024d / 1024d);
        }
        if (bytes >= 1024L) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024d);
        }
        return bytes + " B";
    }

    /**
     * Pixel dimensions passed from the capture or review paths to the review labels.
     */
    private static class ImageInfo {
        final int width;
        final int height;

        ImageInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Draws the quality label inside four corner brackets in place of a background. Its onDraw
     * also records the hardware bitmap limit for the review decoder.
     */
    private static class QualityModeButton extends View {
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String label = "4K";
        private int lineColor = 0xFFFFFFFF;
        private int textColor = 0xFFFFFFFF;

        QualityModeButton(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
            linePaint.setColor(lineColor);
            linePaint.setStrokeWidth(dp(context, 1.25f));
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.SQUARE);
            textPaint.setColor(textColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textPaint.setTextSize(dp(context, 9.5f));
        }

        /**
         * Null or blank becomes "4K"; other values are trimmed.
         */
        void setLabel(String value) {
            label = value == null || value.trim().isEmpty() ? "4K" : value.trim();
            invalidate();
        }

        void setColors(int frame, int text) {
            lineColor = frame;
            textColor = text;
            linePaint.setColor(frame);
            textPaint.setColor(text);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            FullResolutionCaptureActivity.recordHardwareBitmapLimit(canvas);
            float w = getWidth();
            float h = getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }
            String visibleLabel = label.toUpperCase(Locale.US);
            float textWidth = textPaint.measureText(visibleLabel);
            float horizontalPadding = dp(getContext(), 8);
            // The box fits the text plus padding and is capped at 78% of the width, but the 26dp
            // minimum is applied last, so on a very narrow view it can exceed that cap.
            float boxWidth = Math.max(dp(getContext(), 26), Math.min(w * 0.78f, textWidth + horizontalPadding));
            float left = (w - boxWidth) / 2f;
            float right = left + boxWidth;
            float top = h * 0.29f;
            float bottom = h * 0.69f;
            float corner = Math.min(dp(getContext(), 5), (bottom - top) * 0.45f);

            // Eight short segments form an open corner bracket at each corner of the box, each leg
            // corner pixels long.
            canvas.drawLine(left, top, left + corner, top, linePaint);
            canvas.drawLine(right - corner, top, right, top, linePaint);
            canvas.drawLine(left, top, left, top + corner, linePaint);
            canvas.drawLine(right, top, right, top + corner, linePaint);
            canvas.drawLine(left, bottom, left + corner, bottom, linePaint);
            canvas.drawLine(right - corner, bottom, right, bottom, linePaint);
            canvas.drawLine(left, bottom - corner, left, bottom, linePaint);
            canvas.drawLine(right, bottom - corner, right, bottom, linePaint);

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Centres the text vertically between the bracket lines using the font's ascent and
            // descent, then moves it down half a dp.
            float baseline = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f + dp(getContext(), 0.5f);
            canvas.drawText(visibleLabel, w / 2f, baseline, textPaint);
        }

        private static float dp(Context context, float value) {
            return value * context.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Shows the review image with FIT_CENTER until the first zoom, then switches to a MATRIX built
     * from the fitted matrix. Scale stays between 1 and 8, double-tap toggles 2.6x, one finger
     * pans while zoomed, and clampAndApplyMatrix keeps the image from leaving gaps at the edges.
     */
    private static class ZoomableReviewImageView extends ImageView {
        private static final float MIN_SCALE = 1f;
        private static final float MAX_SCALE = 8f;

        private final Matrix drawMatrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        private final float[] matrixValues = new float[9];
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;
        private float currentScale = 1f;
        private float lastTouchX;
        private float lastTouchY;
        private int activePointerId = -1;
        private boolean matrixMode;

        ZoomableReviewImageView(Context context) {
            super(context);
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            scaleDetector = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            float requestedScale = currentScale * detector.getScaleFactor();
                            float boundedScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, requestedScale));
                            // The factor is relative to the current scale, so pinching past the
                            // bounds clamps instead of overshooting; a factor of almost exactly 1
                            // changes nothing.
                            float factor = boundedScale / currentScale;
                            if (Math.abs(factor - 1f) < 0.0001f) {
                                return true;
                            }
                            ensureMatrixMode();
                            // The focus point is shifted by the padding because the image matrix
                            // works in content coordinates.
                            drawMatrix.postScale(
                                    factor,
                                    factor,
                                    detector.getFocusX() - getPaddingLeft(),
                                    detector.getFocusY() - getPaddingTop());
                            currentScale = boundedScale;
                            clampAndApplyMatrix();
                            return true;
                        }
                    });
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (getDrawable() == null) {
                        return false;
                    }
                    // Above 1.25x a double-tap resets; otherwise it zooms to 2.6x around the
                    // tapped point.
                    if (currentScale > 1.25f) {
                        resetZoom();
                    } else {
                        ensureMatrixMode();
                        float factor = 2.6f / currentScale;
                        drawMatrix.postScale(
                                factor,
                                factor,
                                e.getX() - getPaddingLeft(),
                                e.getY() - getPaddingTop());
                        currentScale = 2.6f;
                        clampAndApplyMatrix();
                    }
                    TordaViaDesignSystem.performTactileTick(ZoomableReviewImageView.this, false);
                    return true;
                }
            });
        }

        /**
         * Returns to FIT_CENTER and clears the matrix, so the next zoom starts again from the
         * fitted view.
         */
        void resetZoom() {
            currentScale = MIN_SCALE;
            matrixMode = false;
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            drawMatrix.reset();
            invalidate();
        }

        /**
         * Copies the current fitted matrix before switching to MATRIX mode, so the first zoom or
         * pan starts from what is on screen with no jump.
         */
        private void ensureMatrixMode() {
            if (!matrixMode) {
                baseMatrix.set(getImageMatrix());
                drawMatrix.set(baseMatrix);
                setScaleType(ImageView.ScaleType.MATRIX);
                matrixMode = true;
            }
        }

        /**
         * Resets to fit once scale falls within 0.02 of 1. Otherwise each axis is centred when the
         * image is no larger than the visible area, or shifted so no gap shows at an edge. For
         * example, an image 200px wider than the view whose left edge is at +30 moves by -30.
         */
        private void clampAndApplyMatrix() {
            if (currentScale <= MIN_SCALE + 0.02f) {
                resetZoom();
                return;
            }
            Drawable drawable = getDrawable();
            if (drawable == null) {
                return;
            }
            int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            if (visibleWidth <= 0 || visibleHeight <= 0) {
                setImageMatrix(drawMatrix);
                return;
            }
            RectF bounds = new RectF(0, 0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            drawMatrix.mapRect(bounds);

            float deltaX = 0f;
            float deltaY = 0f;
            if (bounds.width() <= visibleWidth) {
                deltaX = (visibleWidth - bounds.width()) * 0.5f - bounds.left;
            } else if (bounds.left > 0) {
                deltaX = -bounds.left;
            } else if (bounds.right < visibleWidth) {
                deltaX = visibleWidth - bounds.right;
            }

            if (bounds.height() <= visibleHeight) {
                deltaY = (visibleHeight - bounds.height()) * 0.5f - bounds.top;
            } else if (bounds.top > 0) {
                deltaY = -bounds.top;
            } else if (bounds.bottom < visibleHeight) {
                deltaY = visibleHeight - bounds.bottom;
            }

            drawMatrix.postTranslate(deltaX, deltaY);
            setImageMatrix(drawMatrix);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Record the hardware backing-texture limit from this draw so the
            // review preview cap tracks the device. (No-op on software canvases.)
            recordHardwareBitmapLimit(canvas);
            super.onDraw(canvas);
        }

        /**
         * Returns true for every action while an image is shown, so the view keeps receiving the
         * gesture. Both detectors see each event first. Panning needs a tracked pointer, zoom
         * above 1.02x and no pinch in progress.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (getVisibility() != View.VISIBLE || getDrawable() == null) {
                return super.onTouchEvent(event);
            }
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (scaleDetector.isInProgress() || currentScale <= MIN_SCALE + 0.02f) {
                        return true;
                    }
                    int index = activePointerId == -1 ? -1 : event.findPointerIndex(activePointerId);
                    if (index >= 0) {
                        float x = event.getX(index);
                        float y = event.getY(index);
                        ensureMatrixMode();
                        drawMatrix.postTranslate(x - lastTouchX, y - lastTouchY);
                        clampAndApplyMatrix();
                        lastTouchX = x;
                        lastTouchY = y;
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP: {
                    int releasedIndex = event.getActionIndex();
                    int releasedPointerId = event.getPointerId(releasedIndex);
                    if (releasedPointerId == activePointerId) {
                        // When the tracked pointer lifts, tracking moves to pointer 0, or pointer
                        // 1 if 0 was the one lifted, with its current position as the new pan
                        // start so the image does not jump.
                        int newActiveIndex = releasedIndex == 0 ? 1 : 0;
                        if (newActiveIndex < event.getPointerCount()) {
                            activePointerId = event.getPointerId(newActiveIndex);
                            lastTouchX = event.getX(newActiveIndex);
                            lastTouchY = event.getY(newActiveIndex);
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = -1;
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Draws a thirds grid inside an area inset 22dp at the sides, 108dp from the top and 152dp
     * from the bottom; nothing is drawn when the view is too small for that area.
     */
    private static class FrameGuideView extends View {
        private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FrameGuideView(Context context) {
            super(context);
            setWillNotDraw(false);
            gridPaint.setColor(0x20FFFFFF);
            gridPaint.setStrokeWidth(dp(context, 1));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }
            float left = dp(getContext(), 22);
            float right = w - dp(getContext(), 22);
            float top = dp(getContext(), 108);
            float bottom = h - dp(getContext(), 152);
            if (bottom <= top || right <= left) {
                return;
            }
            float thirdW = (right - left) / 3f;
            float thirdH = (bottom - top) / 3f;
            canvas.drawLine(left + thirdW, top, left + thirdW, bottom, gridPaint);
            canvas.drawLine(left + thirdW * 2f, top, left + thirdW * 2f, bottom, gridPaint);
            canvas.drawLine(left, top + thirdH, right, top + thirdH, gridPaint);
            canvas.drawLine(left, top + thirdH * 2f, right, top + thirdH * 2f, gridPaint);
        }

        private static int dp(Context context, int value) {
            return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    /**
     * Draws a white ring around a brand-coloured disc; redrawing on every drawable state change
     * lets the fill darken while pressed.
     */
    private static class ShutterButton extends View {
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ShutterButton(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
            setFocusable(true);
            ringPaint.setColor(0xFFFFFFFF);
            // White stroke ring framing a solid brand-fill disc.
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            ringPaint.setStrokeWidth(dp(context, 5.5f));
            fillPaint.setColor(COLOR_BRAND);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            FullResolutionCaptureActivity.recordHardwareBitmapLimit(canvas);
            float w = getWidth();
            float h = getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }
            float cx = w / 2f;
            float cy = h / 2f;
            // The ring sits 7dp inside the smaller half-size and the disc 7dp inside the ring; on
            // a 78dp button the ring radius is 32dp and the disc radius 25dp.
            float ringRadius = Math.min(w, h) / 2f - dp(getContext(), 7f);
            fillPaint.setColor(isPressed() ? COLOR_BRAND_PRESSED : COLOR_BRAND);
            // The fill sits 7dp inside the ring; it darkens while pressed.
            canvas.drawCircle(cx, cy, Math.max(0f, ringRadius - dp(getContext(), 7f)), fillPaint);
            canvas.drawCircle(cx, cy, ringRadius, ringPaint);
        }

        private static float dp(Context context, float value) {
            return value * context.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Shows the tap point as a ring with a centre dot and four tick marks. showFocusing displays
     * it in the text colour and hides it after 1800 ms, while showResult recolours it for success
     * or failure and shortens the hide to 700 ms.
     */
    private static class FocusIndicatorView extends View {
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Runnable hideRunnable = this::hide;
        private float focusX;
        private float focusY;
        private boolean hasPoint;

        FocusIndicatorView(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(false);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            ringPaint.setStrokeWidth(dp(context, 2f));
            ringPaint.setColor(COLOR_TEXT);
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setColor(COLOR_TEXT);
            dotPaint.setAlpha(180);
        }

        /**
         * Cancels any pending hide and entrance animation so a quick second tap restarts cleanly
         * at the new point.
         */
        void showFocusing(float x, float y) {
            focusX = x;
            focusY = y;
            hasPoint = true;
            ringPaint.setColor(COLOR_TEXT);
            dotPaint.setColor(COLOR_TEXT);
            removeCallbacks(hideRunnable);
            animate().cancel();
            setVisibility(View.VISIBLE);
            if (TordaViaDesignSystem.animationsEnabled()) {
                // Shrink-and-fade-in entrance centered on the tap point.
                setPivotX(x);
                setPivotY(y);
                setScaleX(1.36f);
                setScaleY(1.36f);
                setAlpha(0f);
                animate().scaleX(1f).scaleY(1f).alpha(1f)
                        .setDuration(180)
                        .setInterpolator(new DecelerateInterpolator(2f))
                        .start();
            } else {
                setScaleX(1f);
                setScaleY(1f);
                setAlpha(1f);
            }
            postDelayed(hideRunnable, 1800);
            invalidate();
        }

        /**
         * Ignored once the indicator has been hidden, so a late focus result from an earlier tap
         * cannot bring it back.
         */
        void showResult(boolean success) {
            if (!hasPoint) {
                return;
            }
            int color = success ? 0xFF22C55E : 0xFFFB7185;
            ringPaint.setColor(color);
            dotPaint.setColor(color);
            setVisibility(View.VISIBLE);
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, 700);
            invalidate();
        }

        /**
         * Also resets the scale and alpha left by an interrupted entrance animation, so the next
         * showFocusing starts from known values.
         */
        void hide() {
            removeCallbacks(hideRunnable);
            hasPoint = false;
            animate().cancel();
            setAlpha(1f);
            setScaleX(1f);
            setScaleY(1f);
            setVisibility(View.GONE);
            invalidate();
        }

        /**
         * Removes the pending hide callback before the view leaves the window.
         */
        @Override
        protected void onDetachedFromWindow() {
            hide();
            super.onDetachedFromWindow();
        }

        /**
         * Each tick mark is twice the bracket length, centred on the ring at the top, bottom, left
         * and right.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!hasPoint) {
                return;
            }
            float radius = dp(getContext(), 32);
            float bracketLength = dp(getContext(), 9);
            canvas.drawCircle(focusX, focusY, radius, ringPaint);
            canvas.drawCircle(focusX, focusY, dp(getContext(), 2.5f), dotPaint);
            canvas.drawLine(focusX - radius - bracketLength, focusY, focusX - radius + bracketLength, focusY, ringPaint);
            canvas.drawLine(focusX + radius - bracketLength, focusY, focusX + radius + bracketLength, focusY, ringPaint);
            canvas.drawLine(focusX, focusY - radius - bracketLength, focusX, focusY - radius + bracketLength, ringPaint);
            canvas.drawLine(focusX, focusY + radius - bracketLength, focusX, focusY + radius + bracketLength, ringPaint);
        }

        private static float dp(Context context, float value) {
            return value * context.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Plain TextureView subclass with no overrides; all sizing and cropping comes from
     * configurePreviewTransform.
     */
    private static class AspectTextureView extends TextureView {
        AspectTextureView(Context context) {
            super(context);
        }
    }
}
