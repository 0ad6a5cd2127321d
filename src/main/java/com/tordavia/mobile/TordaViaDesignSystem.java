/*
 * Holds the app's shared visual rules: it decides light or dark from a saved preference or the
 * system night mode, hands callers an immutable colour palette for that choice, and offers static
 * helpers that turn dp values, fonts, colours and shapes into styled views. The theme choice is
 * stored under PREFS_NAME and pushed into AppCompatDelegate's default night mode, so saving a
 * preference and building a palette both read the same stored value. The helpers keep no state of
 * their own. Each call builds fresh drawables and typefaces, or sets listeners on the view it is
 * given.
 */
package com.tordavia.mobile;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

/**
 * Static-only holder with a private constructor, so it is never instantiated.
 */
final class TordaViaDesignSystem {
    static final String PREFS_NAME = "tordavia_prefs";
    static final String PREF_THEME_MODE = "theme_mode";
    static final String THEME_SYSTEM = "system";
    static final String THEME_LIGHT = "light";
    static final String THEME_DARK = "dark";

    static final int RADIUS_CARD_DP = 16;
    static final int RADIUS_CONTROL_DP = 12;
    static final int RADIUS_WELL_DP = 10;
    static final int RADIUS_PILL_DP = 999;

    private TordaViaDesignSystem() {
    }

    /**
     * Builds a new palette on every call, so a view styled before a theme change keeps its old
     * colours until it asks again.
     */
    static Tokens resolveTokens(Context context) {
        return new Tokens(isDarkThemeActive(context));
    }

    /**
     * An explicit saved light or dark choice always wins over the device setting. The system night
     * flag is consulted only for the "system" mode, and a null context falls back to light.
     */
    static boolean isDarkThemeActive(Context context) {
        if (context == null) {
            return false;
        }
        String mode = getSavedThemeMode(context);
        if (THEME_DARK.equals(mode)) {
            return true;
        }
        if (THEME_LIGHT.equals(mode)) {
            return false;
        }
        // uiMode packs the UI type and the night state into one int, so the night bits must be
        // masked out before comparing with UI_MODE_NIGHT_YES.
        int nightMode = context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Any stored value other than light or dark, including a missing key, reads back as system.
     * Callers therefore only ever see the three known modes.
     */
    static String getSavedThemeMode(Context context) {
        if (context == null) {
            return THEME_SYSTEM;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(PREF_THEME_MODE, THEME_SYSTEM);
        if (THEME_LIGHT.equals(saved) || THEME_DARK.equals(saved)) {
            return saved;
        }
        return THEME_SYSTEM;
    }

    /**
     * Re-applies whatever is stored without writing anything. With a null context this resolves to
     * follow-system.
     */
    static void applySavedThemeMode(Context context) {
        applyNightModeForPreference(getSavedThemeMode(context));
    }

    /**
     * Unknown modes are normalised to system before saving, so the preference never holds an
     * unrecognised value. The write uses apply(), which is asynchronous. The night mode is still
     * applied when the context is null, even though nothing is saved.
     */
    static void saveAndApplyThemeMode(Context context, String mode) {
        String normalized = THEME_LIGHT.equals(mode) || THEME_DARK.equals(mode)
            ? mode
            : THEME_SYSTEM;
        if (context != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_THEME_MODE, normalized)
                .apply();
        }
        applyNightModeForPreference(normalized);
    }

    /**
     * Maps light to MODE_NIGHT_NO, dark to MODE_NIGHT_YES, and everything else, including null, to
     * follow-system.
     */
    private static void applyNightModeForPreference(String mode) {
        int nightMode;
        if (THEME_LIGHT.equals(mode)) {
            nightMode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (THEME_DARK.equals(mode)) {
            nightMode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        // The setter is skipped when the mode is already current, so repeated calls with the same
        // preference do not re-trigger AppCompat's night-mode handling.
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }

    /**
     * Rounds to whole pixels. For example, 3dp at density 2.625 is 7.875, which becomes 8px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Unrounded variant for radii and elevations, where fractional pixels are acceptable.
     */
    static float dpF(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Reports whether animators run system-wide. When the user sets the animator duration scale to
     * zero this is false, and the spring touch effect is skipped.
     */
    static boolean animationsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    static Typeface fontRegular() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    static Typeface fontMedium() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    /**
     * Weight-based Typeface.create exists from API 28. Older devices get the medium family as the
     * closest match to weight 600.
     */
    static Typeface fontSemiBold() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? Typeface.create(Typeface.SANS_SERIF, 600, false)
            : Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    /**
     * Below API 28 the bold style of the plain family stands in for weight 700.
     */
    static Typeface fontBold() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? Typeface.create(Typeface.SANS_SERIF, 700, false)
            : Typeface.create("sans-serif", Typeface.BOLD);
    }

    /**
     * The OpenType "tnum" feature gives all digits the same advance width, so changing counters do
     * not shift the text beside them.
     */
    static void applyTabularNumbers(TextView textView) {
        if (textView != null) {
            textView.setFontFeatureSettings("tnum");
        }
    }

    /**
     * setTextSize without a unit is in sp, so 10.5 scales with the user's font size. Letter
     * spacing is in ems.
     */
    static void styleKicker(TextView textView, int color) {
        if (textView == null) {
            return;
        }
        textView.setTextColor(color);
        textView.setTextSize(10.5f);
        textView.setTypeface(fontBold());
        textView.setAllCaps(true);
        textView.setIncludeFontPadding(false);
        textView.setLetterSpacing(0.09f);
    }

    /**
     * A stroke is added only for a positive width, so passing 0 gives a borderless fill. Each call
     * returns a new drawable, which means callers never share mutable drawable state.
     */
    static GradientDrawable roundedRect(
        int color,
        float radiusPx,
        int strokeWidthPx,
        int strokeColor
    ) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }

    /**
     * ColorStateList.valueOf gives one colour for every state, so the ripple looks the same
     * whatever state the view is in.
     */
    static Drawable pressable(
        Drawable content,
        int rippleColor
    ) {
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, null);
    }

    /**
     * Elevation is given in dp and converted here. Custom shadow colours need API 28, so older
     * devices keep the elevation with default shadow colours. The strong flag picks its own colour
     * pair regardless of dark.
     */
    static void applyCardElevation(
        View view,
        Context context,
        int elevationDp,
        boolean dark,
        boolean strong
    ) {
        if (view == null) {
            return;
        }
        view.setElevation(dpF(context, elevationDp));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int spot = strong
                ? 0x5AD7192D
                : dark
                    ? 0x80000000
                    : 0x220F172A;
            view.setOutlineAmbientShadowColor(strong
                ? 0x44D7192D
                : dark
                    ? 0x66000000
                    : 0x160F172A);
            view.setOutlineSpotShadowColor(spot);
        }
    }

