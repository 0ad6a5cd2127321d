/*
 * Decrypts and validates Wi-Fi credentials read from a QR code, in either the prefixed versioned
 * envelope or the bare legacy one. parse splits the text with Envelope.parse, derives the AES and
 * HMAC keys from the master secret and a caller-supplied salt, verifies the HMAC before decrypting
 * with AES-GCM, then checks the JSON's time window, nonce, SSID and password. Accepted nonces are
 * stored in private SharedPreferences under a hash of the nonce, so a reused code is rejected.
 * Every outcome is returned as a Result rather than thrown.
 */
package com.tordavia.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Parses and validates encrypted Wi-Fi QR provisioning payloads.
 *
 * Binary envelope (v1):
 *   tordavia-wifi-v1.<iat>.<base64url(iv)>.<base64url(ciphertext)>.<base64url(hmac)>
 *
 * Legacy envelope (still accepted):
 *   <base64url(iv)>.<base64url(ciphertext)>.<base64url(hmac)>
 *
 * HKDF-SHA256(master, sha256(nonceSalt), "wifi-provisioning-v1") -> 64 bytes:
 *   [0..31]  AES-256-GCM key
 *   [32..63] HMAC-SHA256 key
 */
final class QrProvisioningPayloadParser {
    /**
     * Besides marking versioned envelopes, the prefix is also fed into both the HMAC input and the
     * GCM associated data.
     */
    static final String PREFIX = "tordavia-wifi-v1.";

    private static final String PREFS_NAME = "tordavia_wifi_provisioning";
    /**
     * Both the legacy structural check and decrypt require exactly 12-byte IVs.
     */
    private static final int IV_SIZE_BYTES = 12;
    private static final int TAG_SIZE_BITS = 128;
    /**
     * Lets iat run up to 5 seconds ahead of the device clock.
     */
    private static final long CLOCK_SKEW_SECONDS = 5L;

    private final SharedPreferences noncePrefs;
    /**
     * A null secret becomes an empty array, which parse rejects as shorter than 16 bytes.
     */
    private final byte[] masterSecret;

    QrProvisioningPayloadParser(Context context, byte[] masterSecret) {
        this.noncePrefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.masterSecret = masterSecret == null
                ? new byte[0]
                : Arrays.copyOf(masterSecret, masterSecret.length);
    }

    /**
     * Cheap routing check that needs no secret: any trimmed text with the prefix counts, even if
     * malformed, while unprefixed text must pass the legacy structural test.
     */
    static boolean looksLikeProvisioningPayload(String raw) {
        if (raw == null) {
            return false;
        }
        String trimmed = raw.trim();
        if (trimmed.startsWith(PREFIX)) {
            return true;
        }
        return isPlausibleLegacyPayload(trimmed);
    }

