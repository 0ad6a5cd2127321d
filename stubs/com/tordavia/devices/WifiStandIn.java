/*
 * STAND-IN for the phone's Wi-Fi radio, a device that can't be had here. Robolectric's WifiManager
 * answers getScanResults() with null, where a phone lists the networks in range, and its
 * ConnectivityManager never answers a network request. These shadows fill that in for
 * WifiProvisioningEngine: install() names the networks in range (SSID and signal level), which a
 * scan lists (an empty list when none is named, as a phone with nothing in range); a requestNetwork
 * whose WifiNetworkSpecifier names a network in range gets onAvailable with a Wi-Fi network, and
 * one naming a network not in range gets onUnavailable. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.tordavia.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

@Implements(WifiManager.class)
public class WifiStandIn extends ShadowWifiManager {
    /** A level in dBm for a network named without one: a good signal. */
    private static final int DEFAULT_LEVEL = -50;

    /** Puts the networks in range of the phone: each "SSID" or "SSID:LEVEL" (LEVEL in dBm). */
    public static void install(Context context, String... networks) {
        List<ScanResult> inRange = new ArrayList<>();
        for (String network : networks) {
            int colon = network.lastIndexOf(':');
            ScanResult result = new ScanResult();
            result.SSID = colon < 0 ? network : network.substring(0, colon);
            result.level = colon < 0 ? DEFAULT_LEVEL : Integer.parseInt(network.substring(colon + 1));
            inRange.add(result);
        }
        shadowOf(context.getApplicationContext().getSystemService(WifiManager.class)).setScanResults(inRange);
    }

    @Override
    @Implementation
    protected List<ScanResult> getScanResults() {
        List<ScanResult> inRange = super.getScanResults();
        return inRange == null ? new ArrayList<>() : new ArrayList<>(inRange);
    }

    /** The radio's side of a network request: it joins a network in range, and no other. */
    @Implements(ConnectivityManager.class)
    public static class Radio extends ShadowConnectivityManager {
        private static int nextNetId = 100;

        @Override
        @Implementation
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback,
                Handler handler) {
            super.requestNetwork(request, callback, handler);
            WifiNetworkSpecifier wanted = (WifiNetworkSpecifier) request.getNetworkSpecifier();
            boolean inRange = false;
            for (ScanResult result : RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)
                    .getScanResults()) {
                inRange |= wanted.ssidPatternMatcher.match(result.SSID);
            }
            if (!inRange) {
                handler.post(callback::onUnavailable);
                return;
            }
            Network network = ShadowNetwork.newInstance(nextNetId++);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            setNetworkCapabilities(network, wifi);
            handler.post(() -> callback.onAvailable(network));
        }
    }
}
