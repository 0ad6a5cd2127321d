package com.tordavia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    }
}
