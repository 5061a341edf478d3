/*
 * Checks photo capture and image import on a launched CameraCaptureActivity, with the back-camera
 * resolution stored as 640-480 before launch. Results are judged by counting and measuring the
 * JPEG files the app writes to its directory. Saves go through a worker, so each test calls
 * Device.flushWorker before listing files. takePhoto() deletes the file it measures, so a later
 * capture in the same test is counted alone. Pause, resume, stop and restart all go through the
 * ActivityController kept from setup.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Button;

import com.example.android.displayingbitmaps.ui.ImageDetailActivity;
import com.jeyluta.fisheyevideopro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Photo saving and import, through the photo worker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceCamera.class)
public class PhotoTest {
    private ActivityController<CameraCaptureActivity> controller;
    private CameraCaptureActivity app;
    private Button capture;

    @Before
    public void startWith640x480Pictures() {
        Device.setUp(true);
        // Committed before launch so the activity reads it at start. The stored form uses a dash,
        // while takePhoto reports sizes as WIDTHxHEIGHT.
        Device.prefs().edit().putString("backCameraPhotoResolution", "640-480").commit();
        controller = Device.launch();
        app = controller.get();
        capture = app.findViewById(R.id.capture);
    }

    private static File[] photos() {
        // Matches only names of the form Fisheye_, eight digits, an underscore, six digits and
        // .jpg. Other files in the directory are ignored.
        return new File(CameraCaptureActivity.DIRECTORY).listFiles((dir, name) -> name.matches("Fisheye_\\d{8}_\\d{6}\\.jpg"));
    }

    /** Takes a photo with the capture button, and returns its saved size, the file then deleted. */
    private String takePhoto() {
        capture.performClick();
        // The save happens on the worker, so flushing it before listing keeps the count from being
        // taken too early.
        Device.flushWorker(app);
        File[] photos = photos();
        // Exactly one file is expected, so a missing save or a duplicate save fails here.
        assertEquals(1, photos.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the JPEG's dimensions into outWidth and outHeight, without
        // building a pixel bitmap.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), bounds);
        photos[0].delete();
        return bounds.outWidth + "x" + bounds.outHeight;
    }

    @Test
    public void captureSavesAPortraitJpegAndEnablesTheButtonAgain() {
        // Held upright, the 640-480 setting is saved turned, 480 wide and 640 high.
        assertEquals("480x640", takePhoto());
        assertTrue(capture.isEnabled());
        assertNotEquals("", Device.prefs().getString("libraryThumbnail", ""));
        // Releasing volume down takes another photo. Since takePhoto deleted the first one, the
        // single file counted afterwards is the new one.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        Device.flushWorker(app);
        assertEquals(1, photos().length);
    }

    @Test
    public void captureAfterPauseAndResumeIsSaved() {
        controller.pause().resume();
        // Device.playGl runs after the resume and before the capture, and the capture must still
        // save at the same size.
        Device.playGl(app);
        assertEquals("480x640", takePhoto());
    }

    @Test
    public void turningThePhoneTurnsTheButtonsTheShortWayAndThePhoto() {
        // A tilt of -9.8 on the first axis turns the buttons to -90 degrees. The 300 ms of
        // main-looper time lets the turn finish before the rotation is read.
        Device.tilt(-9.8f, 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(-90, app.findViewById(R.id.fontset).getRotation(), 0);
        Device.tilt(9.8f, 0);
        // After tilting to 9.8, the photo comes out landscape, 640 wide and 480 high, unlike the
        // upright 480x640.
        assertEquals("640x480", takePhoto());
    }

    @Test
    public void aPausedScreenFollowsTheTiltAgainOnlyWhenResumed() {
        controller.pause();
        Device.tilt(-9.8f, 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // While paused, the tilt leaves the buttons at 0. After resume, the same tilt turns them
        // to -90.
        assertEquals(0, app.findViewById(R.id.fontset).getRotation(), 0);
        controller.resume();
        Device.tilt(-9.8f, 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(-90, app.findViewById(R.id.fontset).getRotation(), 0);
    }

    @Test
    public void undecodableJpegSavesNoFile() {
        // Three bytes that are not a JPEG. The failed save must leave no matching file.
        Device.DeviceCamera.pictureData = new byte[]{1, 2, 3};
        capture.performClick();
        Device.flushWorker(app);
        assertEquals(0, photos().length);
    }

    @Test
    public void importWhilePausedSavesAFisheyeCopyAndOpensItInTheGallery() throws Exception {
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 300x200 JPEG written to the cache directory serves as the image the picker
            // returns.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.parse("content://picker/images/7");
        // The media store answers the picked image's path.
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String columnName) {
                // Only the DATA column is known, at index 0, and any other name gets -1. getString
                // returns the picked path for any index.
                return columnName.equals(MediaStore.Images.Media.DATA) ? 0 : -1;
            }

            @Override
            public String getString(int columnIndex) {
                return picked.getPath();
            }

            @Override
            public void close() {
            }
        });
        // The click handler is called directly with a null view and must start an ACTION_PICK
        // intent.
        app.clickImportImage(null);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker covers the app, so the result arrives while it is stopped, as on a device.
        controller.pause().stop();
        // receiveResult delivers the picked uri as the result of that pick intent while the
        // activity is stopped. The activity is then restarted and resumed before the worker is
        // flushed.
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        controller.restart().start().resume();
        Device.flushWorker(app);
        Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery must open on the saved copy, the first matching JPEG in the directory. The
        // latest dialog must no longer be showing.
        assertEquals(photos()[0].getPath(), CameraCaptureActivity.g_tmpList.get(gallery.getIntExtra("extra_image", -1)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
