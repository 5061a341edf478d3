/*
 * Drives a launched CameraCaptureActivity through a swipe, the ray menu, the gallery button and
 * location fixes, then checks its views, camera parameters, stored preferences and static file
 * list. Each test gets a fresh activity from start(), which calls Device.setUp(true) before
 * Device.launch(). The geocoder shadow reads the static DeviceGeocoder.addresses list, so the
 * location test fills that list and empties it itself.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.capricorn.RayMenu;
import com.example.android.displayingbitmaps.ui.ImageDetailActivity;
import com.jeyluta.fisheyevideopro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Locale;

/** The jobs that run through the stand-ins for outside code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceCamera.class, Device.DeviceGeocoder.class})
public class OutsideCodeTest {
    private CameraCaptureActivity app;

    @Before
    public void start() {
        // Setup runs before launch, so the activity starts on whatever setUp has prepared.
        Device.setUp(true);
        app = Device.launch().get();
    }

    @Test
    public void swipeSwitchesToVideoMode() {
        // Device.swipe on the preview gets the arguments 600 and 100. Afterwards the record button
        // shows, capture hides and the mode is stored. The -1 default makes a missing cameraMode
        // key fail the check.
        Device.swipe(app.findViewById(R.id.cameraPreview_surfaceView), 600, 100);
        assertEquals(View.VISIBLE, app.findViewById(R.id.toggleRecording_button).getVisibility());
        assertEquals(View.INVISIBLE, app.findViewById(R.id.capture).getVisibility());
        assertEquals(CameraCaptureActivity.CAMERAMODE_VIDEO, Device.prefs().getInt("cameraMode", -1));
    }

    @Test
    public void flashOffFromTheRayMenu() {
        RayMenu menu = app.findViewById(R.id.ray_menu);
        // Clicking the hint view opens the menu, so its second child, the item container, becomes
        // visible.
        menu.getHintView().performClick();
        View items = ((ViewGroup) menu).getChildAt(1);
        assertEquals(View.VISIBLE, items.getVisibility());
        ((ViewGroup) items).getChildAt(1).performClick();
        assertEquals(View.GONE, items.getVisibility());
        assertEquals("off", Device.camera(app).getParameters().getFlashMode());
        assertEquals("off", Device.prefs().getString("backFlashMode", ""));
        ImageView hint = menu.getHintView();
        // Reads the hint bitmap's centre pixel to check the icon shown after the choice. For
        // example, a 96-pixel-wide bitmap is sampled at (48, 48).
        int middle = ((BitmapDrawable) hint.getDrawable()).getBitmap().getWidth() / 2;
        assertEquals(0xFF757575, ((BitmapDrawable) hint.getDrawable()).getBitmap().getPixel(middle, middle));
    }

    @Test
    public void galleryOpensOnTheNewestFile() throws Exception {
        // Two capture-named files go into the app's directory. The older one is given an early
        // modification time, so the .mp4 is the newest by time as well.
        File older = new File(CameraCaptureActivity.DIRECTORY, "Fisheye_20260101_120000.jpg");
        File newer = new File(CameraCaptureActivity.DIRECTORY, "Fisheye_20260102_120000.mp4");
        older.createNewFile();
        newer.createNewFile();
        older.setLastModified(1_000_000_000L);
        app.findViewById(R.id.galleryLayout).performClick();
        // The gallery is not started within the click, so the test waits until an activity start
        // is queued before taking it.
        Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), gallery.getComponent().getClassName());
        // extra_image is an index into the static g_tmpList. It must point at the newer file, and
        // the list must hold both files.
        assertEquals(newer.getPath(), CameraCaptureActivity.g_tmpList.get(gallery.getIntExtra("extra_image", -1)));
        assertEquals(2, CameraCaptureActivity.g_tmpList.size());
    }

    @Test
    public void locationFixSetsTheOverlayToItsLocality() {
        Address address = new Address(Locale.FRANCE);
        address.setCountryName("France");
        address.setLocality("Lyon");
        // Queues an address that the geocoder shadow hands back for the next fix.
        Device.DeviceGeocoder.addresses.add(address);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.76);
        fix.setLongitude(4.84);
        shadowOf(locations).simulateLocation(fix);
        Device.idle();
        assertEquals("Lyon", app.get_textLocation());
        // With the list emptied, the second fix finds no address, and the overlay text must keep
        // the last locality rather than lose it.
        Device.DeviceGeocoder.addresses.clear();
        shadowOf(locations).simulateLocation(fix);
        Device.idle();
        assertEquals("Lyon", app.get_textLocation());
    }
}
