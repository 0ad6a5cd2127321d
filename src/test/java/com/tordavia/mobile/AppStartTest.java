/*
 * Launches the app the way Android would, checks that the home tab is active and shown, then
 * clicks the nav bar's Files label and requires the files page to replace it. Last, it draws the
 * backdrop twice and checks that the second frame is opaque near its bottom-left corner.
 */
package com.tordavia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensMainActivityAndTheNavBarSwapsTabs() throws Exception {
        MainActivity main = AppStart.launch();
        assertEquals("home", main.activeTab());
        assertTrue(main.page("home").isShown());

        AppStart.click(main, "Files");

        assertEquals("files", main.activeTab());
        assertTrue(main.page("files").isShown());
        assertFalse(main.page("home").isShown());

        // The backdrop's paper fill is opaque on every frame, not only the first.
        KineticBackdropView backdrop = AppStart.first(main.getWindow().getDecorView(), KineticBackdropView.class);
        Bitmap frame = Bitmap.createBitmap(backdrop.getWidth(), backdrop.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 2; i++) {
            // Erasing to transparent before each draw means the checked pixel comes only from the
            // last draw, so an opaque first frame cannot hide a see-through second one.
            frame.eraseColor(Color.TRANSPARENT);
            backdrop.draw(new Canvas(frame));
        }
        // The pixel at (1, height - 2) lies just inside the bottom-left corner, and 255 is full
        // alpha.
        assertEquals(255, Color.alpha(frame.getPixel(1, frame.getHeight() - 2)));
    }
}
