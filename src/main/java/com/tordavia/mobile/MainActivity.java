/*
 * The app's main screen, opened by SplashActivity. Everything is built in code over a
 * KineticBackdropView: four tab pages (Home, Files, Devices, Settings), each a scrolling column,
 * and MotionPrimitives' bottom navigation bar, which swaps pages with animateTabSwap. Colours come
 * from TordaViaDesignSystem's tokens, resolved after the saved theme mode is applied.
 *
 * Home shows the network and desktop state (NetworkStatusFormatter over the real
 * ConnectivityManager / Wi-Fi readings and the heartbeat's answer) and the capture flow: the
 * camera's photo is named by a claim QR code on it, or by OCR in AI mode, and sent to the paired
 * desktop. Link calls run one at a time on a worker thread; the heartbeat has its own timer while
 * the screen is resumed.
 *
 * Devices pairs the phone: PortraitCaptureActivity scans the desktop's tordavia-link QR code, or
 * its manual-entry button opens a 6-digit code field that pairs through discovery. A scanned Wi-Fi
 * provisioning code is parsed with the pairing key and joined with WifiProvisioningEngine. While
 * paired, it also runs the desktop's commands: its save folder and capture subfolder, its window
 * and stay-in-tray switch, and removing this phone.
 *
 * Files lists the capture history, rebuilt from the desktop's CAPTURES_SYNC with
 * CapturesSyncReconciler, and the pending captures apart; a row can be renamed or deleted on the
 * desktop, and a pending capture reviewed (FullResolutionCaptureActivity, review only) and resent.
 *
 * Settings saves the theme (the screen is rebuilt in the new palette), keep-screen-active and the
 * capture mode that the capture screens read, and the device name the link sends; About shows the
 * version and the OCR engine.
 */
package com.tordavia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * All the screen's views are built in code and rebuilt together by buildScreen. Link, store, prefs
 * and the worker executor live as long as the activity. Besides the main thread, two threads touch
 * this state: the single "tordavia-link" worker, which runs every link call and capture send, and
 * the heartbeat scheduler, which runs beat. The fields they write and the main thread reads
 * (desktopConnected, lastIpv4, desktopSettings, browsedPath) are volatile, and every view change
 * they cause is posted back with runOnUiThread.
 */
public class MainActivity extends Activity {
    /**
     * Tab keys serve as the nav bar's destination keys and as the keys of pages and columns, so
     * the order of the specs array in buildScreen fixes the tab order and the direction of each
     * swap.
     */
    static final String TAB_HOME = "home";
    static final String TAB_FILES = "files";
    static final String TAB_DEVICES = "devices";
    static final String TAB_SETTINGS = "settings";
    /**
     * Keys in the TordaViaDesignSystem.PREFS_NAME store. The code only ever tests capture mode for
     * equality with FullResolutionCaptureActivity.MODE_AI_OCR, so CAPTURE_MODE_STANDARD, an absent
     * key or any other value all read as standard.
     */
    static final String PREF_CAPTURE_MODE = "capture_mode";
    static final String PREF_KEEP_SCREEN_ACTIVE = "keep_screen_active";
    static final String CAPTURE_MODE_STANDARD = "standard";
    /**
     * Request codes that tell onActivityResult which of the three launched screens answered: the
     * camera, the QR scanner, or the review of a pending capture.
     */
    static final int REQUEST_CAPTURE = 1;
    static final int REQUEST_SCAN = 2;
    static final int REQUEST_REVIEW = 3;
    /**
     * Delay between the end of one beat and the start of the next, because the schedule uses a
     * fixed delay. A slow ping therefore stretches the cycle instead of overlapping with the next
     * beat.
     */
    private static final long HEARTBEAT_INTERVAL_SECONDS = 4L;

    private SharedPreferences prefs;
    private DesktopLinkClient link;
    private CaptureHistoryStore store;
    /**
     * Shared by every beat and called only from the heartbeat thread.
     */
    private final ContinuityHeartbeatClient heartbeatClient = new ContinuityHeartbeatClient();
    /** Link calls, one at a time and in order, off the main thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tordavia-link");
        // Daemon threads do not keep the process alive, so a queued or running link call does not
        // hold it open.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Created in each onResume and shut down in each onPause, so no beats are scheduled while the
     * screen is paused. A new executor is needed each time because a shut-down one accepts no
     * further tasks.
     */
    private ScheduledExecutorService heartbeat;
    /**
     * Kept in a field so onDestroy can unregister the same callback object that onCreate
     * registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Written by beat on the heartbeat thread and by the remove-device call on the worker. Read on
     * the main thread by refreshScreen and refreshDevices, and copied into each network State.
     */
    private volatile boolean desktopConnected;
    /** The IPv4 the last heartbeat went out from; a change sends a session restore. */
    private volatile String lastIpv4;

    /**
     * Home views. They stay null until buildHome runs, and refreshScreen checks that through
     * kpiText.
     */
    private TextView greetingText;
    private TextView kpiText;
    private TextView chipText;
    private TextView desktopText;
    private TextView countsText;
    private TextView captureStatusText;
    private MotionPrimitives.LivePulseDotView pulseDot;
    private MotionPrimitives.OrbitalSignalProgressView progressView;

    private LinearLayout pendingList;
    private LinearLayout filesList;
    private LinearLayout renameSection;
    private EditText renameInput;
    private TextView filesMessage;
    /**
     * The capture id that saveRename sends. A row's Rename action sets it, and it is read on the
     * main thread before the worker call is queued.
     */
    private String renamingCaptureId;
    /** The pending capture under review, while FullResolutionCaptureActivity shows it. */
    private JSONObject reviewing;

    private TextView pairedText;
    private Button scanButton;
    private LinearLayout codeSection;
    private EditText codeInput;
    private TextView devicesMessage;
    private TextView wifiText;
    private LinearLayout desktopSection;
    private TextView saveFolderText;
    private TextView browsedText;
    private LinearLayout folderList;
    private EditText folderNameInput;
    private LinearLayout subfolderList;
    private TextView windowText;
    private SwitchCompat traySwitch;
    /** The last DESKTOP_SETTINGS answer, and the desktop folder whose folders are listed. */
    private volatile JSONObject desktopSettings = new JSONObject();
    /**
     * Empty until the first GET_FOLDERS answer arrives. createFolder and desktopCommand read it as
     * the parent folder, on the main thread, before queueing their call.
     */
    private volatile String browsedPath = "";
    /**
     * True only while showDesktopSettings writes into the views. The tray switch's listener uses
     * it to tell a programmatic setChecked from a user toggle, so redrawing the settings does not
     * send a stay-in-tray command back to the desktop.
     */
    private boolean showingSettings;

