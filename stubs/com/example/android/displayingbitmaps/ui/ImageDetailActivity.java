// Stand-in for the displayingbitmaps sample's ImageDetailActivity, which no registry here
// serves: only what the app uses, written from its calls.
package com.example.android.displayingbitmaps.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.android.grafika.CameraCaptureActivity;

/**
 * The app's gallery: shows the file at EXTRA_IMAGE's index in CameraCaptureActivity.g_tmpList
 * full screen, a photo decoded to fit the screen or a video played. A horizontal swipe moves to
 * the next or previous file.
 */
public class ImageDetailActivity extends Activity {
    public static final String EXTRA_IMAGE = "extra_image";

    private FrameLayout frame;
    private GestureDetector detector;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        setContentView(frame);
        detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    show(velocityX < 0 ? index + 1 : index - 1);
                }
                return true;
            }
        });
        show(getIntent().getIntExtra(EXTRA_IMAGE, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void show(int newIndex) {
        if (newIndex < 0 || newIndex >= CameraCaptureActivity.g_tmpList.size()) {
            return;
        }
        index = newIndex;
        String path = CameraCaptureActivity.g_tmpList.get(index);
        frame.removeAllViews();
        if (path.toLowerCase().endsWith(".mp4")) {
            VideoView video = new VideoView(this);
            frame.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            video.setVideoPath(path);
            video.start();
        } else {
            ImageView image = new ImageView(this);
            image.setImageBitmap(decodeToFit(path));
            frame.addView(image);
        }
    }

    // Decodes at the largest power-of-two reduction that still covers the screen.
    private Bitmap decodeToFit(String path) {
        DisplayMetrics screen = getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= screen.widthPixels
                && options.outHeight / (sample * 2) >= screen.heightPixels) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
