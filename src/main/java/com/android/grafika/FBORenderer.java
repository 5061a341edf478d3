package com.android.grafika;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One GL program that draws a texture (the camera's external texture, or a 2D texture) through
 * one of the fisheye effects, to the current surface or into a framebuffer object; and the date,
 * time and place overlay.
 * <p>
 * Effect i maps each output texture coordinate (x, y), 0..1, to the point that it samples:
 * <pre>
 *   t = (a + b*x, c + d*y)              {a, b, c, d} = s_paramMux[i]
 *   r = |2 (t - 0.5) (w, h) / min(w, h)| / s_maxFactor[i]
 *   t' = 0.5 + (t - 0.5) * exp(-s_flur[i] * (1 - r))   where r < 1, else t' = t
 * </pre>
 * so the lens reaches s_maxFactor[i] times the distance to the middle of the nearer edge; inside
 * it a positive s_flur samples nearer the centre and bulges it as a fisheye lens does, a negative
 * one pinches, and the lens's rim (r = 1) stays where it is.
 */
public class FBORenderer {
    /** The app's current effect: photo saving and a new recording start from it. */
    public static int mEffectIndex = 1;

    public static final float[] IDENTITY = new float[16];
    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }
    // Turns texture coordinates upside down: a bitmap's first row is at t = 0, a surface's at the
    // bottom.
    private static final float[] FLIP_Y = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    private static final float[] NO_MUX = {0, 1, 0, 1};
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    static final int[] ES2_CONTEXT = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform SAMPLER sTexture;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "uniform vec4 uMux;\n" +
            "uniform vec2 uAspect;\n" +
            "uniform float uFlur;\n" +
            "uniform float uMaxFactor;\n" +
            "void main() {\n" +
            "  vec2 t = vec2(uMux.x + uMux.y * vTexCoord.x, uMux.z + uMux.w * vTexCoord.y);\n" +
            "  float r = length(2.0 * (t - 0.5) * uAspect) / uMaxFactor;\n" +
            "  if (r < 1.0) t = 0.5 + (t - 0.5) * exp(-uFlur * (1.0 - r));\n" +
            "  gl_FragColor = texture2D(sTexture, (uTexMatrix * vec4(t, 0.0, 1.0)).xy);\n" +
            "}\n";

    // A full-viewport triangle strip: x, y, then s, t for each corner. Each renderer has its own,
    // as the preview, the encoder and the photo worker draw on threads of their own.
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(16 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[]{-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1});
    private final int mTarget;
    private final int mProgram;
    private final int maPosition, maTexCoord;
    private final int muTexMatrix, muMux, muAspect, muFlur, muMaxFactor;
    private int mTexture;
    // Applies each effect's x parts to y and its y parts to x.
    boolean mSwapMux;
    private int mFramebuffer, mFramebufferTexture, mFramebufferWidth, mFramebufferHeight;
    private Bitmap mOverlay;
    private String mOverlayKey;

    /**
     * Builds the program, for the camera's external texture or for a 2D texture. Needs a current
     * EGL context.
     */
    public FBORenderer(boolean external) {
        mTarget = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        String fragment = (external ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + FRAGMENT_SHADER.replace("SAMPLER", external ? "samplerExternalOES" : "sampler2D");
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("Could not link program: " + GLES20.glGetProgramInfoLog(mProgram));
        }
        maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTexCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        muTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        muMux = GLES20.glGetUniformLocation(mProgram, "uMux");
        muAspect = GLES20.glGetUniformLocation(mProgram, "uAspect");
        muFlur = GLES20.glGetUniformLocation(mProgram, "uFlur");
        muMaxFactor = GLES20.glGetUniformLocation(mProgram, "uMaxFactor");
    }

    /**
     * Initializes the EGL display and chooses an RGBA8888 OpenGL ES 2.0 config that can draw into
     * a video encoder's input surface (recordable) or else into a pbuffer.
     */
    static EGLConfig chooseConfig(EGLDisplay display, boolean recordable) {
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_SURFACE_TYPE,
                recordable ? 1 : EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        return configs[0];
    }

    static void releaseEgl(EGLDisplay display, EGLSurface surface, EGLContext context) {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("Could not compile shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Makes a texture of this renderer's kind, filtered linearly and clamped at its edges.
     */
    public int createTexture() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(mTarget, texture[0]);
        GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    /**
     * Draws the texture through effect (none when it is negative) over the current viewport,
     * which is width x height; texMatrix turns the effect's coordinates into the texture's.
     */
    public void draw(int textureId, float[] texMatrix, int effect, int width, int height) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTarget, textureId);
        GLES20.glUniformMatrix4fv(muTexMatrix, 1, false, texMatrix, 0);
        float[] mux = effect < 0 ? NO_MUX : CameraCaptureActivity.s_paramMux[effect];
        int x = mSwapMux ? 2 : 0;
        GLES20.glUniform4f(muMux, mux[x], mux[x + 1], mux[2 - x], mux[3 - x]);
        GLES20.glUniform1f(muFlur, effect < 0 ? 0 : CameraCaptureActivity.s_flur[effect]);
        GLES20.glUniform1f(muMaxFactor, effect < 0 ? 1 : CameraCaptureActivity.s_maxFactor[effect]);
        float side = Math.min(width, height);
        GLES20.glUniform2f(muAspect, width / side, height / side);
        mQuad.position(0);
        GLES20.glVertexAttribPointer(maPosition, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(maTexCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(maPosition);
        GLES20.glEnableVertexAttribArray(maTexCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(maPosition);
        GLES20.glDisableVertexAttribArray(maTexCoord);
        GLES20.glBindTexture(mTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Sets up the framebuffer object of width x height that drawToBitmap draws into, replacing
     * one of another size. Needs a 2D renderer.
     */
    public void setFramebufferSize(int width, int height) {
        if (mFramebuffer != 0 && width == mFramebufferWidth && height == mFramebufferHeight) {
            return;
        }
        releaseFramebuffer();
        mFramebufferTexture = createTexture();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int[] framebuffer = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        mFramebuffer = framebuffer[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFramebufferTexture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer not complete: " + status);
        }
        mFramebufferWidth = width;
        mFramebufferHeight = height;
    }

    private void releaseFramebuffer() {
        GLES20.glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{mFramebufferTexture}, 0);
        mFramebuffer = mFramebufferTexture = 0;
    }

    /**
     * Draws the bitmap through effect into the framebuffer object of its size and reads the
     * result back, in the bitmap's own row order. Needs a 2D renderer.
     */
    public Bitmap drawToBitmap(Bitmap src, int effect) {
        int width = src.getWidth();
        int height = src.getHeight();
        setFramebufferSize(width, height);
        upload(src);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glViewport(0, 0, width, height);
        draw(mTexture, IDENTITY, effect, width, height);
        Bitmap result = readPixels(width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return result;
    }

    private void upload(Bitmap bitmap) {
        if (mTexture == 0) {
            mTexture = createTexture();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * Reads width x height pixels of the current framebuffer, GL's bottom row first.
     */
    public static Bitmap readPixels(int width, int height) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /**
     * Draws the overlay over the current viewport of width x height, blended. The text is drawn
     * into a bitmap of that size, and uploaded again only when it or its look changes. Needs a
     * 2D renderer.
     */
    public void drawOverlay(String text, float size, String font, int color, int position,
                            int rotation, int width, int height) {
        String key = text + size + font + color + position + rotation;
        if (mOverlay == null || mOverlay.getWidth() != width || mOverlay.getHeight() != height) {
            mOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mOverlayKey = null;
        }
        if (!key.equals(mOverlayKey)) {
            mOverlay.eraseColor(Color.TRANSPARENT);
            drawOverlay(new Canvas(mOverlay), text, size, font, color, position, rotation);
            upload(mOverlay);
            mOverlayKey = key;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        draw(mTexture, FLIP_Y, -1, width, height);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void release() {
        releaseFramebuffer();
        GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
        GLES20.glDeleteProgram(mProgram);
        mTexture = 0;
    }

    /**
     * The overlay's text: the date in format, then each of lines that is not empty on a line of
     * its own. The format is three parts split by ';': a first part starting with "system" takes
     * the locale's date and time format with the next two numbers as its date and time styles
     * (DateFormat.FULL to SHORT); any other first part is a SimpleDateFormat pattern.
     */
    public static String overlayText(String format, Date date, String... lines) {
        String[] parts = format.split(";");
        DateFormat dateFormat = parts[0].startsWith("system")
                ? DateFormat.getDateTimeInstance(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]))
                : new SimpleDateFormat(parts[0]);
        StringBuilder text = new StringBuilder(dateFormat.format(date));
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                text.append('\n').append(line);
            }
        }
        return text.toString();
    }

    /**
     * Draws the text's lines on the canvas in size pixels, in font (a font file's path; anything
     * else is the default typeface) and color, at position (CameraCaptureActivity's POSITION_*) a
     * margin in; turned rotation degrees clockwise about the centre, so that it reads upright
     * for the device's orientation.
     */
    public static void drawOverlay(Canvas canvas, String text, float size, String font, int color,
                                   int position, int rotation) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTypeface(new File(font).isFile() ? Typeface.createFromFile(font) : Typeface.DEFAULT);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The frame that reads upright, centred on the canvas.
        float w = rotation % 180 == 0 ? width : height;
        float h = rotation % 180 == 0 ? height : width;
        canvas.save();
        canvas.rotate(rotation, width / 2f, height / 2f);
        canvas.translate((width - w) / 2, (height - h) / 2);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float margin = size / 2;
        boolean top = position >= CameraCaptureActivity.POSITION_TOPRIGHT;
        int column = position % 3;  // 0 right, 1 centre, 2 left
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            float lineWidth = paint.measureText(lines[i]);
            float x = column == 0 ? w - margin - lineWidth : column == 1 ? (w - lineWidth) / 2 : margin;
            float y = top ? margin - metrics.ascent + i * lineHeight
                    : h - margin - metrics.descent - (lines.length - 1 - i) * lineHeight;
            canvas.drawText(lines[i], x, y, paint);
        }
        canvas.restore();
    }
}
