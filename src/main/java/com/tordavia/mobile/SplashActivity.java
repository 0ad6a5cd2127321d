/*
 * Shows a full-screen animated splash, then opens MainActivity and finishes itself. A
 * ValueAnimator drives a single 0–1 timeline over 2.2 seconds into a custom view. The view's
 * onDraw derives every pose, shadow and fade from that one value: three folded ribbons fly in and
 * settle, an expanding diamond-shaped hole with a soft edge dissolves them through offscreen
 * bitmaps, and a two-part mark and a wordmark ease in on top. When the animation ends the activity
 * waits briefly and launches the main screen; with system animations off it shows the final frame
 * and launches after a shorter pause. The static helpers supply clamping, easing, colour blending,
 * 3D rotation with perspective projection and a small SVG path parser for the wordmark glyphs.
 */
package com.tordavia.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;

public class SplashActivity extends Activity {
    /**
     * Total animator length; the view's timeline thresholds are fractions of it, so timeline 0.54
     * falls at about 1188 ms and 0.72 at about 1584 ms.
     */
    private static final long ANIMATION_DURATION_MS = 2200L;
    /**
     * Pause after the animator ends, with the final frame showing, before MainActivity starts;
     * with animations on, the splash lasts about 2200 + 220 = 2420 ms.
     */
    private static final long RESOLVED_HOLD_MS = 220L;
    /**
     * Pause used in place of the whole animation when animators are disabled system-wide.
     */
    private static final long REDUCED_MOTION_HOLD_MS = 180L;

    /**
     * Palette constants; each ribbon uses a lit, a specular (SPEC) and a shaded (DEEP) colour,
     * which drawFoldedRibbon blends according to the ribbon's visibility.
     */
    private static final int COLOR_PURE_WHITE = 0xFFFFFFFF;
    private static final int COLOR_HERO_RED = 0xFFFF0000;
    private static final int COLOR_HERO_RED_DEEP = 0xFFB80012;
    private static final int COLOR_HERO_RED_SPEC = 0xFFFF3B30;
    private static final int COLOR_VIDA_ORANGE = 0xFFFF6A00;
    private static final int COLOR_VIDA_ORANGE_DEEP = 0xFFCC4400;
    private static final int COLOR_VIDA_ORANGE_SPEC = 0xFFFF922E;
    private static final int COLOR_CHARCOAL = 0xFF1E2028;
    private static final int COLOR_CHARCOAL_DEEP = 0xFF0D0F14;
    private static final int COLOR_CHARCOAL_SPEC = 0xFF333846;
    private static final int COLOR_TORDAVIA_INK = 0xFF111111;

    /**
     * Held as one instance so the object that postDelayed schedules is the same one
     * removeCallbacks removes in onDestroy; a fresh method reference at each use would not match.
     */
    private final Runnable launchMainRunnable = this::openMainActivity;
    private KineticRibbonSplashView splashView;
    /**
     * Non-null only while an animation runs; the end listener and onDestroy both clear it.
     */
    private ValueAnimator splashAnimator;
    /**
     * Set first thing in onDestroy; every deferred callback checks it before touching the view or
     * launching.
     */
    private boolean destroyed;
    /**
     * Latches true on the first launch so a second posted run of openMainActivity does nothing.
     */
    private boolean launching;

    /**
     * The theme mode is applied before super.onCreate, and requestWindowFeature comes before
     * setContentView because Android requires window features to be requested before content is
     * added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TordaViaDesignSystem.applySavedThemeMode(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // darkTheme picks both the system bar icon style here and the splash palette in the view
        // constructor.
        boolean darkTheme = TordaViaDesignSystem.isDarkThemeActive(this);
        // Transparent bars combined with the LAYOUT_* flags below let the view draw edge to edge
        // behind the status and navigation bars.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // On the light backdrop the LIGHT_* flags switch the bar icons to dark so they stay
        // visible; dark theme keeps the default light icons.
        if (!darkTheme) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);

        splashView = new KineticRibbonSplashView(this, darkTheme);
        // The view marks itself important for accessibility, so a screen reader announces this
        // description.
        splashView.setContentDescription("TordaVia starting.");
        setContentView(splashView);

        // areAnimatorsEnabled is false when the system animator duration scale is zero, so the
        // reduced-motion branch goes straight to the resolved frame.
        if (ValueAnimator.areAnimatorsEnabled()) {
            splashView.setTimeline(0f);
            // Posting defers creating the animator to a later pass of the main thread queue
            // instead of doing it inside onCreate; startSplashSequence rechecks destroyed in case
            // the activity goes away first.
            splashView.post(this::startSplashSequence);
        } else {
            splashView.showResolvedState();
            // Posted on the view so onDestroy can drop it with removeCallbacks.
            splashView.postDelayed(launchMainRunnable, REDUCED_MOTION_HOLD_MS);
        }
    }

    private void startSplashSequence() {
        // Guard for a posted call that arrives after onDestroy or after a launch has already
        // begun.
        if (destroyed || launching || splashView == null) {
            return;
        }
        splashAnimator = ValueAnimator.ofFloat(0f, 1f);
        splashAnimator.setDuration(ANIMATION_DURATION_MS);
        // Linear interpolation keeps the timeline proportional to elapsed time; every element
        // applies its own easing inside the view.
        splashAnimator.setInterpolator(new LinearInterpolator());
        // setTimeline clamps the fraction and invalidates, so each animator tick produces one
        // redraw.
        splashAnimator.addUpdateListener(animation -> {
            if (splashView != null) {
                splashView.setTimeline((Float) animation.getAnimatedValue());
            }
        });
        splashAnimator.addListener(new AnimatorListenerAdapter() {
            // onAnimationEnd also fires after a cancel, and this per-animator flag tells a natural
            // end from a cancelled one.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared here so onDestroy finds no running animator after a natural end.
                splashAnimator = null;
                // Only a natural end schedules the launch; a cancel from onDestroy also reaches
                // this point but must not start MainActivity.
                if (!cancelled && !destroyed && splashView != null) {
                    splashView.postDelayed(launchMainRunnable, RESOLVED_HOLD_MS);
                }
            }
        });
        splashAnimator.start();
    }

    private void openMainActivity() {
        // Runs from a delayed post, so it can arrive late; isFinishing covers an activity that is
        // already closing for another reason.
        if (destroyed || launching || isFinishing()) {
            return;
        }
        // Set before any other work so a duplicate post is rejected on re-entry.
        launching = true;
        if (splashView != null) {
            // Forces the final frame so the view shows the finished lockup during the transition.
            splashView.showResolvedState();
        }
        startActivity(new Intent(this, MainActivity.class));
        // API 34 adds overrideActivityTransition, and older releases use
        // overridePendingTransition; both apply a cross-fade to the opening transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        // finish removes the splash, so Back from MainActivity does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Set before cancel so the end listener's check fails and no launch is posted during
        // teardown.
        destroyed = true;
        // cancel() runs the end listener, which clears the field, so keep a local reference
        ValueAnimator animator = splashAnimator;
        if (animator != null) {
            animator.cancel();
            // Listeners are removed only after cancel, so the cancel and end callbacks still run
            // once and nothing is registered afterwards.
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            splashAnimator = null;
        }
        if (splashView != null) {
            // Drops any pending delayed launch; the destroyed check in openMainActivity would also
            // stop it.
            splashView.removeCallbacks(launchMainRunnable);
            splashView.clearAnimation();
            splashView = null;
        }
        super.onDestroy();
    }

    /**
     * Limits to [0, 1]; eased inputs pass through it, so timeline positions outside a phase
     * saturate at its ends.
     */
    static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Maps value to its clamped fraction of [start, end]. Example: norm(0.5, 0.38, 0.56) = 0.12 /
     * 0.18 ≈ 0.667. An empty or inverted range becomes a step: 0 below end, 1 at or past it.
     */
    static float norm(float value, float start, float end) {
        if (end <= start) {
            return value >= end ? 1f : 0f;
        }
        return clamp01((value - start) / (end - start));
    }

    /**
     * 1 − (1 − t)³: fast start, slow finish. Example: t = 0.5 gives 1 − 0.125 = 0.875.
     */
    static float easeOutCubic(float t) {
        float clamped = clamp01(t);
        float inverse = 1f - clamped;
        return 1f - inverse * inverse * inverse;
    }

    /**
     * Quartic form, 1 − (1 − t)⁴; at t = 0.5 it gives 0.9375, so it decelerates harder than the
     * cubic.
     */
    static float easeOutQuart(float t) {
        float clamped = clamp01(t);
        float inverse = 1f - clamped;
        return 1f - inverse * inverse * inverse * inverse;
    }

