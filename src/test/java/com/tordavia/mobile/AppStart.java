/*
 * Test helper: starts the app as Android would. It finds the launcher activity through the
 * package manager (the manifest's MAIN/LAUNCHER filter), runs it until it starts the next
 * activity, and starts that one from the intent it was given.
 */
package com.tordavia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

final class AppStart {
    private AppStart() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Every run talks to this machine only (DESIGN.md, discovery). */
    static void pointDiscoveryAtThisMachine() {
        context().getSharedPreferences("tordavia_prefs", Context.MODE_PRIVATE).edit()
                .putString("discovery_address", "127.0.0.1").commit();
    }

    static MainActivity launch() throws Exception {
        pointDiscoveryAtThisMachine();
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity splash = start(launcher);
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError("the launcher activity started nothing");
        return (MainActivity) start(next);
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the first shown view whose text or content description is label. */
    static void click(Activity activity, String label) {
        View view = find(activity, label);
        if (view == null) throw new AssertionError("nothing shown reads " + label);
        view.performClick();
        idle(300);
    }

    static View find(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            if (view.isShown()) return view;
        }
        return null;
    }

    /** The texts of every shown TextView, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
