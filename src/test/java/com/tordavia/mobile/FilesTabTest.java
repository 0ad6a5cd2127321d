/*
 * Checks the Files tab against the desktop's disk. The tab lists the capture history, and rename
 * and delete change the files in the desktop's root folder. Pending captures held in
 * CaptureHistoryStore are resent or dropped through the review screen. Captures are sent with
 * DesktopLinkClient, or written straight into the store before MainActivity launches, so the tab
 * starts from known data.
 */
package com.tordavia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {
    @Rule
    public final DesktopRule desktop = new DesktopRule();
    private final Context context = AppStart.context();

    @Test
    public void theHistoryListsWhatTheDesktopHoldsAndRenamesAndDeletesThere() throws Exception {
        DesktopLinkClient client = new DesktopLinkClient(context);
        client.pairWithLink(desktop.desktop.pairingQrText());
        // Both sends happen before launch; the tab shows them after Refresh and the Up to date
        // status.
        client.sendJpeg(photo("a.jpg"), "roof.jpg", 900, 1200);
        client.sendJpeg(photo("b.jpg"), "hood.jpg", 900, 1200);
        MainActivity main = AppStart.launch();

        AppStart.click(main, "Files");
        AppStart.click(main, "Refresh");
        AppStart.waitUntil("the list", () -> AppStart.texts(main.page("files")).contains("Up to date"));
        assertTrue(AppStart.texts(main.page("files")).containsAll(java.util.Arrays.asList("roof.jpg", "hood.jpg")));

        AppStart.click(main, "Rename roof.jpg");
        EditText name = AppStart.first(main.page("files"), EditText.class);
        // A name of only a space counts as empty, so the tab asks for a name and nothing is
        // renamed.
        name.setText(" ");
        AppStart.click(main, "Save name");
        assertTrue(AppStart.texts(main.page("files")).contains("Enter a name for the capture."));
        name.setText("Roof " + TestPictures.CLAIM + ".jpg");
        AppStart.click(main, "Save name");
        AppStart.waitUntil("the rename", () -> AppStart.texts(main.page("files")).contains("Renamed to Roof " + TestPictures.CLAIM + ".jpg"));
        assertTrue(new File(desktop.root, "Roof " + TestPictures.CLAIM + ".jpg").isFile());
        assertFalse(new File(desktop.root, "roof.jpg").exists());
        // The photo's page reads only Photo a.jpg, so the claim number shown in the row can only
        // come from the new name.
        assertTrue(AppStart.texts(main.page("files")).toString().contains("Claim " + TestPictures.CLAIM + " · "));

        AppStart.click(main, "Delete hood.jpg");
        AppStart.waitUntil("the delete", () -> AppStart.texts(main.page("files")).contains("Deleted hood.jpg"));
        assertFalse(new File(desktop.root, "hood.jpg").exists());
        assertFalse(AppStart.texts(main.page("files")).contains("hood.jpg"));
        // Two sends minus one delete leaves one record, so deleting also removes the capture from
        // the local history.
        assertEquals(1, new CaptureHistoryStore(context).history().length());
    }

    @Test
    public void aPendingCaptureIsResentThroughReviewAndARetryDropsItForTheCamera() throws Exception {
        new DesktopLinkClient(context).pairWithLink(desktop.desktop.pairingQrText());
        CaptureHistoryStore store = new CaptureHistoryStore(context);
        // Two pending entries, each with a real local file; the Files badge must show at launch
        // because of them.
        store.addPending(pending("kept.jpg", "KEPT_1.jpg"));
        store.addPending(pending("blurry.jpg", "BLURRY_1.jpg"));
        MainActivity main = AppStart.launch();
        assertTrue(HomeTabTest.badge(main).isShown());
        AppStart.click(main, "Files");

        // Finishing the review for KEPT_1 resends it: the file appears on the desktop, and the
        // pending list drops to one.
        AppStart.finishInto(main, AppStart.startFor(main, "Review KEPT_1.jpg"));
        AppStart.waitUntil("the resend", () -> new File(desktop.root, "KEPT_1.jpg").isFile());
        AppStart.waitUntil("the pending list", () -> store.pending().length() == 1);

        AppStart.Started review = AppStart.startFor(main, "Review BLURRY_1.jpg");
        AppStart.waitUntil("the review", () -> AppStart.find(review.activity, "Retry") != null);
        // Retry in review drops BLURRY_1 from pending, which hides the badge, and opens the camera
        // for a new shot.
        AppStart.click(review.activity, "Retry");
        AppStart.finishInto(main, review);
        assertEquals(0, store.pending().length());
        assertFalse(HomeTabTest.badge(main).isShown());
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The camera started after Retry is the full-resolution capture screen, not review-only
        // mode.
        assertFalse(camera.getBooleanExtra(FullResolutionCaptureActivity.EXTRA_REVIEW_ONLY, false));
        assertEquals(FullResolutionCaptureActivity.class.getName(), camera.getComponent().getClassName());
    }

    private File photo(String name) throws Exception {
        return TestPictures.saveJpeg(TestPictures.formPage("Photo " + name), new File(context.getCacheDir(), "captures/" + name));
    }

    /**
     * Builds a pending entry with the fields these tests give addPending: local path, original
     * name, empty claim number and creation time.
     */
    private JSONObject pending(String file, String name) throws Exception {
        return new JSONObject().put("localPath", photo(file).getAbsolutePath()).put("originalName", name)
                .put("claimNumber", "").put("createdAt", System.currentTimeMillis());
    }
}
