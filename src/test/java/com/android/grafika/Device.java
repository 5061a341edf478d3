package com.android.grafika;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jeyluta.fisheyevideopro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The device's part, which Robolectric plays for the app in the start and the tests: a back and
 * a front camera, free storage, an accelerometer, the H.264 encoder, the permissions granted at
 * install, and the GL thread. Nothing here stands in for a class of the app.
 */
final class Device {
    static final String BACK_PARAMETERS = "picture-size-values=1600x1200,1280x720,640x480;"
            + "preview-size-values=1280x720,960x720,640x480,320x240;"
            + "video-size-values=1920x1080,1280x720,640x480;flash-mode-values=auto,on,off,torch;"
            + "focus-mode-values=auto,continuous-picture,continuous-video;effect-values=none,mono,sepia;"
            + "effect=none;zoom-supported=true;max-zoom=30;zoom=0";
    static final String FRONT_PARAMETERS = "picture-size-values=1280x960,640x480;"
            + "preview-size-values=640x480,320x240;video-size-values=640x480;flash-mode-values=off;"
            + "flash-mode=off;focus-mode-values=fixed;focus-mode=fixed;effect-values=none,mono;effect=none";

    /**
     * The camera hands takePicture's callback a real JPEG of its picture size (or the bytes that
     * a test sets), and fails to open while broken, as a camera in use by another app does.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        static byte[] pictureData;
        static boolean broken;
        @RealObject
        Camera realCamera;

        @Implementation
        protected static Camera open(int cameraId) {
            if (broken) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            byte[] data = pictureData;
            if (data == null) {
                Camera.Size size = realCamera.getParameters().getPictureSize();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 90, out);
                data = out.toByteArray();
            }
            jpeg.onPictureTaken(data, realCamera);
        }
    }

    /**
     * Sets the device up before the app starts: both cameras (or the back one alone), 1 GiB free
     * in DCIM, and an empty camera folder.
     */
    static void setUp(boolean twoCameras) {
        DeviceCamera.pictureData = null;
        DeviceCamera.broken = false;
        DeviceGeocoder.addresses.clear();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, BACK_PARAMETERS);
        if (twoCameras) {
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, FRONT_PARAMETERS);
        }
        setFreeSpace(1 << 30);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> { }));
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        File[] old = new File(CameraCaptureActivity.DIRECTORY).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    private static void addCamera(int id, int facing, String parameters) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        for (String pair : parameters.split(";")) {
            p.set(pair.split("=")[0], pair.split("=")[1]);
        }
        camera.setParameters(p);
        camera.release();
    }

    static void setFreeSpace(long bytes) {
        int blocks = (int) (bytes / 4096);
        new File(CameraCaptureActivity.DIRECTORY).mkdirs();
        ShadowStatFs.registerStats(CameraCaptureActivity.DIRECTORY, blocks, blocks, blocks);
    }

    /** Holds the phone with gravity along x and y (m/s²). */
    static void tilt(float x, float y) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, 0}).build());
    }

    /** The geocoder finds the addresses that a test sets, for any fix. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /** Starts the app as the launcher does, and plays its GL thread's start. */
    static ActivityController<CameraCaptureActivity> launch() {
        ActivityController<CameraCaptureActivity> app =
                Robolectric.buildActivity(CameraCaptureActivity.class).setup();
        playGl(app.get());
        return app;
    }

    /** The app's saved settings. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefName", 0);
    }

    static Camera camera(CameraCaptureActivity activity) {
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    static CameraSurfaceRenderer renderer(CameraCaptureActivity activity) {
        return ReflectionHelpers.getField(activity, "mRenderer");
    }

    /**
     * Plays the GL thread's start, as the view's surface comes up: the renderer's surface
     * created and changed, then a frame.
     */
    static void playGl(CameraCaptureActivity activity) {
        flushGl(activity);
        renderer(activity).onSurfaceCreated(null, null);
        surfaceChanged(activity);
        drawFrame(activity);
    }

    /** Plays the GL thread once the view has its new size: the renderer's surface changed. */
    static void surfaceChanged(CameraCaptureActivity activity) {
        idle();
        GLSurfaceView view = activity.findViewById(R.id.cameraPreview_surfaceView);
        flushGl(activity);
        renderer(activity).onSurfaceChanged(null, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
        idle();
    }

    /** Taps record, and lets the renderer start the encoder. */
    static void startRecording(CameraCaptureActivity activity) {
        activity.findViewById(R.id.toggleRecording_button).performClick();
        drawFrame(activity);
    }

    /** Taps record once it takes taps again, and waits until the video is saved. */
    static void stopRecording(CameraCaptureActivity activity) {
        View record = activity.findViewById(R.id.toggleRecording_button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        record.performClick();
        drawFrame(activity);
        waitFor(record::isEnabled);
    }

    /** A finger's quick swipe across the view at its middle height. */
    static void swipe(View view, float fromX, float toX) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Runs the GL thread's queued events, then draws a frame as the GL thread does. */
    static void drawFrame(CameraCaptureActivity activity) {
        flushGl(activity);
        renderer(activity).onDrawFrame(null);
    }

    static void flushGl(CameraCaptureActivity activity) {
        CountDownLatch done = new CountDownLatch(1);
        ((GLSurfaceView) activity.findViewById(R.id.cameraPreview_surfaceView)).queueEvent(done::countDown);
        await(done);
    }

    /** Waits for the photo worker's queued jobs, then runs what they posted. */
    static void flushWorker(CameraCaptureActivity activity) {
        CountDownLatch done = new CountDownLatch(1);
        activity._poolWorker.execute(done::countDown);
        await(done);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            if (!latch.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
