/*
 * Tests the Home tab and the capture screen. CameraStandIn feeds the camera a rendered claim form,
 * and the capture mode is preset to AI OCR before each test. One test checks that a shutter press
 * sends a file named by the claim number; another that a send to a stopped desktop leaves the
 * capture pending with the Files badge. The others cover the capture screen's controls, which send
 * nothing when closed, and the network lines the Home tab builds from shadowed connectivity and
 * Wi-Fi info. badge is shared with FilesTabTest.
 */
package com.tordavia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.tordavia.devices.CameraStandIn;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    @Rule
    public final DesktopRule desktop = new DesktopRule();
    private final Context context = AppStart.context();

    @Before
    public void pairAndLoadTheCamera() throws Exception {
        // Pairing, the camera image and the capture mode are all set before any MainActivity is
        // launched.
        new DesktopLinkClient(context).pairWithLink(desktop.desktop.pairingQrText());
        File form = TestPictures.saveJpeg(TestPictures.formPage(1200, 1600, TestPictures.CLAIM_FORM),
                new File(context.getCacheDir(), "camera/form.jpg"));
        CameraStandIn.install(context, form);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The mode is written with commit, so it is stored synchronously before the test launches
        // the app.
        context.getSharedPreferences("tordavia_prefs", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.PREF_CAPTURE_MODE, FullResolutionCaptureActivity.MODE_AI_OCR).commit();
    }

    @Test
    public void theShutterInAiModeSendsTheFormNamedByItsClaimNumber() throws Exception {
        MainActivity main = AppStart.launch();
        AppStart.shoot(main, "Capture");

        File saved = new File(desktop.root, TestPictures.CLAIM + ".jpg");
        // With AI OCR mode the shutter's capture arrives on the desktop named after the claim
        // number the form shows.
        AppStart.waitUntil("the file on the desktop", saved::isFile);
        CaptureHistoryStore store = new CaptureHistoryStore(context);
        AppStart.waitUntil("the history record", () -> store.history().length() == 1);
        assertEquals(TestPictures.CLAIM + ".jpg", store.history().optJSONObject(0).optString("displayName"));
        assertEquals(TestPictures.CLAIM, store.history().optJSONObject(0).optString("claimNumber"));
        assertEquals(0, store.pending().length());
        // One capture today gives the counts line Today 1, Yesterday 0, Total 1; the send
        // succeeded, so nothing is pending and the badge stays hidden.
        AppStart.waitUntil("the counts", () -> AppStart.texts(main.page("home")).contains("Today 1 · Yesterday 0 · Total 1"));
        assertFalse(badge(main).isShown());
    }

    @Test
    public void aSendToAStoppedDesktopKeepsTheCapturePendingWithTheBadge() throws Exception {
        // The desktop is stopped before launch, so the send fails.
        desktop.desktop.stop();
        MainActivity main = AppStart.launch();
        AppStart.shoot(main, "Capture");

        CaptureHistoryStore store = new CaptureHistoryStore(context);
        AppStart.waitUntil("the pending capture", () -> store.pending().length() == 1);
        JSONArray pending = store.pending();
        // The pending entry still carries the claim-number name and keeps its local file, so a
        // later resend has both.
        assertEquals(TestPictures.CLAIM + ".jpg", pending.optJSONObject(0).optString("originalName"));
        assertTrue(new File(pending.optJSONObject(0).optString("localPath")).isFile());
        assertEquals(0, store.history().length());
        AppStart.waitUntil("the badge", () -> badge(main).isShown());
        assertTrue(AppStart.texts(main.page("home")).toString().contains("kept as pending"));
    }

    @Test
    public void theCaptureScreensControlsChangeWhatItShowsAndCloseSendsNothing() throws Exception {
        MainActivity main = AppStart.launch();
        AppStart.Started camera = AppStart.startFor(main, "Capture");
        Activity screen = camera.activity;
        View shown = screen.getWindow().getDecorView();
        // Waits until some text on the camera screen contains " x " before touching any control.
        AppStart.waitUntil("the camera", () -> AppStart.texts(shown).toString().contains(" x "));

        AppStart.click(screen, "Change capture quality");
        AppStart.waitUntil("the 4K camera", () -> AppStart.texts(shown).toString().contains(" | 4K | Flash off"));
        AppStart.click(screen, "Flash on while capturing");
        assertTrue(AppStart.texts(shown).toString().contains(" | 4K | Flash on"));
        AppStart.click(screen, "Show grid");
        assertNotNull(AppStart.find(screen, "Hide grid"));
        TextureView preview = AppStart.first(shown, TextureView.class);
        // A down and an up at the same point, 50 ms apart, make a tap on the preview, which should
        // end in Focus locked.
        preview.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 100f, 100f, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, 100f, 100f, 0));
        AppStart.waitUntil("the focus result", () -> AppStart.texts(shown).contains("Focus locked"));

        AppStart.click(screen, "Capture");
        // Capture shows the review; Retry returns to the live controls without sending anything.
        AppStart.waitUntil("the review", () -> AppStart.find(screen, "Retry") != null);
        AppStart.click(screen, "Retry");
        assertNotNull(AppStart.find(screen, "Capture"));
        assertNotNull(AppStart.find(screen, "Change capture quality"));

        AppStart.click(screen, "Close camera");
        AppStart.finishInto(main, camera);
        // Closing the camera cancels the result, and neither store list gains an entry.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        CaptureHistoryStore store = new CaptureHistoryStore(context);
        assertEquals(0, store.pending().length() + store.history().length());
    }

    @Test
    public void homeShowsWifiWithItsSsidAndTheLiveDesktop() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The active network is made a Wi-Fi network whose info reports the SSID ClaimsLab and the
        // address 10.20.30.40.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID("ClaimsLab");
        shadowInfo.setInetAddress(InetAddress.getByAddress(new byte[]{10, 20, 30, 40}));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);

        MainActivity main = AppStart.launch();
        // Wi-Fi Live shows while the desktop answers; once it is stopped the status falls back to
        // Wi-Fi Ready.
        AppStart.waitUntil("the live desktop", () -> AppStart.texts(main.page("home")).contains("Wi-Fi Live"));
        List<String> shown = AppStart.texts(main.page("home"));
        assertTrue(shown.toString(), shown.contains("Connected · ClaimsLab (10.20.30.40)"));
        assertTrue(shown.toString(), shown.contains("Wi-Fi · ClaimsLab"));
        assertTrue(shown.toString(), shown.contains("TordaVia Desktop (stand-in) · Connected"));

        desktop.desktop.stop();
        AppStart.waitUntil("the desktop gone", () -> AppStart.texts(main.page("home")).contains("Wi-Fi Ready"));
    }

    /** The Files item's badge dot: the second child of its icon frame. */
    static View badge(MainActivity main) {
        // The first view whose content description is Files is taken to be the bottom item; get(0)
        // throws if none is found, and the child indexes depend on that item's layout.
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "Files", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ViewGroup files = (ViewGroup) found.get(0);
        return ((ViewGroup) files.getChildAt(0)).getChildAt(1);
    }
}
