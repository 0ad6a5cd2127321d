/*
 * STAND-IN for the TordaVia Desktop app, which is another program and can't be had here. A small
 * working replacement of the desktop's side of the link (JDK plus org.json only), for runs and
 * tests on this machine: it listens on loopback, prints its pairing QR text and a 6-digit code,
 * pairs phones, checks every header signature against the paired key, saves each JPEG (after its
 * SHA-256 check) under its root folder into the selected folder and capture subfolder, keeps the
 * capture list with today / yesterday / total counts per device, renames and deletes captures,
 * lists, selects and creates folders, keeps window state and stay-in-tray, forgets removed
 * devices, answers discovery and heartbeats, and makes Wi-Fi provisioning QR texts.
 *
 * Start: mvn -B test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=com.tordavia.desktop.DesktopStandIn -Dexec.args="ROOT_FOLDER"
 */
package com.tordavia.desktop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesktopStandIn {
    public static final int LINK_PORT = 47841;
    public static final int HEARTBEAT_PORT = 47842;
    public static final int DISCOVERY_PORT = 47843;
    /** Wrong codes allowed before pairing by code is refused for a minute. */
    static final int MAX_WRONG_CODES = 5;
    private static final String[] SIGNED_FIELDS = {
            "protocolVersion", "authVersion", "deviceId", "deviceName", "pairingKey", "pairingToken",
            "sessionToken", "captureId", "timestamp", "width", "height", "format", "dataLength", "fileName",
            "command", "folderPath", "folderName", "bodySha256", "devicePublicKey"};

    static final class Device {
        String name;
        PublicKey key;
        String pairingId;
        String pairingKey;
    }

    static final class Capture {
        String captureId;
        String deviceId;
        File file;
        long dataLength;
        long receivedAt;
    }

    private final File root;
    private final String host;
    private final String desktopName = "TordaVia Desktop (stand-in)";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Set<String> blocked = new HashSet<>();
    private final List<Capture> captures = new ArrayList<>();
    private String offeredPairingId;
    private String offeredPairingKey;
    private String pairingCode;
    private int wrongCodes;
    private long codesLockedUntil;
    private File saveFolder;
    private String selectedSubfolder = "";
    private String windowState = "open";
    private boolean stayInTray;
    private ServerSocket linkSocket;
    private DatagramSocket heartbeatSocket;
    private DatagramSocket discoverySocket;

    public DesktopStandIn(File root, String host) {
        this.root = root.getAbsoluteFile();
        this.host = host;
        this.saveFolder = this.root;
        root.mkdirs();
        newPairingOffer();
    }

    public static void main(String[] args) throws Exception {
        DesktopStandIn desktop = new DesktopStandIn(new File(args.length > 0 ? args[0] : "desktop-captures"), "127.0.0.1");
        desktop.start();
        System.out.println("TordaVia Desktop stand-in on " + desktop.host + ":" + LINK_PORT + ", saving under " + desktop.root);
        System.out.println("Pairing QR text: " + desktop.pairingQrText());
        System.out.println("Pairing code: " + desktop.pairingCode());
        System.out.println("Type 'wifi DEVICE_ID SSID PASSWORD' for a provisioning QR text, 'quit' to stop.");
        java.io.BufferedReader input = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 4 && words[0].equals("wifi")) {
                System.out.println(desktop.wifiProvisioningQrText(words[1], words[2], words[3], 300));
            }
        }
        desktop.stop();
    }

    public synchronized void start() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        linkSocket = new ServerSocket();
        linkSocket.setReuseAddress(true);
        linkSocket.bind(new InetSocketAddress(address, LINK_PORT));
        heartbeatSocket = new DatagramSocket(new InetSocketAddress(address, HEARTBEAT_PORT));
        discoverySocket = new DatagramSocket(new InetSocketAddress(address, DISCOVERY_PORT));
        thread("link", () -> {
            while (!linkSocket.isClosed()) {
                try (Socket client = linkSocket.accept()) {
                    client.setSoTimeout(30000);
                    serve(client);
                } catch (IOException ignored) {
                    // A broken or closed connection ends that request only.
                }
            }
        });
        thread("heartbeat", () -> answerDatagrams(heartbeatSocket, this::pong));
        thread("discovery", () -> answerDatagrams(discoverySocket, this::discoveryAnswer));
    }

    public synchronized void stop() {
        for (java.io.Closeable closeable : new java.io.Closeable[]{linkSocket, heartbeatSocket, discoverySocket}) {
            try {
                if (closeable != null) closeable.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, "desktop-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    private interface DatagramAnswer {
        byte[] answer(byte[] request) throws Exception;
    }

    private void answerDatagrams(DatagramSocket socket, DatagramAnswer answer) {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer.answer(java.util.Arrays.copyOf(buffer, packet.getLength()));
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception ignored) {
                // A bad datagram gets no answer.
            }
        }
    }

    // ── What the desktop's window shows ─────────────────────────────────────

    public synchronized String pairingQrText() {
        try {
            return new JSONObject().put("type", "tordavia-link").put("host", host).put("port", LINK_PORT)
                    .put("pairingId", offeredPairingId).put("pairingKey", offeredPairingKey)
                    .put("desktopName", desktopName).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String pairingCode() {
        return pairingCode;
    }

    public synchronized void block(String deviceId) {
        blocked.add(deviceId);
    }

    public synchronized File saveFolder() {
        return saveFolder;
    }

    public synchronized String windowState() {
        return windowState;
    }

    public synchronized boolean stayInTray() {
        return stayInTray;
    }

    public synchronized boolean knows(String deviceId) {
        return devices.containsKey(deviceId);
    }

    /** The name the phone last sent, as the desktop's device list shows it. */
    public synchronized String deviceName(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.name;
    }

    /**
     * A Wi-Fi provisioning QR text for a paired phone: HKDF-SHA256(pairing key bytes,
     * sha256(deviceId), "wifi-provisioning-v1") gives the AES-GCM and HMAC keys; the envelope is
     * tordavia-wifi-v1.iat.iv.ciphertext.hmac in unpadded base64url.
     */
    public synchronized String wifiProvisioningQrText(String deviceId, String ssid, String password, long validSeconds)
            throws Exception {
        Device device = devices.get(deviceId);
        if (device == null) throw new IllegalArgumentException("No paired device " + deviceId);
        long iat = System.currentTimeMillis() / 1000L;
        String json = new JSONObject().put("ssid", ssid).put("pwd", password).put("security", "WPA2")
                .put("iat", iat).put("exp", iat + validSeconds).put("nonce", UUID.randomUUID().toString()).toString();
        byte[] salt = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
        byte[] prk = hmac(salt, device.pairingKey.getBytes(StandardCharsets.UTF_8));
        byte[] info = "wifi-provisioning-v1".getBytes(StandardCharsets.UTF_8);
        byte[] first = hmac(prk, concat(info, new byte[]{1}));
        byte[] second = hmac(prk, concat(first, info, new byte[]{2}));
        String prefix = "tordavia-wifi-v1." + iat;
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(first, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(prefix.getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] mac = hmac(second, concat((prefix + ".").getBytes(StandardCharsets.UTF_8), iv, ciphertext));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return prefix + "." + b64.encodeToString(iv) + "." + b64.encodeToString(ciphertext) + "." + b64.encodeToString(mac);
    }

    // ── The link ────────────────────────────────────────────────────────────

    private void serve(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (!"CPS1".equals(new String(magic, StandardCharsets.US_ASCII))) return;
        int length = in.readInt();
        if (length < 0 || length > (1 << 20)) return;
        byte[] headerBytes = new byte[length];
        in.readFully(headerBytes);
        JSONObject answer;
        try {
            JSONObject header = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8));
            long dataLength = header.optLong("dataLength", 0L);
            if (dataLength < 0 || dataLength > 64L << 20) {
                answer = refusal("bad-length");
            } else {
                byte[] body = new byte[(int) dataLength];
                in.readFully(body);
                answer = handle(header, body);
            }
        } catch (Exception e) {
            answer = refusal("bad-request: " + e.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        DataOutputStream stream = new DataOutputStream(client.getOutputStream());
        stream.write("CPS1".getBytes(StandardCharsets.US_ASCII));
        stream.writeInt(out.length);
        stream.write(out);
        stream.flush();
    }

    synchronized JSONObject handle(JSONObject header, byte[] body) throws Exception {
        String deviceId = header.optString("deviceId", "");
        if (blocked.contains(deviceId)) return refusal("device-blocked");
        if ("PAIRING".equals(header.optString("format"))) return pair(header);

        Device device = devices.get(deviceId);
        if (device == null) return refusal("trusted-device-rejected");
        if (!verify(device.key, header)) return refusal("device-key-rejected");
        if (!header.optString("sessionToken").equals(Long.toString(sessionToken(device.pairingId, device.pairingKey)))) {
            return refusal("trusted-device-rejected");
        }
        device.name = header.optString("deviceName", device.name);
        if ("JPEG".equals(header.optString("format"))) return saveJpeg(deviceId, header, body);
        return command(deviceId, header);
    }

    private JSONObject pair(JSONObject header) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(header.optString("devicePublicKey"))));
        if (!verify(key, header)) return refusal("device-key-rejected");
        String deviceId = header.optString("deviceId", "");
        Device known = devices.get(deviceId);
        if (known != null && !java.util.Arrays.equals(known.key.getEncoded(), key.getEncoded())) {
            return refusal("device-key-rejected");
        }
        String pairingId;
        String pairingKey;
        if (header.has("pairingToken")) {
            if (System.currentTimeMillis() < codesLockedUntil) return refusal("pairing-rate-limited");
            if (!pairingCode.equals(header.optString("pairingToken"))) {
                if (++wrongCodes >= MAX_WRONG_CODES) {
                    wrongCodes = 0;
                    codesLockedUntil = System.currentTimeMillis() + 60_000L;
                    return refusal("pairing-rate-limited");
                }
                return refusal("pairing-code-rejected");
            }
            wrongCodes = 0;
            pairingId = UUID.randomUUID().toString();
            pairingKey = newKey();
        } else if (offeredPairingKey.equals(header.optString("pairingKey"))) {
            pairingId = offeredPairingId;
            pairingKey = offeredPairingKey;
        } else {
            return refusal("pairing-key-rejected");
        }
        Device device = new Device();
        device.name = header.optString("deviceName");
        device.key = key;
        device.pairingId = pairingId;
        device.pairingKey = pairingKey;
        devices.put(deviceId, device);
        newPairingOffer();
        System.out.println("Paired " + device.name + " (" + deviceId + ")");
        System.out.println("Pairing QR text: " + pairingQrText());
        System.out.println("Pairing code: " + pairingCode);
        return new JSONObject().put("type", "tordavia-link").put("ok", true).put("pairingId", pairingId)
                .put("pairingKey", pairingKey).put("desktopName", desktopName).put("host", host).put("port", LINK_PORT);
    }

    private JSONObject saveJpeg(String deviceId, JSONObject header, byte[] body) throws Exception {
        if (!hex(MessageDigest.getInstance("SHA-256").digest(body)).equals(header.optString("bodySha256"))) {
            return refusal("body-checksum-mismatch");
        }
        File folder = selectedSubfolder.isEmpty() ? saveFolder : new File(saveFolder, selectedSubfolder);
        folder.mkdirs();
        File file = freeName(folder, safeName(header.optString("fileName", "capture.jpg")));
        Files.write(file.toPath(), body);
        Capture capture = new Capture();
        capture.captureId = header.optString("captureId", UUID.randomUUID().toString());
        capture.deviceId = deviceId;
        capture.file = file;
        capture.dataLength = body.length;
        capture.receivedAt = System.currentTimeMillis();
        captures.add(capture);
        System.out.println("Saved " + file);
        return new JSONObject().put("type", "CAPTURE_ACK").put("ok", true).put("captureId", capture.captureId)
                .put("fileName", file.getName()).put("savedPath", file.getPath()).put("receivedAt", capture.receivedAt);
    }

    private JSONObject command(String deviceId, JSONObject header) throws Exception {
        String command = header.optString("command");
        switch (command) {
            case "GET_CAPTURES_SYNC":
                return capturesSync(deviceId);
            case "RENAME_CAPTURE": {
                Capture capture = capture(header.optString("captureId"));
                String name = safeName(header.optString("fileName"));
                if (capture == null || name.isEmpty()) return refusal("capture-not-found");
                File renamed = freeName(capture.file.getParentFile(), name);
                if (!capture.file.renameTo(renamed)) return refusal("rename-failed");
                capture.file = renamed;
                return capturesSync(deviceId);
            }
            case "DELETE_CAPTURE": {
                Capture capture = capture(header.optString("captureId"));
                if (capture == null) return refusal("capture-not-found");
                capture.file.delete();
                captures.remove(capture);
                return capturesSync(deviceId);
            }
            case "GET_FOLDERS":
                return settings(folder(header.optString("folderPath")));
            case "SELECT_FOLDER": {
                File folder = folder(header.optString("folderPath"));
                if (folder == null || !folder.isDirectory()) return refusal("folder-not-found");
                saveFolder = folder;
                selectedSubfolder = "";
                return settings(folder);
            }
            case "CREATE_FOLDER": {
                File parent = folder(header.optString("folderPath"));
                String name = safeName(header.optString("folderName"));
                if (parent == null || name.isEmpty()) return refusal("folder-not-found");
                new File(parent, name).mkdirs();
                return settings(parent);
            }
            case "GET_CAPTURE_SUBFOLDERS":
                return settings(saveFolder);
            case "SELECT_CAPTURE_SUBFOLDER": {
                String name = header.optString("folderName", "");
                if (!name.isEmpty() && !new File(saveFolder, safeName(name)).isDirectory()) return refusal("folder-not-found");
                selectedSubfolder = name.isEmpty() ? "" : safeName(name);
                return settings(saveFolder);
            }
            case "DESKTOP_WINDOW_OPEN":
                windowState = "open";
                return settings(saveFolder);
            case "DESKTOP_WINDOW_CLOSE":
                windowState = "closed";
                return settings(saveFolder);
            case "DESKTOP_WINDOW_TRAY":
                windowState = "tray";
                return settings(saveFolder);
            case "STAY_IN_TRAY_ON":
            case "STAY_IN_TRAY_OFF":
                stayInTray = command.endsWith("ON");
                return settings(saveFolder);
            case "REMOVE_DEVICE":
                devices.remove(deviceId);
                System.out.println("Removed device " + deviceId);
                return settings(saveFolder);
            default:
                return refusal("unknown-command");
        }
    }

    private JSONObject capturesSync(String deviceId) throws JSONException {
        LocalDate today = LocalDate.now();
        int todayCount = 0, yesterdayCount = 0, deviceCount = 0, deviceToday = 0, deviceYesterday = 0;
        JSONArray list = new JSONArray();
        for (Capture capture : captures) {
            LocalDate day = java.time.Instant.ofEpochMilli(capture.receivedAt).atZone(ZoneId.systemDefault()).toLocalDate();
            boolean mine = capture.deviceId.equals(deviceId);
            if (day.equals(today)) todayCount++;
            if (day.equals(today.minusDays(1))) yesterdayCount++;
            if (mine) {
                deviceCount++;
                if (day.equals(today)) deviceToday++;
                if (day.equals(today.minusDays(1))) deviceYesterday++;
            }
            list.put(new JSONObject().put("captureId", capture.captureId).put("fileName", capture.file.getName())
                    .put("savedPath", capture.file.getPath()).put("dataLength", capture.dataLength)
                    .put("receivedAt", capture.receivedAt));
        }
        return new JSONObject().put("type", "CAPTURES_SYNC").put("ok", true).put("totalCount", captures.size())
                .put("todayCount", todayCount).put("yesterdayCount", yesterdayCount).put("deviceCount", deviceCount)
                .put("deviceTodayCount", deviceToday).put("deviceYesterdayCount", deviceYesterday).put("captures", list);
    }

    /** DESKTOP_SETTINGS: the save folder, the folders inside listed, the save folder's subfolders. */
    private JSONObject settings(File listed) throws JSONException {
        if (listed == null) return refusal("folder-not-found");
        JSONArray folders = new JSONArray();
        for (File folder : subfolders(listed)) folders.put(folder.getPath());
        JSONArray subfolders = new JSONArray();
        for (File folder : subfolders(saveFolder)) subfolders.put(folder.getName());
        return new JSONObject().put("type", "DESKTOP_SETTINGS").put("ok", true).put("folderPath", saveFolder.getPath())
                .put("listedPath", listed.getPath()).put("folders", folders).put("subfolders", subfolders)
                .put("selectedSubfolder", selectedSubfolder).put("windowState", windowState).put("stayInTray", stayInTray);
    }

    private static List<File> subfolders(File folder) {
        List<File> out = new ArrayList<>();
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) out.addAll(java.util.Arrays.asList(children));
        out.sort(null);
        return out;
    }

    /** A folder under the root; a blank path is the save folder, anything outside the root is null. */
    private File folder(String path) throws IOException {
        if (path == null || path.trim().isEmpty()) return saveFolder;
        File folder = new File(path).getCanonicalFile();
        return folder.getPath().startsWith(root.getCanonicalPath()) ? folder : null;
    }

    private Capture capture(String captureId) {
        for (Capture capture : captures) if (capture.captureId.equals(captureId)) return capture;
        return null;
    }

    private static String safeName(String name) {
        return new File(name == null ? "" : name.trim()).getName().replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** name, or "name (2).ext" and on when the folder already holds it. */
    private static File freeName(File folder, String name) {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 2; file.exists(); n++) file = new File(folder, base + " (" + n + ")" + ext);
        return file;
    }

    private static JSONObject refusal(String reason) {
        try {
            return new JSONObject().put("ok", false).put("reason", reason);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean verify(PublicKey key, JSONObject header) {
        try {
            StringBuilder text = new StringBuilder("tordavia-header-v2\n");
            for (String field : SIGNED_FIELDS) text.append(field).append('=').append(header.optString(field, "")).append('\n');
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(text.toString().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(header.optString("signature", "")));
        } catch (Exception e) {
            return false;
        }
    }

    // ── Discovery and heartbeat ─────────────────────────────────────────────

    private byte[] discoveryAnswer(byte[] request) throws JSONException {
        JSONObject ask = new JSONObject(new String(request, StandardCharsets.UTF_8));
        if (!"tordavia-discovery".equals(ask.optString("type"))) return null;
        return new JSONObject().put("type", "tordavia-desktop").put("desktopName", desktopName).put("host", host)
                .put("port", LINK_PORT).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A PING or SESSION_RESTORE from a paired phone gets a PONG with its token, signed the same way. */
    private synchronized byte[] pong(byte[] frame) throws Exception {
        if (frame.length != 28 || frame[0] != (byte) 0xCA || frame[1] != 1) return null;
        if (frame[22] != 0x01 && frame[22] != 0x03) return null;
        long token = ByteBuffer.wrap(frame, 6, 8).getLong();
        for (Device device : devices.values()) {
            if (sessionToken(device.pairingId, device.pairingKey) != token) continue;
            byte[] key = MessageDigest.getInstance("SHA-256").digest(concat(
                    "tordavia-continuity-v1".getBytes(StandardCharsets.UTF_8), new byte[]{0},
                    device.pairingKey.getBytes(StandardCharsets.UTF_8), new byte[]{0},
                    Long.toUnsignedString(token).getBytes(StandardCharsets.UTF_8)));
            if (!MessageDigest.isEqual(java.util.Arrays.copyOfRange(hmac(key, java.util.Arrays.copyOf(frame, 24)), 0, 4),
                    java.util.Arrays.copyOfRange(frame, 24, 28))) {
                return null;
            }
            ByteBuffer reply = ByteBuffer.allocate(28);
            reply.put((byte) 0xCA).put((byte) 1).putInt(ByteBuffer.wrap(frame, 2, 4).getInt()).putLong(token)
                    .putLong(System.currentTimeMillis()).put((byte) 0x02).put((byte) 0);
            reply.put(hmac(key, java.util.Arrays.copyOf(reply.array(), 24)), 0, 4);
            return reply.array();
        }
        return null;
    }

    static long sessionToken(String pairingId, String pairingKey) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(concat(
                "tordavia-session-token-v1".getBytes(StandardCharsets.UTF_8), new byte[]{0},
                pairingId.getBytes(StandardCharsets.UTF_8), new byte[]{0},
                pairingKey.getBytes(StandardCharsets.UTF_8)));
        return ByteBuffer.wrap(hash, 0, 8).getLong();
    }

    private void newPairingOffer() {
        offeredPairingId = UUID.randomUUID().toString();
        offeredPairingKey = newKey();
        pairingCode = String.format("%06d", random.nextInt(1_000_000));
    }

    private String newKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(key);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        byte[] out = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, offset, part.length);
            offset += part.length;
        }
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
