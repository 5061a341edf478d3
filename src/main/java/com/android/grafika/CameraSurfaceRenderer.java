package com.android.grafika;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLSurfaceView's renderer: draws each camera frame through the chosen fisheye effect with
 * the date/time and place overlay, and starts, feeds and stops the video encoder.
 * <p>
 * Everything here runs on the GL thread, the activity's calls coming through queueEvent.
 */
class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    // Texture coordinates for the portrait screen: the back camera's frame turned a quarter turn
    // clockwise, the front camera's the other way and mirrored, as a selfie shows.
    private static final float[] BACK_TURN = {0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1};
    private static final float[] FRONT_TURN = {0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final CameraCaptureActivity.CameraHandler mCameraHandler;
    private final TextureMovieEncoder mVideoEncoder;

    private FBORenderer mFullScreen;
    private FBORenderer mOverlay;
    private int mTextureId;
    private SurfaceTexture mSurfaceTexture;
    private final float[] mSTMatrix = new float[16];
    private final float[] mDisplayMatrix = new float[16];

    private boolean mRecordingEnabled;
    private int mRecordingStatus = RECORDING_OFF;
    private int mIncomingWidth = -1;
    private int mIncomingHeight = -1;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mEffect;

    public CameraSurfaceRenderer(CameraCaptureActivity.CameraHandler cameraHandler,
                                 TextureMovieEncoder movieEncoder) {
        mCameraHandler = cameraHandler;
        mVideoEncoder = movieEncoder;
        // As the activity reads it in onCreate: a recording can outlive the activity.
        mRecordingEnabled = movieEncoder.isRecording();
    }

    /**
     * Releases the SurfaceTexture and the GL objects while the EGL context is still there. A
     * recording in progress goes on, picked up again in onSurfaceCreated.
     */
    public void notifyPausing() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mFullScreen.release();
            mOverlay.release();
            mFullScreen = null;
            mOverlay = null;
        }
        mIncomingWidth = mIncomingHeight = -1;
    }

    public void changeRecordingState(boolean isRecording) {
        mRecordingEnabled = isRecording;
    }

    public void changeFishEyeEffect(int index) {
        mEffect = index;
    }

    /**
     * The size of the frame as the portrait screen shows it: the camera's height first.
     */
    public void setCameraPreviewSize(int width, int height) {
        mIncomingWidth = width;
        mIncomingHeight = height;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        mFullScreen = new FBORenderer(true);
        mOverlay = new FBORenderer(false);
        mTextureId = mFullScreen.createTexture();
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mEffect = mCameraHandler.getFisheyeIndex();
        if (mVideoEncoder.isRecording()) {
            // The recording went on across a pause: it goes on with this new context's frames.
            mRecordingStatus = RECORDING_ON;
            mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
        }
        // The activity starts the preview into it, on the UI thread.
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CameraCaptureActivity.CameraHandler.MSG_SET_SURFACE_TEXTURE, mSurfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CameraCaptureActivity.CameraHandler.MSG_SET_SURFACE_TEXTURE_CHANGED, mSurfaceTexture));
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Latch the newest camera frame.
        mSurfaceTexture.updateTexImage();

        if (mRecordingEnabled && mRecordingStatus == RECORDING_OFF) {
            // The video keeps the camera's own landscape frame: the incoming size turned back.
            mVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                    mIncomingHeight, mIncomingWidth, EGL14.eglGetCurrentContext(), mEffect));
            mRecordingStatus = RECORDING_ON;
        } else if (!mRecordingEnabled && mRecordingStatus == RECORDING_ON) {
            mVideoEncoder.stopRecording();
            mRecordingStatus = RECORDING_OFF;
        }
        if (mRecordingStatus == RECORDING_ON) {
            mVideoEncoder.setTextureId(mTextureId);
            mVideoEncoder.frameAvailable(mSurfaceTexture);
        }

        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // The preview size isn't known yet.
            return;
        }
        CameraCaptureActivity activity = mCameraHandler.getCameraCaptureActivity();
        mSurfaceTexture.getTransformMatrix(mSTMatrix);
        Matrix.multiplyMM(mDisplayMatrix, 0, mSTMatrix, 0,
                activity != null && activity.isFrontCamera() ? FRONT_TURN : BACK_TURN, 0);
        mFullScreen.draw(mTextureId, mDisplayMatrix, mEffect, mSurfaceWidth, mSurfaceHeight);
        // The overlay turns as the buttons do: the orientation constant's quarter turns.
        CameraCaptureActivity.CameraHandler h = mCameraHandler;
        mOverlay.drawOverlay(FBORenderer.overlayText(h.getTextFormat(), new Date(), h.getTextLocation()),
                h.getTextSize(), h.getTextFont(), h.getTextColor(), h.getTextPosition(),
                h.getOrient() * 90, mSurfaceWidth, mSurfaceHeight);
    }
}
