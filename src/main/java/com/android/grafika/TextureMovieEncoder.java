package com.android.grafika;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the preview, video only, as H.264 in an .mp4 in CameraCaptureActivity.DIRECTORY. A
 * recording runs on a thread of its own, drawing each camera frame through the effect and the
 * overlay into the encoder's input surface, with an EGL context shared with the preview's.
 * <p>
 * The renderer starts, feeds and stops it on the GL thread; the activity hands it its text
 * settings and effect.
 */
public class TextureMovieEncoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 1;

    /**
     * What a recording starts from: the camera's frame size, the preview's EGL context to share
     * and the effect.
     */
    public static class EncoderConfig {
        final int mWidth;
        final int mHeight;
        final EGLContext mEglContext;
        final int mEffect;

        public EncoderConfig(int width, int height, EGLContext sharedEglContext, int effect) {
            mWidth = width;
            mHeight = height;
            mEglContext = sharedEglContext;
            mEffect = effect;
        }
    }

    // The recording's own thread; null while not recording.
    private volatile ExecutorService mThread;
    private CameraCaptureActivity mActivity;
    private Context mContext;
    private volatile float mTextSize = CameraCaptureActivity.DEFAULT_FONTSIZE;
    private volatile String mTextFont = "";
    private volatile int mTextColor = Color.WHITE;
    private volatile int mTextPosition = CameraCaptureActivity.POSITION_BOTTOMRIGHT;
    private volatile String mTextFormat = CameraCaptureActivity.DEFAULT_TIMEFORMAT;
    private volatile String mTextLocation = "";
    private volatile int mEffectIndex = 1;
    private volatile int mTextureId;

    // Used on the recording's thread only.
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaMuxer mMuxer;
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private FBORenderer mFrameRenderer;
    private FBORenderer mOverlay;
    private String mPath;
    private int mWidth;
    private int mHeight;
    private int mHint;
    private Bitmap mThumbnail;

    public void setmActivity(CameraCaptureActivity activity) {
        mActivity = activity;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void set_textSize(float textSize) {
        mTextSize = textSize;
    }

    public void set_textFont(String textFont) {
        mTextFont = textFont;
    }

    public void set_textColor(int textColor) {
        mTextColor = textColor;
    }

    public void set_textPosition(int textPosition) {
        mTextPosition = textPosition;
    }

    public void set_textFormat(String textFormat) {
        mTextFormat = textFormat;
    }

    public void set_textLocation(String textLocation) {
        mTextLocation = textLocation;
    }

    public void setEffectIndex(int effectIndex) {
        mEffectIndex = effectIndex;
    }

    public boolean isRecording() {
        return mThread != null;
    }

    public void startRecording(final EncoderConfig config) {
        if (mThread != null) {
            return;
        }
        mEffectIndex = config.mEffect;
        mThread = Executors.newSingleThreadExecutor();
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                prepare(config);
            }
        });
    }

    /**
     * Ends the recording once the frames handed on so far are encoded, then saves it.
     */
    public void stopRecording() {
        ExecutorService thread = mThread;
        if (thread == null) {
            return;
        }
        mThread = null;
        thread.execute(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        thread.shutdown();
    }

    /**
     * Moves the recording to the preview's new EGL context, after a pause: the recording's own
     * context and window surface are made again on the codec's same input surface.
     */
    public void updateSharedContext(final EGLContext sharedEglContext) {
        ExecutorService thread = mThread;
        if (thread == null) {
            return;
        }
        thread.execute(new Runnable() {
            @Override
            public void run() {
                releaseContext();
                makeContext(sharedEglContext);
            }
        });
    }

    public void setTextureId(int textureId) {
        mTextureId = textureId;
    }

    /**
     * Hands on the SurfaceTexture's newest frame, its transform and time stamp read now.
     */
    public void frameAvailable(SurfaceTexture st) {
        ExecutorService thread = mThread;
        if (thread == null) {
            return;
        }
        final float[] transform = new float[16];
        st.getTransformMatrix(transform);
        final long timestamp = st.getTimestamp();
        thread.execute(new Runnable() {
            @Override
            public void run() {
                drawFrame(transform, timestamp);
            }
        });
    }

    private void prepare(EncoderConfig config) {
        mWidth = config.mWidth;
        mHeight = config.mHeight;
        // The orientation at record start: PORTRAIT 90, LANDSCAPE 0, PORTRAIT_REV 270,
        // LANDSCAPE_REV 180; the front camera swaps the two portrait turns.
        int orient = mActivity.getLastOrient();
        mHint = new int[]{90, 0, 270, 180}[orient];
        if (mActivity.isFrontCamera() && orient % 2 == 0) {
            mHint = 360 - mHint;
        }
        mPath = CameraCaptureActivity.DIRECTORY + "/Fisheye_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        try {
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mInputSurface = mEncoder.createInputSurface();
            mEncoder.start();
            mMuxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mMuxer.setOrientationHint(mHint);
            mMuxerStarted = false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        makeContext(config.mEglContext);
        mThumbnail = null;
        mActivity.beep();
    }

    /**
     * Makes the recording's EGL context, shared with the preview's, its window surface on the
     * codec's input surface, and its GL objects.
     */
    private void makeContext(EGLContext sharedEglContext) {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLConfig eglConfig = FBORenderer.chooseConfig(mEglDisplay, true);
        mEglContext = EGL14.eglCreateContext(mEglDisplay, eglConfig, sharedEglContext,
                FBORenderer.ES2_CONTEXT, 0);
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, eglConfig, mInputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
        mFrameRenderer = new FBORenderer(true);
        // The player turns a portrait clip a quarter turn, so the effect's x and y parts swap.
        mFrameRenderer.mSwapMux = mHint % 180 != 0;
        mOverlay = new FBORenderer(false);
    }

    private void releaseContext() {
        mFrameRenderer.release();
        mOverlay.release();
        FBORenderer.releaseEgl(mEglDisplay, mEglSurface, mEglContext);
    }

    private void drawFrame(float[] transform, long timestamp) {
        drainEncoder(false);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mFrameRenderer.draw(mTextureId, transform, mEffectIndex, mWidth, mHeight);
        // Upright once the player turns the frame by the orientation hint.
        mOverlay.drawOverlay(FBORenderer.overlayText(mTextFormat, new Date(), mTextLocation),
                mTextSize, mTextFont, mTextColor, mTextPosition, (360 - mHint) % 360, mWidth, mHeight);
        if (mThumbnail == null) {
            // The first frame as the video shows it: GL's bottom row read first, so turned over.
            float scale = (float) SaveOriginalImage.THUMBNAIL_SIZE / Math.max(mWidth, mHeight);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, -scale);
            matrix.postRotate(mHint);
            mThumbnail = Bitmap.createBitmap(FBORenderer.readPixels(mWidth, mHeight), 0, 0,
                    mWidth, mHeight, matrix, true);
        }
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, timestamp);
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    private void finish() {
        drainEncoder(true);
        mEncoder.stop();
        mEncoder.release();
        if (mMuxerStarted) {
            mMuxer.stop();
        }
        mMuxer.release();
        releaseContext();
        MediaScannerConnection.scanFile(mContext, new String[]{mPath}, null, null);
        mActivity.afterVideoSaved(mPath, mThumbnail);
    }

    /**
     * Moves what the encoder has written to the muxer. At the end it signals the end of input
     * and waits for the end of the stream, for about a second at most.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        int waits = 0;
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > 100) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = mEncoder.getOutputBuffer(index);
                // The codec's configuration reached the muxer with the format.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                        && mBufferInfo.size != 0 && mMuxerStarted) {
                    data.position(mBufferInfo.offset);
                    data.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }
}
