/*
 * Sends authenticated 28-byte UDP ping and session-restore frames to a paired host and reports
 * whether a matching signed pong came back. Each attempt derives an HMAC key from the pairing key
 * and session token. It then builds a frame carrying a sequence number and timestamp, sends it
 * over an optional preferred network, and waits for one reply. A timeout, error or rejected reply
 * moves on to the next attempt. The sequence counter is the only state shared between calls.
 */
package com.tordavia.mobile;

import android.net.Network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ContinuityHeartbeatClient {
    static final int DEFAULT_PORT = 47842;
    /**
     * Layout: magic at 0, version at 1, sequence int at 2–5, session token at 6–13, millisecond
     * timestamp at 14–21, message type at 22, flags at 23, and a 4-byte truncated HMAC at 24–27.
     */
    static final int FRAME_SIZE = 28;
    static final byte VERSION = 1;
    static final byte MAGIC = (byte) 0xCA;
    static final byte MSG_PING = 0x01;
    static final byte MSG_PONG = 0x02;
    static final byte MSG_SESSION_RESTORE = 0x03;

    static final byte FLAG_DOZE_ACTIVE = 0x01;
    static final byte FLAG_IP_CHANGED = 0x02;

    private static final int SOCKET_TIMEOUT_MS = 2500;
    /**
     * With a 2500 ms receive timeout, two attempts can wait about 5 s, plus any host lookup time.
     */
    private static final int MAX_ATTEMPTS = 2;

    private static final int OFFSET_TOKEN = 6;
    private static final int OFFSET_MSG_TYPE = 22;
    private static final int OFFSET_FLAGS = 23;
    private static final int OFFSET_HMAC = 24;

    private final AtomicInteger sequence;

    ContinuityHeartbeatClient() {
        // Starts at a random value and increments per frame, wrapping on overflow, so every
        // attempt, retries included, carries a new sequence number.
        sequence = new AtomicInteger(new SecureRandom().nextInt());
    }

    boolean ping(
            String host,
            int port,
            String pairingKey,
            long sessionToken,
            boolean dozeActive
    ) {
        return ping(
                null,
                host,
                port,
                pairingKey,
                sessionToken,
                dozeActive);
    }

    boolean ping(
            Network preferredNetwork,
            String host,
            int port,
            String pairingKey,
            long sessionToken,
            boolean dozeActive
    ) {
        // Pings carry either no flags or only FLAG_DOZE_ACTIVE, while session restores always
        // carry FLAG_IP_CHANGED; both succeed only on a PONG.
        byte flags = dozeActive ? FLAG_DOZE_ACTIVE : 0;
        return sendAndAwaitPong(
                preferredNetwork,
                host,
                port,
                pairingKey,
                sessionToken,
                MSG_PING,
                flags);
    }

    boolean sendSessionRestore(
            String host,
            int port,
            String pairingKey,
            long sessionToken
    ) {
        return sendSessionRestore(
                null,
                host,
                port,
                pairingKey,
                sessionToken);
    }

    boolean sendSessionRestore(
            Network preferredNetwork,
            String host,
            int port,
            String pairingKey,
            long sessionToken
    ) {
        return sendAndAwaitPong(
                preferredNetwork,
                host,
                port,
                pairingKey,
                sessionToken,
                MSG_SESSION_RESTORE,
                FLAG_IP_CHANGED);
    }

    private boolean sendAndAwaitPong(
            Network preferredNetwork,
            String host,
            int port,
            String pairingKey,
            long sessionToken,
            byte messageType,
            byte flags
    ) {
        // Blank host or key returns false before any socket is opened; a zero sessionToken is not
        // rejected here.
        if (host == null || host.trim().isEmpty()) {
            return false;
        }
        if (pairingKey == null || pairingKey.trim().isEmpty()) {
            return false;
        }

        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            DatagramSocket socket = null;
            try {
                // Key and frame are rebuilt on each attempt, so a retry has a fresh sequence and
                // timestamp.
                byte[] hmacKey = deriveHmacKey(pairingKey, sessionToken);
                byte[] frame = buildFrame(messageType, flags, sessionToken, hmacKey);
                InetAddress address = InetAddress.getByName(host);
                socket = createDatagramSocket(preferredNetwork);
                socket.setSoTimeout(SOCKET_TIMEOUT_MS);
                socket.send(new DatagramPacket(frame, frame.length, address, port));

                byte[] reply = new byte[FRAME_SIZE];
                DatagramPacket replyPacket = new DatagramPacket(reply, reply.length);
                // Blocks up to SOCKET_TIMEOUT_MS; a timeout throws, and the catch turns it into a
                // used attempt.
                socket.receive(replyPacket);
                // Only one packet is read per attempt. A wrong length, header, type, token or HMAC
                // consumes the attempt instead of waiting for another packet.
                if (replyPacket.getLength() != FRAME_SIZE) {
                    continue;
                }
                if (reply[0] != MAGIC || reply[1] != VERSION) {
                    continue;
                }
                if (reply[OFFSET_MSG_TYPE] != MSG_PONG) {
                    continue;
                }
                // ByteBuffer reads big-endian, matching how buildFrame wrote the token.
                long replyToken = ByteBuffer.wrap(reply, OFFSET_TOKEN, 8).getLong();
                if (replyToken != sessionToken) {
                    continue;
                }
                if (!verifyHmac(reply, hmacKey)) {
                    continue;
                }
                return true;
            } catch (Exception ignored) {
                // Failed attempts are retried until MAX_ATTEMPTS is reached.
            } finally {
                // Runs on every path, including the successful return and each continue, so no
                // socket outlives its attempt.
                if (socket != null) {
                    socket.close();
                }
            }
        }
        return false;
    }

    /**
     * If binding to the preferred network fails, an unbound socket is used, so the frame still
     * goes out on the default route.
     */
    private DatagramSocket createDatagramSocket(Network preferredNetwork) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        if (preferredNetwork == null) {
            return socket;
        }
        try {
            preferredNetwork.bindSocket(socket);
            return socket;
        } catch (Exception ignored) {
            socket.close();
            return new DatagramSocket();
        }
    }

    private byte[] buildFrame(
            byte messageType,
            byte flags,
            long sessionToken,
            byte[] hmacKey
    ) throws Exception {
        ByteBuffer frame = ByteBuffer.allocate(FRAME_SIZE);
        frame.put(MAGIC);
        frame.put(VERSION);
        frame.putInt(sequence.incrementAndGet());
        frame.putLong(sessionToken);
        frame.putLong(System.currentTimeMillis());
        frame.put(messageType);
        frame.put(flags);

        // After the puts the position is 24, so the MAC covers bytes 0–23, and only the first 4 of
        // its 32 bytes fill positions 24–27.
        byte[] truncatedHmac = computeHmac(
                Arrays.copyOf(frame.array(), OFFSET_HMAC),
                hmacKey);
        frame.put(truncatedHmac, 0, 4);
        return frame.array();
    }

    private boolean verifyHmac(byte[] reply, byte[] hmacKey) throws Exception {
        // The reply must be signed with the same derived key. XOR results are OR-ed over all four
        // bytes, so the loop never exits early.
        byte[] expected = computeHmac(Arrays.copyOf(reply, OFFSET_HMAC), hmacKey);
        int diff = 0;
        for (int index = 0; index < 4; index++) {
            diff |= expected[index] ^ reply[OFFSET_HMAC + index];
        }
        return diff == 0;
    }

    private byte[] computeHmac(byte[] data, byte[] hmacKey) throws Exception {
        // A new Mac instance per call keeps no MAC state between calls.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * The token is the first 8 hash bytes read big-endian as a signed long. The label and
     * zero-byte separators keep the inputs apart, and a null id or key is hashed as the text
     * "null". It returns 0 if SHA-256 is unavailable.
     */
    static long deriveSessionToken(String pairingId, String pairingKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("tordavia-session-token-v1".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(String.valueOf(pairingId).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(String.valueOf(pairingKey).getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            return ByteBuffer.wrap(hash, 0, 8).getLong();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    static byte[] deriveHmacKey(String pairingKey, long sessionToken) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("tordavia-continuity-v1".getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
        digest.update(String.valueOf(pairingKey).getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
        // The token is written as unsigned decimal, so -1 becomes "18446744073709551615".
        digest.update(Long.toUnsignedString(sessionToken).getBytes(StandardCharsets.UTF_8));
        return digest.digest();
    }
}
