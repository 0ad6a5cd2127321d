/*
 * Exercises DesktopLinkClient directly against a desktop that DesktopRule starts for each test. It
 * covers pairing from QR text and from discovery plus a six-digit code, sending a JPEG, issuing
 * commands, and the refusals the desktop returns. A refusal arrives as DesktopLinkClient.Refusal
 * carrying a reason string, and assertRefused compares that string exactly. The last test checks
 * that ContinuityHeartbeatClient gets answers with the pairing's key and its session token, but
 * not with another key.
 */
package com.tordavia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class DesktopLinkClientTest {
    @Rule
    public final DesktopRule desktop = new DesktopRule();
    private final Context context = AppStart.context();

    @Test
    public void pairsFromALinkPayloadAndAJpegLandsOnTheDesktopsDisk() throws Exception {
        DesktopLinkClient client = new DesktopLinkClient(context);
        // pairWithLink both returns the Pairing and stores it, so client.pairing() then reports
        // the same key; the host is loopback because DesktopRule starts the desktop on 127.0.0.1.
        DesktopLinkClient.Pairing pairing = client.pairWithLink(desktop.desktop.pairingQrText());
        assertEquals("127.0.0.1", client.pairing().host);
        assertEquals(pairing.pairingKey, client.pairing().pairingKey);

        File photo = TestPictures.saveJpeg(TestPictures.formPage("Claim Number: " + TestPictures.CLAIM),
                new File(context.getCacheDir(), "captures/send.jpg"));
        // The ack names the file the desktop saved and carries a captureId; the saved bytes must
        // equal the sent file exactly.
        JSONObject ack = client.sendJpeg(photo, TestPictures.CLAIM + ".jpg", 900, 1200);

        assertEquals(TestPictures.CLAIM + ".jpg", ack.getString("fileName"));
        File saved = new File(desktop.root, TestPictures.CLAIM + ".jpg");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(saved.toPath()));
        // After a single send the sync lists exactly one capture, and its captureId must match the
        // ack.
        JSONObject sync = client.command(TordaViaWire.COMMAND_GET_CAPTURES_SYNC, null);
        assertEquals(1, sync.getInt("totalCount"));
        assertEquals(ack.getString("captureId"), sync.getJSONArray("captures").getJSONObject(0).getString("captureId"));
    }

    @Test
    public void pairsByDiscoveryAndCodeRefusesWrongCodesThenRateLimits() throws Exception {
        DesktopLinkClient client = new DesktopLinkClient(context);
        AppStart.pointDiscoveryAtThisMachine();
        // discover returns the host and port that the code-pairing calls below use.
        JSONObject found = client.discover();
        String host = found.getString("host");
        int port = found.getInt("port");

        // The wrong code is chosen so it can never equal the real one: 111111 if the desktop's
        // code is 000000, otherwise 000000. A refused attempt must leave no pairing stored.
        assertRefused(() -> client.pairWithCode(host, port, "000000".equals(desktop.desktop.pairingCode()) ? "111111" : "000000"),
                "pairing-code-rejected");
        assertEquals(null, client.pairing());
        DesktopLinkClient.Pairing pairing = client.pairWithCode(host, port, desktop.desktop.pairingCode());
        assertEquals(pairing.pairingId, client.pairing().pairingId);
        assertTrue(desktop.desktop.knows(client.deviceId()));

        String wrong = "000000".equals(desktop.desktop.pairingCode()) ? "111111" : "000000";
        // Four more wrong codes, for i from 1 to 4, are each refused as wrong. The next one is
        // refused as rate limited, and so is the correct code after it, so the limit blocks every
        // attempt, not only wrong ones.
        for (int i = 1; i < 5; i++) assertRefused(() -> client.pairWithCode(host, port, wrong), "pairing-code-rejected");
        assertRefused(() -> client.pairWithCode(host, port, wrong), TordaViaWire.REASON_PAIRING_RATE_LIMITED);
        assertRefused(() -> client.pairWithCode(host, port, desktop.desktop.pairingCode()),
                TordaViaWire.REASON_PAIRING_RATE_LIMITED);
    }

    @Test
    public void aHeaderSignedWithAnotherKeyIsRefusedAndUnknownOrBlockedDevicesToo() throws Exception {
        DesktopLinkClient client = new DesktopLinkClient(context);
        client.pairWithLink(desktop.desktop.pairingQrText());

        // A fresh P-256 key pair is generated and its private key is stored in place of the device
        // key, so the next request is signed with a key the desktop never paired.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        java.security.KeyPair other = generator.generateKeyPair();
        String saved = prefs().getString(DesktopLinkClient.PREF_DEVICE_PRIVATE_KEY, "");
        prefs().edit().putString(DesktopLinkClient.PREF_DEVICE_PRIVATE_KEY,
                Base64.getEncoder().encodeToString(other.getPrivate().getEncoded())).commit();
        assertRefused(() -> client.command(TordaViaWire.COMMAND_GET_CAPTURES_SYNC, null),
                TordaViaWire.REASON_DEVICE_KEY_REJECTED);
        // The original key is restored first, so the refusals that follow come from removal and
        // blocking rather than from the wrong key.
        prefs().edit().putString(DesktopLinkClient.PREF_DEVICE_PRIVATE_KEY, saved).commit();

        // Removal is sent with the valid key; the same pairing is then rejected as no longer
        // trusted, and once the device is blocked even a fresh QR pairing is refused.
        client.command(TordaViaWire.COMMAND_REMOVE_DEVICE, null);
        assertRefused(() -> client.command(TordaViaWire.COMMAND_GET_CAPTURES_SYNC, null),
                TordaViaWire.REASON_TRUSTED_DEVICE_REJECTED);
        desktop.desktop.block(client.deviceId());
        assertRefused(() -> client.pairWithLink(desktop.desktop.pairingQrText()), TordaViaWire.REASON_DEVICE_BLOCKED);
    }

    @Test
    public void theHeartbeatIsAnsweredForThePairingAndNotForAnotherKey() throws Exception {
        DesktopLinkClient.Pairing pairing = new DesktopLinkClient(context).pairWithLink(desktop.desktop.pairingQrText());
        ContinuityHeartbeatClient heartbeat = new ContinuityHeartbeatClient();

        // The heartbeat goes to the pairing's host on DEFAULT_PORT, not to a port taken from the
        // pairing, and uses the pairing's key and session token.
        assertTrue(heartbeat.ping(pairing.host, ContinuityHeartbeatClient.DEFAULT_PORT, pairing.pairingKey,
                pairing.sessionToken(), false));
        assertTrue(heartbeat.sendSessionRestore(pairing.host, ContinuityHeartbeatClient.DEFAULT_PORT,
                pairing.pairingKey, pairing.sessionToken()));
        assertFalse(heartbeat.ping(pairing.host, ContinuityHeartbeatClient.DEFAULT_PORT, "not-the-key",
                pairing.sessionToken(), false));
    }

    /**
     * This is the preferences file the test edits to swap the client's stored device key.
     */
    private android.content.SharedPreferences prefs() {
        return context.getSharedPreferences(TordaViaDesignSystem.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lets a lambda throw checked exceptions and return any value, so calls returning a Pairing or
     * a JSONObject fit the same helper.
     */
    interface Call {
        Object run() throws Exception;
    }

    /**
     * Passes only if the call throws a Refusal with exactly this reason; a normal return fails,
     * and any other exception propagates and fails the test.
     */
    static void assertRefused(Call call, String reason) throws Exception {
        try {
            call.run();
            fail("expected a refusal: " + reason);
        } catch (DesktopLinkClient.Refusal refusal) {
            assertEquals(reason, refusal.reason);
        }
    }
}
