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
        // FileProvider keeps the paths it resolved in a static cache, and every test here has a
        // new data folder: on a device the cache folder never moves.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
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
        return controller(intent).get();
    }

    static org.robolectric.android.controller.ActivityController<? extends Activity> controller(Intent intent)
            throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, letting worker threads go on, until the condition holds. */
    static void waitUntil(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(50);
            Thread.sleep(20);
        }
    }

    /** An activity main started for a result, and the intent it was started with. */
    static final class Started {
        final Intent request;
        final org.robolectric.android.controller.ActivityController<? extends Activity> controller;
        final Activity activity;

        Started(Intent request) throws Exception {
            this.request = request;
            this.controller = controller(request);
            this.activity = controller.get();
        }
    }

    /** Clicks a button of main that starts an activity for a result, and starts that activity. */
    static Started startFor(MainActivity main, String button) throws Exception {
        click(main, button);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        return new Started(request);
    }

    /**
     * Waits for the started activity to finish, then does what Android does: takes it down (so its
     * camera closes) and hands its result back to main.
     */
    static void finishInto(MainActivity main, Started started) throws Exception {
        Activity activity = started.activity;
        waitUntil("the result of " + activity.getClass().getSimpleName(), activity::isFinishing);
        started.controller.pause().stop().destroy();
        shadowOf(main).receiveResult(started.request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle(100);
    }

    /** Capture on main, the camera's shutter, and the photo back to main. */
    static void shoot(MainActivity main, String button) throws Exception {
        Started camera = startFor(main, button);
        waitUntil("the camera", () -> texts(camera.activity.getWindow().getDecorView()).toString().contains(" x "));
        click(camera.activity, "Capture");
        finishInto(main, camera);
    }

    /**
     * What a user's tap on a label of main leads to: the tap, and when it opens the camera, its
     * shutter; when it opens the scanner, the scan; either way the result back to main.
     */
    static void press(MainActivity main, String label) throws Exception {
        if (shadowOf(main).peekNextStartedActivityForResult() != null) shadowOf(main).getNextStartedActivityForResult();
        click(main, label);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        if (next == null) return;
        Started started = new Started(next.intent);
        if (started.activity instanceof FullResolutionCaptureActivity) {
            waitUntil("the camera", () -> texts(started.activity.getWindow().getDecorView()).toString().contains(" x "));
            click(started.activity, "Capture");
        }
        finishInto(main, started);
    }

    /** Lets worker threads finish: waits until what view shows has not changed for two seconds. */
    static void settle(View view) throws InterruptedException {
        String last = "";
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 60_000L;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 2000L) {
            idle(100);
            Thread.sleep(50);
            String now = texts(view).toString();
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            }
        }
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
        // findViewsWithText matches parts of words too; only a whole label counts here.
        for (View view : found) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            CharSequence description = view.getContentDescription();
            boolean whole = (text != null && label.contentEquals(text))
                    || (description != null && label.contentEquals(description));
            if (whole && view.isShown()) return view;
        }
        return null;
    }

    /** The first shown view of that type under root, in layout order. */
    static <T extends View> T first(View root, Class<T> type) {
        if (!root.isShown()) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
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