    /**
     * Quintic form; at t = 0.5 it gives 1 − 1/32 ≈ 0.969, the sharpest settle of the three, used
     * for the mark's slide and scale.
     */
    static float easeOutQuint(float t) {
        float clamped = clamp01(t);
        float inverse = 1f - clamped;
        return 1f - inverse * inverse * inverse * inverse * inverse;
    }

    /**
     * Symmetric S-curve: 4t³ on the first half, mirrored on the second, with both halves giving
     * 0.5 at t = 0.5. Example: t = 0.25 gives 0.0625 and t = 0.75 gives 1 − 0.5³ × 0.5 = 0.9375.
     */
    static float easeInOutCubic(float t) {
        float clamped = clamp01(t);
        if (clamped < 0.5f) {
            return 4f * clamped * clamped * clamped;
        }
        float inverse = -2f * clamped + 2f;
        return 1f - inverse * inverse * inverse * 0.5f;
    }

    /**
     * Linear blend with no clamping, so amounts outside [0, 1] extrapolate; callers pass values
     * that are already eased and clamped.
     */
    static float lerp(float start, float end, float amount) {
        return start + (end - start) * amount;
    }

    /**
     * Blends each ARGB channel separately with a clamped amount and rounds. Example: opaque black
     * to opaque white at 0.5 gives 127.5 per channel, which rounds to 128, i.e. 0xFF808080.
     */
    static int lerpColor(int start, int end, float amount) {
        float clamped = clamp01(amount);
        int a = Math.round(Color.alpha(start) + (Color.alpha(end) - Color.alpha(start)) * clamped);
        int r = Math.round(Color.red(start) + (Color.red(end) - Color.red(start)) * clamped);
        int g = Math.round(Color.green(start) + (Color.green(end) - Color.green(start)) * clamped);
        int b = Math.round(Color.blue(start) + (Color.blue(end) - Color.blue(start)) * clamped);
        return Color.argb(a, r, g, b);
    }

    // Rodrigues rotation of point p around the axis u passing through c.
    static void rotateAroundAxis(
            float px,
            float py,
            float pz,
            float cx,
            float cy,
            float cz,
            float ux,
            float uy,
            float uz,
            float angle,
            float[] output) {
        // The axis u must be unit length for the formula to preserve distances, and every caller
        // passes a normalized axis. v is p relative to c, rotated as u(u·v)(1 − cos) + v cos + (u
        // × v) sin, then shifted back by c. Example: p = (1, 0, 0), c at the origin, u = (0, 0, 1)
        // and angle π/2 give (0, 1, 0). Output is written only after all inputs are read.
        float vx = px - cx;
        float vy = py - cy;
        float vz = pz - cz;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float dot = ux * vx + uy * vy + uz * vz;

        float cx1 = ux * dot * (1f - cos) + vx * cos + (uy * vz - uz * vy) * sin;
        float cy1 = uy * dot * (1f - cos) + vy * cos + (uz * vx - ux * vz) * sin;
        float cz1 = uz * dot * (1f - cos) + vz * cos + (ux * vy - uy * vx) * sin;

        output[0] = cx + cx1;
        output[1] = cy + cy1;
        output[2] = cz + cz1;
    }

    /**
     * Perspective projection in which positive z moves toward the viewer and enlarges by D / (D −
     * z). z is capped at 0.65 D, so the divisor stays at least 0.35 D and the scale never exceeds
     * about 2.86; negative z shrinks. Example: D = 2940 and z = 294 give 2940 / 2646 ≈ 1.11. x and
     * y are offsets from the projection centre.
     */
    static void project3D(
            float x,
            float y,
            float z,
            float centerX,
            float centerY,
            float cameraDistance,
            float[] output) {
        float depthScale = cameraDistance / (cameraDistance - Math.min(z, cameraDistance * 0.65f));
        output[0] = centerX + x * depthScale;
        output[1] = centerY + y * depthScale;
    }

    // Returns {value, index after the number}.
    private static float[] readNumber(String data, int start) {
        // Skips leading whitespace and commas, then reads an optional sign, digits and at most one
        // dot. So "548-28" yields 548 and then -28 on the next call, and "0.5.5" yields 0.5 and
        // then .5. If no characters qualify, the value is 0 and the index stays put. The index
        // travels in a float, which is exact for any realistic string length.
        int index = start;
        int length = data.length();
        while (index < length) {
            char c = data.charAt(index);
            if (Character.isWhitespace(c) || c == ',') {
                index++;
                continue;
            }
            break;
        }
        int numberStart = index;
        if (index < length && (data.charAt(index) == '-' || data.charAt(index) == '+')) {
            index++;
        }
        boolean hasDot = false;
        while (index < length) {
            char c = data.charAt(index);
            if (Character.isDigit(c)) {
                index++;
            } else if (c == '.' && !hasDot) {
                hasDot = true;
                index++;
            } else {
                break;
            }
        }
        float value = numberStart < index ? Float.parseFloat(data.substring(numberStart, index)) : 0f;
        return new float[] {value, index};
    }

    // Minimal parser for absolute M, L, H, V, C and Z path commands.
    static void parseSvgPath(String data, Path path) {
        // Tracks the current point and the subpath start so H and V can keep the untouched
        // coordinate and Z can return to the start. A command letter stays active across repeated
        // argument groups, as in SVG. A null string or path does nothing.
        if (data == null || path == null) {
            return;
        }
        int length = data.length();
        int index = 0;
        char command = 0;
        float x = 0f;
        float y = 0f;
        float startX = 0f;
        float startY = 0f;
        while (index < length) {
            char current = data.charAt(index);
            if (Character.isWhitespace(current) || current == ',') {
                index++;
                continue;
            }
            // Z is handled on the letter itself because it takes no arguments; it closes the
            // contour and moves the current point back to the last moveTo.
            if (Character.isLetter(current)) {
                command = current;
                index++;
                if (command == 'Z' || command == 'z') {
                    path.close();
                    x = startX;
                    y = startY;
                }
                continue;
            }

            if (command == 'M') {
                float[] nextX = readNumber(data, index);
                float[] nextY = readNumber(data, (int) nextX[1]);
                x = nextX[0];
                y = nextY[0];
                startX = x;
                startY = y;
                path.moveTo(x, y);
                // After a move, further coordinate pairs are implicit line-tos, following SVG's
                // rule for repeated M arguments.
                command = 'L';
                index = (int) nextY[1];
            } else if (command == 'L') {
                float[] nextX = readNumber(data, index);
                float[] nextY = readNumber(data, (int) nextX[1]);
                x = nextX[0];
                y = nextY[0];
                path.lineTo(x, y);
                index = (int) nextY[1];
            } else if (command == 'H') {
                float[] nextX = readNumber(data, index);
                x = nextX[0];
                path.lineTo(x, y);
                index = (int) nextX[1];
            } else if (command == 'V') {
                float[] nextY = readNumber(data, index);
                y = nextY[0];
                path.lineTo(x, y);
                index = (int) nextY[1];
            } else if (command == 'C') {
                float[] c1x = readNumber(data, index);
                float[] c1y = readNumber(data, (int) c1x[1]);
                float[] c2x = readNumber(data, (int) c1y[1]);
                float[] c2y = readNumber(data, (int) c2x[1]);
                float[] endX = readNumber(data, (int) c2y[1]);
                float[] endY = readNumber(data, (int) endX[1]);
                x = endX[0];
                y = endY[0];
                path.cubicTo(c1x[0], c1y[0], c2x[0], c2y[0], x, y);
                index = (int) endY[1];
            } else {
                index++;
            }
        }
    }

