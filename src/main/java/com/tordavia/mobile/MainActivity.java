/*
 * The app's main screen, opened by SplashActivity. Everything is built in code over a
 * KineticBackdropView: four tab pages (Home, Files, Devices, Settings), each a scrolling column,
 * and MotionPrimitives' bottom navigation bar, which swaps pages with animateTabSwap. Colours come
 * from TordaViaDesignSystem's tokens, resolved after the saved theme mode is applied.
 */
package com.tordavia.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainActivity extends Activity {
    static final String TAB_HOME = "home";
    static final String TAB_FILES = "files";
    static final String TAB_DEVICES = "devices";
    static final String TAB_SETTINGS = "settings";

    private TordaViaDesignSystem.Tokens tokens;
    private KineticBackdropView backdrop;
    private MotionPrimitives.AnimatedBottomNavBar navBar;
    /**
     * Page views by tab key, in nav order; the column inside each page is what tabs fill.
     */
    private final Map<String, View> pages = new LinkedHashMap<>();
    private final Map<String, LinearLayout> columns = new LinkedHashMap<>();
    private String activeTab = TAB_HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in SplashActivity: the saved mode must be in force before the first view reads it.
        TordaViaDesignSystem.applySavedThemeMode(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        buildScreen();
    }

    /**
     * Builds (or rebuilds, after a theme change) the whole view tree from fresh tokens.
     */
    private void buildScreen() {
        tokens = TordaViaDesignSystem.resolveTokens(this);
        getWindow().setStatusBarColor(tokens.canvasTop);
        getWindow().setNavigationBarColor(tokens.surface);
        pages.clear();
        columns.clear();

        FrameLayout root = new FrameLayout(this);
        backdrop = new KineticBackdropView(this, tokens);
        root.addView(backdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        FrameLayout pageHost = new FrameLayout(this);
        frame.addView(pageHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        MotionPrimitives.AnimatedBottomNavBar.NavItemSpec[] specs = {
                new MotionPrimitives.AnimatedBottomNavBar.NavItemSpec(TAB_HOME, "Home", R.drawable.ic_home, R.drawable.ic_home_filled),
                new MotionPrimitives.AnimatedBottomNavBar.NavItemSpec(TAB_FILES, "Files", R.drawable.ic_files, R.drawable.ic_files_filled),
                new MotionPrimitives.AnimatedBottomNavBar.NavItemSpec(TAB_DEVICES, "Devices", R.drawable.ic_devices, R.drawable.ic_devices_filled),
                new MotionPrimitives.AnimatedBottomNavBar.NavItemSpec(TAB_SETTINGS, "Settings", R.drawable.ic_settings, R.drawable.ic_settings_filled),
        };
        for (MotionPrimitives.AnimatedBottomNavBar.NavItemSpec spec : specs) {
            ScrollView page = new ScrollView(this);
            page.setFillViewport(true);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            int edge = TordaViaDesignSystem.dp(this, 20f);
            column.setPadding(edge, edge, edge, edge);
            TextView title = text(spec.label, 26f, tokens.ink);
            title.setTypeface(TordaViaDesignSystem.fontBold());
            column.addView(title);
            page.addView(column);
            page.setVisibility(View.GONE);
            pageHost.addView(page, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages.put(spec.tabKey, page);
            columns.put(spec.tabKey, column);
        }

        navBar = new MotionPrimitives.AnimatedBottomNavBar(this, tokens, specs);
        navBar.setBackgroundColor(tokens.surfaceGlass);
        navBar.setOnDestinationSelectedListener((tabKey, index) -> showTab(tabKey));
        frame.addView(navBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, TordaViaDesignSystem.dp(this, 72f)));
        root.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        navBar.setActiveTab(activeTab, false);
        View first = pages.get(activeTab);
        first.setVisibility(View.VISIBLE);
        backdrop.playEntranceSweep();
    }

    private void showTab(String tabKey) {
        View outgoing = pages.get(activeTab);
        View incoming = pages.get(tabKey);
        if (incoming == null) return;
        // Positive direction slides in from the end side when moving right along the bar.
        int direction = indexOf(tabKey) - indexOf(activeTab);
        activeTab = tabKey;
        MotionPrimitives.animateTabSwap(outgoing, incoming, direction);
    }

    private int indexOf(String tabKey) {
        int index = 0;
        for (String key : pages.keySet()) {
            if (key.equals(tabKey)) return index;
            index++;
        }
        return 0;
    }

    String activeTab() {
        return activeTab;
    }

    View page(String tabKey) {
        return pages.get(tabKey);
    }

    TextView text(String value, float sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(TordaViaDesignSystem.fontRegular());
        view.setPadding(0, TordaViaDesignSystem.dp(this, 4f), 0, TordaViaDesignSystem.dp(this, 4f));
        return view;
    }

    Button button(String label, View.OnClickListener onClick) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(0xFFFFFFFF);
        view.setTypeface(TordaViaDesignSystem.fontBold());
        view.setGravity(Gravity.CENTER);
        view.setBackground(TordaViaDesignSystem.pressable(
                TordaViaDesignSystem.roundedRect(tokens.brand,
                        TordaViaDesignSystem.dpF(this, TordaViaDesignSystem.RADIUS_CONTROL_DP), 0, 0),
                tokens.brandPressed));
        view.setOnClickListener(onClick);
        return view;
    }
}
