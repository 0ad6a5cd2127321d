/*
 * The phone's side of the link to the TordaVia Desktop app. It keeps the device identity (a random
 * deviceId and an EC P-256 key pair, made once) and the pairing in tordavia_prefs, finds the
 * desktop by UDP discovery, pairs from a tordavia-link payload or a 6-digit code, sends JPEGs and
 * commands. Each request is one TCP connection carrying one frame each way: TordaViaWire.FRAME_MAGIC,
 * a 4-byte big-endian header length, the UTF-8 JSON header, then dataLength body bytes. Every
 * request header is signed over HeaderSignaturePayload.build with the device key. Calls block, so
 * they belong on a worker thread; a refusal is thrown as a Refusal carrying the desktop's reason.
 */
package com.tordavia.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

/**
 * Holds no state but the preferences handle, so every instance sees the same identity and pairing;
 * deviceId and deviceKey are synchronized on the instance, so concurrent calls through one client
 * create the id or key only once.
 */
final class DesktopLinkClient {
    /**
     * Default TCP port, used when a stored pairing or a scanned link gives no port.
     */
    static final int LINK_PORT = 47841;
    static final int DISCOVERY_PORT = 47843;
    static final String PREF_DEVICE_ID = "device_id";
    static final String PREF_DEVICE_NAME = "device_name";
    static final String PREF_DEVICE_PRIVATE_KEY = "device_private_key";
    static final String PREF_DEVICE_PUBLIC_KEY = "device_public_key";
    static final String PREF_PAIRING = "desktop_pairing";
    /** Where discovery is sent; every run here sets it to 127.0.0.1. */
    static final String PREF_DISCOVERY_ADDRESS = "discovery_address";
    /**
     * Limited broadcast, used while no discovery address is stored; sending to it needs
     * setBroadcast(true), which discover sets.
     */
    private static final String DEFAULT_DISCOVERY_ADDRESS = "255.255.255.255";
    /**
     * Bounds the TCP connect; each blocking read on the open socket may wait four times this,
     * 32000 ms.
     */
    private static final int TIMEOUT_MS = 8000;
    /**
     * If no datagram arrives within 2.5 s, receive throws SocketTimeoutException, which callers
     * see as an IOException.
     */
    private static final int DISCOVERY_TIMEOUT_MS = 2500;
    /** A header over 1 MiB is not a TordaVia frame. */
    private static final int MAX_HEADER_BYTES = 1 << 20;

    /** The desktop said no; reason is one of TordaViaWire's REASON_* values, or its own text. */
    static final class Refusal extends IOException {
        /**
         * The raw code, for callers that branch on it; getMessage carries plainMessage's wording
         * instead.
         */
        final String reason;

        Refusal(String reason) {
            super(plainMessage(reason));
            this.reason = reason;
        }
    }

    /** A scanned text that is no TordaVia pairing code: the desktop was never asked. */
    static final class NotAPairingCode extends IOException {
        /**
         * The cause is the JSON parse error, or null when the text parsed but its type was not a
         * link.
         */
        NotAPairingCode(Throwable cause) {
            super("Not a TordaVia pairing code", cause);
        }
    }

    /** What pairing gave: the desktop, where it listens, and the shared key. */
    static final class Pairing {
        final String pairingId;
        final String pairingKey;
        final String desktopName;
        final String host;
        final int port;

        /**
         * Missing fields become empty strings and the port LINK_PORT, so no field is null; the
         * same constructor reads the desktop's pairing answer and the stored pairing.
         */
        Pairing(JSONObject link) {
            pairingId = link.optString("pairingId", "");
            pairingKey = link.optString("pairingKey", "");
            desktopName = link.optString("desktopName", "");
            host = link.optString("host", "");
            port = link.optInt("port", LINK_PORT);
        }

        /**
         * Recomputed on each call from pairingId and pairingKey; exchange sends it as a decimal
         * string.
         */
        long sessionToken() {
            return ContinuityHeartbeatClient.deriveSessionToken(pairingId, pairingKey);
        }

