/*
 * Drives the Devices tab of MainActivity against the desktop that DesktopRule starts for each
 * test, and checks that taps there change the desktop's real state: its save folder and subfolder,
 * its window and tray state, and whether it still trusts this phone. Before each test a
 * DesktopLinkClient is paired from the desktop's QR text, so the tab opens already paired. Each
 * test enters the tab through devicesTab and then polls the page's texts with AppStart.waitUntil,
 * because the texts change only after the desktop has answered.
 */
package com.tordavia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DesktopControlsTest {
    @Rule
    public final DesktopRule desktop = new DesktopRule();
    private final Context context = AppStart.context();
    private DesktopLinkClient client;

    @Before
    public void pair() throws Exception {
        // The pairing made here is read later by the Devices tab and by the removal test, which
        // checks client.pairing() after the tab removes the device.
        client = new DesktopLinkClient(context);
        client.pairWithLink(desktop.desktop.pairingQrText());
    }

    @Test
    public void aFolderAndASubfolderMadeAndChosenReceiveTheNextCapture() throws Exception {
        MainActivity main = devicesTab();
        // The first EditText on the Devices page is the folder-name field; it is fetched once and
        // reused for both folder names.
        EditText folderName = AppStart.first(main.page("devices"), EditText.class);
        // With the field still empty, Create folder must show a prompt instead of creating
        // anything.
        AppStart.click(main, "Create folder");
        assertTrue(shown(main).contains("Enter a name for the new folder."));

        folderName.setText("Claims");
        AppStart.click(main, "Create folder");
        AppStart.waitUntil("the new folder", () -> shown(main).contains("Created Claims"));
        AppStart.click(main, "Choose Claims");
        File claims = new File(desktop.root, "Claims");
        // Both sides are compared as canonical files, so two spellings of the same temp path still
        // match.
        AppStart.waitUntil("the save folder", () -> shown(main).contains("Saving to " + claims.getPath()));
        assertEquals(claims.getCanonicalFile(), desktop.desktop.saveFolder().getCanonicalFile());

        // Claims is now the chosen folder, so Roofs is created inside it, and the final check
        // expects the capture at Claims/Roofs/roof.jpg.
        folderName.setText("Roofs");
        AppStart.click(main, "Create folder");
        AppStart.waitUntil("the subfolder", () -> shown(main).contains("Created Roofs"));
        AppStart.click(main, "Use Roofs");
        AppStart.waitUntil("the selected subfolder", () -> shown(main).contains("Roofs · selected"));

        File photo = TestPictures.saveJpeg(TestPictures.formPage("Roof"), new File(context.getCacheDir(), "captures/r.jpg"));
        // The check right after this assumes the file is already on the desktop's disk once
        // sendJpeg returns.
        client.sendJpeg(photo, "roof.jpg", 900, 1200);
        assertTrue(new File(claims, "Roofs/roof.jpg").isFile());
    }

    @Test
    public void theWindowAndTrayFollowTheButtonsAndTheSwitch() throws Exception {
        MainActivity main = devicesTab();
        AppStart.click(main, "Tray");
        AppStart.waitUntil("the tray", () -> shown(main).contains("Window: tray"));
        assertEquals("tray", desktop.desktop.windowState());
        AppStart.click(main, "Close");
        AppStart.waitUntil("the closed window", () -> shown(main).contains("Window: closed"));

        // The first SwitchCompat on the page is the stay-in-tray switch; two clicks turn it on and
        // then off, and each change is awaited on the desktop side.
        SwitchCompat stayInTray = AppStart.first(main.page("devices"), SwitchCompat.class);
        stayInTray.performClick();
        AppStart.waitUntil("stay in tray", () -> desktop.desktop.stayInTray());
        stayInTray.performClick();
        AppStart.waitUntil("stay in tray off", () -> !desktop.desktop.stayInTray());
        assertFalse(stayInTray.isChecked());
    }

    @Test
    public void removingTheDeviceUnpairsThePhoneAndTheDesktopRefusesTheOldPairing() throws Exception {
        // The stored pairing is kept before removal so it can be written back later, leaving the
        // phone holding a pairing the desktop has forgotten.
        String oldPairing = context.getSharedPreferences("tordavia_prefs", Context.MODE_PRIVATE)
                .getString(DesktopLinkClient.PREF_PAIRING, "");
        MainActivity main = devicesTab();
        AppStart.click(main, "Remove device");
        AppStart.waitUntil("the removal", () -> shown(main).contains("This phone was removed from the desktop"));
        assertNull(client.pairing());
        assertFalse(desktop.desktop.knows(client.deviceId()));
        assertTrue(shown(main).contains("Pair desktop"));

        // commit writes synchronously, so the restored value is in place before refreshScreen
        // reads it.
        context.getSharedPreferences("tordavia_prefs", Context.MODE_PRIVATE).edit()
                .putString(DesktopLinkClient.PREF_PAIRING, oldPairing).commit();
        // The refresh makes the tab use the restored pairing again; the Tray command it then sends
        // is refused, and the tab shows the plain message for that refusal reason.
        main.runOnUiThread(main::refreshScreen);
        AppStart.click(main, "Tray");
        AppStart.waitUntil("the refusal", () -> shown(main).contains(
                DesktopLinkClient.plainMessage(TordaViaWire.REASON_TRUSTED_DEVICE_REJECTED)));
    }

    /**
     * Launches the app, opens Devices, and waits for the window state a freshly started desktop
     * reports, so callers start with the desktop's settings loaded.
     */
    private MainActivity devicesTab() throws Exception {
        MainActivity main = AppStart.launch();
        AppStart.click(main, "Devices");
        AppStart.waitUntil("the desktop's settings", () -> shown(main).contains("Window: open"));
        return main;
    }

    /**
     * Only the Devices page's texts are searched, so matching text on other tabs does not count.
     */
    private static java.util.List<String> shown(MainActivity main) {
        return AppStart.texts(main.page("devices"));
    }
}
