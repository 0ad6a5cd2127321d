package com.tordavia.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.tordavia.devices.ScannerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DevicesTabTest {
    @Rule
    public final DesktopRule desktop = new DesktopRule();
    private final Context context = AppStart.context();

    @Before
    public void allowTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scanningTheDesktopsQrCodePairsThePhone() throws Exception {
        ScannerStandIn.install(TestPictures.qrCode(desktop.desktop.pairingQrText(), file("pair.png")));
        MainActivity main = AppStart.launch();
        AppStart.click(main, "Devices");

        AppStart.finishInto(main, AppStart.startFor(main, "Pair desktop"));

        AppStart.waitUntil("the pairing", () -> AppStart.texts(main.page("devices")).contains("Paired"));
        assertTrue(desktop.desktop.knows(new DesktopLinkClient(context).deviceId()));
        assertTrue(AppStart.texts(main.page("devices")).toString(),
                AppStart.texts(main.page("devices")).toString().contains("TordaVia Desktop (stand-in) · 127.0.0.1:47841"));
    }

    @Test
    public void theManualCodeRefusesAnythingButSixDigitsThenPairsWithTheDesktopsCode() throws Exception {
        ScannerStandIn.install(TestPictures.saveJpeg(TestPictures.formPage("No code here"), file("blank.jpg")));
        MainActivity main = AppStart.launch();
        AppStart.click(main, "Devices");
        AppStart.Started scanner = AppStart.startFor(main, "Pair desktop");
        AppStart.click(scanner.activity, "Enter 6-digit code instead");
        AppStart.finishInto(main, scanner);

        EditText code = AppStart.first(main.page("devices"), EditText.class);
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
    public void aProvisioningCodeFromTheDesktopJoinsItsWifiAndAReplayIsRefused() throws Exception {
        DesktopLinkClient client = new DesktopLinkClient(context);
        client.pairWithLink(desktop.desktop.pairingQrText());
        String wifiCode = desktop.desktop.wifiProvisioningQrText(client.deviceId(), "ClaimsLab", "s3cret-pass", 300);
        ScannerStandIn.install(TestPictures.qrCode(wifiCode, file("wifi.png")));
        ScanResult inRange = new ScanResult();
        inRange.SSID = "ClaimsLab";
        inRange.level = -60;
        shadowOf(context.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(inRange));
        MainActivity main = AppStart.launch();
        AppStart.click(main, "Devices");

        AppStart.finishInto(main, AppStart.startFor(main, "Scan QR code"));
        AppStart.waitUntil("the network request", () -> !shadowOf(context.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().isEmpty());
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        AppStart.idle(100);
        String shown = AppStart.texts(main.page("devices")).toString();
        assertTrue(shown, shown.contains("Wi-Fi ClaimsLab\nCONNECTING\nBINDING\nCONNECTED"));

        AppStart.finishInto(main, AppStart.startFor(main, "Scan QR code"));
        assertTrue(AppStart.texts(main.page("devices")).contains("QR code was already used"));
    }

    private File file(String name) {
        return new File(context.getCacheDir(), "qr/" + name);
    }
}
