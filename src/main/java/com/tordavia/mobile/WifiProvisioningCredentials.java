/*
 * Immutable holder for one network's join details, read field by field by WifiProvisioningEngine
 * when it builds a network request or legacy configuration.
 */
package com.tordavia.mobile;

final class WifiProvisioningCredentials {
  final String ssid;
  final String password;
  final String security;
  /**
   * Null lets any access point with the SSID match; otherwise it must parse as a MAC address.
   */
  final String bssid;
  final boolean hidden;
  final long issuedAtSeconds;
  final long expiresAtSeconds;
  final String nonce;

  WifiProvisioningCredentials(
      String ssid,
      String password,
      String security,
      String bssid,
      boolean hidden,
      long issuedAtSeconds,
      long expiresAtSeconds,
      String nonce) {
    this.ssid = ssid;
    this.password = password;
    this.security = security;
    this.bssid = bssid;
    this.hidden = hidden;
    this.issuedAtSeconds = issuedAtSeconds;
    this.expiresAtSeconds = expiresAtSeconds;
    this.nonce = nonce;
  }
}
