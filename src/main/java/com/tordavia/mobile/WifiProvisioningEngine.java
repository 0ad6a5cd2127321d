/*
 * Joins a Wi-Fi network from given credentials and reports progress to a listener as Events posted
 * on the main thread. provision first rejects networks whose scanned signal is too weak, then on
 * Android Q and later requests a specifier-based network and binds the process to it, and on older
 * versions adds a WifiConfiguration and polls until it becomes the active network. One pending
 * timeout, one legacy poll and at most one registered network callback are held as shared state;
 * cancel clears them and unbinds the process. All listener calls go through emit.
 */
package com.tordavia.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class WifiProvisioningEngine {
  interface Listener {
    void onEvent(Event event);
  }

  enum State {
    IDLE,
    CONNECTING,
    BINDING,
    CONNECTED,
    FAILED_INVALID_CREDS,
    FAILED_WEAK_SIGNAL,
    FAILED_NETWORK_IN_USE,
    FAILED_TIMEOUT,
    FAILED_UNSUPPORTED,
    FAILED_UNKNOWN,
  }

  static final class Event {
    final State state;
    final String message;
    final int rssi;

    Event(State state, String message, int rssi) {
      this.state = state;
      // A null message, such as a null exception message, becomes "" so listeners never see null.
      this.message = message == null ? "" : message;
      this.rssi = rssi;
    }
  }

  /**
   * Armed by both connection paths through startTimeout and cleared once a connection is observed.
   */
  private static final long CONNECTION_TIMEOUT_MS = 15_000L;
  /**
   * A scan level of -85 dBm fails early; -80 itself passes because the comparison is strict.
   */
  private static final int RSSI_THRESHOLD_DBM = -80;

  private final Context context;
  private final ConnectivityManager connectivityManager;
  private final WifiManager wifiManager;
  /**
   * Network callbacks, legacy poll ticks, the timeout and listener events all run on this
   * main-looper handler.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Pending timeout task, or null when none is armed.
   */
  private Runnable timeoutRunnable;
  /**
   * Callback passed to requestNetwork for the current attempt, or null when none is registered.
   */
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Poll of the current legacy attempt, or null when none was started; cancel and a new poll
   * remove it.
   */
  private Runnable legacyPoll;

  WifiProvisioningEngine(Context context) {
    this.context = context.getApplicationContext();
    connectivityManager =
        (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
  }

  void provision(WifiProvisioningCredentials credentials, Listener listener) {
    // CONNECTING is always posted first, even when a weak-signal failure follows immediately.
    emit(listener, State.CONNECTING, "", 0);
    int rssi = getTargetRssi(credentials);
    // Integer.MIN_VALUE means the network was not in the scan results or scanning was refused; the
    // strength check is then skipped rather than failing.
    if (rssi != Integer.MIN_VALUE && rssi < RSSI_THRESHOLD_DBM) {
      emit(listener, State.FAILED_WEAK_SIGNAL, "Weak Wi-Fi signal", rssi);
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      provisionViaSpecifier(credentials, listener);
    } else {
      provisionViaLegacyConfig(credentials, listener);
    }
  }

  /**
   * Each step checks for an armed timeout, a registered callback or a service first, so this can
   * run when nothing is pending; bindProcessToNetwork(null) returns process traffic to the default
   * network.
   */
  void cancel() {
    cancelTimeout();
    cancelLegacyPoll();
    unregisterCallback();
    if (connectivityManager != null) {
      connectivityManager.bindProcessToNetwork(null);
    }
  }

  private void provisionViaSpecifier(
      WifiProvisioningCredentials credentials, Listener listener) {
    if (connectivityManager == null) {
      emit(listener, State.FAILED_UNSUPPORTED, "Connectivity service unavailable", 0);
      return;
    }

    // Drops the callback of any earlier attempt so only one request stays registered.
    unregisterCallback();
    try {
      WifiNetworkSpecifier.Builder specifier =
          new WifiNetworkSpecifier.Builder().setSsid(credentials.ssid);
      if (credentials.hidden) {
        specifier.setIsHiddenSsid(true);
      }
      if (credentials.bssid != null) {
        // MacAddress.fromString throws on malformed text, which the catch below reports as
        // FAILED_UNKNOWN.
        specifier.setBssid(MacAddress.fromString(credentials.bssid));
      }
      // Null security defaults to WPA2; any name other than WPA3, WPA2 or WPA sets no passphrase
      // on the specifier.
      String security = credentials.security == null ? "WPA2" : credentials.security.toUpperCase();
      if ("WPA3".equals(security)) {
        specifier.setWpa3Passphrase(credentials.password);
      } else if ("WPA2".equals(security) || "WPA".equals(security)) {
        specifier.setWpa2Passphrase(credentials.password);
      }

      NetworkRequest request =
          new NetworkRequest.Builder()
              .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
              .setNetworkSpecifier(specifier.build())
              .build();

      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          // The timeout is cancelled first so it cannot report FAILED_TIMEOUT after success;
          // binding routes this process's later traffic over the granted network.
          cancelTimeout();
          emit(listener, State.BINDING, "", 0);
          connectivityManager.bindProcessToNetwork(network);
          emit(listener, State.CONNECTED, "", 0);
        }

        @Override
        public void onUnavailable() {
          cancelTimeout();
          // A visible SSID that still cannot be joined points to rejected credentials.
          boolean visible = hasVisibleSsid(credentials.ssid);
          State state = visible ? State.FAILED_INVALID_CREDS : State.FAILED_UNKNOWN;
          emit(listener, state, "Wi-Fi network unavailable", 0);
        }

        @Override
        public void onLost(Network network) {
          // Emitted whenever the granted network goes away, including after CONNECTED.
          emit(listener, State.FAILED_UNKNOWN, "Wi-Fi network lost", 0);
        }
      };

      // The request is registered before the suggestion and timeout, so the 15 s window starts
      // only once the request is live.
      connectivityManager.requestNetwork(request, networkCallback, mainHandler);
      installSuggestion(credentials);
      startTimeout(listener);
    } catch (Exception e) {
      // A null exception message is turned into "" by Event.
      emit(listener, State.FAILED_UNKNOWN, e.getMessage(), 0);
    }
  }

  private void installSuggestion(WifiProvisioningCredentials credentials) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || wifiManager == null) {
      return;
    }
    try {
      WifiNetworkSuggestion.Builder builder =
          new WifiNetworkSuggestion.Builder().setSsid(credentials.ssid);
      if (credentials.hidden) {
        builder.setIsHiddenSsid(true);
      }
      if (credentials.bssid != null) {
        builder.setBssid(MacAddress.fromString(credentials.bssid));
      }
      String security = credentials.security == null ? "WPA2" : credentials.security.toUpperCase();
      if ("WPA3".equals(security)) {
        builder.setWpa3Passphrase(credentials.password);
      } else if ("WPA2".equals(security) || "WPA".equals(security)) {
        builder.setWpa2Passphrase(credentials.password);
      }
      // The status returned by addNetworkSuggestions is not checked, and any exception is ignored,
      // so the suggestion never changes the reported outcome.
      List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
      suggestions.add(builder.build());
      wifiManager.addNetworkSuggestions(suggestions);
    } catch (Exception ignored) {
    }
  }

  @SuppressWarnings("deprecation")
  private void provisionViaLegacyConfig(
      WifiProvisioningCredentials credentials, Listener listener) {
    if (wifiManager == null) {
      emit(listener, State.FAILED_UNSUPPORTED, "Wi-Fi service unavailable", 0);
      return;
    }
    try {
      WifiConfiguration config = new WifiConfiguration();
      // WifiConfiguration expects SSIDs and keys in double quotes, so MyNet is stored as "MyNet".
      config.SSID = quote(credentials.ssid);
      config.hiddenSSID = credentials.hidden;
      String security = credentials.security == null ? "WPA2" : credentials.security.toUpperCase();
      // OPEN uses no key management, WEP puts the key in slot 0 with shared authentication, and
      // every other name, including WPA3, is configured as WPA-PSK.
      if ("OPEN".equals(security)) {
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      } else if ("WEP".equals(security)) {
        config.wepKeys[0] = quote(credentials.password);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
      } else {
        config.preSharedKey = quote(credentials.password);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
      }
      int netId = wifiManager.addNetwork(config);
      // addNetwork returns -1 when the platform refuses the configuration.
      if (netId == -1) {
        emit(listener, State.FAILED_NETWORK_IN_USE, "Wi-Fi configuration rejected", 0);
        return;
      }
      // Disconnect, enable with disableOthers set to true, then reconnect, so the device leaves
      // its current network and tries the added one.
      wifiManager.disconnect();
      wifiManager.enableNetwork(netId, true);
      wifiManager.reconnect();
      // The poll cancels the timeout when it sees the network, so whichever finishes first decides
      // the reported result.
      startLegacyPoll(netId, listener);
      startTimeout(listener);
    } catch (Exception e) {
      emit(listener, State.FAILED_UNKNOWN, e.getMessage(), 0);
    }
  }

  // Checks every 500 ms, up to 30 times, whether the added network has become the active one.
  private void startLegacyPoll(int netId, Listener listener) {
    cancelLegacyPoll();
    Runnable poll =
        new Runnable() {
          // Kept inside the Runnable so each poll has its own counter; 30 ticks of 500 ms span
          // about 15 s, matching CONNECTION_TIMEOUT_MS.
          int attempts = 0;

          @Override
          public void run() {
            attempts++;
            try {
              if (wifiManager != null
                  && wifiManager.getConnectionInfo() != null
                  && wifiManager.getConnectionInfo().getNetworkId() == netId) {
                cancelTimeout();
                emit(listener, State.CONNECTED, "", 0);
                return;
              }
            } catch (Exception ignored) {
            }
            // After the 30th attempt nothing more is posted, and the timeout reports the failure.
            if (attempts < 30) {
              mainHandler.postDelayed(this, 500L);
            }
          }
        };
    legacyPoll = poll;
    mainHandler.post(poll);
  }

  private void cancelLegacyPoll() {
    if (legacyPoll != null) {
      mainHandler.removeCallbacks(legacyPoll);
      legacyPoll = null;
    }
  }

  private void startTimeout(Listener listener) {
    // Replaces any earlier timeout so only one is ever pending.
    cancelTimeout();
    timeoutRunnable =
        () -> {
          // Unregistering first keeps a late onAvailable from binding after the timeout has been
          // reported.
          unregisterCallback();
          emit(listener, State.FAILED_TIMEOUT, "Wi-Fi connection timed out", 0);
        };
    mainHandler.postDelayed(timeoutRunnable, CONNECTION_TIMEOUT_MS);
  }

  private void cancelTimeout() {
    if (timeoutRunnable != null) {
      mainHandler.removeCallbacks(timeoutRunnable);
      // Clearing the field makes repeated calls no-ops.
      timeoutRunnable = null;
    }
  }

  private void unregisterCallback() {
    if (networkCallback != null && connectivityManager != null) {
      try {
        connectivityManager.unregisterNetworkCallback(networkCallback);
      } catch (Exception ignored) {
      }
      // Cleared even when unregistering threw, so the next attempt starts without a stale
      // callback.
      networkCallback = null;
    }
  }

  /**
   * Returns the level in dBm of the first scan result matching the SSID and, if given, the BSSID
   * compared case-insensitively; -72 passes the threshold while -85 does not.
   */
  private int getTargetRssi(WifiProvisioningCredentials credentials) {
    if (wifiManager == null) {
      return Integer.MIN_VALUE;
    }
    try {
      List<ScanResult> results = wifiManager.getScanResults();
      for (ScanResult result : results) {
        if (credentials.ssid.equals(result.SSID)
            && (credentials.bssid == null || credentials.bssid.equalsIgnoreCase(result.BSSID))) {
          return result.level;
        }
      }
    } catch (SecurityException ignored) {
    }
    return Integer.MIN_VALUE;
  }

  /**
   * Matches on SSID alone, ignoring BSSID, so onUnavailable can tell a network that is present but
   * refused from one that is missing.
   */
  private boolean hasVisibleSsid(String ssid) {
    if (wifiManager == null) {
      return false;
    }
    try {
      for (ScanResult result : wifiManager.getScanResults()) {
        if (ssid.equals(result.SSID)) {
          return true;
        }
      }
    } catch (SecurityException ignored) {
    }
    return false;
  }

  private void emit(Listener listener, State state, String message, int rssi) {
    // Events for a null listener are dropped.
    if (listener == null) {
      return;
    }
    // Posting rather than calling directly delivers events on the main thread in the order they
    // were emitted.
    mainHandler.post(() -> listener.onEvent(new Event(state, message, rssi)));
  }

  private static String quote(String value) {
    // Embedded quotes are escaped, so ab"c becomes "ab\"c".
    return "\"" + value.replace("\"", "\\\"") + "\"";
  }
}