    /**
     * Stacks the inner view above a 3dp accent bar inside a bordered surface card. The inner view
     * is added first so the bar is the last child and sits at the bottom.
     */
    static LinearLayout createAccentBottomCard(
        Context context,
        Tokens tokens,
        int accent,
        View inner
    ) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(roundedRect(
            tokens.surface,
            dpF(context, RADIUS_CARD_DP),
            dp(context, 1),
            tokens.line
        ));
        // Clipping to the rounded background's outline keeps the square-cornered accent bar inside
        // the card's bottom corners.
        card.setClipToOutline(true);
        applyCardElevation(card, context, 3, tokens.isDark, false);
        LinearLayout.LayoutParams innerParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        card.addView(inner, innerParams);
        View accentBar = new View(context);
        accentBar.setBackgroundColor(accent);
        LinearLayout.LayoutParams barParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 3));
        card.addView(accentBar, barParams);
        return card;
    }

    /**
     * The 1dp height is forced to at least one pixel, because on densities below 0.5 it would
     * round to 0 and the divider would vanish.
     */
    static View createHairlineDivider(Context context, int color) {
        View divider = new View(context);
        divider.setBackgroundColor(color);
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 1)));
        divider.setLayoutParams(params);
        return divider;
    }

    /**
     * Scales the colour's existing alpha rather than replacing it, with the factor clamped to
     * 0..1. For example, alpha 255 with factor 0.4 gives 102, and alpha 128 with 0.5 gives 64.
     */
    static int adjustAlpha(int color, float factor) {
        float clamped = Math.max(0f, Math.min(1f, factor));
        return Color.argb(
            Math.round(Color.alpha(color) * clamped),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        );
    }

    /**
     * The CONFIRM constant exists only from API 30. Confirmations on older devices, and all plain
     * ticks, use VIRTUAL_KEY instead.
     */
    static void performTactileTick(View view, boolean confirmation) {
        if (view == null) {
            return;
        }
        try {
            if (confirmation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
            } else {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        } catch (Throwable ignored) {
            // Haptic feedback is best-effort.
        }
    }

    /**
     * Replaces any touch listener already set on the view. The listener always returns false, so
     * the view's own click and press handling still receive every event.
     */
    @SuppressLint("ClickableViewAccessibility")
    static void attachSpringTouch(View view, float pressedScale) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener((target, event) -> {
            // Disabled views, or a system with animators off, get no scaling, so such a view is
            // never left shrunk.
            if (!target.isEnabled() || !animationsEnabled()) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancelling the running animation first stops a quick press and release from
                    // fighting over the scale.
                    target.animate().cancel();
                    target.animate()
                        .scaleX(pressedScale)
                        .scaleY(pressedScale)
                        .setDuration(80L)
                        .setInterpolator(new DecelerateInterpolator(1.6f))
                        .start();
                    break;
                // Cancel restores the scale just like a release, so a gesture taken over by a
                // scrolling parent does not leave the view scaled down.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    target.animate().cancel();
                    target.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(190L)
                        .setInterpolator(new OvershootInterpolator(1.25f))
                        .start();
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    static void styleTordaViaSwitch(
        SwitchCompat switchView,
        Context context,
        Tokens tokens
    ) {
        if (switchView == null) {
            return;
        }
        switchView.setTextColor(tokens.ink);
        switchView.setTextSize(14f);
        switchView.setTypeface(fontMedium());
        // A 44dp minimum height keeps the switch row a comfortable touch target.
        switchView.setMinHeight(dp(context, 44));
        switchView.setSwitchPadding(dp(context, 12));
        switchView.setShowText(false);
        // ColorStateList uses the first state set that matches, so the checked entry must come
        // before the empty catch-all set.
        int[][] states = {
            {android.R.attr.state_checked},
            {}
        };
        ColorStateList thumb = new ColorStateList(states, new int[]{
            0xFFFFFFFF,
            tokens.isDark ? 0xFFE2E8F0 : 0xFFFFFFFF
        });
        ColorStateList track = new ColorStateList(states, new int[]{
            tokens.brand,
            tokens.isDark ? 0xFF364763 : 0xFF94A3B8
        });
        switchView.setThumbTintList(thumb);
        switchView.setTrackTintList(track);
    }

    /**
     * Immutable palette chosen once, in the constructor, from the dark flag. The constructor is
     * private, so instances come only from resolveTokens.
     */
    static final class Tokens {
        final boolean isDark;

        final int canvasTop;
        final int canvasBottom;
        final int surface;
        final int surfaceStrong;
        final int surfaceMuted;
        final int surfaceGlass;
        final int ink;
        final int muted;
        final int line;
        final int lineStrong;

        final int brand;
        final int brandVibrant;
        final int brandPressed;
        final int brandInk;
        final int brandSoft;
        final int brandSoftBorder;

        final int processing;
        final int processingInk;
        final int processingSoft;
        final int attention;
        final int attentionInk;
        final int attentionSoft;

        final int success;
        final int successInk;
        final int successSoft;
        final int statusPillBg;
        final int statusPillText;
        final int signalBlue;
        final int signalBlueInk;
        final int signalBlueSoft;
        final int purple;
        final int purpleSoft;
        final int error;
        final int errorBg;

        /**
         * Both branches assign every field, which Java requires because all of them are final.
         */
        private Tokens(boolean dark) {
            isDark = dark;
            if (dark) {
                canvasTop = 0xFF0F1522;
                canvasBottom = 0xFF0B0F17;
                surface = 0xFF131A27;
                surfaceStrong = 0xFF1B2436;
                surfaceMuted = 0xFF0E141F;
                surfaceGlass = 0xE6151D2C;
                ink = 0xFFF8FAFC;
                muted = 0xFF94A3B8;
                line = 0xFF233044;
                lineStrong = 0xFF364763;

                brand = 0xFFD91E32;
                brandVibrant = 0xFFFB7185;
                brandPressed = 0xFFB91526;
                brandInk = 0xFFFDA4AF;
                brandSoft = 0xFF3B1520;
                brandSoftBorder = 0xFF7F1D3A;

                processing = 0xFFFB923C;
                processingInk = 0xFFFDBA74;
                processingSoft = 0xFF362010;
                attention = 0xFFFBBF24;
                attentionInk = 0xFFFDE68A;
                attentionSoft = 0xFF2F230E;
                success = 0xFF22C55E;
                successInk = 0xFF4ADE80;
                successSoft = 0xFF112F21;
                statusPillBg = 0xFF162B19;
                statusPillText = 0xFFDCFCE7;
                signalBlue = 0xFF3B82F6;
                signalBlueInk = 0xFF93C5FD;
                signalBlueSoft = 0xFF172542;
                purple = 0xFFA855F7;
                purpleSoft = 0xFF2B1845;
                error = 0xFFFDA4AF;
                errorBg = 0xFF3B1520;
            } else {
                canvasTop = 0xFFFAFBFF;
                canvasBottom = 0xFFF6F7FB;
                surface = 0xFFFFFFFF;
                surfaceStrong = 0xFFF1F5F9;
                surfaceMuted = 0xFFF8FAFC;
                surfaceGlass = 0xEEFFFFFF;
                ink = 0xFF0F172A;
                muted = 0xFF64748B;
                line = 0xFFE2E8F0;
                lineStrong = 0xFFCBD5E1;

                brand = 0xFFC81427;
                brandVibrant = 0xFFE11D2E;
                brandPressed = 0xFFA91020;
                brandInk = 0xFF991B1B;
                brandSoft = 0xFFFEE2E2;
                brandSoftBorder = 0xFFFCA5A5;

                processing = 0xFFF05A00;
                processingInk = 0xFFC2410C;
                processingSoft = 0xFFFFEDD5;
                attention = 0xFFD97706;
                attentionInk = 0xFF92400E;
                attentionSoft = 0xFFFEF3C7;
                success = 0xFF16A34A;
                successInk = 0xFF15803D;
                successSoft = 0xFFDCFCE7;
                statusPillBg = 0xFFECF7DF;
                statusPillText = 0xFF1F2937;
                signalBlue = 0xFF2563EB;
                signalBlueInk = 0xFF1D4ED8;
                signalBlueSoft = 0xFFDBEAFE;
                purple = 0xFF9333EA;
                purpleSoft = 0xFFF3E8FF;
                error = 0xFFC81427;
                errorBg = 0xFFFEE2E2;
            }
        }
    }
}
