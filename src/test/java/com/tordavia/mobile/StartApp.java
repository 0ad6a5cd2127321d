/*
 * The README's start: does the host's part and no more. It boots Robolectric, starts the launcher
 * activity the manifest names, lets the splash hand over to MainActivity, then prints the texts
 * on the screen and writes a picture of it to target/TAB-screen.png. Not part of the default
 * test run; `mvn -B test -Dtest=StartApp` runs it. -Dtab=files opens a tab first;
 * -Dpicture=FILE gives the phone's camera stand-in that picture, -Dscan=FILE the scanner's;
 * -Dwifi=SSID[:LEVEL],… puts those networks in range of the Wi-Fi stand-in;
 * -Dpress="Pair desktop,Capture" then taps those labels in turn, as a user would (a camera it
 * opens takes the photo, a scanner reads its picture). -Dphone=DIR keeps the phone's data between
 * runs, as a phone does: the app's data folder is copied in from DIR before the launcher starts
 * and back out after the run (DIR empty or missing: a new phone).
 */
package com.tordavia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.QueuedWork;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tordavia.devices.CameraStandIn;
import com.tordavia.devices.ScannerStandIn;
import com.tordavia.devices.WifiStandIn;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String phone = System.getProperty("phone");
        if (phone != null) copy(new File(phone), AppStart.context().getDataDir());
        String wifi = System.getProperty("wifi");
        if (wifi != null) WifiStandIn.install(AppStart.context(), wifi.split(","));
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
        if (phone != null) {
            QueuedWork.waitToFinish();
            copy(AppStart.context().getDataDir(), new File(phone));
        }
    }

    /** Copies the folder from into the folder to, replacing files of the same name. */
    private static void copy(File from, File to) throws IOException {
        if (!from.isDirectory()) return;
        Path source = from.toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
