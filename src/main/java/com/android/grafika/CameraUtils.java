package com.android.grafika;

import android.hardware.Camera;

/**
 * Chooses the camera's preview size for the video or photo size that the activity picked.
 */
public class CameraUtils {

    /**
     * Video mode: width x height is the video size. The preview takes that size where the camera
     * supports it, else the supported preview size nearest to it of the same aspect ratio, else
     * the camera's preferred preview size for video.
     */
    public static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
        Camera.Size best = null;
        for (Camera.Size size : parms.getSupportedPreviewSizes()) {
            if (size.width * height == size.height * width
                    && (best == null || Math.abs(size.width - width) < Math.abs(best.width - width))) {
                best = size;
            }
        }
        if (best == null) {
            best = parms.getPreferredPreviewSizeForVideo();
        }
        if (best != null) {
            parms.setPreviewSize(best.width, best.height);
        }
    }

    /**
     * Photo mode: width x height is the picture size, set as such. The preview takes the largest
     * supported size of the same aspect ratio that fits the screen's long and short sides, else
     * the size nearest in aspect ratio.
     */
    public static void choosePreviewSize(Camera.Parameters parms, int width, int height,
                                         int screenWidth, int screenHeight) {
        parms.setPictureSize(width, height);
        int longSide = Math.max(screenWidth, screenHeight);
        int shortSide = Math.min(screenWidth, screenHeight);
        double ratio = (double) width / height;
        Camera.Size best = null;
        Camera.Size nearest = null;
        for (Camera.Size size : parms.getSupportedPreviewSizes()) {
            if (size.width * height == size.height * width && size.width <= longSide
                    && size.height <= shortSide && (best == null || size.width > best.width)) {
                best = size;
            }
            if (nearest == null || Math.abs((double) size.width / size.height - ratio)
                    < Math.abs((double) nearest.width / nearest.height - ratio)) {
                nearest = size;
            }
        }
        if (best == null) {
            best = nearest;
        }
        parms.setPreviewSize(best.width, best.height);
    }
}
