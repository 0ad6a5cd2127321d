/*
 * Shared motion for the app's screens: a layout transition helper, a tab swap that fades and
 * slides one view in, and four custom widgets (a progress bar, a pulsing dot, a segmented selector
 * and a bottom navigation bar). Every animated path first checks
 * TordaViaDesignSystem.animationsEnabled(); when it returns false, values jump straight to their
 * end state. The widgets share FLUID_EASE as their interpolator. Each widget keeps its logical
 * state in fields, and its animators only move the on-screen values toward that state. Looping
 * animators stop on detach and restart on attach from the stored flags.
 */
package com.tordavia.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared motion helpers: layout transitions, tab swaps and small animated widgets
 * (progress bar, pulsing status dot, segmented selector and bottom navigation).
 */
final class MotionPrimitives {
    /**
     * A cubic Bézier easing curve shared by the layout transitions, the tab swap, the progress
     * settle, the segmented thumb and the nav pill. Its y control values are both 1, so the curve
     * reaches its end value early and then approaches it slowly.
     */
    private static final PathInterpolator FLUID_EASE = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    private MotionPrimitives() {
    }

    /**
     * Does nothing for a null root or when animations are off, so the caller's layout changes then
     * apply at once. It must be called before those changes are made, because TransitionManager
     * records the current state and animates to the next layout pass.
     */
    static void beginDelayedTransition(ViewGroup root, long duration) {
        if (root == null || !TordaViaDesignSystem.animationsEnabled()) return;
        // ORDERING_TOGETHER runs bounds changes and both fades at the same time, so one duration
        // covers the whole change.
        TransitionSet set = new TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(new ChangeBounds())
                .addTransition(new Fade(Fade.IN))
                .addTransition(new Fade(Fade.OUT))
                .setDuration(duration);
        set.setInterpolator(FLUID_EASE);
        TransitionManager.beginDelayedTransition(root, set);
    }

    /**
     * direction selects the entry motion: 0 rises 8dp vertically, a positive value slides in from
     * the end side and a negative value slides in from the start side. A null incoming view aborts
     * before the outgoing view is touched.
     */
    static void animateTabSwap(View outgoing, View incoming, int direction) {
        if (incoming == null) return;
        // The identity check keeps a re-selected tab from being hidden right after it is shown.
        if (outgoing != null && outgoing != incoming) {
            outgoing.animate().cancel();
            // The outgoing view is hidden at once rather than animated out, and its alpha and
            // translation are reset so it looks normal the next time it comes in.
            outgoing.setVisibility(View.GONE);
            outgoing.setAlpha(1f);
            outgoing.setTranslationX(0f);
            outgoing.setTranslationY(0f);
        }
        // Cancels any running entry first, so a fast second swap does not leave a half-finished
        // alpha or translation on the view.
        incoming.animate().cancel();
        incoming.setVisibility(View.VISIBLE);
        if (!TordaViaDesignSystem.animationsEnabled()) {
            incoming.setAlpha(1f);
            incoming.setTranslationX(0f);
            incoming.setTranslationY(0f);
            return;
        }
        // The sign comes from direction, so -3 gives -12dp and 0 or 5 gives +12dp. For direction 0
        // the horizontal offset is overridden to 0 on the next line.
        float distance = TordaViaDesignSystem.dpF(incoming.getContext(), 12f) * (direction >= 0 ? 1f : -1f);
        incoming.setAlpha(0f);
        incoming.setTranslationX(direction == 0 ? 0f : distance);
        incoming.setTranslationY(direction == 0 ? TordaViaDesignSystem.dpF(incoming.getContext(), 8f) : 0f);
        incoming.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .setDuration(230L)
                .setInterpolator(FLUID_EASE)
                .start();
    }