    /**
     * Replaced on each buildScreen. Views built earlier keep the colours they were given, which is
     * why a theme change rebuilds the whole tree rather than restyling it.
     */
    private TordaViaDesignSystem.Tokens tokens;
    private KineticBackdropView backdrop;
    private MotionPrimitives.AnimatedBottomNavBar navBar;
    /**
     * Page views by tab key, in nav order; the column inside each page is what tabs fill.
     */
    private final Map<String, View> pages = new LinkedHashMap<>();
    private final Map<String, LinearLayout> columns = new LinkedHashMap<>();
    /**
     * Not reset by buildScreen, so a rebuild after a theme change reopens the tab that was
     * showing, which is Settings.
     */
    private String activeTab = TAB_HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in SplashActivity: the saved mode must be in force before the first view reads it.
        TordaViaDesignSystem.applySavedThemeMode(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which buildScreen calls below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The same preferences file holds the theme mode, capture mode, keep-screen-active flag
        // and device name.
        prefs = getSharedPreferences(TordaViaDesignSystem.PREFS_NAME, MODE_PRIVATE);
        link = new DesktopLinkClient(this);
        store = new CaptureHistoryStore(this);
        buildScreen();
        // Any change to the default network re-reads the network state and repaints. These
        // callbacks arrive off the main thread, so each one posts refreshScreen to it.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(MainActivity.this::refreshScreen);
            }

