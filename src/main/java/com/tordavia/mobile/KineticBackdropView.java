/*
 * Paints a decorative full-size backdrop in three layers. A diagonal gradient fills the view, an
 * optional glow circle near the top-left reflects connection state, and five overlapping
 * quadrilateral bands sit at the top-right and can slide into place once. Gradients depend on size
 * and theme tokens, so they are cached and rebuilt only when the size changes or updateTokens
 * clears the cache. updateTokens, setConnectionAmbientGlow and playEntranceSweep only change
 * fields and request a redraw, and onDraw reads those fields.
 */
package com.tordavia.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class KineticBackdropView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path ribbonPath = new Path();

    private TordaViaDesignSystem.Tokens tokens;
    /**
     * Size the shaders were last built for; -1 marks the cache as invalid.
     */
    private int lastW = -1;
    private int lastH = -1;

    private LinearGradient paperGradient;
    private RadialGradient statusGlowGradient;
    private Shader crimsonBladeShader;
    private Shader roseBladeShader;
    private Shader orangeBladeShader;
    private Shader cornerBladeShader;

    /**
     * Set only to 0 or 1 here, and it scales the glow alpha in onDraw.
     */
    private float statusStrength;
    /**
     * Starts at 1 so a view that never plays the sweep draws its bands at rest.
     */
    private float entranceProgress = 1f;
    private ValueAnimator entranceAnimator;

    KineticBackdropView(Context context, TordaViaDesignSystem.Tokens tokens) {
        super(context);
        this.tokens = tokens;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void updateTokens(TordaViaDesignSystem.Tokens tokens) {
        this.tokens = tokens;
        // Resetting width alone is enough: onDraw returns before comparing when width is 0 or
        // less, so -1 always mismatches and forces a rebuild with the new colors.
        lastW = -1;
        invalidate();
    }

    void setConnectionAmbientGlow(boolean connected) {
        float next = connected ? 1f : 0f;
        if (Math.abs(statusStrength - next) < 0.01f) {
            return;
        }
        statusStrength = next;
        invalidate();
    }

    void playEntranceSweep() {
        // With animations off, the bands jump straight to rest.
        if (!TordaViaDesignSystem.animationsEnabled()) {
            entranceProgress = 1f;
            invalidate();
            return;
        }
        // Cancelling first stops two update listeners from writing entranceProgress at once.
        if (entranceAnimator != null) {
            entranceAnimator.cancel();
        }
        entranceProgress = 0f;
        entranceAnimator = ValueAnimator.ofFloat(0f, 1f);
        entranceAnimator.setDuration(780L);
        entranceAnimator.setInterpolator(new DecelerateInterpolator(2.2f));
        entranceAnimator.addUpdateListener(animation -> {
            entranceProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        entranceAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer invalidates a detached view or holds it through its
        // listener.
        if (entranceAnimator != null) {
            entranceAnimator.cancel();
            entranceAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width != lastW || height != lastH || paperGradient == null) {
            rebuildShaders(width, height);
            lastW = width;
            lastH = height;
        }

        paint.setShader(paperGradient);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0f, 0f, width, height, paint);

        if (statusStrength > 0.01f && statusGlowGradient != null) {
            paint.setShader(statusGlowGradient);
            // Alpha is reset to 255 right after, so later shader fills are not dimmed.
            paint.setAlpha(Math.round(255 * statusStrength));
            canvas.drawCircle(width * 0.24f, dp(42f), width * 0.55f, paint);
            paint.setAlpha(255);
        }

        float density = getResources().getDisplayMetrics().density;
        // The band box is capped in dp. For example, 1080x2400 px at density 3 gives width
        // min(950.4, 1080) = 950.4 and height min(1008, 780) = 780. rebuildShaders repeats this
        // math, and both must agree for the gradients to line up with the bands.
        float markHeight = Math.min(height * 0.42f, 260f * density);
        float markWidth = Math.min(width * 0.88f, 360f * density);
        // At progress 0 the bands sit 32 dp right and 18 dp up, at 0.5 half that, and at 1 exactly
        // in place.
        float entranceOffset = (1f - entranceProgress) * 32f * density;
        float verticalOffset = (1f - entranceProgress) * -18f * density;
        int save = canvas.save();
        // The box's right edge meets the view's right edge. Band points and their shaders share
        // this shifted space, so gradients move with the bands during the sweep. Points beyond
        // markWidth fall past the right edge and are clipped.
        canvas.translate(width - markWidth + entranceOffset, verticalOffset);

        paint.setShader(roseBladeShader);
        drawQuad(
                canvas,
                markWidth * 0.24f, markHeight * 0.94f,
                markWidth * 0.68f, 0f,
                markWidth * 0.82f, 0f,
                markWidth * 0.36f, markHeight);

        paint.setShader(orangeBladeShader);
        drawQuad(
                canvas,
                markWidth * 0.42f, markHeight * 0.86f,
                markWidth * 0.78f, 0f,
                markWidth * 0.92f, 0f,
                markWidth * 0.54f, markHeight * 0.93f);

        // The shader must be cleared for the flat color to show. The band is drawn after rose and
        // orange and before crimson and corner, so it sits between them. Its color's alpha is
        // reset to 255 right after, so the later shader fills and the next frame are not dimmed.
        paint.setShader(null);
        paint.setColor(tokens.isDark ? 0x20CBD5E1 : 0x1D334155);
        drawQuad(
                canvas,
                markWidth * 0.38f, markHeight,
                markWidth * 0.86f, markHeight * 0.26f,
                markWidth * 0.9f, markHeight * 0.32f,
                markWidth * 0.46f, markHeight);
        paint.setAlpha(255);

        paint.setShader(crimsonBladeShader);
        drawQuad(
                canvas,
                markWidth * 0.58f, markHeight * 0.84f,
                markWidth * 0.9f, 0f,
                markWidth * 1.05f, 0f,
                markWidth * 0.68f, markHeight * 0.89f);

        paint.setShader(cornerBladeShader);
        drawQuad(
                canvas,
                markWidth * 0.78f, markHeight * 0.84f,
                markWidth * 1.06f, markHeight * 0.24f,
                markWidth * 1.06f, markHeight * 0.58f,
                markWidth * 0.86f, markHeight * 0.92f);

        // Undoes the translation and clears the shader so the shared Paint starts clean next
        // frame.
        canvas.restoreToCount(save);
        paint.setShader(null);
    }

    private void rebuildShaders(int width, int height) {
        paperGradient = new LinearGradient(
                0f, 0f, width * 0.35f, height,
                tokens.canvasTop, tokens.canvasBottom,
                Shader.TileMode.CLAMP);
        int glow = tokens.isDark ? 0x1E22C55E : 0x1816A34A;
        // Center and radius match the circle drawn in onDraw. The radius is kept at least 1 px
        // because a RadialGradient needs a positive radius.
        statusGlowGradient = new RadialGradient(
                width * 0.24f,
                dp(42f),
                Math.max(1f, width * 0.55f),
                new int[] { glow, 0x00000000 },
                new float[] { 0f, 1f },
                Shader.TileMode.CLAMP);

        // Band gradient coordinates are relative to the translated band box, not the view.
        float density = getResources().getDisplayMetrics().density;
        float markHeight = Math.min(height * 0.42f, 260f * density);
        float markWidth = Math.min(width * 0.88f, 360f * density);
        int roseEnd = tokens.isDark ? 0x38FB923C : 0x26FB923C;
        int roseMid = tokens.isDark ? 0x18FB7185 : 0x12FB7185;
        // Each band gradient starts with a zero-alpha stop at its lower-left and grows stronger
        // toward the top-right, with alphas chosen by theme.
        roseBladeShader = new LinearGradient(
                markWidth * 0.24f, markHeight,
                markWidth, 0f,
                new int[] { 0x00FF5533, roseMid, roseEnd },
                new float[] { 0f, 0.48f, 1f },
                Shader.TileMode.CLAMP);

        int orangeEnd = tokens.isDark ? 0x70FF7A18 : 0x52FF7A18;
        int orangeMid = tokens.isDark ? 0x45FF5A1F : 0x32FF5A1F;
        orangeBladeShader = new LinearGradient(
                markWidth * 0.42f, markHeight * 0.9f,
                markWidth * 0.92f, 0f,
                new int[] { 0x00FF6B00, orangeMid, orangeEnd },
                new float[] { 0f, 0.52f, 1f },
                Shader.TileMode.CLAMP);

        int crimsonEnd = tokens.isDark ? 0x85E11D2E : 0x5EE11D2E;
        int crimsonMid = tokens.isDark ? 0x50E11D2E : 0x36E11D2E;
        crimsonBladeShader = new LinearGradient(
                markWidth * 0.58f, markHeight * 0.88f,
                markWidth * 0.98f, 0f,
                new int[] { 0x00E11D2E, crimsonMid, crimsonEnd },
                new float[] { 0f, 0.5f, 1f },
                Shader.TileMode.CLAMP);

        int cornerEnd = tokens.isDark ? 0x6AE11D2E : 0x48E11D2E;
        cornerBladeShader = new LinearGradient(
                markWidth * 0.78f, markHeight * 0.92f,
                markWidth * 1.05f, markHeight * 0.24f,
                new int[] { 0x00DC2626, cornerEnd },
                new float[] { 0f, 1f },
                Shader.TileMode.CLAMP);
    }

    private void drawQuad(
            Canvas canvas,
            float p1x,
            float p1y,
            float p2x,
            float p2y,
            float p3x,
            float p3y,
            float p4x,
            float p4y) {
        // One Path is reused for every band, so drawing allocates nothing. reset drops the
        // previous band's outline.
        ribbonPath.reset();
        ribbonPath.moveTo(p1x, p1y);
        ribbonPath.lineTo(p2x, p2y);
        ribbonPath.lineTo(p3x, p3y);
        ribbonPath.lineTo(p4x, p4y);
        ribbonPath.close();
        canvas.drawPath(ribbonPath, paint);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
