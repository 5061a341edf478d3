/*
 * Checks the capture activity's own behaviour under Robolectric, with Device standing in for the
 * cameras, storage, sensor, encoder and GL thread. Each test starts from a fresh device set up in
 * setUpDevice, launches the activity through Device.launch, and then drives it by clicks, menu
 * items, touch events and main-looper time. It asserts on the opened camera's parameters, the
 * saved preferences, view visibility, toasts, dialogs and started intents. Some private fields
 * (_timeDlg, sVideoEncoder, mTextFormat, mEffect, mCamera) are read by reflection, so those names
 * must stay as they are for the tests to run.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.jeyluta.fisheyevideopro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

/** The jobs that the activity's own code does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceCamera.class)
public class CameraCaptureActivityTest {
    @Before
    public void setUpDevice() {
        // Runs before every test and resets the picture bytes, the broken flag, the geocoder's
        // addresses and the camera folder, so no state from an earlier test carries over.
        Device.setUp(true);
    }

    private static CameraCaptureActivity launchInVideoMode() {
        // commit writes synchronously, so the camera mode is already stored when the activity
        // reads it during setup.
        Device.prefs().edit().putInt("cameraMode", CameraCaptureActivity.CAMERAMODE_VIDEO).commit();
        return Device.launch().get();
    }

    @Test
    public void startsWithTheBackCameraPreviewing() {
        CameraCaptureActivity app = Device.launch().get();
        assertTrue(app.isResumed());
        // Id 0 is the back camera that Device.setUp adds first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Device.camera(app)).isPreviewing());
        assertTrue(app.findViewById(R.id.capture).isEnabled());
        // 1600-1200 is the largest entry in BACK_PARAMETERS' picture sizes. The "" default makes a
        // missing key fail the assertion.
        assertEquals("1600-1200", Device.prefs().getString("backCameraPhotoResolution", ""));
    }

    @Test
    public void flipReopensTheOtherCameraWithItsOwnSettings() {
        // These saved values differ from the back camera's first picture size, so the second flip
        // passes only if it restores them from the preferences.
        Device.prefs().edit().putString("backCameraPhotoResolution", "640-480").putString("backFlashMode", "off").commit();
        CameraCaptureActivity app = Device.launch().get();
        View flip = app.findViewById(R.id.togglecamera_button);
        flip.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // 1280x960 is the front camera's largest picture size, stored under its own key.
        assertEquals("1280-960", Device.prefs().getString("frontCameraPhotoResolution", ""));
        assertEquals(View.INVISIBLE, app.findViewById(R.id.ray_menu).getVisibility());
        flip.performClick();
        Camera back = Device.camera(app);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, back.getParameters().getPictureSize().width);
        assertEquals("off", back.getParameters().getFlashMode());
        assertTrue(shadowOf(back).isPreviewing());
    }

    @Test
    public void flipIsHiddenWithOneCamera() {
        // Removes both cameras added in setUpDevice, so setUp(false) leaves only the back camera
        // registered.
        ShadowCamera.clearCameraInfo();
        Device.setUp(false);
        CameraCaptureActivity app = Device.launch().get();
        assertEquals(View.INVISIBLE, app.findViewById(R.id.togglecamera_button).getVisibility());
    }

    // Two fingers on the preview, spread apart vertically by twice spread around its middle.
    private static void fingers(View preview, int action, int count, float spread) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = preview.getWidth() / 2f;
            // The first finger sits spread above the middle and the second spread below it. With a
            // count of 1, only the upper finger is sent.
            coords[i].y = preview.getHeight() / 2f + (i == 0 ? -spread : spread);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down and event times are 0, and the pointer-count form of obtain carries both fingers in
        // a single event.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchAndSliderZoomAndTheSliderHidesThreeSecondsLater() {
        CameraCaptureActivity app = Device.launch().get();
        View preview = app.findViewById(R.id.cameraPreview_surfaceView);
        SeekBar slider = app.findViewById(R.id.CAMERA_ZOOM_CONTROLS);
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        fingers(preview, MotionEvent.ACTION_DOWN, 1, 200);
        fingers(preview, MotionEvent.ACTION_POINTER_DOWN | second, 2, 200);
        // Spreads of 200, 250 and 500 give finger spans of 400, 500 and 1000 pixels.
        fingers(preview, MotionEvent.ACTION_MOVE, 2, 250);
        fingers(preview, MotionEvent.ACTION_MOVE, 2, 500);
        fingers(preview, MotionEvent.ACTION_POINTER_UP | second, 2, 500);
        fingers(preview, MotionEvent.ACTION_UP, 1, 500);
        // Twice the span: halfway through the zoom range of 30.
        assertEquals(15, Device.camera(app).getParameters().getZoom());
        assertEquals(15, slider.getProgress());
        // 2900 ms and then 200 ms more fall on either side of the three-second hide.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, slider.getVisibility());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, slider.getVisibility());
        // A programmatic setProgress reports fromUser as false. The zoom following it shows the
        // activity applies the slider whatever the source.
        slider.setProgress(20);
        assertEquals(20, Device.camera(app).getParameters().getZoom());
    }

    @Test
    public void menuSetsTheColourEffectSharesAndAsksForSupport() {
        CameraCaptureActivity app = Device.launch().get();
        shadowOf(app).clickMenuItem(R.id.setting_coloreffect);
        // Item 2 is sepia, the third of the back camera's effect-values none, mono and sepia.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        assertEquals("sepia", Device.camera(app).getParameters().getColorEffect());
        assertEquals("sepia", Device.prefs().getString("colorEffect", ""));
        shadowOf(app).clickMenuItem(R.id.setting_sharelink);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent link = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));
        shadowOf(app).clickMenuItem(R.id.setting_support);
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // From here the shadow package manager refuses intents that nothing resolves. The second
        // support tap therefore fails to find a mail app and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(app).clickMenuItem(R.id.setting_support);
        assertEquals(app.getString(R.string.noemailclient), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensTheTimestampCameraInTheStoreOrOnTheWebAndExits() {
        CameraCaptureActivity app = Device.launch().get();
        shadowOf(app).clickMenuItem(R.id.setting_showtc);
        // No app resolves the market link yet, so the web address is opened instead.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "Store";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Registers the store app for the market link, so the next tap goes to its package instead
        // of the web.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.example.timestampcamera")), store);
        shadowOf(app).clickMenuItem(R.id.setting_showtc);
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Exit finishes and ends the process: the test's JVM refuses the end.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception that the catch below receives, instead of
                // the JVM ending.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(app).clickMenuItem(R.id.setting_exit);
            fail("the process should end");
        } catch (SecurityException expected) {
            assertTrue(app.isFinishing());
        } finally {
            // Removed in finally so later tests run without the manager even if an assertion
            // fails.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsButNotWhileRecording() {
        CameraCaptureActivity app = launchInVideoMode();
        Device.startRecording(app);
        app.onBackPressed();
        // Back while recording shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        Device.stopRecording(app);
        app.onBackPressed();
        assertEquals(app.getString(R.string.tapagainexit), ShadowToast.getTextOfLatestToast());
        // After two seconds, the next back press counts as a first press again: it shows a second
        // toast and does not finish.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        app.onBackPressed();
        assertFalse(app.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        app.onBackPressed();
        // A press straight after the toast finishes the activity.
        assertTrue(app.isFinishing());
    }

    /**
     * Joins each adapter item's string form, each followed by ';', so a whole list compares as one
     * string.
     */
    private static String items(Spinner spinner) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.append(spinner.getAdapter().getItem(i)).append(';');
        }
        return items.toString();
    }

    @Test
    public void settingsDialogOffersVideoSizesAndEffectsAndLocksTheSizeWhileRecording() {
        CameraCaptureActivity app = launchInVideoMode();
        View controls = app.findViewById(R.id.ui_view);
        app.findViewById(R.id.fontset).performClick();
        Device.idle();
        assertEquals(View.INVISIBLE, controls.getVisibility());
        Dialog settings = ReflectionHelpers.getField(app, "_timeDlg");
        Spinner sizes = settings.findViewById(R.id.resolution_spinner);
        // 1920 x 1080 is among the back camera's video sizes but is not offered.
        assertEquals("1280 x 720;640 x 480;", items(sizes));
        // Lists exactly the back camera's effect-values.
        assertEquals("none;mono;sepia;", items(settings.findViewById(R.id.lomo_spinner)));
        assertTrue(sizes.isEnabled());
        settings.dismiss();
        Device.idle();
        assertEquals(View.VISIBLE, controls.getVisibility());
        Device.startRecording(app);
        shadowOf(app).clickMenuItem(R.id.setting_timesetting);
        Device.idle();
        // The assertion reads the spinner found before recording. It reflects the reopened dialog
        // only while the activity reuses the _timeDlg instance.
        assertFalse(sizes.isEnabled());
        settings.dismiss();
        // Stops the recording, which leaves no encoder thread running after the test.
        Device.stopRecording(app);
    }

    @Test
    public void effectPanelListsTheNineEffectsWithTheChosenOneHighlighted() {
        CameraCaptureActivity app = Device.launch().get();
        View panel = app.findViewById(R.id.fisheyeeffectView);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        app.findViewById(R.id.fisheyeset).performClick();
        Device.idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        RecyclerView list = app.findViewById(R.id.recyclerview_horizontal);
        assertEquals(9, list.getAdapter().getItemCount());
        // Position 1 is the effect chosen at start and has a cyan background.
        View chosen = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(Color.CYAN, ((ColorDrawable) chosen.getBackground()).getColor());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Choosing position 2 clears the old item's background to colour 0.
        assertEquals(0, ((ColorDrawable) chosen.getBackground()).getColor());
        app.clickCloseFishEye(null);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void upgradeAsksWithYesAndCancel() {
        CameraCaptureActivity app = Device.launch().get();
        app.clickUpgrade(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.askupgrade), shadowOf(dialog).getMessage());
        assertEquals(app.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(app.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void cameraThatCannotOpenShowsTheMalfunctionDialogAndExits() {
        // Makes DeviceCamera.open throw, as a camera that another app holds does.
        Device.DeviceCamera.broken = true;
        CameraCaptureActivity app = Device.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cameramalfunction), shadowOf(dialog).getTitle());
        dialog.dismiss();
        // Lets the dismiss handling run on the main looper before finishing is checked.
        Device.idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void savedSettingsAreBackAfterARestart() {
        ActivityController<CameraCaptureActivity> first = Device.launch();
        CameraCaptureActivity app = first.get();
        app.findViewById(R.id.capture).performClick();
        // Waits for the photo worker, so the saved photo exists before the flip.
        Device.flushWorker(app);
        app.findViewById(R.id.togglecamera_button).performClick();
        app.findViewById(R.id.fisheyeset).performClick();
        Device.idle();
        ((RecyclerView) app.findViewById(R.id.recyclerview_horizontal)).findViewHolderForAdapterPosition(3).itemView.performClick();
        Device.swipe(app.findViewById(R.id.cameraPreview_surfaceView), 600, 100);
        // The whole first run is torn down before the preference is changed. textFormat can then
        // only reach the encoder through the next launch.
        first.pause().stop().destroy();
        Device.prefs().edit().putString("textFormat", "HH:mm;0;0").commit();

        CameraCaptureActivity again = Device.launch().get();
        // sVideoEncoder is static, so it outlives the first activity. mTextFormat matching the
        // value written after destroy shows the new launch reloads it.
        TextureMovieEncoder encoder = ReflectionHelpers.getStaticField(CameraCaptureActivity.class, "sVideoEncoder");
        assertEquals("HH:mm;0;0", ReflectionHelpers.getField(encoder, "mTextFormat"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // 640 is the front camera's largest preview size.
        assertEquals(640, Device.camera(again).getParameters().getPreviewSize().width);
        assertEquals(View.VISIBLE, again.findViewById(R.id.toggleRecording_button).getVisibility());
        assertEquals(3, (int) ReflectionHelpers.getField(Device.renderer(again), "mEffect"));
        // A drawable on the gallery button shows the photo from the first run was picked up after
        // the restart.
        assertNotNull(((ImageView) again.findViewById(R.id.gallery)).getDrawable());
    }
}
