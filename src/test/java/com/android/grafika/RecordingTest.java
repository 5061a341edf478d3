/*
 * Covers video recording, effect choice and the text overlay, on a CameraCaptureActivity launched
 * with cameraMode stored as video. The encoder is read from the activity's static sVideoEncoder
 * field by reflection, and the tests advance the GL side by hand with Device.drawFrame, flushGl
 * and playGl before checking the recording state. videos() counts files named Fisheye_, eight
 * digits, an underscore, six digits and .mp4. The overlay tests call FBORenderer's static
 * overlayText and drawOverlay directly, without going through the activity.
 */
package com.android.grafika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.jeyluta.fisheyevideopro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The preview renderer, the effects, the overlay and video recording. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceCamera.class)
public class RecordingTest {
    private ActivityController<CameraCaptureActivity> controller;
    private CameraCaptureActivity app;
    private Button record;

    @Before
    public void startInVideoMode() {
        Device.setUp(true);
        // Committed before launch so the activity opens in video mode and shows the record button
        // found below.
        Device.prefs().edit().putInt("cameraMode", CameraCaptureActivity.CAMERAMODE_VIDEO).commit();
        controller = Device.launch();
        app = controller.get();
        record = app.findViewById(R.id.toggleRecording_button);
    }

    private static TextureMovieEncoder encoder() {
        // A static field, so every activity instance in the run shares the same encoder.
        return ReflectionHelpers.getStaticField(CameraCaptureActivity.class, "sVideoEncoder");
    }

    private static String[] videos() {
        return new File(CameraCaptureActivity.DIRECTORY).list((dir, name) -> name.matches("Fisheye_\\d{8}_\\d{6}\\.mp4"));
    }

    @Test
    public void recordsAnMp4AndEnablesTheButtonAgain() {
        record.performClick();
        // The button is disabled right after the click and only re-enabled once a second has
        // passed on the main looper.
        assertFalse(record.isEnabled());
        // A volume-up release straight after the click still leaves the clip recording, as checked
        // after two drawn frames.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        Device.drawFrame(app);
        Device.drawFrame(app);
        assertTrue(encoder().isRecording());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(record.isEnabled());
        record.performClick();
        Device.drawFrame(app);
        // Stopping completes after a frame is drawn. The test waits for the button to come back
        // rather than idling the looper, then expects exactly one .mp4 and a stored library
        // thumbnail.
        Device.waitFor(record::isEnabled);
        assertFalse(encoder().isRecording());
        assertEquals(1, videos().length);
        assertNotEquals("", Device.prefs().getString("libraryThumbnail", ""));
    }

    @Test
    public void aPauseMidClipGoesOnInTheSameClip() {
        Device.startRecording(app);
        // Pausing mid-clip and flushing GL must leave the encoder recording. After resume, the
        // gallery entry stays INVISIBLE, and stopping leaves one file rather than two.
        controller.pause();
        Device.flushGl(app);
        assertTrue(encoder().isRecording());
        controller.resume();
        Device.playGl(app);
        Device.drawFrame(app);
        assertTrue(encoder().isRecording());
        assertEquals(View.INVISIBLE, app.findViewById(R.id.galleryLayout).getVisibility());
        Device.stopRecording(app);
        assertFalse(encoder().isRecording());
        assertEquals(1, videos().length);
    }

    @Test
    public void lowSpaceStopsTheRecordingWithAToast() {
        // 10 << 20 is 10,485,760 bytes of free space. The recording is stopped with the nospace
        // toast, and the clip cut short is still saved as one file.
        Device.setFreeSpace(10 << 20);
        Device.startRecording(app);
        Device.waitFor(() -> app.getString(R.string.nospace).equals(ShadowToast.getTextOfLatestToast()));
        Device.drawFrame(app);
        Device.waitFor(record::isEnabled);
        assertEquals(1, videos().length);
    }

    @Test
    public void pickedEffectReachesPreviewVideoPhotosAndSettings() {
        app.findViewById(R.id.fisheyeset).performClick();
        Device.idle();
        RecyclerView list = app.findViewById(R.id.recyclerview_horizontal);
        // Picks position 4 of the horizontal effect list. The same index must reach the renderer's
        // mEffect, the encoder's mEffectIndex, FBORenderer's static mEffectIndex and the
        // fisheyeIndex setting, whose default of 1 could not pass.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        Device.flushGl(app);
        assertEquals(4, (int) ReflectionHelpers.getField(Device.renderer(app), "mEffect"));
        assertEquals(4, (int) ReflectionHelpers.getField(encoder(), "mEffectIndex"));
        assertEquals(4, FBORenderer.mEffectIndex);
        assertEquals(4, Device.prefs().getInt("fisheyeIndex", 1));
    }

    @Test
    public void overlayTextIsTheFormattedDateThenThePlace() {
        Date date = new Date(1_700_000_000_000L);
        // With DEFAULT_TIMEFORMAT the time is the locale's medium date-time, and a place is
        // appended after a newline. A pattern placed before ";0;0" is applied as a
        // SimpleDateFormat pattern, and an empty place appends nothing.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date) + "\nLyon",
                FBORenderer.overlayText(CameraCaptureActivity.DEFAULT_TIMEFORMAT, date, "Lyon"));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date),
                FBORenderer.overlayText("yyyy/MM/dd HH:mm;0;0", date, ""));
    }

    @Test
    public void overlaySitsInItsCornerTurnedForTheOrientation() {
        // Top left upright; top left of the turned frame, the screen's top right, in landscape.
        assertArrayEquals(new boolean[]{true, false, false, false}, inks(CameraCaptureActivity.POSITION_TOPLEFT, 0));
        assertArrayEquals(new boolean[]{false, true, false, false}, inks(CameraCaptureActivity.POSITION_TOPLEFT, 90));
        // Upright, a bottom-right overlay inks only the bottom-right quarter.
        assertArrayEquals(new boolean[]{false, false, false, true}, inks(CameraCaptureActivity.POSITION_BOTTOMRIGHT, 0));
    }

    // Whether the overlay drawn on a 400x300 canvas inks its top-left, top-right, bottom-left and
    // bottom-right quarters.
    private static boolean[] inks(int position, int rotation) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        FBORenderer.drawOverlay(new Canvas(bitmap), "12:00", 30, "", Color.WHITE, position, rotation);
        boolean[] inked = new boolean[4];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                // The quarter index is 0 or 2 for the upper or lower half, plus 0 or 1 for the
                // left or right half. For example, pixel (250, 200) maps to 2 + 1 = 3, the bottom
                // right, and any non-zero pixel marks its quarter.
                inked[(y < 150 ? 0 : 2) + (x < 200 ? 0 : 1)] |= bitmap.getPixel(x, y) != 0;
            }
        }
        return inked;
    }
}