    /**
     * Draws each frame purely from timeline, recomputing all ribbon geometry on every onDraw into
     * preallocated arrays and paths. Design coordinates are multiplied by unit (activeDim / 360),
     * so the composition scales with the smaller of width and 0.56 × height. Two view-sized
     * bitmaps serve the dissolve stage; they are created on size change and recycled on detach.
     */
    private static final class KineticRibbonSplashView extends View {
        /**
         * Used both as the x of the orange hinge and as the starting size of the dissolve hole, in
         * design units.
         */
        private static final float DIAMOND_HALF_R = 63f;
        private static final float RIBBON_WIDTH = 64f;
        private static final float SQRT_2 = 1.41421356237f;
        private static final float INV_SQRT_2 = 0.70710678118f;
        private static final float OUTER_BOUND = 153.50967f;
        /**
         * Horizontal advance of each glyph in glyph units, paired by index with
         * WORDMARK_GLYPH_PATHS; the two arrays must stay the same length.
         */
        private static final float[] WORDMARK_GLYPH_OFFSETS = {
                0f, 2052f, 3652f, 5353f, 7131f, 8709f, 10402f
        };
        /**
         * Glyph outlines in a y-up glyph space, parsed once and moved into the lockup's design
         * space in buildBrandLockupGeometry.
         */
        private static final String[] WORDMARK_GLYPH_PATHS = {
                "M1955 1357C1892 1812 1542 2076 1088 2076C553 2076 150 1686 150 1024C150 363 548-28 1088-28C1575-28 1898 287 1955 678L1581 680C1534 440 1338 305 1093 305C761 305 523 554 523 1024C523 1486 759 1743 1094 1743C1343 1743 1538 1602 1581 1357Z",
                "M628-31C869-31 1013 82 1079 211H1091V0H1439V1028C1439 1434 1108 1556 815 1556C492 1556 244 1412 164 1132L502 1084C538 1189 640 1279 817 1279C985 1279 1077 1193 1077 1042V1036C1077 932 968 927 697 898C399 866 114 777 114 431C114 129 335-31 628-31ZM722 235C571 235 463 304 463 437C463 576 584 634 746 657C841 670 1031 694 1078 732V551C1078 380 940 235 722 235Z",
                "M186-576H548V242H563C620 130 739-27 1003-27C1365-27 1636 260 1636 766C1636 1278 1357 1556 1002 1556C731 1556 618 1393 563 1282H542V1536H186ZM541 768C541 1066 669 1259 902 1259C1143 1259 1267 1054 1267 768C1267 480 1141 270 902 270C671 270 541 470 541 768Z",
                "M1315 1485H1672C1665 1831 1370 2076 934 2076C504 2076 181 1834 182 1472C182 1178 391 1009 728 922L961 862C1182 806 1328 737 1329 578C1328 403 1162 286 920 286C688 286 508 390 493 605H128C143 198 446-31 923-31C1414-31 1699 214 1700 575C1699 930 1406 1092 1098 1165L906 1213C738 1253 556 1324 558 1495C559 1649 697 1762 929 1762C1150 1762 1296 1659 1315 1485Z",
                "M411-576C693-576 856-431 943-186L1558 1536H1173L818 376H802L448 1536H64L621-32L590-115C523-290 417-302 259-256L175-538C224-558 312-576 411-576Z",
                "M548 900C548 1122 682 1250 873 1250C1060 1250 1172 1127 1172 922V0H1534V978C1535 1346 1325 1556 1008 1556C778 1556 620 1446 550 1275H532V1536H186V0H548Z",
                "M856-30C1242-30 1488 199 1514 525H1168C1137 360 1018 265 859 265C633 265 487 454 487 768C487 1078 636 1264 859 1264C1033 1264 1140 1152 1168 1004H1514C1489 1337 1229 1556 854 1556C404 1556 120 1231 120 762C120 297 397-30 856-30Z"
        };

        /**
         * Paints are shared across frames; shaders are swapped in for each draw and set back to
         * null afterwards.
         */
        private final Paint facetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint creasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint wordmarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * ADD builds the hole mask from four sectors, SRC_ATOP tints only pixels the ribbons
         * already cover, and DST_OUT erases where the mask is opaque.
         */
        private final Paint additiveMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint srcAtopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dstOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Bitmap-filtering paint whose alpha carries the layer fade when the offscreen buffer is
         * drawn back.
         */
        private final Paint layerBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        /**
         * Scratch paths refilled every frame. Reusing facetAPath and facetBPath after clipping
         * leaves an applied clip unchanged, because canvas.clipPath takes the path's shape at the
         * moment it is called.
         */
        private final Path leftPlane = new Path();
        private final Path rightPlane = new Path();
        private final Path wordmarkPath = new Path();
        private final Path facetAPath = new Path();
        private final Path facetBPath = new Path();
        private final Path unionClipPath = new Path();
        private final Path lowerClipPath = new Path();
        private final Path shadowBandPath = new Path();
        private final Path overpassClipPath = new Path();
        private final Path sectorClipPath = new Path();

        /**
         * Projected screen quads: four x, y pairs in vertex order 0 to 3.
         */
        private final float[] redPrimaryPts = new float[8];
        private final float[] redWingPts = new float[8];
        private final float[] orgUpperPts = new float[8];
        private final float[] orgLowerPts = new float[8];
        private final float[] chrPrimaryPts = new float[8];
        private final float[] chrWingPts = new float[8];
        private final float[] leftOverpassPts = new float[8];
        /**
         * Design-space quads: four x, y, z triples filled by setQuad3D before projection.
         */
        private final float[] redBaseVerts = new float[12];
        private final float[] redWingVerts = new float[12];
        private final float[] orgUpperVerts = new float[12];
        private final float[] orgLowerVerts = new float[12];
        private final float[] chrBaseVerts = new float[12];
        private final float[] chrWingVerts = new float[12];
        /**
         * Output arrays for the geometry helpers, filled in place on every frame.
         */
        private final float[] scratchVec3 = new float[3];
        private final float[] scratchXY = new float[2];
        private final float[] scratchNormal = new float[2];

        /**
         * Buffers at bufferScale of the view size; null before the first size change, after
         * detach, or for a zero-sized view.
         */
        private Bitmap offscreenBitmap;
        private Canvas offscreenCanvas;
        private Bitmap maskBitmap;
        private Canvas maskCanvas;
        /**
         * Buffer pixels per view pixel, at most 1; buffer canvases are pre-scaled by it, and the
         * result is drawn back at its inverse.
         */
        private float bufferScale = 1f;
        /**
         * Progress in [0, 1], the only input that changes between frames.
         */
        private float timeline;
        private final boolean darkTheme;
        private final int splashBackdropColor;

        /**
         * Colours and xfermodes are fixed here; while drawing, only alpha values and shaders
         * change.
         */
        KineticRibbonSplashView(Context context, boolean darkTheme) {
            super(context);
            this.darkTheme = darkTheme;
            // The same backdrop is painted again at the start of onDraw, so every frame starts
            // opaque.
            splashBackdropColor = darkTheme ? 0xFF0B0F17 : 0xFFFAFBFF;
            setBackgroundColor(splashBackdropColor);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

            facetPaint.setStyle(Paint.Style.FILL);
            creasePaint.setStyle(Paint.Style.STROKE);
            creasePaint.setStrokeCap(Paint.Cap.BUTT);
            shadowPaint.setStyle(Paint.Style.FILL);
            markPaint.setStyle(Paint.Style.FILL);
            markPaint.setColor(darkTheme ? 0xFFD91E32 : 0xFFC81427);
            wordmarkPaint.setStyle(Paint.Style.FILL);
            wordmarkPaint.setColor(darkTheme ? 0xFFF8FAFC : 0xFF0F172A);
            additiveMaskPaint.setStyle(Paint.Style.FILL);
            additiveMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            srcAtopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            // The static shapes are built once; only the ribbons are recomputed on each frame.
            buildBrandLockupGeometry();
        }

        /**
         * Clamped so an out-of-range caller cannot push eased values past their ends; invalidate
         * schedules onDraw.
         */
        void setTimeline(float value) {
            timeline = clamp01(value);
            invalidate();
        }

        /**
         * The final frame: the ribbons are no longer drawn (they stop below 0.72), and the mark
         * and wordmark are fully in.
         */
        void showResolvedState() {
            setTimeline(1f);
        }