    /** Horizontal progress bar with a travelling highlight while work is active. */
    static final class OrbitalSignalProgressView extends View {
        /**
         * Each of the four paints keeps its own colour or shader between draws, so onDraw never
         * has to reset another part's paint.
         */
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF barRect = new RectF();
        /**
         * Colour tokens used at draw time. setState compares the incoming accent against
         * tokens.success and tokens.error.
         */
        private TordaViaDesignSystem.Tokens tokens;
        private int accentColor;
        /**
         * targetProgress is the logical value in 0..1. displayProgress is what onDraw renders, and
         * it trails the target while settleAnimator runs.
         */
        private float targetProgress;
        private float displayProgress;
        /**
         * shimmerPhase loops from 0 to 1 and places the travelling highlight along the filled part
         * of the bar.
         */
        private float shimmerPhase;
        /**
         * activeWork chooses between the moving highlight and the static end knob. verified
         * switches the fill to a flat success colour.
         */
        private boolean activeWork;
        private boolean verified;
        private ValueAnimator settleAnimator;
        private ValueAnimator streamAnimator;

        OrbitalSignalProgressView(Context context, TordaViaDesignSystem.Tokens tokens) {
            super(context);
            this.tokens = tokens;
            accentColor = tokens.processing;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Only swaps the tokens and redraws. The accent colour and the verified flag keep the
         * values derived from the previous tokens.
         */
        void updateTokens(TordaViaDesignSystem.Tokens tokens) {
            this.tokens = tokens;
            invalidate();
        }

        /**
         * progressThousandths is 0..1000. verified is true only when accent equals tokens.success,
         * and a verified bar never counts as implicit work.
         */
        void setState(int accent, int progressThousandths, boolean active) {
            accentColor = accent;
            verified = accent == tokens.success;
            // Work is also inferred from partial progress. For example, active=false, progress 500
            // and a non-success accent gives activeWork=true, while 0 or 1000 gives false.
            activeWork = active || (!verified && progressThousandths > 0 && progressThousandths < 1000);
            // With active=true, 100 clamps up to 0.32 and 950 clamps down to 0.86. Otherwise the
            // value is only clamped to 0..1, so 1200 becomes 1.
            float percent = active
                    // Active work keeps the bar within a mid range.
                    ? Math.max(0.32f, Math.min(0.86f, progressThousandths / 1000f))
                    : Math.max(0f, Math.min(1f, progressThousandths / 1000f));
            animateToProgress(percent);
            // When the view is detached, the stream is not started here. onAttachedToWindow starts
            // it later from the stored activeWork flag.
            if (activeWork && TordaViaDesignSystem.animationsEnabled() && isAttachedToWindow()) {
                startStream();
            } else if (!activeWork) {
                stopStream();
            }
        }

        /**
         * Changes only the bar length. It leaves the accent, verified, activeWork and the shimmer
         * loop as setState last set them.
         */
        void setProgress(int progressThousandths) {
            animateToProgress(Math.max(0f, Math.min(1f, progressThousandths / 1000f)));
        }

        /**
         * Cancels both animators. displayProgress stays wherever the settle had reached.
         */
        void stop() {
            stopStream();
            if (settleAnimator != null) {
                settleAnimator.cancel();
                settleAnimator = null;
            }
        }

        /**
         * The animation starts from displayProgress, not from the old target, so a new value
         * arriving mid-settle continues smoothly from what is on screen.
         */
        private void animateToProgress(float nextProgress) {
            targetProgress = nextProgress;
            if (!TordaViaDesignSystem.animationsEnabled()) {
                displayProgress = targetProgress;
                invalidate();
                return;
            }
            if (settleAnimator != null) settleAnimator.cancel();
            // For example, moving from 0.4 to 0.7 interpolates displayProgress through 0.4..0.7
            // over 260ms and redraws on every frame.
            settleAnimator = ValueAnimator.ofFloat(displayProgress, targetProgress);
            settleAnimator.setDuration(260L);
            settleAnimator.setInterpolator(FLUID_EASE);
            settleAnimator.addUpdateListener(animation -> {
                displayProgress = (float) animation.getAnimatedValue();
                invalidate();
            });
            settleAnimator.start();
        }

        /**
         * Returns early if the loop is already running, so repeated setState calls during work do
         * not restart the highlight at phase 0.
         */
        private void startStream() {
            if (streamAnimator != null && streamAnimator.isRunning()) return;
            streamAnimator = ValueAnimator.ofFloat(0f, 1f);
            streamAnimator.setDuration(1250L);
            // The loop repeats until stopStream cancels it, which happens on inactive state,
            // stop() or detach.
            streamAnimator.setRepeatCount(ValueAnimator.INFINITE);
            streamAnimator.addUpdateListener(animation -> {
                shimmerPhase = (float) animation.getAnimatedValue();
                invalidate();
            });
            streamAnimator.start();
        }

        private void stopStream() {
            if (streamAnimator != null) {
                streamAnimator.cancel();
                streamAnimator = null;
            }
        }

        /**
         * Restores the highlight loop after the view is reattached, because detach cancelled it
         * but kept activeWork.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (activeWork && TordaViaDesignSystem.animationsEnabled()) startStream();
        }

        /**
         * Cancels the infinite loop so it does not keep invalidating a view that is off screen, and
         * snaps the bar to the target whose settle that cancels, so it is whole when reattached.
         */
        @Override
        protected void onDetachedFromWindow() {
            stop();
            displayProgress = targetProgress;
            super.onDetachedFromWindow();
        }

        /**
         * Draws the track, then the fill, then either the moving highlight or a static knob at the
         * fill end. The bar is strokeWidth tall, centred vertically and inset 6dp on each side.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) return;

            float inset = TordaViaDesignSystem.dpF(getContext(), 6f);
            float centerY = height * 0.5f;
            float strokeWidth = TordaViaDesignSystem.dpF(getContext(), 5.5f);
            // barRect is reused: first it holds the full track, then it is narrowed to the fill on
            // a later line.
            barRect.set(inset, centerY - strokeWidth * 0.5f, width - inset, centerY + strokeWidth * 0.5f);
            float trackWidth = barRect.width();
            if (trackWidth <= 0) return;
            float radius = strokeWidth * 0.5f;
            trackPaint.setColor(tokens.lineStrong);
            canvas.drawRoundRect(barRect, radius, radius, trackPaint);

            // The fill is at least 3% of the track, so zero progress still shows a stub. For
            // example, inset 12px, track 176px and displayProgress 0.5 gives fillEnd 12 + 88 =
            // 100.
            float fillEnd = inset + trackWidth * Math.max(0.03f, displayProgress);
            if (verified) {
                progressPaint.setShader(null);
                progressPaint.setColor(tokens.success);
            } else {
                int start = tokens.brandVibrant;
                // The gradient always starts at brandVibrant. It ends in the error colour only
                // when the accent is tokens.error, and in the processing colour otherwise.
                int finish = accentColor == tokens.error ? tokens.error : tokens.processing;
                // The end x is kept at least 1px past the start, so the gradient never has zero
                // length when the fill is tiny.
                progressPaint.setShader(new LinearGradient(inset, centerY, Math.max(inset + 1f, fillEnd), centerY,
                        start, finish, Shader.TileMode.CLAMP));
            }
            barRect.set(inset, centerY - strokeWidth * 0.5f, fillEnd, centerY + strokeWidth * 0.5f);
            canvas.drawRoundRect(barRect, radius, radius, progressPaint);
            // Clears the shader so a later verified draw, which only sets a colour, is not painted
            // with a stale gradient.
            progressPaint.setShader(null);

            // The highlight moves along the filled part only. In the example above, phase 0.5 puts
            // it at 12 + 88 × 0.5 = 56.
            if (activeWork && trackWidth > 10f) {
                float x = inset + (fillEnd - inset) * shimmerPhase;
                glowPaint.setColor(TordaViaDesignSystem.adjustAlpha(tokens.processing, 0.38f));
                canvas.drawCircle(x, centerY, TordaViaDesignSystem.dpF(getContext(), 7.5f), glowPaint);
                corePaint.setColor(Color.WHITE);
                canvas.drawCircle(x, centerY, TordaViaDesignSystem.dpF(getContext(), 2.8f), corePaint);
            } else if (!verified && displayProgress > 0.04f) {
                glowPaint.setColor(TordaViaDesignSystem.adjustAlpha(accentColor, 0.35f));
                canvas.drawCircle(fillEnd, centerY, TordaViaDesignSystem.dpF(getContext(), 7f), glowPaint);
                corePaint.setColor(Color.WHITE);
                canvas.drawCircle(fillEnd, centerY, TordaViaDesignSystem.dpF(getContext(), 2.5f), corePaint);
            }
        }
    }

    /** Small status dot with an optional expanding halo. */
    static final class LivePulseDotView extends View {
        private final Paint corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float pulsePhase;
        private ValueAnimator pulseAnimator;
        /**
         * The grey used until setState supplies a colour.
         */
        private int dotColor = 0xFF64748B;
        private boolean shouldPulse;

        LivePulseDotView(Context context) {
            super(context);
            corePaint.setStyle(Paint.Style.FILL);
            haloPaint.setStyle(Paint.Style.FILL);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * shouldPulse is stored even when the pulse cannot start now, so onDraw still draws the
         * halo and a later attach can start the loop.
         */
        void setState(int color, boolean live) {
            dotColor = color;
            shouldPulse = live;
            if (live && TordaViaDesignSystem.animationsEnabled() && isAttachedToWindow()) {
                startPulse();
            } else {
                stopPulse();
            }
            invalidate();
        }

        /**
         * Does not restart a running pulse, so phase continuity survives repeated setState calls
         * with live=true.
         */
        private void startPulse() {
            if (pulseAnimator != null && pulseAnimator.isRunning()) return;
            pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
            pulseAnimator.setDuration(1550L);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.addUpdateListener(animation -> {
                pulsePhase = (float) animation.getAnimatedValue();
                invalidate();
            });
            pulseAnimator.start();
        }

        /**
         * Resetting the phase to 0 leaves a static halo at core size and 135 alpha if shouldPulse
         * is still true, for example when animations are off or the view is detached.
         */
        private void stopPulse() {
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
                pulseAnimator = null;
            }
            pulsePhase = 0f;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (shouldPulse && TordaViaDesignSystem.animationsEnabled()) startPulse();
        }

        @Override
        protected void onDetachedFromWindow() {
            stopPulse();
            super.onDetachedFromWindow();
        }

        /**
         * Sizes come from the smaller view dimension, so the dot stays round in a non-square view.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            float diameter = Math.min(getWidth(), getHeight());
            // The core radius is a quarter of the diameter, with a 2.5px minimum for very small
            // views.
            float coreRadius = Math.max(2.5f, diameter * 0.25f);
            if (shouldPulse) {
                // The halo grows from the core edge to 48% of the diameter while fading. For a
                // 20px view at phase 0.5: core 5, radius 5 + (9.6 - 5) × 0.5 = 7.3, alpha
                // round(67.5) = 68.
                float haloRadius = coreRadius + (diameter * 0.48f - coreRadius) * pulsePhase;
                int alpha = Math.round((1f - pulsePhase) * 135f);
                haloPaint.setColor(Color.argb(alpha, Color.red(dotColor), Color.green(dotColor), Color.blue(dotColor)));
                canvas.drawCircle(cx, cy, haloRadius, haloPaint);
            }
            corePaint.setColor(dotColor);
            canvas.drawCircle(cx, cy, coreRadius, corePaint);
        }
    }

    /** A compact segmented selector whose active surface slides to the selection. */
    static final class AnimatedSegmentedBar extends FrameLayout {
        /**
         * Called only after a user tap. Setting the index in code does not notify the listener.
         */
        interface OnOptionSelectedListener {
            void onOptionSelected(int index);
        }

        /**
         * The thumb is added first and drawn behind itemsRow. It gets the selected option's width
         * and slides by translationX.
         */
        private final View slidingThumb;
        private final LinearLayout itemsRow;
        private final List<TextView> optionViews = new ArrayList<>();
        private OnOptionSelectedListener listener;
        private TordaViaDesignSystem.Tokens tokens;
        /**
         * Always within 0..size-1 after setOptions, or 0 when there are no options.
         */
        private int selectedIndex;

        AnimatedSegmentedBar(Context context, TordaViaDesignSystem.Tokens tokens, String[] labels) {
            super(context);
            this.tokens = tokens;
            int edge = TordaViaDesignSystem.dp(context, 4f);
            setPadding(edge, edge, edge, edge);
            setMinimumHeight(TordaViaDesignSystem.dp(context, 44f));
            setBackground(TordaViaDesignSystem.roundedRect(tokens.surfaceStrong, TordaViaDesignSystem.dpF(context, 12f),
                    TordaViaDesignSystem.dp(context, 1f), tokens.line));

            slidingThumb = new View(context);
            slidingThumb.setBackground(TordaViaDesignSystem.roundedRect(tokens.surface,
                    TordaViaDesignSystem.dpF(context, 9f), TordaViaDesignSystem.dp(context, 1f), tokens.line));
            TordaViaDesignSystem.applyCardElevation(slidingThumb, context, 1, tokens.isDark, false);
            // Width 0 at first. positionThumb gives it the selected option's width once the
            // options are laid out.
            LayoutParams thumbParams = new LayoutParams(0, TordaViaDesignSystem.dp(context, 36f));
            thumbParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            addView(slidingThumb, thumbParams);

            itemsRow = new LinearLayout(context);
            itemsRow.setOrientation(LinearLayout.HORIZONTAL);
            itemsRow.setGravity(Gravity.CENTER_VERTICAL);
            // The row's elevation keeps the labels drawn above the thumb, which was added first
            // and given card elevation.
            itemsRow.setElevation(TordaViaDesignSystem.dpF(context, 4f));
            addView(itemsRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setOptions(labels, 0);
        }

        /**
         * Rebuilds all options from labels. A null array yields no options. Each option gets an
         * equal share of the width through weight 1.
         */
        void setOptions(String[] labels, int selected) {
            itemsRow.removeAllViews();
            optionViews.clear();
            int safeLength = labels == null ? 0 : labels.length;
            for (int index = 0; index < safeLength; index++) {
                TextView option = new TextView(getContext());
                option.setText(labels[index]);
                // More than four labels switch to smaller text, 2dp side padding and uniform
                // autosizing from 9 to 12sp, so narrow segments shrink their text before
                // ellipsizing.
                option.setTextSize(safeLength > 4 ? 11.5f : 12.5f);
                option.setGravity(Gravity.CENTER);
                option.setMaxLines(1);
                option.setEllipsize(TextUtils.TruncateAt.END);
                option.setIncludeFontPadding(false);
                if (safeLength > 4) {
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                            option, 9, 12, 1, TypedValue.COMPLEX_UNIT_SP);
                }
                int horizontal = TordaViaDesignSystem.dp(getContext(), safeLength > 4 ? 2f : 10f);
                option.setPadding(horizontal, 0, horizontal, 0);
                option.setClickable(true);
                option.setFocusable(true);
                final int optionIndex = index;
                // The tap first updates the selection and animates the thumb, then notifies the
                // listener, so the listener sees the new state already applied.
                option.setOnClickListener(view -> {
                    TordaViaDesignSystem.performTactileTick(view, false);
                    setSelectedIndex(optionIndex, true);
                    if (listener != null) listener.onOptionSelected(optionIndex);
                });
                itemsRow.addView(option, new LinearLayout.LayoutParams(
                        0, TordaViaDesignSystem.dp(getContext(), 36f), 1f));
                optionViews.add(option);
            }
            // Clamps the requested index. With 3 labels, 7 becomes 2 and -1 becomes 0. With no
            // labels the result is 0.
            selectedIndex = Math.max(0, Math.min(Math.max(0, safeLength - 1), selected));
            updateLabels();
            // Posted because the new options have no width until the next layout pass.
            // positionThumb returns early while widths are 0.
            post(() -> positionThumb(false));
        }

        /**
         * A width change moves every option, so the thumb is placed again without animation after
         * layout.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            if (width != oldWidth) post(() -> positionThumb(false));
        }

        /**
         * Out-of-range indexes are ignored. The thumb is not resized for the new text.
         */
        void setOptionLabel(int index, String label) {
            if (index >= 0 && index < optionViews.size()) optionViews.get(index).setText(label);
        }

        void setOnOptionSelectedListener(OnOptionSelectedListener optionSelectedListener) {
            listener = optionSelectedListener;
        }

        /**
         * Out-of-range indexes are ignored, which keeps selectedIndex valid. Before the first
         * layout the animate flag is dropped and a plain placement is posted.
         */
        void setSelectedIndex(int index, boolean animate) {
            if (index < 0 || index >= optionViews.size()) return;
            selectedIndex = index;
            updateLabels();
            if (getWidth() > 0) positionThumb(animate);
            else post(() -> positionThumb(false));
        }

        private void updateLabels() {
            for (int index = 0; index < optionViews.size(); index++) {
                boolean selected = index == selectedIndex;
                TextView label = optionViews.get(index);
                label.setTextColor(selected ? tokens.ink : tokens.muted);
                label.setTypeface(selected ? TordaViaDesignSystem.fontBold() : TordaViaDesignSystem.fontMedium());
            }
        }

        /**
         * Syncs the thumb's size and offset to the selected option. It does nothing while the
         * option has no width yet.
         */
        private void positionThumb(boolean animate) {
            if (optionViews.isEmpty() || selectedIndex >= optionViews.size()) return;
            View selected = optionViews.get(selectedIndex);
            int targetWidth = selected.getWidth();
            // getLeft is relative to itemsRow. Both the row and the thumb start at this frame's
            // padding with START gravity, so this offset can be used directly as the thumb's
            // translation.
            float targetX = selected.getLeft();
            if (targetWidth <= 0) return;
            ViewGroup.LayoutParams thumbParams = slidingThumb.getLayoutParams();
            // The thumb is never shorter than 36dp, and it grows if the option is taller.
            int preferredHeight = Math.max(TordaViaDesignSystem.dp(getContext(), 36f), selected.getHeight());
            // Layout params are reassigned only on a real change, to avoid a relayout on every
            // selection.
            if (thumbParams.width != targetWidth || thumbParams.height != preferredHeight) {
                thumbParams.width = targetWidth;
                thumbParams.height = preferredHeight;
                slidingThumb.setLayoutParams(thumbParams);
            }
            if (animate && TordaViaDesignSystem.animationsEnabled()) {
                slidingThumb.animate().cancel();
                slidingThumb.animate().translationX(targetX).setDuration(220L)
                        .setInterpolator(FLUID_EASE).start();
            } else {
                slidingThumb.setTranslationX(targetX);
            }
        }
    }

    /** Bottom navigation with a sliding indicator pill behind the selected item. */
    static final class AnimatedBottomNavBar extends FrameLayout {
        /**
         * Describes one destination: tabKey identifies it in callbacks, and the two drawable ids
         * are the unselected and selected icons.
         */
        static final class NavItemSpec {
            final String tabKey;
            final String label;
            final int outlineIconRes;
            final int filledIconRes;

            NavItemSpec(String tabKey, String label, int outlineIconRes, int filledIconRes) {
                this.tabKey = tabKey;
                this.label = label;
                this.outlineIconRes = outlineIconRes;
                this.filledIconRes = filledIconRes;
            }
        }

        interface OnDestinationSelectedListener {
            void onDestinationSelected(String tabKey, int index);
        }

        /**
         * A single badgeDot is created and attached only to the item whose tabKey is "files".
         * setPendingBadgeVisible toggles it.
         */
        private final View activeIndicatorPill;
        private final View badgeDot;
        private final LinearLayout itemsRow;
        /**
         * The four lists are filled in the same loop, so one index refers to the same item in each
         * of them.
         */
        private final List<NavItemSpec> specs = new ArrayList<>();
        private final List<LinearLayout> itemContainers = new ArrayList<>();
        private final List<ImageView> itemIcons = new ArrayList<>();
        private final List<TextView> itemLabels = new ArrayList<>();
        private OnDestinationSelectedListener listener;
        private TordaViaDesignSystem.Tokens tokens;
        private int selectedIndex;

        /**
         * specs must contain at least one item, because the constructor ends by selecting
         * specs[0]. Items are placed in array order.
         */
        AnimatedBottomNavBar(Context context, TordaViaDesignSystem.Tokens tokens, NavItemSpec[] specs) {
            super(context);
            this.tokens = tokens;

            View topHairline = new View(context);
            topHairline.setBackgroundColor(tokens.line);
            // The bar's own background is transparent. Only the 1dp hairline along the top edge is
            // drawn.
            setBackgroundColor(Color.TRANSPARENT);
            setClipToPadding(false);
            addView(topHairline, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, TordaViaDesignSystem.dp(context, 1f)),
                    Gravity.TOP));

            activeIndicatorPill = new View(context);
            activeIndicatorPill.setBackground(TordaViaDesignSystem.roundedRect(
                    tokens.brandSoft, TordaViaDesignSystem.dpF(context, 16f),
                    TordaViaDesignSystem.dp(context, 1f), TordaViaDesignSystem.adjustAlpha(tokens.brand, 0.25f)));
            // The pill has a fixed 58×32dp size, 8dp from the top. moveIndicatorPill only changes
            // its horizontal translation.
            LayoutParams pillParams = new LayoutParams(
                    TordaViaDesignSystem.dp(context, 58f), TordaViaDesignSystem.dp(context, 32f), Gravity.TOP | Gravity.START);
            pillParams.topMargin = TordaViaDesignSystem.dp(context, 8f);
            addView(activeIndicatorPill, pillParams);

            itemsRow = new LinearLayout(context);
            itemsRow.setOrientation(LinearLayout.HORIZONTAL);
            itemsRow.setGravity(Gravity.CENTER_VERTICAL);
            itemsRow.setPadding(TordaViaDesignSystem.dp(context, 6f), TordaViaDesignSystem.dp(context, 4f),
                    TordaViaDesignSystem.dp(context, 6f), TordaViaDesignSystem.dp(context, 6f));
            addView(itemsRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            badgeDot = new View(context);
            badgeDot.setBackground(TordaViaDesignSystem.roundedRect(tokens.processing, 999f, 0, 0));
            badgeDot.setVisibility(GONE);

            for (int index = 0; index < specs.length; index++) {
                NavItemSpec spec = specs[index];
                this.specs.add(spec);

                LinearLayout item = new LinearLayout(context);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setGravity(Gravity.CENTER);
                item.setClickable(true);
                item.setFocusable(true);
                item.setContentDescription(spec.label);
                item.setBackground(TordaViaDesignSystem.pressable(
                        TordaViaDesignSystem.roundedRect(Color.TRANSPARENT, TordaViaDesignSystem.dpF(context, 14f), 0, 0),
                        TordaViaDesignSystem.adjustAlpha(tokens.brand, 0.10f)));
                item.setMinimumHeight(TordaViaDesignSystem.dp(context, 56f));
                // Adds a press-scale effect (to 0.96) on top of the pressable background.
                TordaViaDesignSystem.attachSpringTouch(item, 0.96f);

                FrameLayout iconFrame = new FrameLayout(context);
                ImageView icon = new ImageView(context);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int iconSize = TordaViaDesignSystem.dp(context, 21f);
                iconFrame.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
                if ("files".equals(spec.tabKey)) {
                    int badgeSize = TordaViaDesignSystem.dp(context, 7f);
                    iconFrame.addView(badgeDot, new FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.TOP | Gravity.END));
                }
                item.addView(iconFrame, new LinearLayout.LayoutParams(
                        TordaViaDesignSystem.dp(context, 36f), TordaViaDesignSystem.dp(context, 28f)));

                TextView label = new TextView(context);
                label.setText(spec.label);
                label.setTextSize(11.5f);
                label.setIncludeFontPadding(false);
                label.setGravity(Gravity.CENTER);
                label.setPadding(0, TordaViaDesignSystem.dp(context, 4f), 0, 0);
                item.addView(label);

                final int optionIndex = index;
                // The same order as the segmented bar: the visual state changes first, then the
                // listener gets the key and index.
                item.setOnClickListener(view -> {
                    TordaViaDesignSystem.performTactileTick(view, false);
                    setActiveTab(spec.tabKey, true);
                    if (listener != null) listener.onDestinationSelected(spec.tabKey, optionIndex);
                });
                // Weight 1 and width 0 split the row evenly among the items.
                itemsRow.addView(item, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                itemContainers.add(item);
                itemIcons.add(icon);
                itemLabels.add(label);
            }
            setActiveTab(specs[0].tabKey, false);
        }

        void setOnDestinationSelectedListener(OnDestinationSelectedListener destinationListener) {
            listener = destinationListener;
        }

        void setPendingBadgeVisible(boolean visible) {
            badgeDot.setVisibility(visible ? VISIBLE : GONE);
        }

        /**
         * An unknown or absent tabKey falls back to index 0, because next starts at 0 and is only
         * replaced on a match.
         */
        void setActiveTab(String tabKey, boolean animate) {
            int next = 0;
            for (int index = 0; index < specs.size(); index++) {
                if (specs.get(index).tabKey.equals(tabKey)) {
                    next = index;
                    break;
                }
            }
            selectedIndex = next;
            // Dark themes use brandVibrant for the active icon and label, and light themes use
            // brand.
            int activeColor = tokens.isDark ? tokens.brandVibrant : tokens.brand;
            for (int index = 0; index < specs.size(); index++) {
                boolean selected = index == selectedIndex;
                NavItemSpec spec = specs.get(index);
                ImageView icon = itemIcons.get(index);
                // mutate() gives this drawable its own state, so the tint does not change other
                // users of the same resource.
                Drawable iconDrawable = getResources()
                        .getDrawable(selected ? spec.filledIconRes : spec.outlineIconRes)
                        .mutate();
                iconDrawable.setTint(selected ? activeColor : tokens.muted);
                icon.setImageDrawable(iconDrawable);

                TextView label = itemLabels.get(index);
                label.setTextColor(selected ? activeColor : tokens.muted);
                label.setTypeface(selected ? TordaViaDesignSystem.fontBold() : TordaViaDesignSystem.fontMedium());

                // Only the newly selected icon pops, from 0.86 to 1.06 and back to 1. All other
                // icons are reset to scale 1, which also clears an interrupted pop.
                if (selected && animate && TordaViaDesignSystem.animationsEnabled()) {
                    icon.animate().cancel();
                    icon.setScaleX(0.86f);
                    icon.setScaleY(0.86f);
                    icon.animate().scaleX(1.06f).scaleY(1.06f).setDuration(130L)
                            .withEndAction(() -> icon.animate().scaleX(1f).scaleY(1f).setDuration(120L).start())
                            .start();
                } else {
                    icon.setScaleX(1f);
                    icon.setScaleY(1f);
                }
            }
            // Before layout the pill cannot be measured, so a non-animated move is posted for
            // after the next layout pass.
            if (getWidth() > 0) moveIndicatorPill(animate);
            else post(() -> moveIndicatorPill(false));
        }

        /**
         * Centres the pill over the selected item. It returns while that item has no width.
         */
        private void moveIndicatorPill(boolean animate) {
            if (selectedIndex >= itemContainers.size()) return;
            View selected = itemContainers.get(selectedIndex);
            if (selected.getWidth() <= 0) return;
            int pillWidth = activeIndicatorPill.getWidth();
            // For example, row left 0, item left 120, item width 160 and pill width 116 gives 120
            // + 44 × 0.5 = 142.
            float targetX = itemsRow.getLeft() + selected.getLeft()
                    + (selected.getWidth() - pillWidth) * 0.5f;
            if (animate && TordaViaDesignSystem.animationsEnabled()) {
                activeIndicatorPill.animate().cancel();
                activeIndicatorPill.animate().translationX(targetX).setDuration(240L)
                        .setInterpolator(FLUID_EASE).start();
            } else {
                activeIndicatorPill.setTranslationX(targetX);
            }
        }

        /**
         * Any size change moves the items, so the pill is re-centred without animation after
         * layout.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            post(() -> moveIndicatorPill(false));
        }
    }
}
