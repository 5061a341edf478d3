package com.android.grafika;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as its host: launches the camera screen on the played device
 * and writes a picture of it, the window's views drawn, to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceCamera.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device.setUp(true);
        CameraCaptureActivity activity = Device.launch().get();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File picture = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + picture);
    }
}
