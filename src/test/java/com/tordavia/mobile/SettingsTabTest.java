/*
 * Robolectric tests of the settings tab. Each test launches MainActivity through AppStart and taps
 * controls by their labels. It then checks what was stored in the "tordavia_prefs" preferences,
 * and how other screens pick those values up: the rebuilt settings page's title colour, the
 * capture activity's intent extra and window flag, and the device name the desktop records after
 * pairing.
 */
package com.tordavia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    @Rule
    public final DesktopRule desktop = new DesktopRule();
    /**
     * The assertions read the preference file named "tordavia_prefs". A key missing there yields
     * the defaults passed below ("" or false), so the checks fail instead of passing silently.
     */
    private final Context context = AppStart.context();
    private final SharedPreferences prefs = context.getSharedPreferences("tordavia_prefs", Context.MODE_PRIVATE);

    @Test
    public void darkIsSavedAndTheRebuiltScreenUsesTheDarkPalette() throws Exception {
        MainActivity main = AppStart.launch();
        AppStart.click(main, "Settings");
        AppStart.click(main, "Dark");

        assertEquals("dark", prefs.getString("theme_mode", ""));
        assertEquals("settings", main.activeTab());
        TextView title = AppStart.first(main.page("settings"), TextView.class);
        assertEquals("Settings", title.getText().toString());
        // The title colour is compared as a full ARGB int, so a change to the dark palette's title
        // colour must be mirrored here.
        assertEquals(0xFFF8FAFC, title.getCurrentTextColor());
        assertTrue(main.page("settings").isShown());
    }

    @Test
    public void keepScreenActiveAndAiModeReachTheCaptureScreen() throws Exception {
        MainActivity main = AppStart.launch();
        AppStart.click(main, "Settings");
        // The first SwitchCompat on the settings page is taken to be the keep-screen-active
        // switch. A switch placed above it would change which one this clicks.
        AppStart.first(main.page("settings"), SwitchCompat.class).performClick();
        AppStart.click(main, "AI claim OCR");
        assertTrue(prefs.getBoolean("keep_screen_active", false));
        assertEquals(FullResolutionCaptureActivity.MODE_AI_OCR, prefs.getString("capture_mode", ""));

        AppStart.click(main, "Home");
        AppStart.Started camera = AppStart.startFor(main, "Capture");
        assertEquals(FullResolutionCaptureActivity.MODE_AI_OCR,
                camera.request.getStringExtra(FullResolutionCaptureActivity.EXTRA_CAPTURE_MODE));
        int flags = camera.activity.getWindow().getAttributes().flags;
        // This is a bit test because the window carries other flags besides FLAG_KEEP_SCREEN_ON.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void theDeviceNameIsSavedAndSentAndABlankOneFallsBackToTheModel() throws Exception {
        MainActivity main = AppStart.launch();
        AppStart.click(main, "Settings");
        EditText name = main.findViewById(R.id.profile_name_input);
        name.setText("Adjuster phone 7");

        DesktopLinkClient client = new DesktopLinkClient(context);
        // The name was typed without any explicit save, so pairing must pick up the field's
        // current text.
        client.pairWithLink(desktop.desktop.pairingQrText());
        assertEquals("Adjuster phone 7", desktop.desktop.deviceName(client.deviceId()));

        name.setText("  ");
        // The command's result is ignored. The call only sends a new header, which carries the
        // now-blank name.
        client.command(TordaViaWire.COMMAND_GET_CAPTURES_SYNC, null);
        // A name of spaces only counts as blank and is replaced by Build.MODEL.
        assertEquals(Build.MODEL, desktop.desktop.deviceName(client.deviceId()));
    }
}
