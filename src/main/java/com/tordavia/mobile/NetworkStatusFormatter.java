/*
 * Cleans raw network readings (transport, desktop flag, SSID, IPv4) into an immutable State and
 * turns that State into three pieces of status text: a short KPI label, a longer greeting subtitle
 * and a compact chip label. All cleaning happens once, in the State constructor, so every
 * formatter can treat an empty string as "unknown". Each formatter replaces a null State with an
 * offline, desktop-disconnected one. isLocalNetworkReady is a separate check that counts only
 * Wi-Fi, Ethernet and hotspot as local transports.
 */
package com.tordavia.mobile;

import java.util.Locale;

/**
 * Maps network transport state into UI status copy.
 */
final class NetworkStatusFormatter {

  /**
   * Once constructed, transport is never null, and ssid and ipv4 are never null, with "" meaning
   * absent.
   */
  static final class State {
    final Transport transport;
    final boolean desktopConnected;
    final String ssid;
    final String ipv4;

    State(Transport transport, boolean desktopConnected, String ssid, String ipv4) {
      // A null transport becomes OFFLINE so the formatters' switches never receive null, which
      // would throw.
      this.transport = transport == null ? Transport.OFFLINE : transport;
      this.desktopConnected = desktopConnected;
      this.ssid = sanitizeSsid(ssid);
      this.ipv4 = sanitizeIpv4(ipv4);
    }
  }

  private NetworkStatusFormatter() {
  }

  /**
   * Returns "" for null, blank or placeholder input. Otherwise it trims the value, removes one
   * surrounding pair of quotes and collapses runs of CR, LF or tab into a single space. For
   * example, "\"Home Net\"" becomes Home Net.
   */
  static String sanitizeSsid(String ssid) {
    if (ssid == null) {
      return "";
    }
    String trimmed = ssid.trim();
    // The length check keeps a lone quote character from matching both ends, which would make
    // substring(1, 0) throw.
    if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
      trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
    }
    if (trimmed.isEmpty()) {
      return "";
    }
    // Lower-casing with Locale.US makes the placeholder match case-insensitive without depending
    // on the device locale. The value returned below is built from trimmed, so the original case
    // is kept.
    String normalized = trimmed.toLowerCase(Locale.US);
    if ("<unknown ssid>".equals(normalized)
        || "unknown ssid".equals(normalized)
        || "<none>".equals(normalized)
        || "null".equals(normalized)
        || "0x".equals(normalized)
        || "0x0".equals(normalized)) {
      return "";
    }
    return trimmed.replaceAll("[\\r\\n\\t]+", " ");
  }

  static String sanitizeIpv4(String ipv4) {
    if (ipv4 == null) {
      return "";
    }
    String trimmed = ipv4.trim();
    if (trimmed.isEmpty() || "0.0.0.0".equals(trimmed) || trimmed.startsWith("127.")) {
      return "";
    }
    return trimmed;
  }

  /**
   * Ignores desktopConnected entirely. A null State counts as not ready.
   */
  static boolean isLocalNetworkReady(State state) {
    if (state == null) {
      return false;
    }
    return state.transport == Transport.WIFI
        || state.transport == Transport.ETHERNET
        || state.transport == Transport.HOTSPOT;
  }

  /**
   * The desktop flag picks a "Live" label over the idle one. MOBILE_DATA and OFFLINE both show
   * "Local Live" when the desktop is connected.
   */
  static String formatKpiValue(State state) {
    if (state == null) {
      state = new State(Transport.OFFLINE, false, "", "");
    }
    boolean desktopOnline = state.desktopConnected;
    return switch (state.transport) {
      case WIFI -> desktopOnline ? "Wi-Fi Live" : "Wi-Fi Ready";
      case ETHERNET -> desktopOnline ? "LAN Live" : "LAN Ready";
      case HOTSPOT -> desktopOnline ? "Hotspot Live" : "Hotspot On";
      case MOBILE_DATA -> desktopOnline ? "Local Live" : "Mobile Data";
      case OFFLINE -> desktopOnline ? "Local Live" : "No Wi-Fi";
    };
  }

  /**
   * Each Wi-Fi case tries the most detailed text first: SSID with IP, then SSID alone, then IP
   * alone, then a generic line.
   */
  static String formatGreetingSubtitle(State state) {
    if (state == null) {
      state = new State(Transport.OFFLINE, false, "", "");
    }
    boolean desktopOnline = state.desktopConnected;
    boolean hasSsid = !state.ssid.isEmpty();
    boolean hasIpv4 = !state.ipv4.isEmpty();
    return switch (state.transport) {
      case WIFI -> {
        if (desktopOnline) {
          if (hasSsid && hasIpv4 && state.ssid.length() <= 14) {
            yield "Connected · " + state.ssid + " (" + state.ipv4 + ")";
          }
          if (hasSsid) {
            yield "Connected · Wi-Fi (" + state.ssid + ")";
          }
          yield hasIpv4 ? "Connected via Wi-Fi (" + state.ipv4 + ")" : "Connected on local Wi-Fi";
        }
        if (hasSsid && hasIpv4 && state.ssid.length() <= 14) {
          yield "Wi-Fi · " + state.ssid + " (" + state.ipv4 + ")";
        }
        if (hasSsid) {
          yield "Wi-Fi: " + state.ssid + " · Zero cloud uploads";
        }
        if (hasIpv4) {
          yield "Wi-Fi (" + state.ipv4 + ") · Zero cloud uploads";
        }
        yield "Wi-Fi active · Zero cloud uploads";
      }
      case ETHERNET -> {
        if (desktopOnline) {
          yield hasIpv4 ? "Connected via LAN (" + state.ipv4 + ")" : "Connected via local LAN";
        }
        yield hasIpv4 ? "LAN (" + state.ipv4 + ") · Zero cloud uploads" : "Local LAN · Zero cloud uploads";
      }
      case HOTSPOT -> {
        if (desktopOnline) {
          yield hasIpv4 ? "Connected via Hotspot (" + state.ipv4 + ")" : "Connected via phone hotspot";
        }
        yield hasIpv4 ? "Hotspot (" + state.ipv4 + ") · Ready to pair" : "Phone hotspot active · Ready to pair";
      }
      // Unlike formatKpiValue, this case ignores the desktop flag.
      case MOBILE_DATA -> "Mobile data only · Turn on Wi-Fi to sync";
      case OFFLINE -> desktopOnline ? "Connected on local network" : "No Wi-Fi · Turn on Wi-Fi or hotspot";
    };
  }

  /**
   * Ignores the desktop flag. For Wi-Fi it shows the SSID when known and falls back to the IP.
   */
  static String formatNetworkChip(State state) {
    if (state == null) {
      state = new State(Transport.OFFLINE, false, "", "");
    }
    boolean hasSsid = !state.ssid.isEmpty();
    boolean hasIpv4 = !state.ipv4.isEmpty();
    return switch (state.transport) {
      case WIFI -> hasSsid ? "Wi-Fi · " + state.ssid : (hasIpv4 ? "Wi-Fi · " + state.ipv4 : "Wi-Fi");
      case ETHERNET -> hasIpv4 ? "LAN · " + state.ipv4 : "LAN";
      case HOTSPOT -> hasIpv4 ? "Hotspot · " + state.ipv4 : "Hotspot";
      case MOBILE_DATA -> "Mobile Data";
      case OFFLINE -> "No Wi-Fi";
    };
  }

  enum Transport {
    WIFI,
    ETHERNET,
    HOTSPOT,
    MOBILE_DATA,
    OFFLINE
  }
}