        /**
         * The mark planes live in a 64 × 64 box, and rightPlane is leftPlane turned 180° about
         * (32, 32); for example, (8, 16) maps to (56, 48). The glyphs are parsed one at a time and
         * merged into a single path with WINDING fill.
         */
        private void buildBrandLockupGeometry() {
            leftPlane.reset();
            leftPlane.moveTo(8f, 16f);
            leftPlane.lineTo(16f, 8f);
            leftPlane.lineTo(50f, 8f);
            leftPlane.lineTo(38f, 20f);
            leftPlane.lineTo(22f, 20f);
            leftPlane.lineTo(22f, 36f);
            leftPlane.lineTo(8f, 50f);
            leftPlane.close();

            rightPlane.reset();
            rightPlane.moveTo(56f, 14f);
            rightPlane.lineTo(56f, 48f);
            rightPlane.lineTo(48f, 56f);
            rightPlane.lineTo(14f, 56f);
            rightPlane.lineTo(26f, 44f);
            rightPlane.lineTo(42f, 44f);
            rightPlane.lineTo(42f, 28f);
            rightPlane.close();

            wordmarkPath.reset();
            wordmarkPath.setFillType(Path.FillType.WINDING);
            Path glyphPath = new Path();
            Matrix matrix = new Matrix();
            for (int i = 0; i < WORDMARK_GLYPH_PATHS.length; i++) {
                glyphPath.reset();
                parseSvgPath(WORDMARK_GLYPH_PATHS[i], glyphPath);
                matrix.reset();
                // Each glyph point (gx, gy) ends at (10 + 0.025 × (gx + offset), 158 − 0.025 ×
                // gy); the negative y scale turns y-up glyph space into y-down screen space, with
                // glyph y = 0 at 158. Example: (1000, 1000) with offset 2052 maps to (86.3, 133).
                matrix.setTranslate(WORDMARK_GLYPH_OFFSETS[i], 0f);
                matrix.postScale(0.025f, -0.025f);
                matrix.postTranslate(10f, 158f);
                glyphPath.transform(matrix);
                wordmarkPath.addPath(glyphPath);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Buffers follow the view size, so any resize reallocates them.
            super.onSizeChanged(w, h, oldw, oldh);
            allocateBuffers(w, h);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Releasing here frees the bitmap memory; if the view is attached again without a size
            // change, the buffers stay null and the dissolve falls back to direct drawing.
            releaseBuffers();
            super.onDetachedFromWindow();
        }

        private void allocateBuffers(int width, int height) {
            // The old buffers are recycled first, so a zero-sized view is left with none. The
            // longer side is capped at 1800 pixels. Example: 1440 × 3120 gives a scale of 1800 /
            // 3120 ≈ 0.577 and buffers of 831 × 1800; smaller views use scale 1. The Math.max(1,
            // …) keeps each side non-zero.
            releaseBuffers();
            if (width <= 0 || height <= 0) {
                return;
            }
            int longest = Math.max(width, height);
            float target = longest > 1800 ? 1800f / longest : 1f;
            bufferScale = target;
            int bufWidth = Math.max(1, Math.round(width * bufferScale));
            int bufHeight = Math.max(1, Math.round(height * bufferScale));
            offscreenBitmap = Bitmap.createBitmap(bufWidth, bufHeight, Bitmap.Config.ARGB_8888);
            offscreenCanvas = new Canvas(offscreenBitmap);
            maskBitmap = Bitmap.createBitmap(bufWidth, bufHeight, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
        }

        private void releaseBuffers() {
            // The canvases are dropped along with their bitmaps, so the null check in the dissolve
            // path sees both gone together.
            offscreenCanvas = null;
            maskCanvas = null;
            if (offscreenBitmap != null) {
                offscreenBitmap.recycle();
                offscreenBitmap = null;
            }
            if (maskBitmap != null) {
                maskBitmap.recycle();
                maskBitmap = null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            if (width <= 0f || height <= 0f) {
                return;
            }

            canvas.drawColor(splashBackdropColor);

            // activeDim is the smaller of width and 0.56 × height, and unit maps the 360-unit
            // design space onto it. Example: 1080 × 2400 gives activeDim = min(1080, 1344) = 1080,
            // unit 3, cx = 540 + 13.5 = 553.5 and cy ≈ 1156.8.
            float activeDim = Math.min(width, 0.56f * height);
            float unit = activeDim / 360f;
            float cx = 0.5f * width + 4.5f * unit;
            float cy = height * 0.482f;

            // The ribbon layer has faded out by 0.715, so it is skipped from 0.72 on; the lockup
            // appears from 0.64 and overlaps the end of the dissolve.
            if (timeline < 0.72f) {
                drawRibbonsWithApertureDissolve(canvas, width, height, cx, cy, unit);
            }

            drawBrandLockup(canvas, width, height, activeDim);
        }

        private void drawRibbonsWithApertureDissolve(
                Canvas canvas,
                float width,
                float height,
                float cx,
                float cy,
                float unit) {
            // Breathing spans 0.38 to 0.56. Its envelope sin(π × n) is 0 at both ends and 1 at
            // 0.47, and it scales one full sine wave of ±0.9 %, so breatheOut stays within 1 ±
            // 0.009.
            float breatheEnv = (float) Math.sin(clamp01(norm(timeline, 0.38f, 0.56f)) * Math.PI);
            float breatheOut = (float) Math.sin(norm(timeline, 0.4f, 0.56f) * Math.PI * 2.0) * 0.009f * breatheEnv
                    + 1f;
            // release grows from 0 at 0.54 to 1 at 0.72; it pushes the ribbons apart and enlarges
            // them by up to 8 % while the hole opens.
            float release = (float) Math.pow(norm(timeline, 0.54f, 0.72f), 1.22);

            // Each ribbon has its own staggered windows: Ease drives the flight in, tilt and spin;
            // PhaseEase drives the fold; RipOff widens the wing by 1.42 times (1.36 for orange)
            // and settles it back to 1.
            float redEase = easeOutCubic(norm(timeline, 0f, 0.42f));
            float redPhaseEase = easeInOutCubic(norm(timeline, 0.12f, 0.47f));
            float redRipOff = lerp(1.42f, 1f, easeOutCubic(norm(timeline, 0.06f, 0.44f)));
            // Red primary facet in design space; the wing shares its edge from (54, −117) to
            // (27.5, −181).
            setQuad3D(redBaseVerts, -118.2f, 55.2f, 0f, 54f, -117f, 0f, 27.5f, -181f, 0f, -163.4f, 9.9f, 0f);
            setQuad3D(redWingVerts, 54f, -117f, 0f,
                    66f * redRipOff + 54f, -117f, 0f,
                    redRipOff * 56f + 27.5f, -181f, 0f,
                    27.5f, -181f, 0f);

            float peelScale = release * 0.08f + 1f;
            // Hinge axis for the red wing: the shared edge from (54, −117) to (27.5, −181) has
            // direction (−26.5, −64), normalized here so the rotation keeps lengths.
            float redPeelLen = (float) Math.hypot(-26.5f, -64f);
            float redPeelNx = -26.5f / redPeelLen;
            float redPeelNy = -64f / redPeelLen;
            float redPhaseInv = 1f - redPhaseEase;
            // Fold and pose angles scale with the remaining fraction (1 − ease), so they reach 0
            // and the ribbon lies flat once settled. Example: redEase 0.875 leaves a tilt of 0.125
            // × 0.72 = 0.09 rad.
            float redHinge = redPhaseInv * -1.02f;
            float redInv = 1f - redEase;
            float redTilt = redInv * 0.72f;
            float redSpin = redInv * -0.4f;
            // Offsets are in design units, before unit scaling; they shrink to 0 with the ease,
            // after which the shared release offset moves red and charcoal outward.
            float scatterOffset = -125f * release;
            float redOffsetX = -255f * redInv + scatterOffset;
            float redOffsetY = -365f * redInv + scatterOffset;

            float orgEase = easeOutCubic(norm(timeline, 0.04f, 0.44f));
            float orgPhaseEase = easeInOutCubic(norm(timeline, 0.14f, 0.48f));
            float orgRipOff = lerp(1.36f, 1f, easeOutCubic(norm(timeline, 0.1f, 0.45f)));
            float orgInv = 1f - orgEase;
            // The upper and lower orange quads share the edge from (DIAMOND_HALF_R, 0) to
            // (orgReach, 0), which is also their hinge; orgReach starts 79.75 units past
            // OUTER_BOUND and settles at it.
            float orgReach = 145f * orgInv * 0.55f + OUTER_BOUND;
            setQuad3D(orgUpperVerts, DIAMOND_HALF_R, 0f, 0f, orgReach, 0f, 0f, 10.8f, -142.8f, 0f,
                    -34.5f, -97.5f, 0f);
            // The tail of the lower orange facet is pushed by up to 0.36 × 30 = 10.8 units while
            // the rip-off settles.
            float orgTailShift = (orgRipOff - 1f) * 30f;
            setQuad3D(orgLowerVerts, DIAMOND_HALF_R, 0f, 0f, -55.2f, 118.2f, 0f,
                    orgTailShift - 9.9f, orgTailShift + 163.4f, 0f, orgReach, 0f, 0f);

            float orgPhaseInv = 1f - orgPhaseEase;
            // Opposite hinge signs fold the two orange halves in opposite directions about the
            // same edge.
            float orgHinge = orgPhaseInv * 1.08f;
            float orgTilt = orgInv * -0.74f;
            float orgSpin = orgInv * 0.26f;
            float orgOffsetX = 238f * orgInv + 145f * release;
            float orgOffsetY = orgInv * -12f;

            float chrEase = easeOutCubic(norm(timeline, 0.08f, 0.46f));
            float chrPhaseEase = easeInOutCubic(norm(timeline, 0.16f, 0.49f));
            float chrRipOff = lerp(1.42f, 1f, easeOutCubic(norm(timeline, 0.12f, 0.46f)));
            setQuad3D(chrBaseVerts, -118.2f, -55.2f, 0f, -163.4f, -9.9f, 0f, 27.5f, 181f, 0f, 54f, 117f, 0f);
            setQuad3D(chrWingVerts, 54f, 117f, 0f,
                    27.5f, 181f, 0f,
                    56f * chrRipOff + 27.5f, 181f, 0f,
                    chrRipOff * 66f + 54f, 117f, 0f);

            // The charcoal wing hinge mirrors red's, along the edge from (54, 117) to (27.5, 181).
            float chrPeelLen = (float) Math.hypot(-26.5f, 64f);
            float chrPeelNx = -26.5f / chrPeelLen;
            float chrPeelNy = 64f / chrPeelLen;
            float chrPhaseInv = 1f - chrPhaseEase;
            float chrHinge = chrPhaseInv * 1.02f;
            float chrInv = 1f - chrEase;
            float chrTilt = chrInv * -0.74f;
            float chrSpin = chrInv * 0.42f;
            float chrOffsetX = -178f * chrInv + scatterOffset;
            float chrOffsetY = 335f * chrInv + release * 125f;

            float totalScale = peelScale * breatheOut;
            // The camera distance scales with unit, so the depth effect looks the same at every
            // screen size.
            float cameraDistance = unit * 980f;

            // Base quads pass hinge angle 0, so transformQuad skips the fold for them; each wing
            // reuses its base's tilt, spin and offset, so the pair moves as one.
            transformQuad(redBaseVerts, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -30f, -110f,
                    INV_SQRT_2, -INV_SQRT_2, redTilt, redSpin, redOffsetX, redOffsetY, totalScale, unit,
                    cx, cy, cameraDistance, redPrimaryPts);
            transformQuad(redWingVerts, 54f, -117f, 0f, redPeelNx, redPeelNy, 0f, redHinge, -30f, -110f,
                    INV_SQRT_2, -INV_SQRT_2, redTilt, redSpin, redOffsetX, redOffsetY, totalScale, unit,
                    cx, cy, cameraDistance, redWingPts);
            transformQuad(orgUpperVerts, DIAMOND_HALF_R, 0f, 0f, 1f, 0f, 0f, orgHinge, 80f, 0f, 0f,
                    1f, orgTilt, orgSpin, orgOffsetX, orgOffsetY, totalScale, unit,
                    cx, cy, cameraDistance, orgUpperPts);
            transformQuad(orgLowerVerts, DIAMOND_HALF_R, 0f, 0f, 1f, 0f, 0f, -orgHinge, 80f, 0f, 0f,
                    1f, orgTilt, orgSpin, orgOffsetX, orgOffsetY, totalScale, unit,
                    cx, cy, cameraDistance, orgLowerPts);
            transformQuad(chrBaseVerts, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -30f, 110f,
                    INV_SQRT_2, INV_SQRT_2, chrTilt, chrSpin, chrOffsetX, chrOffsetY, totalScale, unit,
                    cx, cy, cameraDistance, chrPrimaryPts);
            transformQuad(chrWingVerts, 54f, 117f, 0f, chrPeelNx, chrPeelNy, 0f, chrHinge, -30f, 110f,
                    INV_SQRT_2, INV_SQRT_2, chrTilt, chrSpin, chrOffsetX, chrOffsetY, totalScale, unit,
                    cx, cy, cameraDistance, chrWingPts);

            // Points 34.5 % of the way along the charcoal primary facet's long edges (0 to 3 and 1
            // to 2); together with corners 0 and 1 they bound the stretch of charcoal that crosses
            // over red.
            float oldCx = lerp(chrPrimaryPts[0], chrPrimaryPts[6], 0.345f);
            float oldCy = lerp(chrPrimaryPts[1], chrPrimaryPts[7], 0.345f);
            float newCx = lerp(chrPrimaryPts[2], chrPrimaryPts[4], 0.345f);
            float newCy = lerp(chrPrimaryPts[3], chrPrimaryPts[5], 0.345f);
            // Corner 0 is pushed away from corner 3 by 24 units and then away from corner 1 by 26,
            // and corner 1 likewise, so the overpass quad extends past the facet on every side.
            expandPoint(chrPrimaryPts[0], chrPrimaryPts[1], chrPrimaryPts[6], chrPrimaryPts[7], unit * 24f, scratchNormal);
            float x1 = scratchNormal[0];
            float y1 = scratchNormal[1];
            expandPoint(x1, y1, chrPrimaryPts[2], chrPrimaryPts[3], unit * 26f, scratchNormal);
            leftOverpassPts[0] = scratchNormal[0];
            leftOverpassPts[1] = scratchNormal[1];

            expandPoint(chrPrimaryPts[2], chrPrimaryPts[3], chrPrimaryPts[4], chrPrimaryPts[5], unit * 24f, scratchNormal);
            x1 = scratchNormal[0];
            y1 = scratchNormal[1];
            expandPoint(x1, y1, chrPrimaryPts[0], chrPrimaryPts[1], unit * 26f, scratchNormal);
            leftOverpassPts[2] = scratchNormal[0];
            leftOverpassPts[3] = scratchNormal[1];

            // The two 34.5 % points are pushed apart along the line joining them, which closes the
            // quad as corners 0, 1, newC and oldC.
            expandPoint(newCx, newCy, oldCx, oldCy, unit * 26f, scratchNormal);
            leftOverpassPts[4] = scratchNormal[0];
            leftOverpassPts[5] = scratchNormal[1];
            expandPoint(oldCx, oldCy, newCx, newCy, unit * 26f, scratchNormal);
            leftOverpassPts[6] = scratchNormal[0];
            leftOverpassPts[7] = scratchNormal[1];

            // Visibility is 1 at the start and 0 once both the flight and fold eases finish;
            // drawFoldedRibbon uses it to strengthen the highlight and shade while the ribbon
            // moves.
            float redVisibility = clamp01(redInv) * 0.55f + clamp01(redPhaseInv) * 0.45f;
            float orgVisibility = clamp01(orgInv) * 0.55f + clamp01(orgPhaseInv) * 0.45f;
            float chrVisibility = clamp01(chrInv) * 0.55f + clamp01(chrPhaseInv) * 0.45f;

            // Before 0.54 no hole is cut, so the ribbons draw straight to the screen. Without
            // buffers they also draw directly and unmasked until onDraw stops calling this at
            // 0.72.
            if (timeline < 0.54f || offscreenCanvas == null || maskCanvas == null) {
                renderRibbonsLayer(canvas, cx, cy, unit, redVisibility, orgVisibility, chrVisibility);
                return;
            }

            // The buffer is cleared to transparent and pre-scaled, so the ribbons render in view
            // coordinates at reduced resolution.
            offscreenCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            offscreenCanvas.save();
            offscreenCanvas.scale(bufferScale, bufferScale);
            renderRibbonsLayer(offscreenCanvas, cx, cy, unit, redVisibility, orgVisibility, chrVisibility);
            offscreenCanvas.restore();

            // The hole grows from DIAMOND_HALF_R × unit to 325 × unit over 0.54 to 0.715 on a
            // slight ease-in (power 1.18). Its soft edge widens to 18 × unit within the first
            // third, and the glow reaches full strength within the first quarter.
            float holeT = norm(timeline, 0.54f, 0.715f);
            float holeRadius = lerp(DIAMOND_HALF_R * unit, 325f * unit, (float) Math.pow(holeT, 1.18));
            float innerFadeHoleRadius = clamp01(holeT * 3f) * 18f * unit;
            float glowAlpha = clamp01(holeT * 4f) * 0.60f;

            // Tint the rim of the opening aperture before cutting it out.
            if (glowAlpha > 0.01f && innerFadeHoleRadius > 0.5f) {
                // Dark theme uses an orange glow at 72 % of glowAlpha and light theme uses white
                // at full glowAlpha; both fade to a fully transparent end colour.
                int startGlow = darkTheme
                        ? Color.argb(Math.round(glowAlpha * 255f * 0.72f), 251, 146, 60)
                        : Color.argb(Math.round(glowAlpha * 255f), 0xFF, 0xFF, 0xFF);
                int endGlow = darkTheme ? 0x000B0F17 : 0x00FFFFFF;
                maskCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                maskCanvas.save();
                maskCanvas.scale(bufferScale, bufferScale);
                applyDiamondQuadrantGradient(maskCanvas, cx, cy, width, height, holeRadius,
                        innerFadeHoleRadius * 1.15f, startGlow, endGlow);
                maskCanvas.restore();
                // SRC_ATOP keeps the tint only where ribbon pixels exist. The cut below erases the
                // tint's inner part, leaving it on the surviving rim, whose feather is 1.15 times
                // wider.
                offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, srcAtopPaint);
            }

            // The cut mask is opaque inside the diamond and fades to clear across the feather, and
            // DST_OUT removes ribbon pixels in proportion to the mask alpha. The feather never
            // drops below 1.2 × unit, so the edge is soft from the first frame.
            maskCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            maskCanvas.save();
            maskCanvas.scale(bufferScale, bufferScale);
            applyDiamondQuadrantGradient(maskCanvas, cx, cy, width, height, holeRadius,
                    Math.max(1.2f * unit, innerFadeHoleRadius), Color.BLACK, 0x00000000);
            maskCanvas.restore();
            offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, dstOutPaint);

            // The layer fades from 0.62 to 0.715; at 0.715 the alpha reaches 0 and the draw is
            // skipped, so the layer is gone before onDraw stops calling this at 0.72.
            float fadeOutT = easeInOutCubic(norm(timeline, 0.62f, 0.715f));
            int layerAlpha = Math.round((1f - fadeOutT) * 255f);
            if (layerAlpha <= 1) {
                return;
            }
            layerBitmapPaint.setAlpha(layerAlpha);
            canvas.save();
            // The inverse scale stretches the reduced buffer back over the full view, filtered
            // through layerBitmapPaint.
            float displayScale = 1f / bufferScale;
            canvas.scale(displayScale, displayScale);
            canvas.drawBitmap(offscreenBitmap, 0f, 0f, layerBitmapPaint);
            canvas.restore();
        }

        private void renderRibbonsLayer(
                Canvas canvas,
                float cx,
                float cy,
                float unit,
                float redVisibility,
                float orgVisibility,
                float chrVisibility) {
            // Paints back to front: charcoal, then the orange edges' shadows on charcoal, orange,
            // the red edges' shadows on orange, red, and finally charcoal's shadows on red and the
            // charcoal stretch crossing red. pinch rises with contactGate over 0.24 to 0.42 and
            // falls as 1 − contactT² over 0.56 to 0.69, so contact shadows exist only between
            // those windows. Example: at 0.625, contactT = 0.5 and pinch = 0.75.
            float contactT = norm(timeline, 0.56f, 0.69f);
            float contactGate = easeOutCubic(norm(timeline, 0.24f, 0.42f));
            float pinch = contactGate * (1f - contactT * contactT);
            float shadowReach = unit * 30f;
            float farOffset = unit * 180f;

            drawFoldedRibbon(canvas,
                    chrPrimaryPts, chrWingPts,
                    chrPrimaryPts[6], chrPrimaryPts[7], chrPrimaryPts[4], chrPrimaryPts[5],
                    COLOR_CHARCOAL, COLOR_CHARCOAL_SPEC, COLOR_CHARCOAL_DEEP,
                    chrVisibility, false, unit);

            // Each normal is oriented toward a reference point so the band falls on that side of
            // the edge: the ribbon centre for inner edges, and a point 180 × unit away diagonally
            // for outer ones.
            unitNormal(orgLowerPts[0], orgLowerPts[1], orgLowerPts[2], orgLowerPts[3], cx, cy, scratchNormal);
            drawInterLayerOcclusion(canvas,
                    chrPrimaryPts, chrWingPts,
                    orgLowerPts[0], orgLowerPts[1], orgLowerPts[2], orgLowerPts[3],
                    scratchNormal[0], scratchNormal[1],
                    shadowReach * 0.42f, pinch * 1.15f);

            unitNormal(orgLowerPts[6], orgLowerPts[7], orgLowerPts[4], orgLowerPts[5],
                    cx + farOffset, cy + farOffset, scratchNormal);
            drawInterLayerOcclusion(canvas,
                    chrPrimaryPts, chrWingPts,
                    orgLowerPts[6], orgLowerPts[7], orgLowerPts[4], orgLowerPts[5],
                    scratchNormal[0], scratchNormal[1],
                    shadowReach * 1.15f, pinch * 1.55f);

            drawFoldedRibbon(canvas,
                    orgUpperPts, orgLowerPts,
                    orgUpperPts[0], orgUpperPts[1], orgUpperPts[2], orgUpperPts[3],
                    COLOR_VIDA_ORANGE, COLOR_VIDA_ORANGE_SPEC, COLOR_VIDA_ORANGE_DEEP,
                    orgVisibility, true, unit);

            unitNormal(redPrimaryPts[0], redPrimaryPts[1], redPrimaryPts[2], redPrimaryPts[3], cx, cy, scratchNormal);
            drawInterLayerOcclusion(canvas,
                    orgUpperPts, orgLowerPts,
                    redPrimaryPts[0], redPrimaryPts[1], redPrimaryPts[2], redPrimaryPts[3],
                    scratchNormal[0], scratchNormal[1],
                    shadowReach * 0.85f, pinch * 0.95f);

            unitNormal(redPrimaryPts[6], redPrimaryPts[7], redPrimaryPts[4], redPrimaryPts[5],
                    cx - farOffset, cy - farOffset, scratchNormal);
            drawInterLayerOcclusion(canvas,
                    orgUpperPts, orgLowerPts,
                    redPrimaryPts[6], redPrimaryPts[7], redPrimaryPts[4], redPrimaryPts[5],
                    scratchNormal[0], scratchNormal[1],
                    shadowReach * 1.15f, pinch * 1.1f);

            drawFoldedRibbon(canvas,
                    redPrimaryPts, redWingPts,
                    redPrimaryPts[2], redPrimaryPts[3], redPrimaryPts[4], redPrimaryPts[5],
                    COLOR_HERO_RED, COLOR_HERO_RED_SPEC, COLOR_HERO_RED_DEEP,
                    redVisibility, false, unit);

            // The clip is the red facet intersected with the overpass quad, so charcoal's shadows
            // land only where charcoal crosses red.
            setPathFromQuad(facetAPath, redPrimaryPts);
            setPathFromQuad(overpassClipPath, leftOverpassPts);
            canvas.save();
            canvas.clipPath(facetAPath);
            canvas.clipPath(overpassClipPath);

            unitNormal(chrPrimaryPts[0], chrPrimaryPts[1], chrPrimaryPts[6], chrPrimaryPts[7], cx, cy, scratchNormal);
            drawInterLayerOcclusion(canvas,
                    redPrimaryPts, null,
                    chrPrimaryPts[0], chrPrimaryPts[1], chrPrimaryPts[6], chrPrimaryPts[7],
                    scratchNormal[0], scratchNormal[1],
                    shadowReach * 0.95f, pinch * 1.1f);

            unitNormal(chrPrimaryPts[2], chrPrimaryPts[3], chrPrimaryPts[4], chrPrimaryPts[5],
                    cx - farOffset, cy + farOffset, scratchNormal);
            drawInterLayerOcclusion(canvas,
                    redPrimaryPts, null,
                    chrPrimaryPts[2], chrPrimaryPts[3], chrPrimaryPts[4], chrPrimaryPts[5],
                    scratchNormal[0], scratchNormal[1],
                    shadowReach * 1.15f, pinch * 1.15f);
            canvas.restore();

            // Redraw the charcoal ribbon where it passes over the red one.
            canvas.save();
            canvas.clipPath(overpassClipPath);
            // Same arguments as the first charcoal pass, so both passes produce identical geometry
            // and colours inside the clip.
            drawFoldedRibbon(canvas,
                    chrPrimaryPts, chrWingPts,
                    chrPrimaryPts[6], chrPrimaryPts[7], chrPrimaryPts[4], chrPrimaryPts[5],
                    COLOR_CHARCOAL, COLOR_CHARCOAL_SPEC, COLOR_CHARCOAL_DEEP,
                    chrVisibility, false, unit);
            canvas.restore();
        }

        private void drawFoldedRibbon(
                Canvas canvas,
                float[] primaryPts,
                float[] wingPts,
                float lightX1,
                float lightY1,
                float lightX2,
                float lightY2,
                int litColor,
                int specColor,
                int shadowColor,
                float visibility,
                boolean upperRibbon,
                float unit) {
            // Both facets are clipped to their union, so the crease stroke never spills past the
            // ribbon. The primary facet shades from vertex 0 to vertex 2 through specular, lit and
            // shaded stops; visibility pushes the ends apart, and at visibility 0 specCol is pure
            // specColor while shadeCol equals litColor. Every caller passes the hinge edge shared
            // with the wing as the light points, so the crease line lies along the fold.
            setPathFromQuad(facetAPath, primaryPts);
            setPathFromQuad(facetBPath, wingPts);
            unionClipPath.set(facetAPath);
            unionClipPath.op(facetBPath, Path.Op.UNION);

            canvas.save();
            canvas.clipPath(unionClipPath);

            int specCol = lerpColor(specColor, litColor, 0.45f * visibility);
            int midCol = litColor;
            int shadeCol = lerpColor(litColor, shadowColor, 0.35f * visibility);

            facetPaint.setShader(new LinearGradient(
                    primaryPts[0], primaryPts[1], primaryPts[4], primaryPts[5],
                    new int[] {specCol, midCol, shadeCol},
                    new float[] {0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawPath(facetAPath, facetPaint);

            // The orange ribbon's second facet darkens from lit to full shadow; the other wings
            // start 65 % toward shadow and return 18 % toward lit at the far end.
            if (upperRibbon) {
                facetPaint.setShader(new LinearGradient(
                        wingPts[0], wingPts[1], wingPts[4], wingPts[5],
                        new int[] {midCol, lerpColor(midCol, shadowColor, 0.72f), shadowColor},
                        new float[] {0f, 0.65f, 1f},
                        Shader.TileMode.CLAMP));
            } else {
                facetPaint.setShader(new LinearGradient(
                        wingPts[0], wingPts[1], wingPts[4], wingPts[5],
                        new int[] {lerpColor(midCol, shadowColor, 0.65f), shadowColor, lerpColor(shadowColor, midCol, 0.18f)},
                        new float[] {0f, 0.55f, 1f},
                        Shader.TileMode.CLAMP));
            }
            canvas.drawPath(facetBPath, facetPaint);
            // Cleared so the shared paint does not keep the last gradient.
            facetPaint.setShader(null);

            // The stroke is at least 1 pixel wide; its translucent colour differs for the orange
            // ribbon.
            creasePaint.setStrokeWidth(Math.max(1f, 1.15f * unit));
            creasePaint.setColor(upperRibbon ? 0x5CFFE0BE : 0x38FFFFFF);
            canvas.drawLine(lightX1, lightY1, lightX2, lightY2, creasePaint);
            canvas.restore();
        }

        private void drawInterLayerOcclusion(
                Canvas canvas,
                float[] belowQuad,
                float[] belowSecondFacet,
                float cx1,
                float cy1,
                float cx2,
                float cy2,
                float normalX,
                float normalY,
                float shadowWidth,
                float intensity) {
            // Shades the layer below an edge (cx1, cy1)–(cx2, cy2), clipped to that layer's
            // facets; intensities of 0.01 or less are skipped. The edge is extended 60 pixels, not
            // scaled by unit, past both ends and swept along the normal by shadowWidth. The
            // gradient runs from alpha 0.42 × intensity at the edge to 0.16 × intensity at 45 %
            // and clear at the rim. Example: intensity 0.75 gives alphas of 80 and 31 out of 255.
            if (intensity <= 0.01f) {
                return;
            }

            setPathFromQuad(lowerClipPath, belowQuad);
            // When a second facet is given it is merged into the clip, with facetBPath serving as
            // scratch.
            if (belowSecondFacet != null) {
                setPathFromQuad(facetBPath, belowSecondFacet);
                lowerClipPath.op(facetBPath, Path.Op.UNION);
            }

            float segLen = (float) Math.hypot(cx2 - cx1, cy2 - cy1);
            // A degenerate edge has no direction, so no band is drawn.
            if (segLen < 1e-4f) {
                return;
            }

            float bridgeLen = 60f;
            float bridgeUx = (cx2 - cx1) / segLen * bridgeLen;
            float bridgeUy = (cy2 - cy1) / segLen * bridgeLen;
            float startX = cx1 - bridgeUx;
            float startY = cy1 - bridgeUy;
            float endX = cx2 + bridgeUx;
            float endY = cy2 + bridgeUy;
            float rimX1 = startX + normalX * shadowWidth;
            float rimY1 = startY + normalY * shadowWidth;
            float rimX2 = endX + normalX * shadowWidth;
            float rimY2 = endY + normalY * shadowWidth;

            float nearAlpha = clamp01(intensity * 0.42f);
            float rimAlpha = clamp01(intensity * 0.16f);
            shadowPaint.setShader(new LinearGradient(
                    startX, startY, rimX1, rimY1,
                    new int[] {
                            Color.argb(Math.round(nearAlpha * 255f), 0x06, 0x07, 0x0B),
                            Color.argb(Math.round(rimAlpha * 255f), 0x06, 0x07, 0x0B),
                            0x0006070B
                    },
                    new float[] {0f, 0.45f, 1f},
                    Shader.TileMode.CLAMP));

            shadowBandPath.reset();
            shadowBandPath.moveTo(startX, startY);
            shadowBandPath.lineTo(endX, endY);
            shadowBandPath.lineTo(rimX2, rimY2);
            shadowBandPath.lineTo(rimX1, rimY1);
            shadowBandPath.close();

            canvas.save();
            canvas.clipPath(lowerClipPath);
            canvas.drawPath(shadowBandPath, shadowPaint);
            canvas.restore();
            shadowPaint.setShader(null);
        }

        // Paints a diamond-shaped radial falloff as four quadrant sectors with linear gradients.
        private void applyDiamondQuadrantGradient(
                Canvas canvas,
                float centerX,
                float centerY,
                float width,
                float height,
                float innerRadius,
                float featherRadius,
                int colorStart,
                int colorEnd) {
            // Within each quadrant the gradient runs along a diagonal, so distance along it is
            // (|dx| + |dy|) / √2 and its contours are diamonds. Dividing by √2 puts the diamond's
            // tips at innerRadius on the axes: radius 100 gives innerDist ≈ 70.7, and (100, 0)
            // projects to exactly that. scanLength, 2.2 times the longer side, makes each sector
            // reach past every view edge.
            float scanLength = Math.max(width, height) * 2.2f;
            float innerDist = innerRadius * INV_SQRT_2;
            float featherDist = featherRadius * INV_SQRT_2;
            float top = centerY - scanLength;
            float left = centerX - scanLength;
            // Upper-left sector with its gradient toward (−1, −1); the next three go clockwise:
            // upper-right, lower-right, lower-left.
            drawDiamondSector(canvas, centerX, centerY, width, height,
                    centerX, top, left, top, left, centerY,
                    -INV_SQRT_2, -INV_SQRT_2, innerDist, featherDist, colorStart, colorEnd);

            float right = centerX + scanLength;
            drawDiamondSector(canvas, centerX, centerY, width, height,
                    right, centerY, right, top, centerX, top,
                    INV_SQRT_2, -INV_SQRT_2, innerDist, featherDist, colorStart, colorEnd);

            float bottom = centerY + scanLength;
            drawDiamondSector(canvas, centerX, centerY, width, height,
                    centerX, bottom, right, bottom, right, centerY,
                    INV_SQRT_2, INV_SQRT_2, innerDist, featherDist, colorStart, colorEnd);

            drawDiamondSector(canvas, centerX, centerY, width, height,
                    left, centerY, left, bottom, centerX, bottom,
                    -INV_SQRT_2, INV_SQRT_2, innerDist, featherDist, colorStart, colorEnd);
        }

        private void drawDiamondSector(
                Canvas canvas,
                float centerX,
                float centerY,
                float width,
                float height,
                float ax0,
                float ay0,
                float ax1,
                float ay1,
                float ax2,
                float ay2,
                float ux,
                float uy,
                float innerDist,
                float featherDist,
                int colorStart,
                int colorEnd) {
            // The sector is the centre plus three far points, covering one quadrant. The gradient
            // starts innerDist along (ux, uy) and ends featherDist further out; CLAMP holds
            // colorStart nearer the centre and colorEnd beyond. The whole view rectangle is filled
            // through the clip using ADD.
            sectorClipPath.reset();
            sectorClipPath.moveTo(centerX, centerY);
            sectorClipPath.lineTo(ax0, ay0);
            sectorClipPath.lineTo(ax1, ay1);
            sectorClipPath.lineTo(ax2, ay2);
            sectorClipPath.close();

            float outerDist = innerDist + featherDist;
            float gradX0 = ux * innerDist + centerX;
            float gradY0 = uy * innerDist + centerY;
            float gradX1 = centerX + ux * outerDist;
            float gradY1 = centerY + outerDist * uy;
            additiveMaskPaint.setShader(new LinearGradient(
                    gradX0, gradY0, gradX1, gradY1,
                    colorStart, colorEnd,
                    Shader.TileMode.CLAMP));

            canvas.save();
            canvas.clipPath(sectorClipPath);
            canvas.drawRect(0f, 0f, width, height, additiveMaskPaint);
            canvas.restore();
            additiveMaskPaint.setShader(null);
        }

        private void drawBrandLockup(Canvas canvas, float width, float height, float activeDim) {
            // Before 0.64 neither the mark nor the wordmark is visible.
            if (timeline < 0.64f) {
                return;
            }

            // The lockup is a 320-unit-wide design box scaled by s = 0.625 × activeDim / 320,
            // centred horizontally, with its top at 0.488 × height − 93 s. Example: activeDim 1080
            // gives s ≈ 2.11 and a lockup 675 pixels wide.
            float lockupMaxW = activeDim * 0.625f;
            float s = lockupMaxW / 320f;
            float x = width * 0.5f - 160f * s;
            float y = height * 0.488f - 93f * s;

            // The mark's alpha snaps in over 0.64 to 0.67, while its slide and scale keep settling
            // until 0.86.
            float markT = easeOutQuint(norm(timeline, 0.64f, 0.86f));
            float markAlphaValue = easeOutCubic(norm(timeline, 0.64f, 0.67f));
            int markAlphaInt = Math.round(markAlphaValue * 255f);
            if (markAlphaInt > 1) {
                // Both planes start 16 mark units apart diagonally and at 84 % size, then
                // converge.
                float offset = (1f - markT) * 16f;
                float mscale = lerp(0.84f, 1f, markT);

                markPaint.setAlpha(markAlphaInt);
                canvas.save();
                canvas.translate(x, y);
                canvas.scale(s, s);
                // The 64-unit mark box scaled by 1.5 is 96 units wide; placed at x 112 it spans
                // 112 to 208, centred on the lockup midline at 160.
                canvas.translate(112f, 2f);
                canvas.scale(1.5f, 1.5f);

                canvas.save();
                // Scaling happens about the box centre (32, 32) by translating there, scaling and
                // translating back; the offset moves the left plane up-left and the right plane
                // down-right.
                canvas.translate(32f - offset, 32f - offset);
                canvas.scale(mscale, mscale);
                canvas.translate(-32f, -32f);
                canvas.drawPath(leftPlane, markPaint);
                canvas.restore();

                canvas.save();
                canvas.translate(32f + offset, 32f + offset);
                canvas.scale(mscale, mscale);
                canvas.translate(-32f, -32f);
                canvas.drawPath(rightPlane, markPaint);
                canvas.restore();

                canvas.restore();
            }

            // The wordmark fades in over 0.74 to 0.84 and rises 14 × s pixels into place by 0.94.
            float wordT = easeOutQuart(norm(timeline, 0.74f, 0.94f));
            float wordAlphaValue = easeOutCubic(norm(timeline, 0.74f, 0.84f));
            int wordAlphaInt = Math.round(wordAlphaValue * 255f);
            if (wordAlphaInt > 1) {
                float wy = y + (1f - wordT) * 14f * s;
                wordmarkPaint.setAlpha(wordAlphaInt);
                canvas.save();
                canvas.translate(x, wy);
                canvas.scale(s, s);
                canvas.drawPath(wordmarkPath, wordmarkPaint);
                canvas.restore();
            }
        }

        // Folds each vertex around its hinge, tilts it around the pivot axis, spins it in plane,
        // then offsets, scales and projects it to screen space.
        private void transformQuad(
                float[] verts, float hingeX, float hingeY, float hingeZ,
                float hingeAxisX, float hingeAxisY, float hingeAxisZ, float hingeAngle,
                float pivotX, float pivotY, float tiltAxisX, float tiltAxisY,
                float tiltAngle, float spinAngle, float offsetX, float offsetY,
                float scale, float unit,
                float centerX, float centerY, float cameraDistance, float[] dst) {
            // The spin turns about the design origin in the x–y plane. Offset, scale and unit
            // apply only after all rotations, so the rotations work in unscaled design
            // coordinates. A zero angle skips its rotation, and vertex i lands in dst[2i] and
            // dst[2i + 1].
            float spinCos = (float) Math.cos(spinAngle);
            float spinSin = (float) Math.sin(spinAngle);

            for (int i = 0; i < 4; i++) {
                float vx, vy, vz;
                int base = i * 3;
                vx = verts[base];
                vy = verts[base + 1];
                vz = verts[base + 2];

                if (hingeAngle != 0f) {
                    rotateAroundAxis(vx, vy, vz, hingeX, hingeY, hingeZ, hingeAxisX, hingeAxisY, hingeAxisZ,
                            hingeAngle, scratchVec3);
                    vx = scratchVec3[0];
                    vy = scratchVec3[1];
                    vz = scratchVec3[2];
                }

                if (tiltAngle != 0f) {
                    rotateAroundAxis(vx, vy, vz, pivotX, pivotY, 0f, tiltAxisX, tiltAxisY, 0f, tiltAngle, scratchVec3);
                    vx = scratchVec3[0];
                    vy = scratchVec3[1];
                    vz = scratchVec3[2];
                }

                if (spinAngle != 0f) {
                    // A 2D rotation; the temporary keeps the old vx for computing the new vy.
                    float scX = vx * spinCos - vy * spinSin;
                    vy = vx * spinSin + vy * spinCos;
                    vx = scX;
                }

                // z is scaled by unit but receives neither scale nor offset, so depth comes only
                // from the fold and tilt.
                project3D((vx * scale + offsetX) * unit, (vy * scale + offsetY) * unit, vz * unit,
                        centerX, centerY, cameraDistance, scratchXY);
                int projBase = i * 2;
                dst[projBase] = scratchXY[0];
                dst[projBase + 1] = scratchXY[1];
            }
        }

        private static void setQuad3D(
                float[] out,
                float x00, float y00, float z00,
                float x10, float y10, float z10,
                float x11, float y11, float z11,
                float x01, float y01, float z01) {
            // Vertices are stored in order 00, 10, 11, 01, which runs around the quad, so
            // setPathFromQuad can join them in index order.
            out[0] = x00;
            out[1] = y00;
            out[2] = z00;
            out[3] = x10;
            out[4] = y10;
            out[5] = z10;
            out[6] = x11;
            out[7] = y11;
            out[8] = z11;
            out[9] = x01;
            out[10] = y01;
            out[11] = z01;
        }

        private static void setPathFromQuad(Path path, float[] pts) {
            // Reset first, so the path holds only this quad's closed contour.
            path.reset();
            path.moveTo(pts[0], pts[1]);
            path.lineTo(pts[2], pts[3]);
            path.lineTo(pts[4], pts[5]);
            path.lineTo(pts[6], pts[7]);
            path.close();
        }

        // Unit normal of segment a-b, oriented toward the point (fx, fy).
        private static void unitNormal(float ax, float ay, float bx, float by, float fx, float fy, float[] output) {
            // Turning (dx, dy) a quarter turn gives (−dy, dx), which is flipped if it points away
            // from (fx, fy) as seen from the segment midpoint. A zero-length segment yields a zero
            // normal.
            float dx = bx - ax;
            float dy = by - ay;
            float len = (float) Math.hypot(dx, dy);
            if (len < 1e-4f) {
                len = 1f;
            }
            float nx = -dy / len;
            float ny = dx / len;
            float cx = (ax + bx) * 0.5f;
            float cy = (ay + by) * 0.5f;
            if (nx * (fx - cx) + ny * (fy - cy) < 0f) {
                nx = -nx;
                ny = -ny;
            }
            output[0] = nx;
            output[1] = ny;
        }

        // Moves p further away from the toward point by the given amount.
        private static void expandPoint(float px, float py, float towardX, float towardY, float amount, float[] output) {
            // If p and the toward point coincide, the direction is zero and p comes back
            // unchanged. Example: p = (10, 0), toward (0, 0) and amount 5 give (15, 0).
            float dx = px - towardX;
            float dy = py - towardY;
            float len = (float) Math.hypot(dx, dy);
            if (len < 1e-4f) {
                len = 1f;
            }
            float nx = dx / len;
            float ny = dy / len;
            output[0] = px + nx * amount;
            output[1] = py + ny * amount;
        }
    }
}