    /** Structural check for legacy three-part base64url envelopes (no crypto verification). */
    static boolean isPlausibleLegacyPayload(String payload) {
        if (payload == null || payload.isEmpty()) {
            return false;
        }
        // split drops trailing empty strings, so "a.b." yields two parts and fails here; an empty
        // middle part such as in "a..b" is caught by the loop below.
        String[] parts = payload.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || !part.matches("[A-Za-z0-9_-]+")) {
                return false;
            }
        }
        try {
            byte[] iv = decodeBase64UrlForValidation(parts[0]);
            byte[] ciphertext = decodeBase64UrlForValidation(parts[1]);
            byte[] hmac = decodeBase64UrlForValidation(parts[2]);
            // Expected sizes are a 12-byte IV, a 32-byte HMAC-SHA256 value, and ciphertext of at
            // least one 16-byte GCM tag and at most 4096 bytes.
            return iv.length == IV_SIZE_BYTES
                    && hmac.length == 32
                    && ciphertext.length >= 16
                    && ciphertext.length <= 4096;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static byte[] decodeBase64UrlForValidation(String part) {
        try {
            // Restores the "=" padding the java.util decoder needs, e.g. "abc" becomes "abc=";
            // because Throwable is caught, any failure of that decoder falls back to the Android
            // decoder.
            int padding = part.length() % 4;
            String padded = padding == 2 ? part + "==" : padding == 3 ? part + "=" : part;
            return Base64.getUrlDecoder().decode(padded);
        } catch (Throwable ignored) {
            return decodeBase64Url(part);
        }
    }

    Result parse(String rawPayload, String nonceSalt) {
        // Rejects the call before any parsing when the secret is shorter than 16 bytes.
        if (masterSecret.length < 16) {
            return Result.failure(
                    FailureReason.INVALID_FORMAT,
                    "Provisioning secret is missing");
        }
        try {
            Envelope envelope = Envelope.parse(rawPayload);

            KeyMaterial keys = deriveKeys(masterSecret, nonceSalt);
            // Integrity is verified before the ciphertext is touched; the nonceSalt must equal the
            // one used when the code was made, or every payload fails here.
            byte[] expectedHmac = computeHmac(envelope.hmacInput(), keys.hmacKey);
            if (!constantTimeEquals(expectedHmac, envelope.hmac)) {
                return Result.failure(FailureReason.HMAC_MISMATCH, "Payload integrity check failed");
            }

            // null covers both a wrong IV length and a failed GCM tag check.
            String json = decrypt(envelope, keys.aesKey);
            if (json == null) {
                return Result.failure(FailureReason.DECRYPTION_FAILED, "Unable to decrypt Wi-Fi payload");
            }

            JSONObject payload = new JSONObject(json);
            // Times are Unix seconds. With iat 1000 and exp 1300, a payload is accepted for now
            // from 995 to 1300; at 994 it is not yet valid and at 1301 it has expired.
            long now = System.currentTimeMillis() / 1000L;
            long iat = payload.optLong("iat", 0L);
            long exp = payload.optLong("exp", 0L);
            if (iat <= 0 || exp <= 0 || now > exp || now < iat - CLOCK_SKEW_SECONDS) {
                return Result.failure(FailureReason.PAYLOAD_EXPIRED, "QR code expired or is not valid yet");
            }

            String nonce = payload.optString("nonce", "").trim();
            if (nonce.isEmpty()) {
                return Result.failure(FailureReason.MISSING_FIELDS, "Nonce is missing");
            }
            // The nonce is recorded only after all fields pass, so a payload rejected below does
            // not use up its nonce.
            if (isNonceReplayed(nonce, exp)) {
                return Result.failure(FailureReason.PAYLOAD_REPLAYED, "QR code was already used");
            }

            String ssid = payload.optString("ssid", "").trim();
            String password = payload.optString("pwd", "");
            // A missing security value defaults to WPA2; only OPEN, in any case, may come with an
            // empty password.
            String security = payload.optString("security", "WPA2").trim().toUpperCase();
            if (ssid.isEmpty()) {
                return Result.failure(FailureReason.MISSING_FIELDS, "SSID is missing");
            }
            if (!"OPEN".equals(security) && password.isEmpty()) {
                return Result.failure(FailureReason.MISSING_FIELDS, "Password is missing");
            }

            // Stores exp under the hashed nonce key; apply() writes asynchronously.
            recordNonce(nonce, exp);

            String bssid = payload.optString("bssid", "").trim();
            // An empty BSSID becomes null, and hidden defaults to false.
            return Result.success(new WifiProvisioningCredentials(
                    ssid,
                    password,
                    security,
                    bssid.isEmpty() ? null : bssid,
                    payload.optBoolean("hidden", false),
                    iat,
                    exp,
                    nonce));
        } catch (Exception exception) {
            // Any exception, such as bad base64, a wrong part count, malformed JSON or a crypto
            // provider error, becomes INVALID_FORMAT with the exception message appended.
            return Result.failure(
                    FailureReason.INVALID_FORMAT,
                    "Invalid provisioning QR code: " + exception.getMessage());
        }
    }

    private String decrypt(Envelope envelope, byte[] aesKey) {
        try {
            if (envelope.iv.length != IV_SIZE_BYTES) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    new SecretKeySpec(aesKey, "AES"),
                    new GCMParameterSpec(TAG_SIZE_BITS, envelope.iv));
            // Legacy envelopes carry an empty aad, so associated data is supplied only for
            // versioned ones; it is the prefix plus iat, without the trailing dot that hmacInput
            // adds.
            if (envelope.aad.length > 0) {
                cipher.updateAAD(envelope.aad);
            }
            return new String(cipher.doFinal(envelope.ciphertext), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Replay means the stored expiry is still in the future and at least this payload's exp; an
     * unseen nonce reads 0 and never matches. Example: stored 1300, now 1200 and exp 1300 gives
     * replayed.
     */
    private boolean isNonceReplayed(String nonce, long exp) throws Exception {
        String key = nonceKey(nonce);
        long lastExp = noncePrefs.getLong(key, 0L);
        long now = System.currentTimeMillis() / 1000L;
        return lastExp >= now && lastExp >= exp;
    }

    private void recordNonce(String nonce, long exp) throws Exception {
        noncePrefs.edit().putLong(nonceKey(nonce), exp).apply();
    }

    /**
     * A 32-byte digest encoded as URL-safe unpadded base64 always gives a 43-character key,
     * whatever the nonce's length.
     */
    private String nonceKey(String nonce) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.UTF_8));
        return android.util.Base64.encodeToString(
                digest,
                android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
    }

    private static KeyMaterial deriveKeys(byte[] master, String nonceSalt) throws Exception {
        // String.valueOf turns a null salt into the text "null", so a 32-byte salt is still
        // produced.
        byte[] salt = sha256(String.valueOf(nonceSalt).getBytes(StandardCharsets.UTF_8));
        byte[] info = "wifi-provisioning-v1".getBytes(StandardCharsets.UTF_8);
        byte[] prk = hkdfSha256(master, salt, info, 64);
        return new KeyMaterial(Arrays.copyOfRange(prk, 0, 32), Arrays.copyOfRange(prk, 32, 64));
    }

    private static byte[] hkdfSha256(byte[] ikm, byte[] salt, byte[] info, int length) throws Exception {
        // Extract step: HMAC keyed by the salt over the master secret, with a fixed default key
        // used when the salt is empty.
        byte[] prk = computeHmac(ikm, salt == null || salt.length == 0 ? new byte[32] : salt);
        byte[] result = new byte[length];
        byte[] previous = new byte[0];
        int offset = 0;
        int counter = 1;
        // Expand step: each block is HMAC(prk, previous block || info || counter byte), so 64
        // bytes take exactly two 32-byte blocks, with counters 1 and 2.
        while (offset < length) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(previous);
            mac.update(info);
            mac.update((byte) counter);
            previous = mac.doFinal();
            int toCopy = Math.min(previous.length, length - offset);
            System.arraycopy(previous, 0, result, offset, toCopy);
            offset += toCopy;
            counter++;
        }
        return result;
    }

    private static byte[] computeHmac(byte[] data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] sha256(byte[] input) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(input);
    }

    /**
     * Mismatched lengths return at once; otherwise every byte is XOR-accumulated instead of
     * stopping at the first difference, so timing does not reveal where the arrays differ.
     */
    private static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        int diff = 0;
        for (int index = 0; index < a.length; index++) {
            diff |= a[index] ^ b[index];
        }
        return diff == 0;
    }

    /**
     * Uses the URL-safe alphabet with padding optional, matching the QR parts.
     */
    private static byte[] decodeBase64Url(String value) {
        return android.util.Base64.decode(
                value,
                android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
    }

    /**
     * Exactly one of credentials and failureReason is set; message is empty on success.
     */
    static final class Result {
        final WifiProvisioningCredentials credentials;
        final FailureReason failureReason;
        final String message;

        private Result(WifiProvisioningCredentials credentials, FailureReason failureReason, String message) {
            this.credentials = credentials;
            this.failureReason = failureReason;
            this.message = message;
        }

        static Result success(WifiProvisioningCredentials credentials) {
            return new Result(credentials, null, "");
        }

        static Result failure(FailureReason failureReason, String message) {
            return new Result(null, failureReason, message);
        }

        boolean isSuccess() {
            return credentials != null;
        }
    }

    private static final class KeyMaterial {
        final byte[] aesKey;
        final byte[] hmacKey;

        KeyMaterial(byte[] aesKey, byte[] hmacKey) {
            this.aesKey = aesKey;
            this.hmacKey = hmacKey;
        }
    }

    enum FailureReason {
        INVALID_FORMAT,
        HMAC_MISMATCH,
        PAYLOAD_EXPIRED,
        PAYLOAD_REPLAYED,
        DECRYPTION_FAILED,
        MISSING_FIELDS
    }

    /** Parsed envelope components. */
    private static final class Envelope {
        final String version;
        final String issuedAt;
        final byte[] iv;
        final byte[] ciphertext;
        final byte[] hmac;
        final byte[] aad;
        final boolean legacy;

        Envelope(
                String version,
                String issuedAt,
                byte[] iv,
                byte[] ciphertext,
                byte[] hmac,
                byte[] aad,
                boolean legacy) {
            this.version = version;
            this.issuedAt = issuedAt;
            this.iv = iv;
            this.ciphertext = ciphertext;
            this.hmac = hmac;
            this.aad = aad;
            this.legacy = legacy;
        }

        /**
         * Input is trimmed; null is treated as empty and then fails the legacy part count.
         */
        static Envelope parse(String rawPayload) {
            String payload = rawPayload == null ? "" : rawPayload.trim();
            if (payload.startsWith(PREFIX)) {
                // After the prefix come four parts: the iat text, IV, ciphertext and HMAC.
                String[] parts = payload.substring(PREFIX.length()).split("\\.");
                if (parts.length != 4) {
                    throw new IllegalArgumentException("Expected versioned payload with 4 parts");
                }
                String issuedAt = parts[0];
                byte[] aad = (PREFIX + issuedAt).getBytes(StandardCharsets.UTF_8);
                return new Envelope(
                        "tordavia-wifi-v1",
                        issuedAt,
                        decodeBase64Url(parts[1]),
                        decodeBase64Url(parts[2]),
                        decodeBase64Url(parts[3]),
                        aad,
                        false);
            }

            String[] parts = payload.split("\\.");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Expected 3 dot-separated parts");
            }
            return new Envelope(
                    "legacy",
                    "",
                    decodeBase64Url(parts[0]),
                    decodeBase64Url(parts[1]),
                    decodeBase64Url(parts[2]),
                    new byte[0],
                    true);
        }

        /**
         * HMAC input is the prefix, iat and a dot, followed by the IV and ciphertext with no
         * separators; for iat "1000" it starts with "tordavia-wifi-v1.1000.". Legacy envelopes
         * cover only the IV and ciphertext.
         */
        byte[] hmacInput() {
            byte[] prefix = legacy
                    ? new byte[0]
                    : (PREFIX + issuedAt + ".").getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[prefix.length + iv.length + ciphertext.length];
            System.arraycopy(prefix, 0, data, 0, prefix.length);
            System.arraycopy(iv, 0, data, prefix.length, iv.length);
            System.arraycopy(ciphertext, 0, data, prefix.length + iv.length, ciphertext.length);
            return data;
        }
    }
}
