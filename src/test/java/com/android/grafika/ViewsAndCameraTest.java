/*
 * Checks the activity's tap-to-focus square, the settings dialog's picture sizes and the recording
 * timer. It works from views drawn into bitmaps, camera parameters read back, and stored
 * preferences. setUpDevice calls Device.setUp(true) before each test. Each test then stores the
 * preferences it needs and launches the activity itself, so the stored mode is in place when the
 * activity starts.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jeyluta.fisheyevideopro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The activity's own views, and the camera's sizes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceCamera.class)
public class ViewsAndCameraTest {
    @Before
    public void setUpDevice() {
        Device.setUp(true);
    }

    // Whether the view draws (about) the colour at (x, y).
    private static void assertDraws(int color, View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int drawn = bitmap.getPixel((int) x, (int) y);
        // Each of the four 8-bit channels may differ by at most 2. For example, 0xEED7D7D7 accepts
        // a drawn 0xEDD8D6D7.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(color >>> shift & 0xFF, drawn >>> shift & 0xFF, 2);
        }
    }

    @Test
    public void tapFocusesThereAndShowsTheSquareByResult() {
        Device.prefs().edit().putInt("cameraMode", CameraCaptureActivity.CAMERAMODE_VIDEO).commit();
        CameraCaptureActivity app = Device.launch().get();
        View preview = app.findViewById(R.id.cameraPreview_surfaceView);
        View square = app.findViewById(R.id.drawing_surface);
        float x = preview.getWidth() / 2f;
        float y = preview.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A tap at the preview's centre: down, then up 50 ms later.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Before focus reports back, the square draws the first colour 100 pixels left of the tap.
        // A successful callback switches it to the second colour, and after one second of looper
        // time the square draws all-zero there.
        assertDraws(0xEED7D7D7, square, x - 100, y);
        Camera camera = Device.camera(app);
        // The tap sets a focus area on the camera, and its rect is checked exactly.
        assertEquals(new Rect(-112, -200, 112, 200), camera.getParameters().getFocusAreas().get(0).rect);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertDraws(0xEE00FF00, square, x - 100, y);
        // After the focus result, the focus mode is continuous video.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertDraws(0, square, x - 100, y);
    }

    @Test
    public void pictureSizeOfAnotherRatioReopensTheCameraWithAMatchingPreview() {
        CameraCaptureActivity app = Device.launch().get();
        // With no size stored, the preview starts at 960x720. Choosing spinner item 1, 1280 x 720,
        // and then signalling surfaceChanged must leave both the picture and preview sizes at
        // 1280x720, the camera previewing, and the choice stored as 1280-720.
        assertEquals("960x720", size(Device.camera(app).getParameters().getPreviewSize()));
        app.findViewById(R.id.fontset).performClick();
        Device.idle();
        // The settings dialog is read from the private _timeDlg field by reflection.
        Dialog settings = ReflectionHelpers.getField(app, "_timeDlg");
        Spinner sizes = settings.findViewById(R.id.resolution_spinner);
        assertEquals("1280 x 720", sizes.getAdapter().getItem(1));
        sizes.setSelection(1);
        Device.surfaceChanged(app);
        Camera camera = Device.camera(app);
        assertEquals("1280x720", size(camera.getParameters().getPictureSize()));
        assertEquals("1280x720", size(camera.getParameters().getPreviewSize()));
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals("1280-720", Device.prefs().getString("backCameraPhotoResolution", ""));
    }

    private static String size(Camera.Size size) {
        return size.width + "x" + size.height;
    }

    @Test
    public void recordingTimerCountsBesideTheEdgeForTheOrientation() {
        Device.prefs().edit().putInt("cameraMode", CameraCaptureActivity.CAMERAMODE_VIDEO).commit();
        CameraCaptureActivity app = Device.launch().get();
        // A tilt of 9.8 on the first axis brings up the right-hand dot and label. Within about a
        // second, the label reads 00:00:01 with a space on each side, and it is taller than it is
        // wide.
        Device.tilt(9.8f, 0);
        Device.startRecording(app);
        assertEquals(View.VISIBLE, app.findViewById(R.id.dot_view_right).getVisibility());
        TextView label = app.findViewById(R.id.control_text_right);
        Device.waitFor(() -> " 00:00:01 ".equals(label.getText().toString()));
        assertTrue(label.getHeight() > label.getWidth());
        Device.stopRecording(app);
    }
}
