/*
 * The README's start: does the host's part and no more. It boots Robolectric, starts the launcher
 * activity the manifest names, lets the splash hand over to MainActivity, then prints the texts
 * on the screen and writes a picture of it to target/TAB-screen.png. Not part of the default
 * test run; `mvn -B test -Dtest=StartApp` runs it. -Dtab=files opens a tab first;
 * -Dpicture=FILE gives the phone's camera stand-in that picture, -Dscan=FILE the scanner's;
 * -Dpress="Pair desktop,Capture" then taps those labels in turn, as a user would (a camera it
 * opens takes the photo, a scanner reads its picture).
 */
package com.tordavia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tordavia.devices.CameraStandIn;
import com.tordavia.devices.ScannerStandIn;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String picture = System.getProperty("picture");
        if (picture != null) {
            CameraStandIn.install(AppStart.context(), new File(picture));
        }
        String scan = System.getProperty("scan");
        if (scan != null) ScannerStandIn.install(new File(scan));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = AppStart.launch();
        String tab = System.getProperty("tab", "home");
        if (!"home".equals(tab)) AppStart.click(main, tab.substring(0, 1).toUpperCase() + tab.substring(1));
        for (String label : System.getProperty("press", "").split(",")) {
            if (label.trim().isEmpty()) continue;
            AppStart.press(main, label.trim());
            AppStart.settle(main.page(main.activeTab()));
        }
        View screen = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        for (String text : AppStart.texts(screen)) System.out.println(text);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        String path = "target/" + main.activeTab() + "-screen.png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + path);
    }
}