        /**
         * Writes the fields the constructor reads, plus the link type, so a stored pairing reads
         * back the same through pairing().
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("type", TordaViaWire.TYPE_TORDAVIA_LINK).put("pairingId", pairingId)
                    .put("pairingKey", pairingKey).put("desktopName", desktopName).put("host", host).put("port", port);
        }
    }

    private final SharedPreferences prefs;

    DesktopLinkClient(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(TordaViaDesignSystem.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Known codes get user wording; any other reason, including the "unknown" that exchange
     * substitutes, follows a generic prefix.
     */
    static String plainMessage(String reason) {
        if (TordaViaWire.REASON_TRUSTED_DEVICE_REJECTED.equals(reason)) {
            return "The desktop no longer trusts this phone. Pair it again.";
        }
        if (TordaViaWire.REASON_DEVICE_KEY_REJECTED.equals(reason)) {
            return "The desktop did not accept this phone's key.";
        }
        if (TordaViaWire.REASON_DEVICE_BLOCKED.equals(reason)) {
            return "This phone is blocked on the desktop.";
        }
        if (TordaViaWire.REASON_PAIRING_RATE_LIMITED.equals(reason)) {
            return "Too many wrong codes. Wait a minute and try again.";
        }
        return "The desktop refused: " + reason;
    }

    /**
     * First call mints a random UUID and commits it synchronously, so later headers and discovery
     * requests carry the same id.
     */
    synchronized String deviceId() {
        String id = prefs.getString(PREF_DEVICE_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, id).commit();
        }
        return id;
    }

    /** The name from Settings; a blank one falls back to the device model. */
    String deviceName() {
        String name = prefs.getString(PREF_DEVICE_NAME, "").trim();
        return name.isEmpty() ? Build.MODEL : name;
    }

