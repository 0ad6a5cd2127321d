/*
 * The README's start: does the host's part and no more. It boots Robolectric, starts the launcher
 * activity the manifest names, lets the splash hand over to MainActivity, then prints the texts
 * on the screen and writes a picture of it to target/main-screen.png. Not part of the default
 * test run; `mvn -B test -Dtest=StartApp` runs it.
 */
package com.tordavia.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity main = AppStart.launch();
        String tab = System.getProperty("tab", "home");
        if (!"home".equals(tab)) AppStart.click(main, tab.substring(0, 1).toUpperCase() + tab.substring(1));
        View screen = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        for (String text : AppStart.texts(screen)) System.out.println(text);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        String path = "target/" + tab + "-screen.png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + path);
    }
}
