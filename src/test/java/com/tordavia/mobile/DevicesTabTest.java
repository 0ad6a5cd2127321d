/*
 * Covers pairing and Wi-Fi provisioning from the Devices tab. ScannerStandIn.install gives the
 * scanner a prepared image to read, AppStart.startFor opens the scanner activity from a button,
 * and finishInto hands its result back to MainActivity. Each test then checks the tab's texts, and
 * where it matters, whether the desktop knows this phone's device id. A new DesktopLinkClient is
 * built for each such check; it reports the same device id that the pairing registered.
 */
package com.tordavia.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.widget.EditText;

import com.tordavia.devices.ScannerStandIn;
import com.tordavia.devices.WifiStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DevicesTabTest {
    @Rule
    public final DesktopRule desktop = new DesktopRule();
    private final Context context = AppStart.context();

    @Before
    public void allowTheCamera() {
        // Every test opens the scanner, so the camera permission is granted before each one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scanningTheDesktopsQrCodePairsThePhoneAndAnotherCodeIsRefusedUnsent() throws Exception {
        // The first image holds an ordinary web link rather than pairing text; the tab must refuse
        // it without pairing.
        ScannerStandIn.install(TestPictures.qrCode("https://claims.example.test/view?claim=77777-88-99999999",
                file("other.png")));
        MainActivity main = AppStart.launch();
        AppStart.click(main, "Devices");
        AppStart.finishInto(main, AppStart.startFor(main, "Pair desktop"));
        AppStart.waitUntil("the refusal", () -> AppStart.texts(main.page("devices")).contains("Not a TordaVia pairing code"));

        // The desktop's own QR text replaces it, and the same button now pairs the phone.
        ScannerStandIn.install(TestPictures.qrCode(desktop.desktop.pairingQrText(), file("pair.png")));
        AppStart.finishInto(main, AppStart.startFor(main, "Pair desktop"));

        AppStart.waitUntil("the pairing", () -> AppStart.texts(main.page("devices")).contains("Paired"));
        assertTrue(desktop.desktop.knows(new DesktopLinkClient(context).deviceId()));
        // The list is passed as the assertion message, so a failure shows what the page held
        // instead of the expected desktop name and address line.
        assertTrue(AppStart.texts(main.page("devices")).toString(),
                AppStart.texts(main.page("devices")).toString().contains("TordaVia Desktop (stand-in) · 127.0.0.1:47841"));
    }

    @Test
    public void theScanScreensTorchTurnsOnAndBackLeavesThePhoneUnpaired() throws Exception {
        MainActivity main = AppStart.launch();
        AppStart.Started scanner = scannerOnAPageWithNoCode(main);

        // The torch button's label flips to Torch on; Back then closes the scanner without any
        // code.
        AppStart.click(scanner.activity, "Torch");
        assertNotNull(AppStart.find(scanner.activity, "Torch on"));
        AppStart.click(scanner.activity, "Back");
        AppStart.finishInto(main, scanner);

        assertTrue(AppStart.texts(main.page("devices")).contains("No desktop paired"));
        assertNull(new DesktopLinkClient(context).pairing());
        // The code field appears only after manual entry is chosen, so its absence shows the
        // scanner ended without switching to it.
        assertNull(AppStart.first(main.page("devices"), EditText.class));
    }

    @Test
    public void theManualCodeRefusesAnythingButSixDigitsThenPairsWithTheDesktopsCode() throws Exception {
        MainActivity main = AppStart.launch();
        AppStart.Started scanner = scannerOnAPageWithNoCode(main);
        // Choosing manual entry closes the scanner and puts the code field on the Devices tab.
        AppStart.click(scanner.activity, "Enter 6-digit code instead");
        AppStart.finishInto(main, scanner);

        EditText code = AppStart.first(main.page("devices"), EditText.class);
        // Six characters including a letter are refused on the phone with a prompt, and the
        // desktop learns no new device.
        code.setText("12a456");
        AppStart.click(main, "Pair with code");
        assertTrue(AppStart.texts(main.page("devices")).contains("Enter the 6 digits the desktop shows."));
        assertFalse(desktop.desktop.knows(new DesktopLinkClient(context).deviceId()));

        code.setText(desktop.desktop.pairingCode());
        AppStart.click(main, "Pair with code");
        AppStart.waitUntil("the pairing", () -> AppStart.texts(main.page("devices")).contains("Paired"));
        assertTrue(desktop.desktop.knows(new DesktopLinkClient(context).deviceId()));
    }

    @Test
    public void aProvisioningCodeJoinsAWifiInRangeOnceAndAWeakOrMissingOneFails() throws Exception {
        DesktopLinkClient client = new DesktopLinkClient(context);
        client.pairWithLink(desktop.desktop.pairingQrText());
        // Two networks are installed, ClaimsLab and FarLab, each with the value given after its
        // name; GoneLab is never installed, so its code fails as unavailable.
        WifiStandIn.install(context, "ClaimsLab:-60", "FarLab:-85");
        MainActivity main = AppStart.launch();
        AppStart.click(main, "Devices");

        assertTrue(scanWifiCode(main, client, "ClaimsLab").contains("Wi-Fi ClaimsLab\nCONNECTING\nBINDING\nCONNECTED"));
        // Scan QR code runs again with the ClaimsLab image still installed; a provisioning code
        // that was used once is refused.
        AppStart.finishInto(main, AppStart.startFor(main, "Scan QR code"));
        assertTrue(AppStart.texts(main.page("devices")).contains("QR code was already used"));

        assertTrue(scanWifiCode(main, client, "FarLab").contains("Wi-Fi FarLab\nCONNECTING\nFAILED_WEAK_SIGNAL"));
        assertTrue(scanWifiCode(main, client, "GoneLab")
                .contains("Wi-Fi GoneLab\nCONNECTING\nFAILED_UNKNOWN: Wi-Fi network unavailable"));
    }

    /** The scanner, opened with "Pair desktop" on the Devices tab, looking at a page with no code. */
    private AppStart.Started scannerOnAPageWithNoCode(MainActivity main) throws Exception {
        ScannerStandIn.install(TestPictures.saveJpeg(TestPictures.formPage("No code here"), file("blank.jpg")));
        AppStart.click(main, "Devices");
        return AppStart.startFor(main, "Pair desktop");
    }

    /** The desktop's provisioning code for ssid, scanned on the Devices tab; what the tab then shows. */
    private String scanWifiCode(MainActivity main, DesktopLinkClient client, String ssid) throws Exception {
        // The code is made by the desktop for this phone's device id and the given SSID, so it is
        // meant for the paired phone.
        String wifiCode = desktop.desktop.wifiProvisioningQrText(client.deviceId(), ssid, "s3cret-pass", 300);
        ScannerStandIn.install(TestPictures.qrCode(wifiCode, file(ssid + ".png")));
        AppStart.finishInto(main, AppStart.startFor(main, "Scan QR code"));
        // The status is a single text whose lines are joined by newlines, found here inside the
        // list's toString.
        return AppStart.texts(main.page("devices")).toString();
    }

    /**
     * Images go under the app's cache qr folder, one file per name.
     */
    private File file(String name) {
        return new File(context.getCacheDir(), "qr/" + name);
    }
}
