/*
 * Its steps must run in order: reset, launch, the optional import and connect, then six of looper
 * time, so the printed state and the picture reflect a settled screen rather than the first frame.
 */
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app under Robolectric, its host here (not part of the test suite): MainActivity is
 * launched as Android would, the main looper runs for a few seconds, and what the screen shows is
 * printed and saved to target/screen.png. With -Dovpn=FILE (and -Duser, -Dpass) it first imports
 * that file through the picker, stores the credentials and taps the profile's Connect.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        AppHost.reset(true);
        MainActivity main = AppHost.launch();
        String ovpn = System.getProperty("ovpn");
        if (ovpn != null) {
            // as a user would: pick the file in the picker, store the credentials, tap the row's Connect
            File file = new File(ovpn);
            // The file is read as UTF-8 and handed to the picker under its base name, which the
            // import tests show becomes the profile name.
            AppHost.importFromPicker(file.getName(), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            // Missing properties fall back to empty strings, not null.
            AppHost.storeCredentials(System.getProperty("user", ""), System.getProperty("pass", ""));
            AppHost.clickRow(0);
            AppHost.hostLaunch();
        }
        AppHost.runFor(6);
        System.out.println("Screen: " + main.getTitle());
        System.out.println("Profiles: " + AppHost.names());
        // Only the connect drawable is probed; any other icon is reported as Disconnect.
        System.out.println("Connect button: " + (AppHost.showsIcon(R.drawable.connect) ? "Connect" : "Disconnect"));
        System.out.println("Status: " + MainActivity.connectionStatus);
        // Each getNextStartedActivity call consumes one recorded intent, so the loop drains them
        // all in start order and ends on null.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity())
            System.out.println("Opened: " + i.getComponent().getShortClassName());
        View window = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what lets draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
