package com.android.grafika;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A job for the PoolWorker. With init, it sets up the worker's GL context and a framebuffer for
 * photos of width x height. Else it saves a photo, from the camera's JPEG data or from the
 * existing image at srcPath, turned upright by degrees, through the current effect and with the
 * overlay, as a JPEG at path.
 */
public class SaveOriginalImage implements Runnable {
    private static final String TAG = "SaveOriginalImage";
    static final int THUMBNAIL_SIZE = 192;

    public interface DelegateListener {
        void onFinish(List<String> filePaths);
    }

    // The worker thread's GL state, which its jobs share.
    private static EGLDisplay sEglDisplay;
    private static EGLContext sEglContext;
    private static EGLSurface sEglSurface;
    private static FBORenderer sRenderer;

    private final byte[] mData;
    private final String mPath;
    private final CameraCaptureActivity mActivity;
    private final String mText;
    private final int mDegrees;
    private final Date mDate;
    private final boolean mInit;
    private final int mWidth;
    private final int mHeight;
    private final String mSrcPath;
    private final DelegateListener mListener;

    public SaveOriginalImage(byte[] data, String path, CameraCaptureActivity activity, String text,
                             int degrees, Date date, boolean init, int width, int height,
                             String srcPath, DelegateListener listener) {
        mData = data;
        mPath = path;
        mActivity = activity;
        mText = text;
        mDegrees = degrees;
        mDate = date;
        mInit = init;
        mWidth = width;
        mHeight = height;
        mSrcPath = srcPath;
        mListener = listener;
    }

    @Override
    public void run() {
        if (mInit) {
            setUp(mWidth, mHeight);
            return;
        }
        final List<String> saved = new ArrayList<>();
        Bitmap src = mData != null ? BitmapFactory.decodeByteArray(mData, 0, mData.length)
                : BitmapFactory.decodeFile(mSrcPath);
        if (src != null && save(src)) {
            saved.add(mPath);
        }
        if (mListener != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onFinish(saved);
                }
            });
        }
    }

    /**
     * Sets up the pbuffer context once, then the framebuffer of width x height.
     */
    private static void setUp(int width, int height) {
        if (sRenderer == null) {
            sEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            EGLConfig config = FBORenderer.chooseConfig(sEglDisplay, false);
            sEglContext = EGL14.eglCreateContext(sEglDisplay, config, EGL14.EGL_NO_CONTEXT,
                    FBORenderer.ES2_CONTEXT, 0);
            sEglSurface = EGL14.eglCreatePbufferSurface(sEglDisplay, config,
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(sEglDisplay, sEglSurface, sEglSurface, sEglContext);
            sRenderer = new FBORenderer(false);
        }
        sRenderer.setFramebufferSize(width, height);
    }

    /**
     * Releases the GL context that the jobs set up; the next job sets it up again.
     */
    static void release() {
        if (sRenderer != null) {
            sRenderer.release();
            sRenderer = null;
            FBORenderer.releaseEgl(sEglDisplay, sEglSurface, sEglContext);
        }
    }

    private boolean save(Bitmap src) {
        // The front camera's picture is mirrored, so its two portrait turns swap.
        int degrees = mActivity.isFrontCamera() && mDegrees % 180 != 0 ? 360 - mDegrees : mDegrees;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap upright = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        setUp(upright.getWidth(), upright.getHeight());
        Bitmap photo = sRenderer.drawToBitmap(upright, FBORenderer.mEffectIndex);
        CameraCaptureActivity a = mActivity;
        FBORenderer.drawOverlay(new Canvas(photo),
                FBORenderer.overlayText(a.get_textFormat(), mDate, a.get_textLocation(), mText),
                a.get_textSize(), a.get_textFont(), a.get_textColor(), a.get_textPosition(), 0);
        try (FileOutputStream out = new FileOutputStream(mPath)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + mPath, e);
            return false;
        }
        MediaScannerConnection.scanFile(mActivity, new String[]{mPath}, null, null);
        float scale = (float) THUMBNAIL_SIZE / Math.max(photo.getWidth(), photo.getHeight());
        mActivity.afterPhotoSaved(mPath, Bitmap.createScaledBitmap(photo,
                Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale), true));
        return true;
    }
}
