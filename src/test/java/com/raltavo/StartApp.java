package com.raltavo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.raltavo.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here (not part of the test suite): MainActivity is
 * launched as Android would, the main looper runs for a few seconds, and what the screen shows is
 * printed and saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        AppHost.reset(true);
        MainActivity main = AppHost.launch();
        try {
            AppHost.waitFor(() -> false, 3);
        } catch (AssertionError stillRunning) {
        }
        System.out.println("Screen: " + main.getTitle());
        System.out.println("Profiles: " + AppHost.names());
        System.out.println("Connect button: " + (AppHost.showsIcon(R.drawable.connect) ? "Connect" : "Disconnect"));
        System.out.println("Status: " + MainActivity.connectionStatus);
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity())
            System.out.println("Opened: " + i.getComponent().getShortClassName());
        View window = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
