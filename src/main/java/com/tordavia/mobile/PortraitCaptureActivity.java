/*
 * Runs a portrait barcode scan screen on top of the library's CaptureActivity. Window flags are
 * set before super.onCreate. After it, the library's laser and result points are hidden through
 * reflection on ViewfinderView's private fields, and custom overlay views are added to the content
 * view. The library's framing rect is only known after layout, so a runnable polls every 100 ms,
 * up to 25 times, then aligns the corner brackets and scan line to it and starts the line's
 * animation. The animator is started in onResume and cancelled in onPause and onDestroy, and
 * onDestroy also removes any pending poll. Choosing manual entry finishes with RESULT_CANCELED
 * plus EXTRA_USE_MANUAL_CODE set to true.
 */
package com.tordavia.mobile;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.lang.reflect.Field;
import java.util.List;

public class PortraitCaptureActivity extends CaptureActivity {
  /**
   * Only the manual-entry button puts this extra in the result. Back just calls finish without
   * setting a result, so it carries no extra.
   */
  public static final String EXTRA_USE_MANUAL_CODE = "com.tordavia.mobile.extra.USE_MANUAL_CODE";
  /**
   * A boolean read by loadKeepScreenActive. It defaults to false when absent.
   */
  private static final String PREF_KEEP_SCREEN_ACTIVE = "keep_screen_active";
  private static final int COLOR_OBSIDIAN = 0xFF0B0F17;
  private static final int COLOR_SURFACE = 0xD9131A27;
  private static final int COLOR_BRAND = 0xFFD91E32;
  private static final int COLOR_BRAND_PRESSED = 0xFFB91526;
  private static final int COLOR_MUTED = 0xFF94A3B8;