            @Override
            public void onLost(Network network) {
                runOnUiThread(MainActivity.this::refreshScreen);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                runOnUiThread(MainActivity.this::refreshScreen);
            }
        };
        // Only the default network is followed; other networks that come or go do not trigger a
        // repaint.
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints at once with the last known desktopConnected, before the first beat of this
        // resume answers.
        refreshScreen();
        heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tordavia-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        // With an initial delay of zero, the first beat runs right away on the heartbeat thread.
        // Each later beat starts four seconds after the previous one ends.
        heartbeat.scheduleWithFixedDelay(this::beat, 0L, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    protected void onPause() {
        // shutdownNow stops any further beats and interrupts the thread of a beat that is still
        // running.
        heartbeat.shutdownNow();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        // shutdown lets link calls that are already queued run to the end but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Builds (or rebuilds, after a theme change) the whole view tree from fresh tokens.
     */
    private void buildScreen() {
        // Tokens are resolved from the theme mode already in force, which onCreate or
        // saveAndApplyThemeMode sets before this runs.
        tokens = TordaViaDesignSystem.resolveTokens(this);
        getWindow().setStatusBarColor(tokens.canvasTop);
        getWindow().setNavigationBarColor(tokens.surface);
        // Clearing the maps lets a rebuild fill them again in spec order. The old views leave the
        // screen when setContentView replaces the root below.
        pages.clear();
        columns.clear();

        FrameLayout root = new FrameLayout(this);
        backdrop = new KineticBackdropView(this, tokens);
        root.addView(backdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Inside the frame, the page host takes all leftover height (height 0 with weight 1), and
        // the 72 dp nav bar sits below it.
        LinearLayout frame = vertical();
        FrameLayout pageHost = new FrameLayout(this);
        frame.addView(pageHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The order of these specs sets the order of pages and columns, and so the result of
        // indexOf and the direction of each tab swap.
        MotionPrimitives.AnimatedBottomNavBar.NavItemSpec[] specs = {
                new MotionPrimitives.AnimatedBottomNavBar.NavItemSpec(TAB_HOME, "Home", R.drawable.ic_home, R.drawable.ic_home_filled),
                new MotionPrimitives.AnimatedBottomNavBar.NavItemSpec(TAB_FILES, "Files", R.drawable.ic_files, R.drawable.ic_files_filled),
                new MotionPrimitives.AnimatedBottomNavBar.NavItemSpec(TAB_DEVICES, "Devices", R.drawable.ic_devices, R.drawable.ic_devices_filled),
                new MotionPrimitives.AnimatedBottomNavBar.NavItemSpec(TAB_SETTINGS, "Settings", R.drawable.ic_settings, R.drawable.ic_settings_filled),
        };
        // Each tab gets a ScrollView with fillViewport, so a short column still fills the screen,
        // around a padded column whose first child is the tab title. Every page starts GONE, and
        // only activeTab's page is shown after the build.
        for (MotionPrimitives.AnimatedBottomNavBar.NavItemSpec spec : specs) {
            ScrollView page = new ScrollView(this);
            page.setFillViewport(true);
            LinearLayout column = vertical();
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
        // Choosing Files pulls the desktop's capture list. Choosing Devices while paired lists the
        // save folder, because an empty path asks the desktop for its save folder.
        navBar.setOnDestinationSelectedListener((tabKey, index) -> {
            showTab(tabKey);
            if (TAB_FILES.equals(tabKey)) refreshFilesFromDesktop();
            if (TAB_DEVICES.equals(tabKey) && link.pairing() != null) loadDesktopFolders("");
        });
        frame.addView(navBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, TordaViaDesignSystem.dp(this, 72f)));
        root.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The tab contents are built after setContentView and after navBar exists, because the
        // refreshScreen call at the end uses navBar and the views these build methods store in
        // fields.
        buildHome(columns.get(TAB_HOME));
        buildFiles(columns.get(TAB_FILES));
        buildDevices(columns.get(TAB_DEVICES));
        buildSettings(columns.get(TAB_SETTINGS));

        // false means no animation: the matching page is made visible directly on the next line.
        navBar.setActiveTab(activeTab, false);
        View first = pages.get(activeTab);
        first.setVisibility(View.VISIBLE);
        backdrop.playEntranceSweep();
        // Fills the new views at once, so a rebuild does not show empty texts until the next
        // network event or beat.
        refreshScreen();
    }

    // ── Home: network and desktop status, counts, capture ──────────────────

    private void buildHome(LinearLayout column) {
        // The texts added here start empty, and refreshScreen fills them in.
        greetingText = text("", 14f, tokens.muted);
        column.addView(greetingText);

        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        pulseDot = new MotionPrimitives.LivePulseDotView(this);
        int dot = TordaViaDesignSystem.dp(this, 18f);
        statusRow.addView(pulseDot, new LinearLayout.LayoutParams(dot, dot));
        kpiText = text("", 22f, tokens.ink);
        kpiText.setTypeface(TordaViaDesignSystem.fontBold());
        kpiText.setPadding(TordaViaDesignSystem.dp(this, 8f), 0, 0, 0);
        statusRow.addView(kpiText);
        column.addView(statusRow);

        chipText = text("", 12.5f, tokens.statusPillText);
        int chipPad = TordaViaDesignSystem.dp(this, 10f);
        // Vertical padding is a third of the horizontal padding in pixels. At a density of 3, 10
        // dp is 30 px, which gives 10 px above and below.
        chipText.setPadding(chipPad, chipPad / 3, chipPad, chipPad / 3);
        chipText.setBackground(TordaViaDesignSystem.roundedRect(tokens.statusPillBg,
                TordaViaDesignSystem.dpF(this, TordaViaDesignSystem.RADIUS_PILL_DP), 0, 0));
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipParams.topMargin = TordaViaDesignSystem.dp(this, 6f);
        column.addView(chipText, chipParams);

        desktopText = text("", 14f, tokens.ink);
        column.addView(desktopText);
        countsText = text("", 14f, tokens.ink);
        // Tabular figures give every digit the same width, so the counts line keeps its width as
        // the numbers change.
        TordaViaDesignSystem.applyTabularNumbers(countsText);
        column.addView(countsText);

        column.addView(button("Capture", view -> openCamera()), fullWidth(52f));

        // Driven only through showWork, whose progress is given in thousandths.
        progressView = new MotionPrimitives.OrbitalSignalProgressView(this, tokens);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, TordaViaDesignSystem.dp(this, 10f));
        progressParams.topMargin = TordaViaDesignSystem.dp(this, 14f);
        column.addView(progressView, progressParams);
        captureStatusText = text("", 13f, tokens.muted);
        column.addView(captureStatusText);
    }

    /** Shows the network, desktop, counts and captures as they are now; runs on the main thread. */
    void refreshScreen() {
        // Does nothing until buildHome has created the Home views.
        if (kpiText == null) return;
        // The network is read fresh on each call, while the desktop state comes from the last
        // beat's desktopConnected.
        NetworkStatusFormatter.State state = readNetworkState();
        greetingText.setText(NetworkStatusFormatter.formatGreetingSubtitle(state));
        kpiText.setText(NetworkStatusFormatter.formatKpiValue(state));
        chipText.setText(NetworkStatusFormatter.formatNetworkChip(state));
        // The pulse dot takes the success colour and animates only while the last beat reached the
        // desktop; otherwise it is muted and still.
        pulseDot.setState(desktopConnected ? tokens.success : tokens.muted, desktopConnected);
        backdrop.setConnectionAmbientGlow(desktopConnected);
        DesktopLinkClient.Pairing pairing = link.pairing();
        desktopText.setText(pairing == null
                ? "No desktop paired"
                : pairing.desktopName + (desktopConnected ? " · Connected" : " · Not reachable"));
        // optInt gives 0 for any of today, yesterday or total that the store leaves out.
        JSONObject counts = store.counts();
        countsText.setText("Today " + counts.optInt("today") + " · Yesterday " + counts.optInt("yesterday")
                + " · Total " + counts.optInt("total"));
        // The badge shows whenever at least one capture is pending.
        navBar.setPendingBadgeVisible(store.pending().length() > 0);
        // Devices and Files repaint on every refresh too. Because runLink ends in refreshScreen,
        // every finished link call updates all four tabs.
        refreshDevices();
        refreshFiles();
    }

    /** The phone's network as ConnectivityManager and WifiManager report it. */
    NetworkStatusFormatter.State readNetworkState() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        // getActiveNetwork returns null when the phone has no network; the transport then stays
        // OFFLINE and the IPv4 stays empty.
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
        NetworkStatusFormatter.Transport transport = NetworkStatusFormatter.Transport.OFFLINE;
        // Transports are checked in order: Wi-Fi first, then Ethernet, then cellular. A network
        // carrying none of these stays OFFLINE.
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                transport = NetworkStatusFormatter.Transport.WIFI;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                transport = NetworkStatusFormatter.Transport.ETHERNET;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                transport = NetworkStatusFormatter.Transport.MOBILE_DATA;
            }
        }
        String ssid = "";
        String ipv4 = "";
        LinkProperties properties = network == null ? null : connectivity.getLinkProperties(network);
        if (properties != null) {
            // The loop keeps overwriting ipv4, so when the link has several IPv4 addresses the
            // last one listed wins. IPv6 addresses are skipped.
            for (LinkAddress address : properties.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address) ipv4 = address.getAddress().getHostAddress();
            }
        }
        if (transport == NetworkStatusFormatter.Transport.WIFI) {
            WifiInfo wifi = getApplicationContext().getSystemService(WifiManager.class).getConnectionInfo();
            if (wifi != null) {
                // The SSID is passed on exactly as WifiInfo returns it.
                ssid = wifi.getSSID();
                int address = wifi.getIpAddress();
                // WifiInfo keeps the address little-endian: the first octet is the low byte.
                if (ipv4.isEmpty() && address != 0) {
                    ipv4 = (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF)
                            + "." + ((address >> 24) & 0xFF);
                }
            }
        }
        return new NetworkStatusFormatter.State(transport, desktopConnected, ssid, ipv4);
    }

    /** One heartbeat: ping the paired desktop, or restore the session when the phone's IPv4 moved. */
    private void beat() {
        // With no pairing, connected stays false and lastIpv4 is left as it was.
        DesktopLinkClient.Pairing pairing = link.pairing();
        boolean connected = false;
        if (pairing != null) {
            // The address can be empty when the phone is offline. Going from an address to empty,
            // or back, also counts as a move.
            String ipv4 = readNetworkState().ipv4;
            if (lastIpv4 != null && !lastIpv4.equals(ipv4)) {
                connected = heartbeatClient.sendSessionRestore(pairing.host, ContinuityHeartbeatClient.DEFAULT_PORT,
                        pairing.pairingKey, pairing.sessionToken());
            } else {
                // Tells the desktop whether the phone is in Doze idle mode when this ping is sent.
                boolean doze = getSystemService(PowerManager.class).isDeviceIdleMode();
                connected = heartbeatClient.ping(pairing.host, ContinuityHeartbeatClient.DEFAULT_PORT,
                        pairing.pairingKey, pairing.sessionToken(), doze);
            }
            // Updated after every paired beat whatever the result, so one address change leads to
            // one restore attempt and the next beat pings again.
            lastIpv4 = ipv4;
        }
        // Written on every beat, which puts the state back to not connected as soon as the pairing
        // is gone.
        desktopConnected = connected;
        runOnUiThread(this::refreshScreen);
    }

    private void openCamera() {
        Intent intent = new Intent(this, FullResolutionCaptureActivity.class);
        // Only AI mode adds the extra; in standard mode the camera screen gets no capture-mode
        // extra.
        if (FullResolutionCaptureActivity.MODE_AI_OCR.equals(prefs.getString(PREF_CAPTURE_MODE, ""))) {
            intent.putExtra(FullResolutionCaptureActivity.EXTRA_CAPTURE_MODE, FullResolutionCaptureActivity.MODE_AI_OCR);
        }
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished capture returns both the file path and a content URI for the same photo.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null) {
            processCapture(data.getStringExtra(FullResolutionCaptureActivity.EXTRA_IMAGE_PATH),
                    data.getStringExtra(FullResolutionCaptureActivity.EXTRA_IMAGE_URI));
        } else if (requestCode == REQUEST_REVIEW && reviewing != null) {
            JSONObject capture = reviewing;
            reviewing = null;
            if (resultCode == RESULT_OK) {
                worker.execute(() -> send(capture));
            } else if (data != null && data.getBooleanExtra(FullResolutionCaptureActivity.EXTRA_RETRY_CAPTURE, false)) {
                store.removePending(capture.optString("localPath"));
                refreshScreen();
                openCamera();
            }
        } else if (requestCode == REQUEST_SCAN) {
            // Contents are null when the scan was cancelled, and also when the scanner's
            // manual-code button closed it, which sets the extra tested below.
            ScanIntentResult scan = ScanIntentResult.parseActivityResult(resultCode, data);
            if (scan.getContents() != null) {
                handleScannedText(scan.getContents());
            } else if (data != null && data.getBooleanExtra(PortraitCaptureActivity.EXTRA_USE_MANUAL_CODE, false)) {
                codeSection.setVisibility(View.VISIBLE);
                codeInput.requestFocus();
            }
        }
    }

    /**
     * Names the photo off the main thread, then sends it: one claim QR code names it; a conflict
     * keeps the default name; no claim code, in AI mode, lets OCR name it.
     */
    private void processCapture(String path, String uri) {
        // The mode is read when the photo comes back, so a change made in Settings in the meantime
        // applies.
        boolean aiMode = FullResolutionCaptureActivity.MODE_AI_OCR.equals(prefs.getString(PREF_CAPTURE_MODE, ""));
        // 300 thousandths shows the progress bar at 30%.
        showWork(tokens.processing, 300, true, aiMode ? "Reading the claim number…" : "Preparing the photo…");
        worker.execute(() -> {
            // The default name comes from the phone's local clock. A photo taken at 14:05:09 gets
            // a name ending in _140509.jpg.
            String fileName = new SimpleDateFormat("'TORDAVIA_'yyyyMMdd_HHmmss'.jpg'", Locale.US).format(new Date());
            String claimNumber = "";
            // The full-size QR decode runs here on the worker, off the main thread.
            ClaimQrCodeVerifier.Result qr = ClaimQrCodeVerifier.fromReviewQrPayloads(decodeQrCodes(path));
            // A claim read from a QR code wins in either mode, and the file is named after it with
            // .jpg added.
            if (!qr.claimNumber.isEmpty()) {
                claimNumber = qr.claimNumber;
                fileName = claimNumber + ".jpg";
            } else if (!qr.conflictingClaims && aiMode) {
                ClaimNumberImageNamer.Result named = ClaimNumberImageNamer.buildFileName(
                        this, uri == null ? null : Uri.parse(uri), path, fileName);
                fileName = named.fileName;
                claimNumber = named.claimNumber;
            }
            try {
                // send, the pending list and review all read these fields. localPath is also the
                // key removePending uses.
                JSONObject capture = new JSONObject()
                        .put("localPath", path)
                        .put("originalName", fileName)
                        .put("claimNumber", claimNumber)
                        .put("createdAt", System.currentTimeMillis());
                // Called inline on the same worker task, so naming and sending one photo finish
                // before the next queued link call starts.
                send(capture);
            } catch (JSONException e) {
                runOnUiThread(() -> showWork(tokens.error, 1000, false, "Capture failed: " + e.getMessage()));
            }
        });
    }

    /** Worker thread: sends one capture; a failure keeps it pending. */
    private void send(JSONObject capture) {
        String fileName = capture.optString("originalName");
        // 650 thousandths shows the progress bar at 65%.
        runOnUiThread(() -> showWork(tokens.processing, 650, true, "Sending " + fileName + "…"));
        File file = new File(capture.optString("localPath"));
        try {
            // inJustDecodeBounds fills in only the width and height, without allocating the
            // pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            JSONObject ack = link.sendJpeg(file, fileName, bounds.outWidth, bounds.outHeight);
            // displayName falls back to the local name when the acknowledgement has no fileName,
            // and sentAt falls back to the phone's clock when it has no receivedAt.
            store.addAcknowledged(new JSONObject()
                    .put("captureId", ack.optString("captureId"))
                    .put("originalName", fileName)
                    .put("localPath", file.getAbsolutePath())
                    .put("claimNumber", capture.optString("claimNumber"))
                    .put("displayName", ack.optString("fileName", fileName))
                    .put("dataLength", file.length())
                    .put("sentAt", ack.optLong("receivedAt", System.currentTimeMillis())));
            String saved = ack.optString("fileName", fileName);
            runOnUiThread(() -> showWork(tokens.success, 1000, false, "Sent as " + saved));
            // Runs on this same worker thread right after the send. If the sync fails, its message
            // replaces "Sent as …" in the status line.
            syncCaptures();
        } catch (IOException | JSONException e) {
            // Any I/O or JSON failure, including a refusal from the desktop, keeps the capture as
            // pending so it can be reviewed and sent again.
            store.addPending(capture);
            // A refusal shows the desktop's own message; every other failure shows the generic
            // unreachable message.
            String message = e instanceof DesktopLinkClient.Refusal
                    ? e.getMessage()
                    : "Desktop not reachable: " + fileName + " is kept as pending.";
            runOnUiThread(() -> showWork(tokens.error, 1000, false, message));
        }
        // Repaints whether or not the send succeeded, which updates the counts, the pending list
        // and the badge.
        runOnUiThread(this::refreshScreen);
    }

    /** Worker thread: asks the desktop for its capture list and rebuilds the history from it. */
    private void syncCaptures() {
        try {
            // The desktop's capture list, fetched with no fields, is handed to the store to
            // rebuild the history.
            store.reconcile(link.command(TordaViaWire.COMMAND_GET_CAPTURES_SYNC, null));
        } catch (IOException | JSONException e) {
            String message = e.getMessage();
            // Only the status line reports the failure; the record that was already acknowledged
            // stays in the history.
            runOnUiThread(() -> captureStatusText.setText("Sync failed: " + message));
        }
    }

    // ── Settings ────────────────────────────────────────────────────────────

    private void buildSettings(LinearLayout column) {
        column.addView(sectionTitle("Theme"));
        // The themes array follows the same order as the labels, so a segment's index maps
        // straight to the mode it saves.
        String[] themes = {TordaViaDesignSystem.THEME_SYSTEM, TordaViaDesignSystem.THEME_LIGHT, TordaViaDesignSystem.THEME_DARK};
        MotionPrimitives.AnimatedSegmentedBar themeBar = new MotionPrimitives.AnimatedSegmentedBar(
                this, tokens, new String[]{"System", "Light", "Dark"});
        themeBar.setSelectedIndex(Arrays.asList(themes).indexOf(TordaViaDesignSystem.getSavedThemeMode(this)), false);
        themeBar.setOnOptionSelectedListener(index -> {
            // Once the mode is saved, buildScreen replaces the whole tree, this bar included;
            // activeTab keeps Settings open.
            TordaViaDesignSystem.saveAndApplyThemeMode(this, themes[index]);
            // A plain Activity is not recreated by AppCompat, so the screen is rebuilt in the new palette.
            buildScreen();
        });
        column.addView(themeBar);

        SwitchCompat keepScreen = new SwitchCompat(this);
        keepScreen.setText("Keep screen active while capturing");
        TordaViaDesignSystem.styleTordaViaSwitch(keepScreen, this, tokens);
        keepScreen.setChecked(prefs.getBoolean(PREF_KEEP_SCREEN_ACTIVE, false));
        // Saved as soon as it is toggled. The capture screens read this key themselves.
        keepScreen.setOnCheckedChangeListener((view, on) -> prefs.edit().putBoolean(PREF_KEEP_SCREEN_ACTIVE, on).apply());
        column.addView(keepScreen);

        column.addView(sectionTitle("Capture mode"));
        MotionPrimitives.AnimatedSegmentedBar modeBar = new MotionPrimitives.AnimatedSegmentedBar(
                this, tokens, new String[]{"Standard", "AI claim OCR"});
        // Segment 1 is shown only when the saved mode is MODE_AI_OCR; anything else selects
        // Standard.
        modeBar.setSelectedIndex(FullResolutionCaptureActivity.MODE_AI_OCR.equals(prefs.getString(PREF_CAPTURE_MODE, "")) ? 1 : 0, false);
        modeBar.setOnOptionSelectedListener(index -> prefs.edit().putString(PREF_CAPTURE_MODE,
                index == 1 ? FullResolutionCaptureActivity.MODE_AI_OCR : CAPTURE_MODE_STANDARD).apply());
        column.addView(modeBar);

        column.addView(sectionTitle("Device name"));
        // The phone's model name appears only as a hint; the field starts with the saved name, or
        // empty when none is saved.
        EditText nameInput = input(android.os.Build.MODEL);
        nameInput.setId(R.id.profile_name_input);
        nameInput.setText(prefs.getString(DesktopLinkClient.PREF_DEVICE_NAME, ""));
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Saved after every edit, with surrounding spaces trimmed. Clearing the field
                // stores an empty name.
                prefs.edit().putString(DesktopLinkClient.PREF_DEVICE_NAME, text.toString().trim()).apply();
            }
        });
        column.addView(nameInput);

        column.addView(sectionTitle("About"));
        column.addView(text(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME, 14f, tokens.ink));
        // The About texts are read once, when the screen is built.
        column.addView(text(LiteRtRuntime.description(), 13f, tokens.muted));
        column.addView(text(ClaimNumberCandidateScorer.modelDescription(this), 13f, tokens.muted));
        column.addView(text(getString(R.string.app_company) + " · " + getString(R.string.app_website), 13f, tokens.muted));
    }

    // ── Files: history, rename, delete, review and resend ──────────────────

    private void buildFiles(LinearLayout column) {
        // Refresh fetches the desktop's list again, not only the local store.
        column.addView(button("Refresh", view -> refreshFilesFromDesktop()), fullWidth(44f));
        filesMessage = text("", 14f, tokens.muted);
        column.addView(filesMessage);

        // Hidden until a row's Rename action opens it. A successful runLink call hides it again.
        renameSection = vertical();
        renameSection.setVisibility(View.GONE);
        renameInput = input("");
        renameSection.addView(renameInput);
        renameSection.addView(button("Save name", view -> saveRename()), fullWidth(44f));
        column.addView(renameSection);

        column.addView(sectionTitle("Pending"));
        pendingList = vertical();
        column.addView(pendingList);
        column.addView(sectionTitle("Sent to the desktop"));
        filesList = vertical();
        column.addView(filesList);
    }

    private void refreshFiles() {
        // Does nothing until buildFiles has created the lists.
        if (filesList == null) return;
        // Both lists are rebuilt from the store on each refresh.
        pendingList.removeAllViews();
        JSONArray pending = store.pending();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject capture = pending.optJSONObject(i);
            String name = capture.optString("originalName");
            LinearLayout row = fileRow(name, capture.optString("claimNumber"),
                    new File(capture.optString("localPath")).length(), capture.optLong("createdAt"));
            row.addView(rowAction("Review", name, view -> openReview(capture)));
            pendingList.addView(row);
        }
        if (pending.length() == 0) pendingList.addView(text("Nothing pending", 13f, tokens.muted));

        filesList.removeAllViews();
        JSONArray history = store.history();
        for (int i = 0; i < history.length(); i++) {
            JSONObject record = history.optJSONObject(i);
            // displayName is shown when present, otherwise the name the phone gave the photo.
            String name = record.optString("displayName", record.optString("originalName"));
            String captureId = record.optString("captureId");
            LinearLayout row = fileRow(name, record.optString("claimNumber"), record.optLong("dataLength"),
                    record.optLong("sentAt"));
            LinearLayout actions = new LinearLayout(this);
            // Fills the rename field with the current name and remembers the capture id that
            // saveRename will send.
            actions.addView(rowAction("Rename", name, view -> {
                renamingCaptureId = captureId;
                renameInput.setText(name);
                renameSection.setVisibility(View.VISIBLE);
            }));
            // The delete command answers with the desktop's capture list. The capture is marked
            // deleted locally first, and then the history is rebuilt from that answer.
            actions.addView(rowAction("Delete", name, view -> runLink(() -> {
                JSONObject sync = link.command(TordaViaWire.COMMAND_DELETE_CAPTURE,
                        new JSONObject().put("captureId", captureId));
                store.markDeleted(captureId);
                store.reconcile(sync);
            }, "Deleted " + name, filesMessage)));
            row.addView(actions);
            filesList.addView(row);
        }
        if (history.length() == 0) filesList.addView(text("No captures yet", 13f, tokens.muted));
    }

    private LinearLayout fileRow(String name, String claimNumber, long bytes, long time) {
        LinearLayout row = vertical();
        int pad = TordaViaDesignSystem.dp(this, 12f);
        // Vertical padding is half the horizontal padding.
        row.setPadding(pad, pad / 2, pad, pad / 2);
        row.setBackground(TordaViaDesignSystem.roundedRect(tokens.surface,
                TordaViaDesignSystem.dpF(this, TordaViaDesignSystem.RADIUS_CARD_DP), TordaViaDesignSystem.dp(this, 1f), tokens.line));
        TextView title = text(name, 15f, tokens.ink);
        title.setTypeface(TordaViaDesignSystem.fontSemiBold());
        row.addView(title);
        // A time of zero or less leaves the date out of the line, along with its separator.
        String when = time > 0 ? new SimpleDateFormat("d MMM yyyy HH:mm", Locale.US).format(new Date(time)) : "";
        // Sizes are shown in KB to one decimal place: 2560 bytes shows as "2.5 KB". The claim part
        // appears only when a claim number is known.
        row.addView(text((claimNumber.isEmpty() ? "" : "Claim " + claimNumber + " · ")
                + String.format(Locale.US, "%.1f KB", bytes / 1024f) + (when.isEmpty() ? "" : " · " + when),
                12.5f, tokens.muted));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = TordaViaDesignSystem.dp(this, 8f);
        row.setLayoutParams(params);
        return row;
    }

    /** A small text action; its description names the capture, so each row's action is its own. */
    private TextView rowAction(String label, String name, View.OnClickListener onClick) {
        // The dark theme uses the more vibrant brand colour for these text actions.
        TextView action = text(label, 14f, tokens.isDark ? tokens.brandVibrant : tokens.brand);
        action.setTypeface(TordaViaDesignSystem.fontBold());
        action.setPadding(0, TordaViaDesignSystem.dp(this, 6f), TordaViaDesignSystem.dp(this, 18f), 0);
        action.setContentDescription(label + " " + name);
        action.setOnClickListener(onClick);
        return action;
    }

    private TextView sectionTitle(String title) {
        TextView view = text(title, 12f, tokens.muted);
        TordaViaDesignSystem.styleKicker(view, tokens.muted);
        view.setPadding(0, TordaViaDesignSystem.dp(this, 18f), 0, 0);
        return view;
    }

    private void refreshFilesFromDesktop() {
        // Without a pairing no call is queued; the message explains why instead.
        if (link.pairing() == null) {
            filesMessage.setText("Pair a desktop to see its captures.");
            return;
        }
        filesMessage.setText("Refreshing…");
        // Success shows "Up to date", and runLink repaints the lists from the rebuilt store.
        runLink(() -> store.reconcile(link.command(TordaViaWire.COMMAND_GET_CAPTURES_SYNC, null)),
                "Up to date", filesMessage);
    }

    private void saveRename() {
        String name = renameInput.getText().toString().trim();
        if (name.isEmpty()) {
            filesMessage.setText("Enter a name for the capture.");
            return;
        }
        // A name with no dot gets ".jpg" added, so "claim 7" becomes "claim 7.jpg". A name that
        // already contains any dot is sent unchanged.
        String fileName = name.contains(".") ? name : name + ".jpg";
        // Copied on the main thread, so a later tap on another row's Rename does not change the id
        // this call sends.
        String captureId = renamingCaptureId;
        runLink(() -> {
            JSONObject sync = link.command(TordaViaWire.COMMAND_RENAME_CAPTURE,
                    new JSONObject().put("captureId", captureId).put("fileName", fileName));
            // The desktop may save it under another name when that one is taken.
            JSONArray captures = sync.optJSONArray("captures");
            String saved = fileName;
            // Looks for this capture in the answer. If it is not there, saved keeps the requested
            // name.
            for (int i = 0; captures != null && i < captures.length(); i++) {
                JSONObject item = captures.optJSONObject(i);
                if (item != null && captureId.equals(item.optString("captureId"))) saved = item.optString("fileName");
            }
            // The confirmed name is stored before the history is rebuilt from the same answer.
            store.confirmRename(captureId, saved);
            store.reconcile(sync);
        }, "Renamed to " + fileName, filesMessage);
    }

    /** Shows a pending capture in FullResolutionCaptureActivity's review; its OK resends it. */
    private void openReview(JSONObject capture) {
        File file = new File(capture.optString("localPath"));
        // Set before the review opens; onActivityResult reads it and clears it.
        reviewing = capture;
        startActivityForResult(new Intent(this, FullResolutionCaptureActivity.class)
                .putExtra(FullResolutionCaptureActivity.EXTRA_REVIEW_ONLY, true)
                .putExtra(FullResolutionCaptureActivity.EXTRA_IMAGE_PATH, file.getAbsolutePath())
                .putExtra(FullResolutionCaptureActivity.EXTRA_IMAGE_URI,
                        androidx.core.content.FileProvider.getUriForFile(this, "com.tordavia.mobile.fileprovider", file).toString()),
                REQUEST_REVIEW);
    }

    // ── Devices: pairing and Wi-Fi provisioning ─────────────────────────────

    private void buildDevices(LinearLayout column) {
        pairedText = text("", 15f, tokens.ink);
        column.addView(pairedText);
        // refreshDevices relabels this button "Scan QR code" once a desktop is paired; the same
        // scanner also reads Wi-Fi codes.
        scanButton = button("Pair desktop", view -> openScanner());
        column.addView(scanButton, fullWidth(52f));

        // Shown only when the scanner returns with its manual-code flag, and hidden again after a
        // successful link call.
        codeSection = vertical();
        codeSection.setVisibility(View.GONE);
        codeSection.addView(text("Enter the 6-digit code the desktop shows", 14f, tokens.muted));
        codeInput = input("000000");
        // The keyboard offers digits only; pairWithCode still checks for exactly six.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeSection.addView(codeInput);
        codeSection.addView(button("Pair with code", view -> pairWithCode(codeInput.getText().toString().trim())),
                fullWidth(48f));
        column.addView(codeSection);

        devicesMessage = text("", 14f, tokens.error);
        column.addView(devicesMessage);
        wifiText = text("", 14f, tokens.ink);
        column.addView(wifiText);

        // refreshDevices shows this section only while a desktop is paired.
        desktopSection = vertical();
        desktopSection.addView(sectionTitle("Save folder"));
        saveFolderText = text("", 14f, tokens.ink);
        desktopSection.addView(saveFolderText);
        browsedText = text("", 13f, tokens.muted);
        desktopSection.addView(browsedText);
        folderList = vertical();
        desktopSection.addView(folderList);
        folderNameInput = input("New folder name");
        desktopSection.addView(folderNameInput);
        desktopSection.addView(button("Create folder", view -> createFolder()), fullWidth(44f));

        desktopSection.addView(sectionTitle("Capture subfolder"));
        subfolderList = vertical();
        desktopSection.addView(subfolderList);

        desktopSection.addView(sectionTitle("Desktop window"));
        windowText = text("", 14f, tokens.ink);
        desktopSection.addView(windowText);
        LinearLayout windowButtons = new LinearLayout(this);
        // Each pair gives a button label and the command it sends with empty fields. The desktop's
        // answer then redraws this section.
        String[][] windowCommands = {
                {"Open", TordaViaWire.COMMAND_DESKTOP_WINDOW_OPEN},
                {"Close", TordaViaWire.COMMAND_DESKTOP_WINDOW_CLOSE},
                {"Tray", TordaViaWire.COMMAND_DESKTOP_WINDOW_TRAY}};
        for (String[] windowCommand : windowCommands) {
            // Weight 1 with width 0 makes the three buttons share the row equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, TordaViaDesignSystem.dp(this, 44f), 1f);
            params.rightMargin = TordaViaDesignSystem.dp(this, 6f);
            windowButtons.addView(button(windowCommand[0], view -> desktopCommand(windowCommand[1], new JSONObject())), params);
        }
        desktopSection.addView(windowButtons);
        traySwitch = new SwitchCompat(this);
        traySwitch.setText("Stay in tray");
        TordaViaDesignSystem.styleTordaViaSwitch(traySwitch, this, tokens);
        traySwitch.setOnCheckedChangeListener((CompoundButton view, boolean on) -> {
            // Ignored while showDesktopSettings is setting the switch, so only a user toggle sends
            // a command.
            if (!showingSettings) {
                desktopCommand(on ? TordaViaWire.COMMAND_STAY_IN_TRAY_ON : TordaViaWire.COMMAND_STAY_IN_TRAY_OFF, new JSONObject());
            }
        });
        desktopSection.addView(traySwitch);

        // The local pairing is forgotten only after the remove command returns, because an
        // exception from the command skips the remaining lines. Setting desktopConnected to false
        // clears the connected state before the next beat.
        desktopSection.addView(button("Remove device", view -> runLink(() -> {
            link.command(TordaViaWire.COMMAND_REMOVE_DEVICE, null);
            link.forgetPairing();
            desktopConnected = false;
        }, "This phone was removed from the desktop", devicesMessage)), fullWidth(48f));
        column.addView(desktopSection);
    }

    /** Shows the last DESKTOP_SETTINGS answer: folders, subfolders, window and tray state. */
    private void showDesktopSettings() {
        // Raised while the views are set from desktopSettings, and lowered at the end; see
        // traySwitch's listener.
        showingSettings = true;
        // Shows "…" until an answer with a folderPath has arrived.
        saveFolderText.setText("Saving to " + desktopSettings.optString("folderPath", "…"));
        browsedText.setText(browsedPath.isEmpty() ? "" : "Folders in " + browsedPath);
        folderList.removeAllViews();
        JSONArray folders = desktopSettings.optJSONArray("folders");
        for (int i = 0; folders != null && i < folders.length(); i++) {
            // Each folder entry is a full path; the row shows only its last part.
            String path = folders.optString(i);
            String name = new File(path).getName();
            LinearLayout row = new LinearLayout(this);
            row.addView(text(name, 14f, tokens.ink), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Open lists that folder's own folders; Choose makes it the desktop's save folder.
            row.addView(rowAction("Open", name, view -> loadDesktopFolders(path)));
            row.addView(rowAction("Choose", name, view -> desktopCommand(TordaViaWire.COMMAND_SELECT_FOLDER,
                    jsonOf("folderPath", path))));
            folderList.addView(row);
        }
        subfolderList.removeAllViews();
        JSONArray subfolders = desktopSettings.optJSONArray("subfolders");
        // The subfolder whose name matches selectedSubfolder is marked as selected.
        String selected = desktopSettings.optString("selectedSubfolder", "");
        for (int i = 0; subfolders != null && i < subfolders.length(); i++) {
            String name = subfolders.optString(i);
            LinearLayout row = new LinearLayout(this);
            row.addView(text(name + (name.equals(selected) ? " · selected" : ""), 14f, tokens.ink),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(rowAction("Use", name, view -> desktopCommand(TordaViaWire.COMMAND_SELECT_CAPTURE_SUBFOLDER,
                    jsonOf("folderName", name))));
            subfolderList.addView(row);
        }
        String window = desktopSettings.optString("windowState", "");
        windowText.setText(window.isEmpty() ? "" : "Window: " + window);
        // This setChecked would trigger the listener, but showingSettings stops it from sending a
        // command.
        traySwitch.setChecked(desktopSettings.optBoolean("stayInTray", false));
        showingSettings = false;
    }

    /** Lists the folders of a desktop folder (blank: the save folder) and the capture subfolders. */
    private void loadDesktopFolders(String folderPath) {
        // The done text is empty, so a success clears any earlier message in devicesMessage.
        runLink(() -> fetchDesktopSettings(folderPath), "", devicesMessage);
    }

    /** Worker thread: GET_FOLDERS for folderPath, then GET_CAPTURE_SUBFOLDERS. */
    private void fetchDesktopSettings(String folderPath) throws IOException, JSONException {
        // Two calls in order. The subfolder answer becomes the settings object, and the folder
        // list from the first call is added to it.
        JSONObject listed = link.command(TordaViaWire.COMMAND_GET_FOLDERS, jsonOf("folderPath", folderPath));
        JSONObject settings = link.command(TordaViaWire.COMMAND_GET_CAPTURE_SUBFOLDERS, null);
        settings.put("folders", listed.optJSONArray("folders"));
        // For an empty request, the browsed folder is the one the desktop reports, which is its
        // save folder.
        browsedPath = folderPath.isEmpty() ? listed.optString("folderPath") : folderPath;
        // Assigned last, so the main thread sees either the old object or the finished new one,
        // never one half built.
        desktopSettings = settings;
    }

    private void createFolder() {
        String name = folderNameInput.getText().toString().trim();
        if (name.isEmpty()) {
            devicesMessage.setText("Enter a name for the new folder.");
            return;
        }
        // Read on the main thread before the call is queued.
        String parent = browsedPath;
        runLink(() -> {
            JSONObject listed = link.command(TordaViaWire.COMMAND_CREATE_FOLDER,
                    jsonOf("folderPath", parent).put("folderName", name));
            // The desktop's answer replaces desktopSettings entirely.
            desktopSettings = listed;
        }, "Created " + name, devicesMessage);
        // Cleared as soon as the call is queued, before it succeeds or fails.
        folderNameInput.setText("");
    }

    /** Sends a desktop command whose answer is DESKTOP_SETTINGS and shows that answer. */
    private void desktopCommand(String command, JSONObject fields) {
        // The browsed folder is captured before the call, on the main thread.
        String parent = browsedPath;
        runLink(() -> {
            desktopSettings = link.command(command, fields);
            // After SELECT_FOLDER, browsing follows the new save folder. After any other command,
            // the folder being browsed is listed again, so the list shown stays that folder's.
            if (TordaViaWire.COMMAND_SELECT_FOLDER.equals(command)) {
                browsedPath = desktopSettings.optString("folderPath");
            } else if (!parent.isEmpty()) {
                desktopSettings.put("folders", link.command(TordaViaWire.COMMAND_GET_FOLDERS,
                        jsonOf("folderPath", parent)).optJSONArray("folders"));
            }
        }, "", devicesMessage);
    }

    /**
     * Wraps the checked JSONException, so lambdas and argument lists can build one-field objects
     * without a try block.
     */
    private static JSONObject jsonOf(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void refreshDevices() {
        // Does nothing until buildDevices has created its views.
        if (pairedText == null) return;
        DesktopLinkClient.Pairing pairing = link.pairing();
        pairedText.setText(pairing == null
                ? "No desktop paired"
                : pairing.desktopName + " · " + pairing.host + ":" + pairing.port
                        + (desktopConnected ? " · Connected" : " · Not reachable"));
        scanButton.setText(pairing == null ? "Pair desktop" : "Scan QR code");
        desktopSection.setVisibility(pairing == null ? View.GONE : View.VISIBLE);
        // Each refresh redraws the desktop section from the last stored answer, without calling
        // the desktop.
        if (pairing != null) showDesktopSettings();
    }

    /** zxing-android-embedded's scanner, in PortraitCaptureActivity, reading QR codes only. */
    private void openScanner() {
        // Portrait only, QR codes only, with no beep and an empty prompt.
        ScanOptions options = new ScanOptions()
                .setCaptureActivity(PortraitCaptureActivity.class)
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setOrientationLocked(true)
                .setBeepEnabled(false)
                .setPrompt("");
        startActivityForResult(options.createScanIntent(this), REQUEST_SCAN);
    }

    /** A Wi-Fi provisioning code joins that network; anything else is taken as a pairing code. */
    private void handleScannedText(String text) {
        // The provisioning check comes first; any other text goes to pairWithLink, which may
        // refuse it as not a pairing code.
        if (QrProvisioningPayloadParser.looksLikeProvisioningPayload(text)) {
            provisionWifi(text);
            return;
        }
        devicesMessage.setText("Pairing…");
        runLink(() -> {
            // Pairing and the first settings load run in one call, so "Paired" appears only when
            // both succeed.
            link.pairWithLink(text);
            fetchDesktopSettings("");
        }, "Paired", devicesMessage);
    }

    private void pairWithCode(String code) {
        // Exactly six digits and nothing else: "123456" passes, while "12345" and "12 345" are
        // rejected before any call.
        if (!code.matches("\\d{6}")) {
            devicesMessage.setText("Enter the 6 digits the desktop shows.");
            return;
        }
        devicesMessage.setText("Looking for the desktop…");
        runLink(() -> {
            JSONObject desktop = link.discover();
            // Uses the host and port that discovery found, falling back to LINK_PORT when the
            // answer has no port.
            link.pairWithCode(desktop.optString("host"), desktop.optInt("port", DesktopLinkClient.LINK_PORT), code);
            fetchDesktopSettings("");
        }, "Paired", devicesMessage);
    }

    /**
     * Lets link-call lambdas throw the checked exceptions that runLink catches.
     */
    interface LinkCall {
        void run() throws IOException, JSONException;
    }

    /** Runs a link call on the worker; shows its refusal or failure, or done, in messageView. */
    private void runLink(LinkCall call, String done, TextView messageView) {
        // Queued on the single worker, so it runs after every call queued before it.
        worker.execute(() -> {
            String message;
            try {
                call.run();
                message = done;
            } catch (DesktopLinkClient.Refusal | DesktopLinkClient.NotAPairingCode e) {
                // Refusals and non-pairing codes show their own message; any other I/O or JSON
                // error is reported as unreachable.
                message = e.getMessage();
            } catch (IOException | JSONException e) {
                message = "Desktop not reachable: " + e.getMessage();
            }
            String shown = message;
            runOnUiThread(() -> {
                messageView.setText(shown);
                // Success is recognised by the message equalling done. Whatever call ran, a
                // success hides both the code entry and the rename entry.
                if (shown.equals(done)) {
                    codeSection.setVisibility(View.GONE);
                    renameSection.setVisibility(View.GONE);
                }
                // Every link call ends by repainting all tabs on the main thread.
                refreshScreen();
            });
        });
    }

    /** Master secret: the pairing key's UTF-8 bytes; nonce salt: this phone's deviceId. */
    private void provisionWifi(String payload) {
        DesktopLinkClient.Pairing pairing = link.pairing();
        if (pairing == null) {
            wifiText.setText("Pair a desktop before joining its Wi-Fi.");
            return;
        }
        QrProvisioningPayloadParser.Result result = new QrProvisioningPayloadParser(
                this, pairing.pairingKey.getBytes(StandardCharsets.UTF_8)).parse(payload, link.deviceId());
        if (!result.isSuccess()) {
            wifiText.setText(result.message);
            return;
        }
        wifiText.setText("Wi-Fi " + result.credentials.ssid);
        // Each progress event adds a new line with its state, followed by its message when there
        // is one.
        new WifiProvisioningEngine(this).provision(result.credentials, event -> wifiText.append(
                "\n" + event.state + (event.message.isEmpty() ? "" : ": " + event.message)));
    }

    private LinearLayout.LayoutParams fullWidth(float heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, TordaViaDesignSystem.dp(this, heightDp));
        // Every full-width control has a 12 dp gap above it.
        params.topMargin = TordaViaDesignSystem.dp(this, 12f);
        return params;
    }

    private void showWork(int accent, int progressThousandths, boolean active, String message) {
        // progressThousandths runs from 0 to 1000: 300 is 30%, 650 is 65% and 1000 is full.
        progressView.setState(accent, progressThousandths, active);
        captureStatusText.setText(message);
    }

    /** The texts of every QR code zxing finds in the photo; none when it finds none. */
    static List<String> decodeQrCodes(String path) {
        // A null path or a file that cannot be decoded yields an empty list.
        Bitmap photo = path == null ? null : BitmapFactory.decodeFile(path);
        if (photo == null) return Collections.emptyList();
        // One int per pixel: a 4000 × 3000 photo needs 12,000,000 ints, which is about 48 MB, on
        // top of the bitmap itself.
        int[] pixels = new int[photo.getWidth() * photo.getHeight()];
        photo.getPixels(pixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(photo.getWidth(), photo.getHeight(), pixels)));
        // Safe to recycle here, because the luminance source reads from the pixel array rather
        // than from the bitmap.
        photo.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // The hints limit the reader to QR codes and ask it to search harder.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<String> texts = new ArrayList<>();
        try {
            // decodeMultiple returns every QR code it finds, in the order it finds them, and
            // throws NotFoundException when there is none.
            for (com.google.zxing.Result result : new QRCodeMultiReader().decodeMultiple(image, hints)) {
                texts.add(result.getText());
            }
        } catch (NotFoundException ignored) {
            // No QR code on the photo.
        }
        return texts;
    }

    private void showTab(String tabKey) {
        View outgoing = pages.get(activeTab);
        View incoming = pages.get(tabKey);
        // An unknown tab key is ignored and the current page stays.
        if (incoming == null) return;
        // Positive direction slides in from the end side when moving right along the bar.
        int direction = indexOf(tabKey) - indexOf(activeTab);
        activeTab = tabKey;
        MotionPrimitives.animateTabSwap(outgoing, incoming, direction);
    }

    /**
     * Counts along the key set, which keeps insertion order, the same order as the nav bar.
     */
    private int indexOf(String tabKey) {
        int index = 0;
        for (String key : pages.keySet()) {
            if (key.equals(tabKey)) return index;
            index++;
        }
        // An unknown key counts as the first tab.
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
        // Every text gets 4 dp of padding above and below, which spaces the stacked lines.
        view.setPadding(0, TordaViaDesignSystem.dp(this, 4f), 0, TordaViaDesignSystem.dp(this, 4f));
        return view;
    }

    LinearLayout vertical() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    EditText input(String hint) {
        EditText view = new EditText(this);
        // Single-line fields keep the Enter key from adding line breaks to names and codes.
        view.setSingleLine(true);
        view.setTextColor(tokens.ink);
        view.setHintTextColor(tokens.muted);
        view.setHint(hint);
        return view;
    }

    Button button(String label, View.OnClickListener onClick) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        // White text on the brand fill, whichever theme is active.
        view.setTextColor(0xFFFFFFFF);
        view.setTypeface(TordaViaDesignSystem.fontBold());
        view.setGravity(Gravity.CENTER);
        // The button shows brandPressed while it is being pressed.
        view.setBackground(TordaViaDesignSystem.pressable(
                TordaViaDesignSystem.roundedRect(tokens.brand,
                        TordaViaDesignSystem.dpF(this, TordaViaDesignSystem.RADIUS_CONTROL_DP), 0, 0),
                tokens.brandPressed));
        view.setOnClickListener(onClick);
        return view;
    }
}