    /**
     * First call generates a P-256 pair and stores the X.509 public and PKCS#8 private encodings
     * in Base64; later calls rebuild the pair from them. Any failure, such as a private key stored
     * without its public half (which decodes to no bytes), becomes an IOException.
     */
    synchronized KeyPair deviceKey() throws IOException {
        Base64.Decoder decoder = Base64.getDecoder();
        try {
            String privateKey = prefs.getString(PREF_DEVICE_PRIVATE_KEY, "");
            if (!privateKey.isEmpty()) {
                KeyFactory factory = KeyFactory.getInstance("EC");
                return new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(decoder.decode(prefs.getString(PREF_DEVICE_PUBLIC_KEY, "")))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(decoder.decode(privateKey))));
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            // commit writes synchronously, so the key is on disk before it signs anything or is
            // sent for pairing.
            prefs.edit()
                    .putString(PREF_DEVICE_PRIVATE_KEY, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()))
                    .putString(PREF_DEVICE_PUBLIC_KEY, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()))
                    .commit();
            return pair;
        } catch (Exception e) {
            throw new IOException("Device key unavailable: " + e.getMessage(), e);
        }
    }

    /** The kept pairing, or null when the phone is not paired. */
    Pairing pairing() {
        // An empty value means unpaired; unparseable JSON is treated the same way rather than
        // thrown.
        String saved = prefs.getString(PREF_PAIRING, "");
        if (saved.isEmpty()) return null;
        try {
            return new Pairing(new JSONObject(saved));
        } catch (JSONException e) {
            return null;
        }
    }

    void forgetPairing() {
        // Only the local copy goes; the device id and key stay, so a later pairing presents the
        // same identity.
        prefs.edit().remove(PREF_PAIRING).commit();
    }

    /** Asks the discovery address who answers; returns the desktop's tordavia-desktop message. */
    JSONObject discover() throws IOException {
        // A stored address replaces the broadcast default.
        String address = prefs.getString(PREF_DISCOVERY_ADDRESS, DEFAULT_DISCOVERY_ADDRESS);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(DISCOVERY_TIMEOUT_MS);
            // Unlike the TCP requests, this datagram is unsigned and carries only type, deviceId
            // and deviceName.
            byte[] ask = new JSONObject().put("type", TordaViaWire.TYPE_TORDAVIA_DISCOVERY)
                    .put("deviceId", deviceId()).put("deviceName", deviceName())
                    .toString().getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(address), DISCOVERY_PORT));
            // An answer longer than 4096 bytes is truncated to the buffer before parsing.
            byte[] buffer = new byte[4096];
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            // Only the first datagram is read: if several desktops answer, whichever arrives first
            // is returned.
            socket.receive(answer);
            JSONObject desktop = new JSONObject(new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8));
            if (!TordaViaWire.TYPE_TORDAVIA_DESKTOP.equals(desktop.optString("type"))) {
                throw new IOException("Not a TordaVia desktop answer");
            }
            return desktop;
        } catch (JSONException e) {
            throw new IOException("Bad discovery answer: " + e.getMessage(), e);
        }
    }

    /** Pairs with the key a desktop's tordavia-link QR carries. */
    Pairing pairWithLink(String payload) throws IOException {
        try {
            // Trimmed so whitespace around scanned text is accepted; non-JSON or a wrong type
            // raises NotAPairingCode before any connection is made.
            JSONObject link = new JSONObject(payload.trim());
            if (!TordaViaWire.TYPE_TORDAVIA_LINK.equals(link.optString("type"))) {
                throw new NotAPairingCode(null);
            }
            // Only host, port and pairingKey are taken from the scan; the stored Pairing comes
            // from the desktop's answer.
            return pair(link.optString("host"), link.optInt("port", LINK_PORT),
                    new JSONObject().put("pairingKey", link.optString("pairingKey")));
        } catch (JSONException e) {
            throw new NotAPairingCode(e);
        }
    }

    /** Pairs with the 6-digit code a discovered desktop shows. */
    Pairing pairWithCode(String host, int port, String code) throws IOException {
        try {
            // The code travels as pairingToken; a wrong one comes back as a Refusal from exchange.
            return pair(host, port, new JSONObject().put("pairingToken", code));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Passes a null pairing to exchange, so no sessionToken is added; the header is still signed
     * and carries the public key it was signed with.
     */
    private Pairing pair(String host, int port, JSONObject header) throws IOException, JSONException {
        header.put("format", TordaViaWire.FORMAT_PAIRING)
                .put("devicePublicKey", Base64.getEncoder().encodeToString(deviceKey().getPublic().getEncoded()));
        JSONObject answer = exchange(host, port, header, new byte[0], null);
        if (!TordaViaWire.TYPE_TORDAVIA_LINK.equals(answer.optString("type"))) {
            throw new IOException("Unexpected pairing answer");
        }
        Pairing pairing = new Pairing(answer);
        // Stored only after the type check, so a failed pairing leaves any earlier pairing in
        // place; a successful one replaces it.
        prefs.edit().putString(PREF_PAIRING, pairing.toJson().toString()).commit();
        return pairing;
    }

    /** Sends one JPEG; returns the CAPTURE_ACK header (captureId, fileName as saved, savedPath, receivedAt). */
    JSONObject sendJpeg(File file, String fileName, int width, int height) throws IOException {
        // The whole file is held in memory; its SHA-256 goes in the header so the body can be
        // checked on arrival.
        byte[] body = Files.readAllBytes(file.toPath());
        try {
            JSONObject header = new JSONObject()
                    .put("format", TordaViaWire.FORMAT_JPEG)
                    .put("captureId", UUID.randomUUID().toString())
                    .put("fileName", fileName)
                    .put("width", width)
                    .put("height", height)
                    .put("bodySha256", sha256Hex(body));
            // An answer with ok true but another type still fails here.
            return expect(TordaViaWire.RESPONSE_CAPTURE_ACK, exchange(header, body));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Runs one TordaViaWire command; fields holds what it needs (folderPath, folderName,
     * captureId, fileName). Returns the CAPTURES_SYNC or DESKTOP_SETTINGS header.
     */
    JSONObject command(String command, JSONObject fields) throws IOException {
        try {
            // Copies fields through a string round trip, so the puts here and in exchange leave
            // the caller's object unchanged; null fields send only the command. The answer's type
            // is not checked.
            JSONObject header = new JSONObject(fields == null ? "{}" : fields.toString()).put("command", command);
            return exchange(header, new byte[0]);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject exchange(JSONObject header, byte[] body) throws IOException, JSONException {
        Pairing pairing = pairing();
        if (pairing == null) throw new IOException("Not paired with a desktop");
        // Added before the shared exchange signs the header, so the token is part of the signed
        // payload.
        header.put("sessionToken", Long.toString(pairing.sessionToken()));
        return exchange(pairing.host, pairing.port, header, body, pairing);
    }

    private JSONObject exchange(String host, int port, JSONObject header, byte[] body, Pairing pairing)
            throws IOException, JSONException {
        // These overwrite any same-named keys the caller set; dataLength must equal the body
        // length, as the receiver reads that many bytes.
        header.put("protocolVersion", 1)
                .put("authVersion", 2)
                .put("deviceId", deviceId())
                .put("deviceName", deviceName())
                .put("timestamp", System.currentTimeMillis())
                .put("dataLength", body.length);
        // Any field put after this line is outside what was signed.
        header.put("signature", sign(HeaderSignaturePayload.build(header)));
        // Closing the socket after the answer header discards any answer body.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS * 4);
            writeFrame(socket.getOutputStream(), header, body);
            JSONObject answer = readHeader(socket.getInputStream());
            // A missing ok counts as a refusal, and a missing reason becomes "unknown".
            if (!answer.optBoolean("ok", false)) {
                throw new Refusal(answer.optString("reason", "unknown"));
            }
            return answer;
        }
    }

    private String sign(String payload) throws IOException {
        try {
            // Fetches the key anew on every signature; an IOException from deviceKey passes
            // through unwrapped.
            PrivateKey key = deviceKey().getPrivate();
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Signing failed: " + e.getMessage(), e);
        }
    }

    private static JSONObject expect(String type, JSONObject answer) throws IOException {
        // A missing type reads as an empty string and fails the comparison.
        if (!type.equals(answer.optString("type"))) throw new IOException("Unexpected answer " + answer.optString("type"));
        return answer;
    }

    static void writeFrame(OutputStream stream, JSONObject header, byte[] body) throws IOException {
        // The length written is the UTF-8 byte count, not the character count; writeInt sends it
        // big-endian.
        byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(stream);
        out.write(TordaViaWire.FRAME_MAGIC.getBytes(StandardCharsets.US_ASCII));
        out.writeInt(headerBytes.length);
        out.write(headerBytes);
        out.write(body);
        // Flushes without closing, so the socket stays open for the reply.
        out.flush();
    }

    /** Reads a frame's magic and header; an answer's body, if any, is left unread. */
    static JSONObject readHeader(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] magic = new byte[4];
        // readFully throws EOFException if the peer closes before all four bytes arrive.
        in.readFully(magic);
        if (!TordaViaWire.FRAME_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IOException("Not a TordaVia frame");
        }
        int length = in.readInt();
        // Checked before allocating, so a corrupt length cannot request a huge or negative array.
        if (length < 0 || length > MAX_HEADER_BYTES) throw new IOException("Bad frame header length");
        byte[] header = new byte[length];
        in.readFully(header);
        try {
            return new JSONObject(new String(header, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad frame header", e);
        }
    }

    static String sha256Hex(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, 64 characters in all; %02x treats
            // a negative byte as unsigned, so -1 prints as "ff".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