  private ViewGroup scannerRoot;
  /**
   * Held in a field so the runnable can re-post itself and so onDestroy can remove it.
   */
  private Runnable frameRetryRunnable;
  private View scanLineView;
  private ObjectAnimator scanAnimator;
  private DecoratedBarcodeView barcodeView;
  private TextView scannerStatus;
  private TextView torchButton;
  private boolean torchOn;
  /**
   * Stays 0 until polling finds a valid framing rect. onResume treats a value above 0 as the sign
   * that alignment has finished.
   */
  private int scanFrameHeight;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // disableLibraryLaser and addScannerChrome must run after super.onCreate, because they search
    // and extend the content view that super.onCreate fills.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    if (loadKeepScreenActive()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setStatusBarColor(COLOR_OBSIDIAN);
    getWindow().setNavigationBarColor(COLOR_OBSIDIAN);
    super.onCreate(savedInstanceState);
    disableLibraryLaser();
    addScannerChrome();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restarts the animation only after polling has aligned the line. Before that point, the
    // polling runnable starts the animation itself.
    if (scanLineView != null && scanFrameHeight > 0 && scanLineView.getVisibility() == View.VISIBLE) {
      startScanAnimation(scanLineView, scanFrameHeight);
    }
  }

  @Override
  protected void onPause() {
    // Cancels the infinite animator while the screen is paused; onResume starts a new one.
    stopScanAnimation();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Drops pending polls so the runnable cannot touch views after the Activity is destroyed.
    if (scannerRoot != null && frameRetryRunnable != null) {
      scannerRoot.removeCallbacks(frameRetryRunnable);
      frameRetryRunnable = null;
    }
    stopScanAnimation();
    super.onDestroy();
  }

  /**
   * Also assigns barcodeView, which toggleTorch and getViewfinderFramingRect depend on. Every poll
   * calls it again, repeating the lookup and clearing the point lists once more.
   */
  private void disableLibraryLaser() {
    ViewGroup content = getWindow().getDecorView().findViewById(android.R.id.content);
    if (content == null) {
      return;
    }
    barcodeView = findBarcodeView(content);
    if (barcodeView == null || barcodeView.getViewFinder() == null) {
      return;
    }
    ViewfinderView viewfinder = barcodeView.getViewFinder();
    viewfinder.setLaserVisibility(false);
    // Any reflection failure is swallowed, leaving the library's default point colour in place.
    try {
      Field resultPointColorField = ViewfinderView.class.getDeclaredField("resultPointColor");
      resultPointColorField.setAccessible(true);
      resultPointColorField.setInt(viewfinder, Color.TRANSPARENT);
    } catch (Exception ignored) {
      // Ignore if the private field is missing.
    }
    clearResultPointList(viewfinder, "possibleResultPoints");
    clearResultPointList(viewfinder, "lastPossibleResultPoints");
  }

  /**
   * Clears the list in place through reflection. The cast is unchecked because the field's element
   * type is not known here.
   */
  @SuppressWarnings("unchecked")
  private void clearResultPointList(ViewfinderView viewfinder, String fieldName) {
    try {
      Field pointsField = ViewfinderView.class.getDeclaredField(fieldName);
      pointsField.setAccessible(true);
      List<Object> points = (List<Object>) pointsField.get(viewfinder);
      if (points != null) {
        points.clear();
      }
    } catch (Exception ignored) {
      // Ignore if the private field is missing.
    }
  }

  /**
   * Depth-first search that returns the first DecoratedBarcodeView in child order, or null if
   * there is none.
   */
  private DecoratedBarcodeView findBarcodeView(ViewGroup parent) {
    for (int index = 0; index < parent.getChildCount(); index++) {
      View child = parent.getChildAt(index);
      if (child instanceof DecoratedBarcodeView) {
        return (DecoratedBarcodeView) child;
      }
      if (child instanceof ViewGroup) {
        DecoratedBarcodeView nested = findBarcodeView((ViewGroup) child);
        if (nested != null) {
          return nested;
        }
      }
    }
    return null;
  }

  /**
   * Prefers the viewfinder's private framingRect and falls back to the barcode view's own
   * getFramingRect. It returns null unless the rect has a positive width and height.
   */
  private Rect getViewfinderFramingRect() {
    if (barcodeView == null) {
      return null;
    }
    ViewfinderView viewfinderView = barcodeView.getViewFinder();
    if (viewfinderView != null) {
      try {
        Field framingRectField = ViewfinderView.class.getDeclaredField("framingRect");
        framingRectField.setAccessible(true);
        Rect framingRect = (Rect) framingRectField.get(viewfinderView);
        if (framingRect != null && framingRect.width() > 0 && framingRect.height() > 0) {
          return framingRect;
        }
      } catch (Exception ignored) {
        // Fall back to the barcode view's framing rect below.
      }
    }
    try {
      Rect framingRect = barcodeView.getBarcodeView().getFramingRect();
      return framingRect != null && framingRect.width() > 0 && framingRect.height() > 0 ? framingRect : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Every overlay view is added to the content view with FrameLayout.LayoutParams, so views added
   * later draw above those added earlier.
   */
  private void addScannerChrome() {
    ViewGroup content = getWindow().getDecorView().findViewById(android.R.id.content);
    if (content == null) {
      return;
    }
    View topShade = new View(this);
    topShade.setBackgroundColor(0xB3101010);
    content.addView(topShade, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(96),
        Gravity.TOP));

    TextView back = chromeButton("Back");
    back.setContentDescription("Back to pairing");
    TordaViaDesignSystem.attachSpringTouch(back, 0.94f);
    back.setOnClickListener(view -> {
      TordaViaDesignSystem.performTactileTick(view, false);
      finish();
    });
    FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(72), dp(42),
        Gravity.TOP | Gravity.START);
    backParams.setMargins(dp(14), dp(16), 0, 0);
    content.addView(back, backParams);

    TextView title = new TextView(this);
    title.setText("Scan TordaVia Desktop QR");
    title.setMaxLines(1);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setAutoSizeTextTypeUniformWithConfiguration(12, 17, 1, TypedValue.COMPLEX_UNIT_SP);
    title.setTextColor(0xFFF8FAFC);
    title.setTextSize(18f);
    title.setTypeface(TordaViaDesignSystem.fontBold());
    title.setGravity(Gravity.CENTER);
    title.setIncludeFontPadding(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      title.setAccessibilityHeading(true);
    }
    FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(42),
        Gravity.TOP);
    // The 92 dp side margins keep the title clear of the Back button (72 + 14 = 86 dp) and the
    // Torch button (76 + 14 = 90 dp).
    titleParams.setMargins(dp(92), dp(16), dp(92), 0);
    content.addView(title, titleParams);

    torchButton = chromeButton("Torch");
    torchButton.setContentDescription("Turn torch on");
    TordaViaDesignSystem.attachSpringTouch(torchButton, 0.94f);
    torchButton.setOnClickListener(view -> {
      TordaViaDesignSystem.performTactileTick(view, false);
      toggleTorch();
    });
    FrameLayout.LayoutParams torchParams = new FrameLayout.LayoutParams(dp(76), dp(42),
        Gravity.TOP | Gravity.END);
    torchParams.setMargins(0, dp(16), dp(14), 0);
    content.addView(torchButton, torchParams);

    // Fills the whole content view so it can draw at the framing rect's coordinates. It stays
    // invisible until the rect is known.
    CornerBracketsView frameGuide = new CornerBracketsView(this);
    frameGuide.setVisibility(View.INVISIBLE);
    // The line is centred on the frame's top edge by moving its top margin up by half this height.
    // For example, at density 2 it is 48 px tall with a margin of top - 24.
    int laserHeight = dp(24);
    content.addView(frameGuide, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    ScanLineView scanLine = new ScanLineView(this);
    scannerRoot = content;
    scanLineView = scanLine;
    // Starts with zero width; the polling runnable sets the real width once the framing rect is
    // known.
    FrameLayout.LayoutParams laserParams = new FrameLayout.LayoutParams(0, laserHeight);
    laserParams.gravity = Gravity.TOP | Gravity.START;
    scanLine.setVisibility(View.INVISIBLE);
    content.addView(scanLine, laserParams);
    // Poll until the library has laid out its framing rect, then align the overlay to it.
    final int[] attempts = {0};
    // The lambda re-posts itself through the field, which is assigned before the first post.
    frameRetryRunnable = () -> {
      attempts[0]++;
      disableLibraryLaser();
      Rect framingRect = getViewfinderFramingRect();
      if (framingRect == null || framingRect.width() <= 0 || framingRect.height() <= 0) {
        // At most 25 attempts 100 ms apart, about 2.5 s in total. After that it stops polling,
        // changes the status text and leaves the overlay hidden.
        if (attempts[0] < 25) {
          content.postDelayed(frameRetryRunnable, 100);
        } else if (scannerStatus != null) {
          scannerStatus.setText("Camera is ready. Center the QR code on screen.");
        }
        return;
      }
      frameGuide.setFramingRect(framingRect);
      frameGuide.setVisibility(View.VISIBLE);
      FrameLayout.LayoutParams scanLineParams = (FrameLayout.LayoutParams) scanLine.getLayoutParams();
      scanLineParams.width = framingRect.width();
      scanLineParams.height = laserHeight;
      scanLineParams.gravity = Gravity.TOP | Gravity.START;
      // Aligns the line's left edge with the frame's left edge and its centre with the frame's top
      // edge.
      scanLineParams.setMargins(framingRect.left, framingRect.top - (laserHeight / 2), 0, 0);
      scanLine.setLayoutParams(scanLineParams);
      scanLine.setVisibility(View.VISIBLE);
      // Stored so onResume can restart the animation with the same travel distance.
      scanFrameHeight = framingRect.height();
      startScanAnimation(scanLine, scanFrameHeight);
    };
    content.postDelayed(frameRetryRunnable, 100);

    View bottomShade = new View(this);
    GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0x000B0F17, 0xCC0B0F17, 0xF50B0F17});
    bottomShade.setBackground(shade);
    content.addView(bottomShade, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(210),
        Gravity.BOTTOM));

    scannerStatus = new TextView(this);
    scannerStatus.setText("Looking for TordaVia Desktop QR…");
    scannerStatus.setTextColor(Color.WHITE);
    scannerStatus.setTextSize(14f);
    scannerStatus.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    scannerStatus.setGravity(Gravity.CENTER);
    // As a polite live region, screen readers announce status changes such as the timeout or torch
    // messages.
    scannerStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(36),
        Gravity.BOTTOM);
    // The bottom views stack upward: the manual button takes 18 to 68 dp, the instructions 78 to
    // 132 dp and the status 136 to 172 dp from the bottom.
    statusParams.setMargins(dp(20), 0, dp(20), dp(136));
    content.addView(scannerStatus, statusParams);

    TextView instructions = new TextView(this);
    instructions.setText("Align the TordaVia Desktop QR code inside the frame. Pairing stays on your local Wi-Fi.");
    instructions.setTextColor(COLOR_MUTED);
    instructions.setTextSize(13f);
    instructions.setGravity(Gravity.CENTER);
    instructions.setMaxLines(3);
    instructions.setPadding(dp(20), 0, dp(20), 0);
    FrameLayout.LayoutParams instructionsParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(54),
        Gravity.BOTTOM);
    instructionsParams.setMargins(dp(12), 0, dp(12), dp(78));
    content.addView(instructions, instructionsParams);

    TextView manualButton = chromeButton("Enter 6-digit code instead");
    manualButton.setTextColor(0xFFF8FAFC);
    manualButton.setTextSize(14f);
    manualButton.setBackground(TordaViaDesignSystem.pressable(
        rounded(0xE6131A27, dp(14), 0xFF364763),
        0x33D91E32));
    TordaViaDesignSystem.attachSpringTouch(manualButton, 0.97f);
    manualButton.setContentDescription("Close scanner and enter the 6-digit TordaVia Desktop pairing code");
    // Returns RESULT_CANCELED with the extra so the caller can tell a manual-entry request apart
    // from a plain Back.
    manualButton.setOnClickListener(view -> {
      TordaViaDesignSystem.performTactileTick(view, false);
      Intent result = new Intent();
      result.putExtra(EXTRA_USE_MANUAL_CODE, true);
      setResult(Activity.RESULT_CANCELED, result);
      finish();
    });
    FrameLayout.LayoutParams manualParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(50),
        Gravity.BOTTOM);
    manualParams.setMargins(dp(20), 0, dp(20), dp(18));
    content.addView(manualButton, manualParams);
  }

  /**
   * A 999 dp corner radius is far larger than half the button height, so both ends are fully
   * rounded.
   */
  private TextView chromeButton(String label) {
    TextView button = new TextView(this);
    button.setText(label);
    button.setTextColor(0xFFF8FAFC);
    button.setTextSize(13.5f);
    button.setTypeface(TordaViaDesignSystem.fontSemiBold());
    button.setGravity(Gravity.CENTER);
    button.setClickable(true);
    button.setFocusable(true);
    button.setBackground(TordaViaDesignSystem.pressable(
        rounded(COLOR_SURFACE, dp(TordaViaDesignSystem.RADIUS_PILL_DP), 0x36FFFFFF),
        0x33D91E32));
    return button;
  }

  /**
   * Every shape built here gets a 1 dp stroke in the given stroke colour.
   */
  private GradientDrawable rounded(int color, int radius, int strokeColor) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radius);
    drawable.setStroke(dp(1), strokeColor);
    return drawable;
  }

  /**
   * torchOn flips before the library call. If the call throws, the flag and label reset to off and
   * the status text reports it.
   */
  private void toggleTorch() {
    if (barcodeView == null) {
      scannerStatus.setText("Torch is unavailable on this camera.");
      return;
    }
    try {
      torchOn = !torchOn;
      if (torchOn) {
        barcodeView.setTorchOn();
      } else {
        barcodeView.setTorchOff();
      }
      torchButton.setText(torchOn ? "Torch on" : "Torch");
      torchButton.setContentDescription(torchOn ? "Turn torch off" : "Turn torch on");
    } catch (Exception ignored) {
      torchOn = false;
      torchButton.setText("Torch");
      scannerStatus.setText("Torch is not supported on this camera.");
    }
  }

  /**
   * Always cancels any earlier animator first, so calls from both onResume and the poll never
   * stack. When animators are disabled system-wide, the line is parked at mid-frame instead.
   * Otherwise it travels from 0 to frameHeight over 1900 ms, reverses and repeats forever.
   */
  private void startScanAnimation(View scanLine, int frameHeight) {
    stopScanAnimation();
    if (!ValueAnimator.areAnimatorsEnabled()) {
      scanLine.setTranslationY(frameHeight * 0.5f);
      return;
    }
    scanAnimator = ObjectAnimator.ofFloat(scanLine, "translationY", 0f, frameHeight);
    scanAnimator.setDuration(1900L);
    scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
    scanAnimator.setRepeatMode(ValueAnimator.REVERSE);
    scanAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    scanAnimator.start();
  }

  private void stopScanAnimation() {
    if (scanAnimator != null) {
      scanAnimator.cancel();
      scanAnimator = null;
    }
  }

  private boolean loadKeepScreenActive() {
    return getSharedPreferences("tordavia_prefs", MODE_PRIVATE)
        .getBoolean(PREF_KEEP_SCREEN_ACTIVE, false);
  }

  /**
   * Rounds to whole pixels. For example, at density 2.625, dp(14) = 36.75, which rounds to 37.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Draws one horizontal line at its vertical centre, inset 3 dp at each end. A 10 dp translucent
   * glow stroke is drawn first, then a 2 dp core stroke on top. It is hidden from accessibility
   * services.
   */
  private static class ScanLineView extends View {
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ScanLineView(Context context) {
      super(context);
      glowPaint.setColor(0x55FF0000);
      glowPaint.setStrokeWidth(dp(context, 10));
      glowPaint.setStrokeCap(Paint.Cap.ROUND);
      corePaint.setColor(COLOR_BRAND);
      corePaint.setStrokeWidth(dp(context, 2));
      corePaint.setStrokeCap(Paint.Cap.ROUND);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float center = getHeight() / 2f;
      float inset = dp(getContext(), 3);
      canvas.drawLine(inset, center, getWidth() - inset, center, glowPaint);
      canvas.drawLine(inset, center, getWidth() - inset, center, corePaint);
    }

    private static float dp(Context context, float value) {
      return value * context.getResources().getDisplayMetrics().density;
    }
  }

  /**
   * Draws four rounded, L-shaped corner marks at the frame rect. It draws nothing until a rect
   * with positive size is set.
   */
  private static class CornerBracketsView extends View {
    private final Paint bracketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Rect frame;

    CornerBracketsView(Context context) {
      super(context);
      bracketPaint.setColor(Color.WHITE);
      bracketPaint.setStyle(Paint.Style.STROKE);
      bracketPaint.setStrokeWidth(dp(context, 3));
      bracketPaint.setStrokeCap(Paint.Cap.ROUND);
      bracketPaint.setStrokeJoin(Paint.Join.ROUND);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Stores the rect and requests a redraw.
     */
    void setFramingRect(Rect frame) {
      this.frame = frame;
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (frame == null || frame.width() <= 0 || frame.height() <= 0) {
        return;
      }
      float left = frame.left;
      float top = frame.top;
      float right = frame.right;
      float bottom = frame.bottom;
      // Arm length is the smaller of 30 dp and 35% of the frame's shorter side. The corner radius
      // is the smaller of 8 dp and 45% of the arm. At density 2 a 400x300 frame gets arms of 60
      // and radius 16. A 100x80 frame gets arms of 28 and radius 12.6, so each arm still keeps a
      // straight part.
      float corner = Math.min(dp(getContext(), 30), Math.min(frame.width(), frame.height()) * 0.35f);
      float radius = Math.min(dp(getContext(), 8), corner * 0.45f);
      // The path is reused across draws and reset each time. Each corner starts with moveTo, so
      // the four brackets stay unconnected.
      path.reset();
      path.moveTo(left, top + corner);
      path.lineTo(left, top + radius);
      path.quadTo(left, top, left + radius, top);
      path.lineTo(left + corner, top);
      path.moveTo(right - corner, top);
      path.lineTo(right - radius, top);
      path.quadTo(right, top, right, top + radius);
      path.lineTo(right, top + corner);
      path.moveTo(left, bottom - corner);
      path.lineTo(left, bottom - radius);
      path.quadTo(left, bottom, left + radius, bottom);
      path.lineTo(left + corner, bottom);
      path.moveTo(right - corner, bottom);
      path.lineTo(right - radius, bottom);
      path.quadTo(right, bottom, right, bottom - radius);
      path.lineTo(right, bottom - corner);
      canvas.drawPath(path, bracketPaint);
    }

    private static float dp(Context context, float value) {
      return value * context.getResources().getDisplayMetrics().density;
    }
  }
}
