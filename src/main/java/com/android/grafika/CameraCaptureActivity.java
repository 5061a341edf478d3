/*
 * Runs a portrait-locked camera screen that shows the live preview through an OpenGL view with a
 * selectable fisheye effect, takes photos, records video with a text overlay, and imports existing
 * images for the same effect. The camera is opened on the UI thread in onResume and attached once
 * the renderer's SurfaceTexture arrives through CameraHandler messages, and _bCameraOpening gates
 * capture, recording, zoom, flash, tap focus and mode switching until preview has started.
 * Settings such as camera side, mode, per-side resolutions and flash modes, text style and fisheye
 * index live in one SharedPreferences file and are pushed into the shared static encoder and the
 * renderer when they change. Photo saving, image import and gallery scanning run off the UI thread
 * through PoolWorker and AsyncTask, and the record timer reports back to the UI thread through
 * doActionHandler.
 */
package com.android.grafika;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.javapapers.com.androidgeocodelocation.AppLocationService;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelClickedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.capricorn.RayMenu;
import com.example.android.displayingbitmaps.ui.ImageDetailActivity;
import com.jeyluta.fisheyevideopro.R;
import com.walnutlabs.android.ProgressHUD;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera activity that shows the preview through a GLSurfaceView with fisheye effects,
 * and captures photos or records video.
 */
public class CameraCaptureActivity extends Activity
	    implements SurfaceTexture.OnFrameAvailableListener, AdapterView.OnItemSelectedListener, LocationListener {
    private static final String TAG = "Grafika";
    private static final boolean VERBOSE = false;
    /**
     * Request code for the image picker started in onMenuFisheyeExist and matched again in
     * onActivityResult.
     */
    private static final int SELECT_PHOTO = 100;
    /**
     * Public DCIM path, resolved once when the class loads; DIRECTORY below is the folder that
     * photos, videos and imported results are written to and that the gallery scan reads.
     */
    public static final String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    public static final String DIRECTORY = DCIM+"/Camera";
    static final int FILTER_NONE = 0;
    static final int FILTER_BLACK_WHITE = 1;
    static final int FILTER_BLUR = 2;
    static final int FILTER_SHARPEN = 3;
    static final int FILTER_EDGE_DETECT = 4;
    static final int FILTER_EMBOSS = 5;
    /**
     * Overlay text placements, stored as the int textPosition preference and handed to the
     * encoder; bottom-right is the default both here and in the CameraHandler fallback.
     */
    public static final int POSITION_BOTTOMRIGHT = 0;
    public static final int POSITION_BOTTOMCENTER = 1;
    public static final int POSITION_BOTTOMLEFT = 2;
    public static final int POSITION_TOPRIGHT = 3;
    public static final int POSITION_TOPCENTER = 4;
    public static final int POSITION_TOPLEFT = 5;
    /**
     * Device orientation codes set by the accelerometer listener. The sensor code maps them to 0,
     * 90, 180 and 270 degrees for button rotation, and clickCapture maps them to a JPEG rotation.
     */
    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 1;
    public static final int PORTRAIT_REV = 2;
    public static final int LANDSCAPE_REV = 3;


    /**
     * Selected camera side: 0 is back-facing and 1 front-facing. It is saved as currentWhichCamera
     * and flipped by clickToggleCamera, or by _openCamera when no camera faces the wanted side.
     */
    private int _which = 0;
    /**
     * orientation is the latest reading from the sensor; lastOrient is the one the buttons were
     * last rotated to; orientWhenRecordStart freezes lastOrient for the whole length of a
     * recording.
     */
    private int orientation = PORTRAIT;
    private int lastOrient = PORTRAIT;
    private int orientWhenRecordStart = PORTRAIT;
    /**
     * True from record start until afterVideoSaved. While set, back presses are ignored, flings
     * don't change mode, and getLastOrient returns the frozen orientation.
     */
    private boolean bRecording = false;
    /**
     * maxZoomLevel comes from getMaxZoom in ResetZoomControl and scales the pinch gesture;
     * currentZoomLevel is the level the last pinch set.
     */
    private int currentZoomLevel = 0, maxZoomLevel = 0;

 	/**
 	 * Selected fisheye effect, an index into s_maxFactor, s_thumbnail and the fisheyeEffect string
 	 * array; restored from preferences in onCreate with a default of 1.
 	 */
 	private int _fisheyeIndex = 1;
 	/**
 	 * Number of effect tiles. Static arrays are initialized before instance fields, so this always
 	 * reads the full length of s_maxFactor, which is 9.
 	 */
 	public int _fisheyeCount = s_maxFactor.length;

	/**
	 * Default overlay format string; it is stored in preferences and handed to the encoder as-is,
	 * with no parsing in this class.
	 */
	public static final String DEFAULT_TIMEFORMAT="systema;2;2";
	public static final float DEFAULT_FONTSIZE = 40;

	/**
	 * Overlay text settings mirrored into sVideoEncoder by the set_ methods and read by the
	 * renderer through the CameraHandler getters; their defaults match those getters' fallbacks.
	 */
	private float _textSize = DEFAULT_FONTSIZE;
	private String _textFont = "";
	private int _textColor = Color.WHITE;
	private int _textPosition = POSITION_BOTTOMRIGHT;
	private String _textFormat = DEFAULT_TIMEFORMAT;
	private String _textLocation = "";
	/**
	 * Address field name, such as Locality, that onLocationChanged uses to pick new overlay text
	 * when the saved location text no longer matches any fresh choice.
	 */
	private String _locationType = "";

	/**
	 * _timeDlg is built lazily by FontSetting on first use; this flag keeps it from being built a
	 * second time from either the font button or the menu.
	 */
	private boolean hasInitFontSettingDlg = false;
	private HashMap<String, String> _fonts = null;
	private AlertDialog _timeDlg = null;

    /**
     * Pinch and fling detectors fed by the preview's touch listener. _hasGesture is cleared on
     * each ACTION_DOWN and set by a scale or by a qualifying fling, so the following ACTION_UP
     * does not also trigger tap-to-focus.
     */
    private ScaleGestureDetector _SGD;
    private float _scale = 1.f;
    private boolean _hasGesture = false;
    private GestureDetectorCompat _mDetector;

    private AbstractWheel _modeWheel = null;
    private Button _recordBtn = null;
    private Button _captureBtn = null;
    private Button _fontBtn = null;
    private ImageView _libraryBtn = null;
    private View _libraryBtnLayout = null;
    private Button _toggleCameraBtn = null;
    private RayMenu _flashMenu = null;
    private Button _upgradeBtn = null;
    private View _fisheyeEffectView = null;
    private Menu menu = null;
    private Button _fisheyeSetBtn = null;
    /**
     * Two separate handlers, so hiding the zoom bar and hiding the focus square can each be
     * cancelled with removeCallbacks without touching the other.
     */
    private Handler mZoomHandler = new Handler();
    private Handler mFocusHandler = new Handler();

    /**
     * When false, taps still run autofocus but the gray focus square is not placed first.
     */
    private boolean drawingViewSet = true;
    private DrawingView drawingView;

	private GLSurfaceView mGLView;
	private Camera mCamera;
	
    private SeekBar zoomControls = null;
    private boolean scrolling = false;

    private Runnable mHideZoomControls, mHideFocusSquare;
    private View _uiView = null;
    
    RecyclerView _recyclerView = null;  
    /**
     * Current capture mode, CAMERAMODE_PHOTO or CAMERAMODE_VIDEO. It decides which shutter button
     * shows, which saved resolution is used, the continuous focus mode and the recording hint.
     */
    private int mCameraMode = CAMERAMODE_PHOTO;
    public static final int CAMERAMODE_PHOTO = 0;
    public static final int CAMERAMODE_VIDEO = 1;
  
    private AppLocationService appLocationService;
    private SensorEventListener mSensorListener;
    
	/**
	 * Choices offered for the location overlay. The list always starts with the localized none
	 * entry and is rebuilt on each location fix; _location2Type maps each choice to the address
	 * field it came from.
	 */
	private ArrayList<String > _locations = new ArrayList<String>();
	private HashMap<String, String> _location2Type =new HashMap<String, String> ();	

    private View _dotViewTop = null;
    private View _controlHintTop = null;
    private VerticalTextView _controlTextTop = null;
    private View _dotViewLeft = null;
    private View _controlHintLeft = null;
    private VerticalTextView _controlTextLeft = null;
    private View _dotViewRight = null;
    private View _controlHintRight = null;
    private VerticalTextView _controlTextRight = null;
    private RelativeLayout _cameraView = null;
    /**
     * Record-time ticker, created in startRecordInfo and cancelled in stopRecordInfo.
     */
    private Timer mTimer = null;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Preview size as the camera reports it, in landscape sensor order. Callers pass height first
     * to setAspectRatio and setCameraPreviewSize because the preview is shown upright in portrait.
     */
    private int mCameraPreviewWidth, mCameraPreviewHeight;
    private Vibrator vibrator;

    /**
     * Static, so one encoder outlives activity recreation; onCreate rebinds it to the new activity
     * and reads its recording state into mRecordingEnabled.
     */
    private static TextureMovieEncoder sVideoEncoder = new TextureMovieEncoder();
    MediaPlayer _recordBeep = null;
    /**
     * True only after startPreview succeeded on the current camera. It is cleared before every
     * stop, reopen or release, so controls that check it leave mCamera alone while it is being
     * reconfigured.
     */
    private boolean _bCameraOpening = false;
    /**
     * Free-space floor of 50 * 1024 * 1024 = 52,428,800 bytes; the record timer stops recording
     * once freeStorageSpace drops below it.
     */
    public static long MINSTORAGESPACE = 50*1024*1024;
    public static boolean NeedSnapshot = false;

	private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mgr.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
		}
	};

	/**
	 * Returns bytes available to this app on the file system that holds DIRECTORY.
	 */
	public long freeStorageSpace() {
		// Available block count times block size gives bytes: 1,000,000 free blocks of 4096 bytes
		// is 4,096,000,000 bytes.
		StatFs fileStats = new StatFs(CameraCaptureActivity.DIRECTORY);
		return fileStats.getAvailableBlocksLong() * fileStats.getBlockSizeLong();
	}

	/**
	 * Background worker that runs SaveOriginalImage jobs from capture, import and resolution
	 * changes; started at the end of onCreate and uninit in onPause.
	 */
	PoolWorker _poolWorker = new PoolWorker();

	/**
	 * Per-effect tables indexed by the fisheye index; s_maxFactor, s_paramMux and s_thumbnail each
	 * hold 9 entries, one per effect, which _fisheyeCount and MyAdapter rely on.
	 */
	public static float[] s_maxFactor = new float[]{1.3f, 1.3f, 1.6f, 1.6f, 1.0f, 1.3f, 1.6f, 1.3f, 1.0f};
	public static float[][] s_paramMux = new float[][]{{0, 1.f, 0, 1.f}, {0, 1.f, 0, 1.f}, {0, 1.f, 0, 1.f}, {0, 1.f, 0, 1.f}, {1, -1.f, 0, 1.f}, {0, 1.f, 0, 1.f}, {0, 1.f, 1, -1.f}, {0, 1.f, 0, 1.f}, {0, 1.f, 0, 1.f}};
	// ================================fisheye=================================
	public static float[] s_flur = new float[]{3, 0.3f, -1,
            0.3f, -1, 1,
            -1, -1, 0.3f};
	/**
	 * Tile images for the effect strip; tile i shows s_thumbnail[i], so the order here has to
	 * match the fisheyeEffect name array.
	 */
	public static int[] s_thumbnail = new int[]{R.drawable.effect_0,
            R.drawable.effect_1,
            R.drawable.effect_2,
            R.drawable.effect_3,
            R.drawable.effect_4,
            R.drawable.effect_5,
            R.drawable.effect_6,
            R.drawable.effect_7,
            R.drawable.effect_8

    };	


	/**
	 * Custom message handler for main UI thread.
	 * <p>
	 * Handles the surface texture messages from the renderer thread and gives it access
	 * to the activity's text and effect settings.
	 */
	static class CameraHandler extends Handler {
		/**
		 * Message codes the renderer side posts with a SurfaceTexture in obj: a new texture to
		 * attach and start preview on, or a change after which preview is started again.
		 */
		public static final int MSG_SET_SURFACE_TEXTURE = 0;
		public static final int MSG_SET_SURFACE_TEXTURE_CHANGED = 1;

		// Weak reference to the Activity; only access this from the UI thread.
		private WeakReference<CameraCaptureActivity> mWeakActivity;

		public CameraHandler(CameraCaptureActivity activity) {
			mWeakActivity = new WeakReference<CameraCaptureActivity>(activity);
		}

		/**
		 * Drop the reference to the activity.  Useful as a paranoid measure to ensure that
		 * attempts to access a stale Activity through a handler are caught.
		 */
		public void invalidateHandler() {
			mWeakActivity.clear();
		}

		@Override  // runs on UI thread
		public void handleMessage(Message inputMessage) {
			// Routes each message to the matching activity method on the UI thread; any other code
			// throws a RuntimeException.
			int what = inputMessage.what;
			Log.d(TAG, "CameraHandler [" + this + "]: what=" + what);

			CameraCaptureActivity activity = mWeakActivity.get();
			// Messages that arrive after onDestroy cleared the reference are dropped with a
			// warning instead of touching a dead activity.
			if (activity == null) {
				Log.w(TAG, "CameraHandler.handleMessage: activity is null");
				return;
			}

			switch (what) {
				case MSG_SET_SURFACE_TEXTURE:
					activity.handleSetSurfaceTexture((SurfaceTexture) inputMessage.obj);
					break;
				case MSG_SET_SURFACE_TEXTURE_CHANGED:
					activity.handleSetSurfaceTextureChanged((SurfaceTexture) inputMessage.obj);
					break;
				default:
					throw new RuntimeException("unknown msg " + what);
			}
		}

		/**
		 * Each getter falls back to the same default as the matching activity field, so the
		 * renderer still draws once the activity is gone.
		 */
		public int getOrient(){
			// Goes through getLastOrient, so during recording the renderer sees the orientation
			// from record start rather than the live one.
			CameraCaptureActivity activity = mWeakActivity.get();
			if(activity != null) {
				return activity.getLastOrient();
			}
			return PORTRAIT;
		}


		public float getTextSize(){
			CameraCaptureActivity activity = mWeakActivity.get();
			if(activity != null){
				return activity.get_textSize();
			}
			return DEFAULT_FONTSIZE;
		}

		public String getTextFont(){
			CameraCaptureActivity activity = mWeakActivity.get();
			if(activity != null){
				return activity.get_textFont();
			}
			return "";
		}

		public int getTextColor(){
			CameraCaptureActivity activity = mWeakActivity.get();
			if(activity != null){
				return activity.get_textColor();
			}
			return Color.WHITE;
		}

		public int getTextPosition(){
			CameraCaptureActivity activity = mWeakActivity.get();
			if(activity != null){
				return activity.get_textPosition();
			}
			return POSITION_BOTTOMRIGHT;
		}

		public String getTextFormat(){
			CameraCaptureActivity activity = mWeakActivity.get();
			if(activity != null){
				return activity.get_textFormat();
			}
			return DEFAULT_TIMEFORMAT;
		}


		public String getTextLocation(){
			CameraCaptureActivity activity = mWeakActivity.get();
			if(activity != null){
				return activity.get_textLocation();
			}
			return "";
		}

		/**
		 * The fallback 1 matches readFisheyeIndex's default.
		 */
		public int getFisheyeIndex(){
			CameraCaptureActivity activity = mWeakActivity.get();
			if(activity != null){
				return activity.get_fisheyeIndex();
			}
			return 1;
		}

		/**
		 * Returns null once the activity is gone or invalidateHandler has run, so callers must
		 * check.
		 */
		public CameraCaptureActivity getCameraCaptureActivity()
		{
			return  mWeakActivity.get();
		}
	}

	private CameraSurfaceRenderer mRenderer;
	private CameraHandler mCameraHandler;
	private boolean mRecordingEnabled;
	/**
	 * Receives the record timer's messages on the UI thread: what 1 carries the elapsed seconds in
	 * arg1, and what 2 means free storage fell below MINSTORAGESPACE.
	 */
	private Handler doActionHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1://update video recording time
					updateRecordSeconds(msg.arg1);
					break;
				case 2:
					noDiskAction();
					break;
			}
		}
	};

	/**
	 * Every preference lives in the private file prefName; each save uses apply, which writes to
	 * disk asynchronously.
	 */
	private void saveTextFont(String textFont){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("textFont", textFont);
		editor.apply();
	}

	private String readTextFont(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		// Falls back to the literal text Default font when nothing was saved.
		return settings.getString("textFont", "Default font");
	}

	private void saveTextSize(Float textSize){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("textSize", textSize);
		editor.apply();
	}

	private Float readTextSize(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		return settings.getFloat("textSize", DEFAULT_FONTSIZE);
	}


	private void saveTextColor(int textColor){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("textColor", textColor);
		editor.apply();
	}

	private int readTextColor(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		return settings.getInt("textColor", Color.WHITE);
	}

	private void saveTextPosition(int textPosition){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("textPosition", textPosition);
		editor.apply();
	}

	private int readTextPosition(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		return settings.getInt("textPosition", POSITION_BOTTOMRIGHT);
	}

	private void saveTextFormat(String textFormat){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("textFormat", textFormat);
		editor.apply();
	}

	private String readTextFormat(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		return settings.getString("textFormat", DEFAULT_TIMEFORMAT);
	}

	private void saveTextLocation(String textLocation){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("textLocation", textLocation);
		editor.apply();
	}

	private String readTextLocation(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		return settings.getString("textLocation", "");
	}

	private int readCameraMode(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		return settings.getInt("cameraMode", CAMERAMODE_PHOTO);
	}

	private void saveCameraMode(int cameraMode){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("cameraMode", cameraMode);
		editor.apply();
	}

	private void saveBackCameraPhotoResolution(Point resolution){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Sizes are stored as width-dash-height text, so 1280 by 720 becomes 1280-720.
		String res = resolution.x + "-" + resolution.y;
		editor.putString("backCameraPhotoResolution", res);
		editor.apply();
	}

	private Point readBackCameraPhotoResolution(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		String res = settings.getString("backCameraPhotoResolution", "");
		// Empty means no size has been saved for this side and mode; the (0, 0) result makes
		// _openCamera pick a default size and then save it.
		if((res == null) || res.isEmpty()) {
			return new Point(0, 0);
		}
		else{
			// Splits on the dash: 1280-720 gives parts 1280 and 720.
			String[] parts = res.split("-");
			Point point = new Point(0, 0);
			point.x = Integer.parseInt(parts[0]);
			point.y = Integer.parseInt(parts[1]);
			return point;
		}
	}

	private void saveBackCameraVideoResolution(Point resolution){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String res = resolution.x + "-" + resolution.y;
		editor.putString("backCameraVideoResolution", res);
		editor.apply();
	}

	private Point readBackCameraVideoResolution(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		// Video counterpart of the back photo size, with the same text format and the same (0, 0)
		// rule for a missing value.
		String res = settings.getString("backCameraVideoResolution", "");
		if((res == null) || res.isEmpty()) {
			return new Point(0, 0);
		}
		else{
			String[] parts = res.split("-");
			Point point = new Point(0, 0);
			point.x = Integer.parseInt(parts[0]);
			point.y = Integer.parseInt(parts[1]);
			return point;
		}
	}

	private void saveFrontCameraPhotoResolution(Point resolution){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String res = resolution.x + "-" + resolution.y;
		editor.putString("frontCameraPhotoResolution", res);
		editor.apply();
	}

	private Point readFrontCameraPhotoResolution(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		// Front-camera photo size, same format and (0, 0) rule as the back-camera reads.
		String res = settings.getString("frontCameraPhotoResolution", "");
		if((res == null) || res.isEmpty()) {
			return new Point(0, 0);
		}
		else{
			String[] parts = res.split("-");
			Point point = new Point(0, 0);
			point.x = Integer.parseInt(parts[0]);
			point.y = Integer.parseInt(parts[1]);
			return point;
		}
	}

	private void saveFrontCameraVideoResolution(Point resolution){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String res = resolution.x + "-" + resolution.y;
		editor.putString("frontCameraVideoResolution", res);
		editor.apply();
	}

	private Point readFrontCameraVideoResolution(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		// Front-camera video size, same format and (0, 0) rule.
		String res = settings.getString("frontCameraVideoResolution", "");
		if((res == null) || res.isEmpty()) {
			return new Point(0, 0);
		}
		else{
			String[] parts = res.split("-");
			Point point = new Point(0, 0);
			point.x = Integer.parseInt(parts[0]);
			point.y = Integer.parseInt(parts[1]);
			return point;
		}
	}

	private void saveCurrentWhichCamera(int which){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("currentWhichCamera", which);
		editor.apply();
	}

	private int readCurrentWhichCamera(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		// Default 0 starts on the back camera.
		return settings.getInt("currentWhichCamera", 0);
	}

	private void saveBackFlashMode(String mode){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("backFlashMode", mode);
		editor.apply();
	}

	private String readBackFlashMode(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		// Flash modes are kept per side and default to auto, so switching cameras restores each
		// side's own last choice.
		return settings.getString("backFlashMode", "auto");
	}

	private void saveFrontFlashMode(String mode){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("frontFlashMode", mode);
		editor.apply();
	}

	private String readFrontFlashMode(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		return settings.getString("frontFlashMode", "auto");
	}

	private void saveLibraryThumbnail(Bitmap bmp){
		// A null bitmap leaves the stored thumbnail unchanged.
		if(bmp == null) return;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG at quality 80, Base64 encoded so it fits in a string preference; any failure
			// leaves the previous thumbnail in place.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			byte[] byteArrayImage = baos.toByteArray();
			String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
			SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("libraryThumbnail", encodedImage);
			editor.apply();
		}
		catch(Exception e){

		}
	}

	private Bitmap readLibraryThumbnail(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		String encodedImage = settings.getString("libraryThumbnail", "");
		// An empty string means no thumbnail has been saved yet; decodeByteArray returns null for
		// data it can't decode.
		if(!encodedImage.equalsIgnoreCase("")){
			byte[] byteArray = Base64.decode(encodedImage, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		}
		return null;
	}

	private void saveLocationType(String locationType){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("locationType", locationType);
		editor.apply();
	}

	private String readLocationType(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		// Locality is the default address field used to pick overlay text.
		return settings.getString("locationType", "Locality");
	}

	private void saveColorEffect(String colorEffect){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("colorEffect", colorEffect);
		editor.apply();
	}

	private String readColorEffect(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		// Default is the camera's no-effect value; ConfigAfterPreview only applies a saved effect
		// the camera lists as supported.
		return settings.getString("colorEffect", Camera.Parameters.EFFECT_NONE);
	}

	private void saveFisheyeIndex(int fisheyeIndex){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("fisheyeIndex", fisheyeIndex);
		editor.apply();
	}

	private int readFisheyeIndex(){
		SharedPreferences settings = getSharedPreferences("prefName", MODE_PRIVATE);
		return settings.getInt("fisheyeIndex", 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Locks the activity to portrait; device rotation is tracked from the accelerometer
		// instead and applied to individual buttons.
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_camera_capture);
		// The none entry holds index 0 of the location choices before any fix arrives.
		_locations.add(getString(R.string.none));

		_which = readCurrentWhichCamera();
		mCameraMode = readCameraMode();
		_locationType = readLocationType();
		// Restores each saved setting and pushes it into the shared encoder before the renderer is
		// created, so the first frames already use the saved overlay style.
		sVideoEncoder.setmActivity(this);

		_recordBtn = (Button) findViewById(R.id.toggleRecording_button);

		_textSize = readTextSize();
		sVideoEncoder.set_textSize(_textSize);
		_textFont = readTextFont();
		sVideoEncoder.set_textFont(_textFont);
		_textColor = readTextColor();
		sVideoEncoder.set_textColor(_textColor);
		_textPosition = readTextPosition();
		sVideoEncoder.set_textPosition(_textPosition);
		_textFormat = readTextFormat();
		sVideoEncoder.set_textFormat(_textFormat);
		_textLocation = readTextLocation();
		sVideoEncoder.set_textLocation(_textLocation);
		_fisheyeIndex = readFisheyeIndex();
		// Goes through the setter so FBORenderer.mEffectIndex picks up the restored index too.
		set_fisheyeIndex(_fisheyeIndex);


		zoomControls = (SeekBar) findViewById(R.id.CAMERA_ZOOM_CONTROLS);
		_uiView = findViewById(R.id.ui_view);
		_recyclerView = (RecyclerView) findViewById(R.id. recyclerview_horizontal);
		// Posted 3000 ms after a pinch or slider drag ends, and cancelled when a new one starts.
		mHideZoomControls = new Runnable() {
			@Override
			public void run() {
				zoomControls.setVisibility(View.INVISIBLE);
			}
		};
		zoomControls.setVisibility(View.INVISIBLE);


		drawingView=(DrawingView)findViewById(R.id.drawing_surface);

		_recordBtn = (Button)findViewById(R.id.toggleRecording_button);
		_captureBtn = (Button)findViewById(R.id.capture);
		_fontBtn = (Button)findViewById(R.id.fontset);
		_libraryBtn = (ImageView)findViewById(R.id.gallery);
		_libraryBtnLayout = findViewById(R.id.galleryLayout);
		_toggleCameraBtn = (Button)findViewById(R.id.togglecamera_button);
		_flashMenu = (RayMenu)findViewById(R.id.ray_menu);
		_upgradeBtn = (Button)findViewById(R.id.upgrade_button);
		_fisheyeEffectView = findViewById(R.id.fisheyeeffectView);
		// The effect picker and the three recording indicators start hidden.
		_fisheyeEffectView.setVisibility(View.INVISIBLE);
		_fisheyeSetBtn = (Button)findViewById(R.id.fisheyeset);
		_dotViewTop = findViewById(R.id.dot_view_top);
		_controlHintTop = _dotViewTop.findViewById(R.id.control_hint_top);
		_controlTextTop = (VerticalTextView)_dotViewTop.findViewById(R.id.control_text_top);
		_dotViewLeft = findViewById(R.id.dot_view_left);
		_controlHintLeft = _dotViewLeft.findViewById(R.id.control_hint_left);
		_controlTextLeft = (VerticalTextView)_dotViewLeft.findViewById(R.id.control_text_left);
		_dotViewRight = findViewById(R.id.dot_view_right);
		_controlHintRight = _dotViewRight.findViewById(R.id.control_hint_right);
		_controlTextRight = (VerticalTextView)_dotViewRight.findViewById(R.id.control_text_right);
		_dotViewTop.setVisibility(View.INVISIBLE);
		_dotViewLeft.setVisibility(View.INVISIBLE);
		_dotViewRight.setVisibility(View.INVISIBLE);
		_cameraView = (RelativeLayout)findViewById(R.id.camera_view);
		View shuffle = findViewById(R.id.capture_shuffle);
		// White flash overlay used by doCaptureAnimation; hidden until a capture.
		shuffle.setAlpha(1.0f);
		shuffle.setVisibility(View.INVISIBLE);

		Bitmap libBitmap = readLibraryThumbnail();
		// Shows the thumbnail of the last saved photo or video, as left by saveLibraryThumbnail.
		if(libBitmap != null){
			_libraryBtn.setImageBitmap(libBitmap);
		}

		// The switch button appears only when at least two cameras exist; clickToggleCamera checks
		// the same count.
		if(Camera.getNumberOfCameras() >= 2){
			_toggleCameraBtn.setVisibility(View.VISIBLE);
		}
		else{
			_toggleCameraBtn.setVisibility(View.INVISIBLE);
		}

		_fontBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text settings dialog is built on the first click only and reused on every
				// later click.
				if (!hasInitFontSettingDlg) {
					FontSetting();
					hasInitFontSettingDlg = true;
				}
				_timeDlg.show();
			}
		});

		// Define a handler that receives camera-control messages from other threads.  All calls
		// to Camera must be made on the same thread.  Note we create this before the renderer
		// thread, so we know the fully-constructed object will be visible.
		mCameraHandler = new CameraHandler(this);

		// Picks up a recording started by an earlier instance, since sVideoEncoder is static.
		mRecordingEnabled = sVideoEncoder.isRecording();

		// Configure the GLSurfaceView.  This will start the Renderer thread, with an
		// appropriate EGL activity.
		mGLView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
		mGLView.setEGLContextClientVersion(2);     // select GLES 2.0
		// The renderer gets the handler, through which it posts SurfaceTexture messages and reads
		// the text settings, and the shared encoder.
		mRenderer = new CameraSurfaceRenderer(mCameraHandler, sVideoEncoder);
		mGLView.setRenderer(mRenderer);
		// The renderer only paints the camera output, so render only when a new frame arrives.
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		_SGD = new ScaleGestureDetector(this, new ScaleListener());
		_mDetector = new GestureDetectorCompat(this, new MyGestureListener());
		// Clears the focus square; posted 1000 ms after autofocus reports a result.
		mHideFocusSquare = new Runnable() {
			@Override
			public void run() {
				drawingView.setHaveTouch(false, new Rect(0, 0, 0, 0));
				drawingView.invalidate();
			}
		};
		mGLView.setOnTouchListener(new View.OnTouchListener() {
			private float touchDownX = 0, touchDownY = 0;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Both detectors see every event first, so a scale or fling can set _hasGesture
				// before the ACTION_UP check below.
				_mDetector.onTouchEvent(event);
				_SGD.onTouchEvent(event);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Tap-to-focus runs on release only when no pinch or fling happened during the
					// touch, a camera is open and preview is running.
					if(!_hasGesture && (mCamera != null) && _bCameraOpening) {
						float Xpoint = event.getX();
						float Ypoint = event.getY();
						// A tap has to move less than 10 px between down and up; longer moves are
						// treated as drags and ignored.
						if(Math.abs(touchDownX - Xpoint) < 10 && Math.abs(touchDownY - Ypoint) < 10) {

							// Tap focus needs FOCUS_MODE_AUTO in the supported list; without it
							// nothing is drawn or focused.
							boolean autoFocusSupport = false;
							List<String> supportedModes = mCamera.getParameters().getSupportedFocusModes();
							if (supportedModes != null) {
								for (String supportedMode : supportedModes) {
									if (supportedMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)) {
										autoFocusSupport = true;
										break;
									}
								}

							}
							if (autoFocusSupport) {

								float touchLength = event.getTouchMajor();
								float touchWidth = event.getTouchMinor();

								Rect touchRect = new Rect(
										(int) (Xpoint - touchLength / 2),
										(int) (Ypoint - touchWidth / 2),
										(int) (Xpoint + touchLength / 2),
										(int) (Ypoint + touchWidth / 2));

								// Draws a 200 by 200 px square centered on the tap.
								submitFocusAreaRect(new Rect(
										(int) (Xpoint - 100),
										(int) (Ypoint - 100),
										(int) (Xpoint + 100),
										(int) (Ypoint + 100)));

								// The preview is rotated, so the screen's y axis maps to the camera's x axis.
								float relY = Ypoint / view.getHeight();
								float relX = Xpoint / view.getWidth();

								// Turns the tap into offsets from the center of the rotated sensor
								// frame, each within -0.5..0.5. A tap at 75% of the height and 25%
								// of the width gives x = 0.25 and y = 1 - 0.25 - 0.5 = 0.25.
								submitFocusAreaRect(relY - 0.5f, 1.0f - relX - 0.5f);
							}
						}
					}
				}
				else if(event.getAction() == MotionEvent.ACTION_DOWN) {
					_hasGesture = false;
					touchDownX = event.getX();
					touchDownY = event.getY();
				}
				return true;
			}


			private void submitFocusAreaRect(float x, float y) {
				Log.d(TAG, "onTouch x: " + x + " y: " + y);
				Camera.Parameters cameraParameters = mCamera.getParameters();

				// A camera that accepts no focus areas skips the rest, including the autofocus
				// call.
				if (cameraParameters.getMaxNumFocusAreas() == 0) {
					return;
				}

				// Focus area in camera coordinates (-1000..1000)
				int w = 200 * mCameraPreviewHeight/mCameraPreviewWidth;
				// The half-width scales by preview height over width so the region comes out about
				// square on screen: for a 1920x1080 preview, w = 200 * 1080 / 1920 = 112 while h
				// stays 200.
				int h = 200;
				Rect focusArea = new Rect();
				// Multiplying by 2000 maps -0.5..0.5 onto -1000..1000: x = 0.25 gives x1 = 500,
				// and with the sizes above the rect spans 388..612 by 300..700.
				int x1 = (int) (x*2000);
				int y1 = (int) (y*2000);
				focusArea.set(x1-w, y1-h, x1+w, y1+h);

				// clamp to the camera's coordinate range
				if (focusArea.left < -1000) {
					focusArea.left = -1000;
				}
				if (focusArea.top < -1000) {
					focusArea.top = -1000;
				}
				if (focusArea.right > 1000) {
					// Near an edge the area shrinks instead of shifting: x1 = 950 gives right
					// 1062, which is clamped to 1000.
					focusArea.right = 1000;
				}
				if (focusArea.bottom > 1000) {
					focusArea.bottom = 1000;
				}
				Log.d(TAG, "focusArea left: " + focusArea.left + " top: " + focusArea.top +
						" right: " + focusArea.right + " bottom: " + focusArea.bottom);

				List<Camera.Area> meteringAreas = new ArrayList<>();
				// One area with the maximum weight 1000, used for focus and, where the camera
				// supports metering areas, for metering too.
				meteringAreas.add(new Camera.Area(focusArea, 1000));

				List<String> supportedModes = cameraParameters.getSupportedFocusModes();
				if (supportedModes != null) {
					for (String supportedMode : supportedModes) {
						if (supportedMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)) {
							cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
							break;
						}
					}

				}

				cameraParameters.setFocusAreas(meteringAreas);
				if (cameraParameters.getMaxNumMeteringAreas() != 0) {
					cameraParameters.setMeteringAreas(meteringAreas);
				}
				// The new areas and mode are applied before autoFocus so the scan uses them.
				mCamera.setParameters(cameraParameters);
				// The square turns green or red by result and is hidden 1 s later by mHideFocusSquare.
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if (success) {
							Log.d(TAG, "myAutoFocusCallback: success...");
							drawingView.setColor(0xEE00FF00);
							drawingView.invalidate();
							mFocusHandler.postDelayed(mHideFocusSquare, 1000);
						} else {
							Log.d(TAG, "myAutoFocusCallback: fail...");
							drawingView.setColor(0xEEFF0000);
							drawingView.invalidate();
							mFocusHandler.postDelayed(mHideFocusSquare, 1000);
						}
						// After the scan, focus goes back to a continuous mode for the current
						// capture mode; the square hides 1 s later whether the scan succeeded or
						// failed.
						Camera.Parameters p = mCamera.getParameters();
						List<String> supportedModes = p.getSupportedFocusModes();
						if (supportedModes != null) {
							for (String supportedMode : supportedModes) {
								// Photo mode accepts only continuous-picture and video mode only
								// continuous-video; when the wanted one is absent, the mode stays
								// auto.
								if (mCameraMode == CAMERAMODE_PHOTO) {
									if (supportedMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
										p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
										break;
									}
								}
								else if (supportedMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
									p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
									break;
								}
							}
						}
						mCamera.setParameters(p);
					}
				});
			}

			private void submitFocusAreaRect(Rect touchRect) {
				// Gray marks a pending focus; the autofocus callback recolors it green on success
				// or red on failure.
				if(drawingViewSet) {
					drawingView.setColor(0xEED7D7D7);

					drawingView.setHaveTouch(true, touchRect);
					drawingView.invalidate();

					// Cancel any pending removal of the square
					mFocusHandler.removeCallbacks(mHideFocusSquare);
				}

			}
		});

		sVideoEncoder.setContext(this);

		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// Accelerometer listener that classifies orientation and rotates the buttons; registered
		// here and again in onResume, and unregistered in onPause.
		sensorManager.registerListener(mSensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				float ax = event.values[0];
				float ay = event.values[1];
				float az = event.values[2];
				// Readings are in m/s^2 with gravity about 9.8, so a component above 7 means that
				// axis points mostly down; the y axis is checked first. When no component passes,
				// for example when the phone lies flat, the previous orientation is kept.
				if(ay > 7){
					orientation = PORTRAIT;
				}
				else if(ay < -7){
					orientation = PORTRAIT_REV;
				}
				else if(ax > 7){
					orientation = LANDSCAPE;
				}
				else if(ax < -7){
					orientation = LANDSCAPE_REV;
				}
				if(orientation != lastOrient){
					Log.d(TAG, "orientation change from: " + lastOrient + " to: " + orientation);
					// Converts both orientations to degrees: portrait 0, landscape 90, reverse
					// portrait 180, reverse landscape 270.
					float oldAngle = 0, newAngle = 0;
					if(lastOrient == PORTRAIT){
						oldAngle = 0;
					}
					else if(lastOrient == PORTRAIT_REV){
						oldAngle = 180;
					}
					else if(lastOrient == LANDSCAPE){
						oldAngle = 90;
					}
					else if(lastOrient == LANDSCAPE_REV){
						oldAngle = 270;
					}
					if(orientation == PORTRAIT){
						newAngle = 0;
					}
					else if(orientation == PORTRAIT_REV){
						newAngle = 180;
					}
					else if(orientation == LANDSCAPE){
						newAngle = 90;
					}
					else if(orientation == LANDSCAPE_REV){
						newAngle = 270;
					}
					// Keeps the animation on the short way round: 0 to 270 becomes 0 to -90, and
					// 270 to 0 becomes 270 to 360, each a 90 degree turn.
					if(newAngle - oldAngle > 180){//0->270
						newAngle = newAngle - 360;
					}
					else if(oldAngle - newAngle > 180){//270->0
						newAngle = newAngle + 360;
					}
					Log.d(TAG, "Rotate change from: " + oldAngle + " to: " + newAngle);
					// Updated before the animations start, so a quick second change animates from
					// this new orientation.
					lastOrient = orientation;
					final float aim = newAngle;

					// Each button turns about its own center over 200 ms; the end listener then
					// sets the view's rotation to the final angle so it stays turned once the
					// animation is gone.
					RotateAnimation aniFont = new RotateAnimation(oldAngle, newAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					aniFont.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) { /* nothing */ }
						@Override
						public void onAnimationRepeat(Animation animation) { /* nothing */ }
						@Override
						public void onAnimationEnd(Animation animation) {
							_fontBtn.setRotation(aim);
						}
					});
					aniFont.setDuration(200);
					aniFont.setFillEnabled(true);
					_fontBtn.startAnimation(aniFont);

					// Only the shutter button of the current mode turns; the hidden one keeps its
					// old angle.
					if(mCameraMode == CAMERAMODE_PHOTO) {
						RotateAnimation aniCapture = new RotateAnimation(oldAngle, newAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
						aniCapture.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) { /* nothing */ }
							@Override
							public void onAnimationRepeat(Animation animation) { /* nothing */ }
							@Override
							public void onAnimationEnd(Animation animation) {
								_captureBtn.setRotation(aim);
							}
						});
						aniCapture.setDuration(200);
						aniCapture.setFillEnabled(true);
						_captureBtn.startAnimation(aniCapture);
					}
					else{
						RotateAnimation aniRecord = new RotateAnimation(oldAngle, newAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
						aniRecord.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) { /* nothing */ }
							@Override
							public void onAnimationRepeat(Animation animation) { /* nothing */ }
							@Override
							public void onAnimationEnd(Animation animation) {
								_recordBtn.setRotation(aim);
							}
						});
						aniRecord.setDuration(200);
						aniRecord.setFillEnabled(true);
						_recordBtn.startAnimation(aniRecord);
					}

					RotateAnimation aniLibrary = new RotateAnimation(oldAngle, newAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					aniLibrary.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) { /* nothing */ }
						@Override
						public void onAnimationRepeat(Animation animation) { /* nothing */ }
						@Override
						public void onAnimationEnd(Animation animation) {
							_libraryBtn.setRotation(aim);
						}
					});
					aniLibrary.setDuration(200);
					aniLibrary.setFillEnabled(true);
					_libraryBtn.startAnimation(aniLibrary);

					RotateAnimation aniToggle = new RotateAnimation(oldAngle, newAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					aniToggle.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) { /* nothing */ }
						@Override
						public void onAnimationRepeat(Animation animation) { /* nothing */ }
						@Override
						public void onAnimationEnd(Animation animation) {
							_toggleCameraBtn.setRotation(aim);
						}
					});
					aniToggle.setDuration(200);
					aniToggle.setFillEnabled(true);
					_toggleCameraBtn.startAnimation(aniToggle);

					RotateAnimation aniOff = new RotateAnimation(oldAngle, newAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					aniOff.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) { /* nothing */ }
						@Override
						public void onAnimationRepeat(Animation animation) { /* nothing */ }
						@Override
						public void onAnimationEnd(Animation animation) {
							_flashMenu.getHintView().setRotation(aim);
						}
					});
					aniOff.setDuration(200);
					aniOff.setFillEnabled(true);
					// Turns the flash menu's hint icon, not the whole menu.
					_flashMenu.getHintView().startAnimation(aniOff);

					RotateAnimation aniFe = new RotateAnimation(oldAngle, newAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					aniFe.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) { /* nothing */ }
						@Override
						public void onAnimationRepeat(Animation animation) { /* nothing */ }
						@Override
						public void onAnimationEnd(Animation animation) {
							_fisheyeSetBtn.setRotation(aim);
						}
					});
					aniFe.setDuration(200);
					aniFe.setFillEnabled(true);
					_fisheyeSetBtn.startAnimation(aniFe);
				}

			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
		}, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		Log.d(TAG, "onCreate complete: " + this);

		// Mode wheel with two items whose order matches CAMERAMODE_PHOTO = 0 and CAMERAMODE_VIDEO
		// = 1, so item index and mode are the same number.
		_modeWheel=(AbstractWheel)findViewById(R.id.ampm);
        ArrayWheelAdapter<String> adapter =new ArrayWheelAdapter<String>(this, new String[] {getString(R.string.photo), getString(R.string.video)});
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(com.jit.video.R.id.text);
        _modeWheel.setViewAdapter(adapter);
        // A tap scrolls the wheel to that item; the mode change itself happens when scrolling
        // finishes.
        OnWheelClickedListener click = new OnWheelClickedListener() {
            @Override
            public void onItemClicked(AbstractWheel wheel, int itemIndex) {
                Log.d(TAG, "onItemClicked " +itemIndex);
                wheel.setCurrentItem(itemIndex, true);
            }
        };
        _modeWheel.addClickingListener(click);
        OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
            public void onScrollingStarted(AbstractWheel wheel) {
                scrolling = true;
            }
            // When scrolling finishes, the wheel's current item is applied as the new mode;
            // changeCameraMode ignores it unless the camera is previewing.
            public void onScrollingFinished(AbstractWheel wheel) {
                scrolling = false;
                int newMode = _modeWheel.getCurrentItem();
                changeCameraMode(newMode);
            }
        };
        _modeWheel.addScrollingListener(scrolledListener);
		// Restores the saved mode on the wheel and shows the matching shutter button.
		_modeWheel.setCurrentItem(mCameraMode);
		resetUIForCameraMode();

		// Flash choices in menu order, index 0 auto, 1 off and 2 on; the click handler matches
		// them by position.
		int[] flashes = new int[] {R.drawable.ic_action_flash_automatic,
				R.drawable.ic_action_flash_off,
				R.drawable.ic_action_flash_on};

		for (int i = 0; i < flashes.length; i++) {
			final int position = i;
			ImageView item = new ImageView(this);
			item.setImageResource(flashes[i]);
			item.setTag(flashes[i]);
			_flashMenu.addItem(item, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flash changes are ignored until preview is running.
					if(_bCameraOpening && mCamera != null){
						if(position == 0){
							setCameraFlashMode("auto");
						}
						else if(position == 1){
							setCameraFlashMode("off");
						}
						else if(position == 2){
							setCameraFlashMode("on");
						}
					}
				}
			});
		}
		// Sets the hint icon from the saved flash mode of the selected side; _openCamera repeats
		// this once it knows which modes the opened camera supports.
		if(_which == 0){
			String mode = readBackFlashMode();
			if(mode.equalsIgnoreCase("auto")){
				_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_automatic);
			}
			else if(mode.equalsIgnoreCase("off")){
				_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_off);
			}
			else if(mode.equalsIgnoreCase("on")){
				_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_on);
			}
		}
		else{
			String mode = readFrontFlashMode();
			if(mode.equalsIgnoreCase("auto")){
				_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_automatic);
			}
			else if(mode.equalsIgnoreCase("off")){
				_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_off);
			}
			else if(mode.equalsIgnoreCase("on")){
				_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_on);
			}
		}

		initHorizontal();
		_upgradeBtn.setVisibility(View.INVISIBLE);

		// Configures the rating prompt with 10 install days, 10 launches and a remind interval of
		// 1, then shows it only when those conditions are met.
		AppRate.with(this)
				.setInstallDays(10)
				.setLaunchTimes(10)
				.setRemindInterval(1)
				.setShowLaterButton(true)
				.setDebug(false)
				.setOnClickButtonListener(new OnClickButtonListener() {
					@Override
					public void onClickButton(int which) {
						Log.d(MainActivity.class.getName(), Integer.toString(which));
					}
				})
				.monitor();

		// Show a dialog if meets conditions
		AppRate.showRateDialogIfMeetsConditions(this);
		// Starts the background worker that later photo and import jobs are queued on.
		_poolWorker.start();
	}

    private void initHorizontal() {
    	// Horizontal strip of effect tiles, scrolled so the saved effect is in view; MyAdapter
    	// highlights it.
    	RecyclerView horizontal_recycler_view = (RecyclerView) findViewById(R.id.recyclerview_horizontal);
        horizontal_recycler_view.setBackgroundColor(Color.DKGRAY);
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(this);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        horizontal_recycler_view.setLayoutManager(horizontalLayoutManager);
        MyAdapter horizontalAdapter = new MyAdapter(_fisheyeIndex);
        horizontal_recycler_view.setAdapter(horizontalAdapter);
		horizontal_recycler_view.scrollToPosition(_fisheyeIndex);
        
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// Both volume keys act as the shutter: the press does nothing and the release takes a
		// photo or toggles recording, only if that button is enabled, so a capture or save in
		// progress isn't started again. Returning true for both keys also keeps the volume from
		// changing.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN) {
				} else if (action == KeyEvent.ACTION_UP) {
					if(mCameraMode == CAMERAMODE_PHOTO){
						if(_captureBtn.isEnabled()){
							clickCapture(null);
						}
					}
					else{
						if(_recordBtn.isEnabled()){
							clickToggleRecording(null);
						}
					}
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
				} else if (action == KeyEvent.ACTION_UP) {
					if(mCameraMode == CAMERAMODE_PHOTO){
						if(_captureBtn.isEnabled()){
							clickCapture(null);
						}
					}
					else{
						if(_recordBtn.isEnabled()){
							clickToggleRecording(null);
						}
					}
				}
				return true;
			default:
				return super.dispatchKeyEvent(event);
		}
	}
	
	/**
	 * Does its work through runOnUiThread, so it can be called from any thread. It re-enables
	 * recording controls, clears bRecording, which ends the frozen orientation, and stores the new
	 * thumbnail.
	 */
	public void afterVideoSaved(final String filePath, final Bitmap bitmap){
		runOnUiThread(new Runnable() {

            @Override
            public void run() {
                _recordBtn.setEnabled(true);
                _libraryBtnLayout.setVisibility(View.VISIBLE);
                _modeWheel.setVisibility(View.VISIBLE);
                _toggleCameraBtn.setAlpha(1.0f);
                _flashMenu.setAlpha(1.0f);
                _recordBtn.setBackgroundResource(R.drawable.recordbutton_selector);
                bRecording = false;
				_libraryBtn.setImageBitmap(bitmap);
				saveLibraryThumbnail(bitmap);
            }
        });
	}
	
	/**
	 * Re-enables the shutter that clickCapture disabled and shows and stores the new thumbnail,
	 * also on the UI thread.
	 */
	public void afterPhotoSaved(final String filePath, final Bitmap bitmap){
		runOnUiThread(new Runnable() {

            @Override
            public void run() {
                _captureBtn.setEnabled(true);
				_libraryBtn.setImageBitmap(bitmap);
				saveLibraryThumbnail(bitmap);
            }
        });
	}
	
	public void beep(){
		// Vibrates once: a 100 ms wait, then 400 ms on; repeat index -1 means the pattern is not
		// repeated.
		long[] pattern = {100,400};
		vibrator.vibrate(pattern, -1);
	}

	public boolean isFrontCamera(){
		return _which == 1;
	}

	public int getLastOrient(){
		// While recording, the orientation from record start is returned so the overlay doesn't
		// turn in mid-video.
		if(bRecording){
			return orientWhenRecordStart;
		}
		return lastOrient;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Rebuilds the choices on each fix: none, then a degree string, then each non-empty
		// address field from the geocoder's first result, then every address line.
		double lat = location.getLatitude();
		double lng = location.getLongitude();

		_locations.clear();
		_locations.add(getString(R.string.none));
		_location2Type.clear();
		// Degree text uses absolute values with hemisphere letters: lat -33.8 and lng 151.2 give
		// 33.8S 151.2E; exactly 0 gets S or W.
		String sLocation1 = "" + Math.abs(lat);
		if(lat > 0){
			sLocation1 = sLocation1 + "N";
		}
		else{
			sLocation1 = sLocation1 + "S";
		}
		sLocation1 = sLocation1 + " ";

		sLocation1 = sLocation1 + Math.abs(lng);
		if(lng > 0){
			sLocation1 = sLocation1 + "E";
		}
		else{
			sLocation1 = sLocation1 + "W";
		}
		_locations.add(sLocation1);
		_location2Type.put(sLocation1, "Degree");

		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		List<Address> addresses;
		try {
			// The geocoder lookup runs on the calling thread and asks for a single result; a
			// lookup error leaves the choices with none and the degree string only.
			addresses = geocoder.getFromLocation(lat, lng, 1);
			if(addresses != null && addresses.size() > 0) {
				boolean bDone = false;
				Address fetchedAddress = addresses.get(0);
				if(fetchedAddress.getCountryName() != null && !fetchedAddress.getCountryName().isEmpty()) {
					_locations.add(fetchedAddress.getCountryName());
					_location2Type.put(fetchedAddress.getCountryName(), "CountryName");
				}
				if(fetchedAddress.getAdminArea() != null && !fetchedAddress.getAdminArea().isEmpty()) {
					_locations.add(fetchedAddress.getAdminArea());
					_location2Type.put(fetchedAddress.getAdminArea(), "AdminArea");
				}
				if(fetchedAddress.getSubAdminArea() != null && !fetchedAddress.getSubAdminArea().isEmpty()) {
					_locations.add(fetchedAddress.getSubAdminArea());
					_location2Type.put(fetchedAddress.getSubAdminArea(), "SubAdminArea");
				}

				if(fetchedAddress.getLocality() != null && !fetchedAddress.getLocality().isEmpty()) {
					_locations.add(fetchedAddress.getLocality());
					_location2Type.put(fetchedAddress.getLocality(), "Locality");
				}
				if(fetchedAddress.getSubLocality() != null && !fetchedAddress.getSubLocality().isEmpty()) {
					_locations.add(fetchedAddress.getSubLocality());
					_location2Type.put(fetchedAddress.getSubLocality(), "SubLocality");
				}

				if(fetchedAddress.getThoroughfare() != null && !fetchedAddress.getThoroughfare().isEmpty()) {
					_locations.add(fetchedAddress.getThoroughfare());
					_location2Type.put(fetchedAddress.getThoroughfare(), "Thoroughfare");
				}
				if(fetchedAddress.getSubThoroughfare() != null && !fetchedAddress.getSubThoroughfare().isEmpty()) {
					_locations.add(fetchedAddress.getSubThoroughfare());
					_location2Type.put(fetchedAddress.getSubThoroughfare(), "SubThoroughfare");
				}

				if(fetchedAddress.getFeatureName() != null && !fetchedAddress.getFeatureName().isEmpty()) {
					_locations.add(fetchedAddress.getFeatureName());
					_location2Type.put(fetchedAddress.getFeatureName(), "FeatureName");
				}

				int maxLine = fetchedAddress.getMaxAddressLineIndex();
				for(int i = 0; i <= maxLine; i++) {
					String line = fetchedAddress.getAddressLine(i);
					_locations.add(line);
					_location2Type.put(line, "Address");
				}

				// A saved overlay text that still appears among the new choices, compared ignoring
				// case, is kept unchanged.
				for(String value : _locations){
					if(value.equalsIgnoreCase(_textLocation)){
						bDone = true;
						break;
					}
				}
				if(!bDone){
					// Otherwise the first map entry whose field type equals _locationType becomes
					// the overlay text; HashMap order decides which entry wins when several lines
					// share the Address type. With no match the overlay text is cleared.
					Iterator it = _location2Type.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pair = (Map.Entry) it.next();
						String text = pair.getKey();
						String type = pair.getValue();
						if(type.equalsIgnoreCase(_locationType)){
							set_textLocation(text);
							bDone = true;
							break;
						}
					}
					if(!bDone){
						set_textLocation("");
					}
				}
			}
		}
		catch(IOException | NullPointerException e)
		{}
	}

	@Override
	public void onStatusChanged(String s, int status, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	/**
	 * Applies and saves a flash mode for the current side. If the camera rejects it, the mode is
	 * still saved, and ConfigBeforePreview later applies it only when the camera lists it.
	 */
	private void setCameraFlashMode(String mode){
		try{
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(mode);
			mCamera.setParameters(parameters);
		}
		catch(Exception e){

		}
		if(_which == 0){
			saveBackFlashMode(mode);
		}
		else{
			saveFrontFlashMode(mode);
		}
	}

	private void resetUIForCameraMode(){
		// Shows only the shutter button that matches the mode.
		if(mCameraMode == CAMERAMODE_PHOTO){
			_recordBtn.setVisibility(View.INVISIBLE);
			_captureBtn.setVisibility(View.VISIBLE);
		}
		else{
			_recordBtn.setVisibility(View.VISIBLE);
			_captureBtn.setVisibility(View.INVISIBLE);
		}
	}

	private void changeCameraMode(int newMode){
		// Switching mode reopens the camera with the new mode's saved size, since photo and video
		// use different size lists, focus modes and recording hints.
		if(_bCameraOpening) {
			if(mCamera == null) {
				return;
			}
			mCameraMode = newMode;
			resetUIForCameraMode();

			if (mCameraMode == CAMERAMODE_PHOTO) {
				// Preview stops and _bCameraOpening is cleared before reconfiguring, so taps and
				// buttons stay idle until preview runs again.
				_bCameraOpening = false;
				mCamera.stopPreview();
				Point resolution = new Point(0, 0);
				if (_which == 0) {
					resolution = readBackCameraPhotoResolution();
				} else {
					resolution = readFrontCameraPhotoResolution();
				}
				openCamera(resolution.x, resolution.y);
				ResetZoomControl();
				final AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
				// The ratio is height over width because the landscape preview is shown upright:
				// 1280x720 gives 720 / 1280 = 0.5625.
				boolean bResized = layout.setAspectRatio((double) mCameraPreviewHeight / (double) mCameraPreviewWidth);
				// When the frame changes size, preview is not restarted here and _bCameraOpening
				// stays false until handleSetSurfaceTextureChanged starts it; when the size is
				// unchanged, preview restarts at once.
				if (bResized) {
					mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							// tell the renderer the new preview size
							mRenderer.setCameraPreviewSize(mCameraPreviewHeight, mCameraPreviewWidth);
						}
					});
				}
				else {
					mCamera.startPreview();
					_bCameraOpening = true;
				}
			} else if (mCameraMode == CAMERAMODE_VIDEO) {
				_bCameraOpening = false;
				mCamera.stopPreview();
				Point resolution = new Point(0, 0);
				if (_which == 0) {
					resolution = readBackCameraVideoResolution();
				} else {
					resolution = readFrontCameraVideoResolution();
				}
				openCamera(resolution.x, resolution.y);
				ResetZoomControl();
				final AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
				boolean bResized = layout.setAspectRatio((double) mCameraPreviewHeight / (double) mCameraPreviewWidth);
				if (bResized) {
					mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							// tell the renderer the new preview size
							mRenderer.setCameraPreviewSize(mCameraPreviewHeight, mCameraPreviewWidth);
						}
					});
				}
				else {
					mCamera.startPreview();
					_bCameraOpening = true;
				}
			}
			// The mode is saved only when the camera was open and the switch ran.
			saveCameraMode(mCameraMode);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting_menu, menu);
        return true;
    }
    
    private void onMenuSupport(){
    	// Opens an email chooser prefilled with the app name and a support text; a toast reports
    	// when no app can send mail.
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	   	intent.setType("message/rfc822");
	   	intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
	   	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(com.jit.video.R.string.app_name));
	   	intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.supportdes));
	   	try {
	   		startActivity(Intent.createChooser(intent, getString(R.string.sendmail)));
	   	}
	   	catch (ActivityNotFoundException ex) {
	   		Toast.makeText(this, getString(R.string.noemailclient), Toast.LENGTH_SHORT).show();
	   	}
    }
    
    /**
     * Shares one dialog with the font button, building it on first use.
     */
    private void onMenuTimeSetting(){
    	if(!hasInitFontSettingDlg) {
			FontSetting();
			hasInitFontSettingDlg = true;
		}
		_timeDlg.show();
    }
    
    private void onMenuColorEffect(){
    	// Lists the camera's supported color effects with the current one checked; a choice is
    	// applied at once and saved so ConfigAfterPreview restores it later.
    	if(_bCameraOpening && mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			final List<String> supportedEffects = parameters.getSupportedColorEffects();
			if (supportedEffects != null) {
				final String curEffect = parameters.getColorEffect();
				final String[] items = new String[supportedEffects.size()];
				for (int i = 0; i < supportedEffects.size(); i++)
					items[i] = supportedEffects.get(i);
				AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.coloreffect_menu).setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(items, supportedEffects.indexOf(curEffect), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Camera.Parameters parameters = mCamera.getParameters();
						parameters.setColorEffect(items[which]);
						mCamera.setParameters(parameters);
						saveColorEffect(items[which]);
						dialog.dismiss();
					}
				}).show();
			}
		}
    }
    
    private void onMenuExit(){
    	// Finishes the activity and then ends the whole process.
    	finish();
    	System.exit(0);
    }
    
    /**
     * Returns whether a package with the given name is installed, by catching
     * NameNotFoundException.
     */
    private boolean appInstalledOrNot(String uri) {
    	PackageManager pm = getPackageManager();
    	boolean app_installed = false;
    	try {
    		pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
    		app_installed = true;
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		app_installed = false;
    	}
    	return app_installed;
    }
    
    @Override
    public void onBackPressed() {
    	// Back is ignored while recording, so leaving can't cut the video short.
    	if(bRecording) return;
    	
    	// The first press shows a hint and arms the flag; a second press within 2000 ms exits.
    	if (doubleBackToExitPressedOnce) {
    		super.onBackPressed();
			return;
		}
	
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, R.string.tapagainexit, Toast.LENGTH_SHORT).show();
	
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce=false;                       
			}
		}, 2000);
    }
    
    private void onMenuShareLink(){
    	// Shares a promotional text through the system chooser.
    	Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Capture funny photo or video by 'FishEyeVideo'. https://play.google.com/store/apps/details?id=com.example.fisheyevideo");
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Share to"));
    }
    
    private void onMenuFisheyeExist(){
    	// Opens an image picker; the result comes back to onActivityResult with SELECT_PHOTO.
    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	    photoPickerIntent.setType("image/*");
	    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

	    switch(requestCode) {
	    case SELECT_PHOTO:
	        if(resultCode == RESULT_OK){
	            // Resolves the picked image's file path from the MediaStore DATA column.
	            Uri selectedImage = imageReturnedIntent.getData();
	            String[] filePathColumn = {MediaStore.Images.Media.DATA};
	            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	            cursor.moveToFirst();
	            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            String filePath = cursor.getString(columnIndex);
	            cursor.close();
	            
	            // The output name is Fisheye_ plus the local time as yyyyMMdd_HHmmss and .jpg, the
	            // same scheme clickCapture uses.
	            DateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				final Date date = new Date();
				String dateTaken = dateformat.format(date);
				final ProgressHUD mProgressHUD = ProgressHUD.show(this, "Processing...", true, true, null);
	            // The job gets no JPEG bytes but the picked file's path; when it finishes, the
	            // progress dialog closes and the gallery opens on the newest file.
	            SaveOriginalImage saver = new SaveOriginalImage(null, CameraCaptureActivity.DIRECTORY + "/Fisheye_" + dateTaken + ".jpg", this, "", 0, date, false, 0, 0, filePath, new SaveOriginalImage.DelegateListener() {
					@Override
					public void onFinish(List<String> filePaths) {
						mProgressHUD.dismiss();
						openGalleryDetailView();
					}
				});
				_poolWorker.execute(saver);
	        }
	    }
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()){
    	case R.id.setting_showtc:
    		onMenuShowTs();
    		return true;
    	case R.id.setting_timesetting:
    		onMenuTimeSetting();
    		return true;
    	case R.id.setting_fisheyeexist:
    		onMenuFisheyeExist();
    		return true;
    	case R.id.setting_coloreffect:
    		onMenuColorEffect();
    		return true;
		case R.id.setting_sharelink:
			onMenuShareLink();
			return true;
    	case R.id.setting_support:
    		onMenuSupport();
    		return true;
    	case R.id.setting_exit:
    		onMenuExit();
    		return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }

	void onMenuShowTs() {
		// Opens another app's store listing, through the store app's own activity when it resolves
		// the market link, and through a web link otherwise.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.timestampcamera"));
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		boolean bHasGoogleMarket = false;
		for (ResolveInfo info : list) {
			if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				bHasGoogleMarket = true;
				ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setComponent(componentName);
				startActivity(intent);
				break;
			}
		}
		if (!bHasGoogleMarket) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.timestampcamera"));
			startActivity(intent);
		}
	}

    private void FontSetting(){
    	// Builds the settings dialog once; its spinners are refilled each time it shows, because
    	// the camera, mode and supported sizes may have changed in between.
    	final View layout = getLayoutInflater().inflate(R.layout.dialog_text_setting, (ViewGroup) findViewById(R.id.dialog_text_setting_view));
		_timeDlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)  
	    .setTitle(R.string.timesetting_menu)
	    .setView(layout)
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();
	        }
	    })
	    .create();
	    // Full-width, content-height, centered window.
	    _timeDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
	    lp.copyFrom(_timeDlg.getWindow().getAttributes());
	    lp.width=WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
	    lp.gravity= Gravity.CENTER;
	    _timeDlg.getWindow().setAttributes(lp);

		_timeDlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The camera controls hide while the dialog shows and come back on dismiss.
				_uiView.setVisibility(View.INVISIBLE);
				if(_bCameraOpening && mCamera != null) {
					Camera.Parameters parameters = mCamera.getParameters();
					List<Camera.Size> supportedResolutions = new ArrayList<Camera.Size>();
					Camera.Size currentResolution = null;

					// Photo mode lists supported picture sizes. Video mode lists video sizes that
					// also exist as preview sizes, or all preview sizes when the camera reports no
					// separate video sizes; _openCamera builds the video list the same way.
					if (mCameraMode == CAMERAMODE_PHOTO) {
						supportedResolutions = parameters.getSupportedPictureSizes();
						currentResolution = parameters.getPictureSize();
					} else {
						List<Camera.Size> preSizes = parameters.getSupportedPreviewSizes();
						List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
						if ((videoSizes == null) || (videoSizes.size() == 0)) {
							videoSizes = parameters.getSupportedPreviewSizes();
						}
						for (Camera.Size videoSize : videoSizes){
							for (Camera.Size preSize : preSizes) {
								if((videoSize.width == preSize.width) && (videoSize.height == preSize.height)) {
									supportedResolutions.add(videoSize);
									break;
								}
							}
						}
						currentResolution = parameters.getPreviewSize();
					}
					final List<String> resolutions = new ArrayList<>();
					for (Camera.Size resolution : supportedResolutions) {
						resolutions.add(resolution.width + " x " + resolution.height);
					}
					Spinner dropdown_resolutions = (Spinner) layout.findViewById(R.id.resolution_spinner);
					// Loading spinner data from list
					LocationArrayAdapter dataAdapter = new LocationArrayAdapter(CameraCaptureActivity.this, android.R.layout.simple_spinner_item, resolutions);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					dropdown_resolutions.setAdapter(dataAdapter);
					// Selects the current size by its text, for example 1280 x 720.
					dropdown_resolutions.setSelection(dataAdapter.getPosition(currentResolution.width + " x " + currentResolution.height));
					final List<Camera.Size> sizes = supportedResolutions;
					final Camera.Size currentSize = currentResolution;
					dropdown_resolutions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							Camera.Size newSize = sizes.get(position);
							// In photo mode a new picture size is applied and saved for the
							// current side at once.
							if (mCameraMode == CAMERAMODE_PHOTO) {
					    		if((newSize.width != currentSize.width) || (newSize.height != currentSize.height)) {
									Camera.Parameters parameters = mCamera.getParameters();
					    			parameters.setPictureSize(newSize.width, newSize.height);
									mCamera.setParameters(parameters);
									if(_which == 0){
										saveBackCameraPhotoResolution(new Point(newSize.width, newSize.height));
									}
									else{
										saveFrontCameraPhotoResolution(new Point(newSize.width, newSize.height));
									}
								}
								// A size with the same aspect ratio, checked by cross-multiplying,
								// keeps the current preview and returns without reopening:
								// 3264x2448 against 4000x3000 gives 3264 * 3000 = 2448 * 4000 =
								// 9,792,000. A SaveOriginalImage job carrying the new size is
								// queued, as _openCamera does.
								if(((newSize.width * currentSize.height) == (newSize.height * currentSize.width))){
									if(mCameraMode == CAMERAMODE_PHOTO) {
										SaveOriginalImage saver = new SaveOriginalImage(null, null, null, "", 0, null, true, newSize.width, newSize.height, null, null);
										_poolWorker.execute(saver);
									}
					    			return;
					    		}
							}
							else{
								if((newSize.width == currentSize.width) && (newSize.height == currentSize.height)){
					    			return;
					    		}
							}
							// Any other change reopens the camera with the new size, which
							// _openCamera also saves.
							_bCameraOpening = false;
							mCamera.stopPreview();
							openCamera(newSize.width, newSize.height);
							ResetZoomControl();
							final AspectFrameLayout aspectLayout = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
							boolean bResized = aspectLayout.setAspectRatio((double) mCameraPreviewHeight / (double) mCameraPreviewWidth);
							if (bResized) {
								mGLView.queueEvent(new Runnable() {
									@Override
									public void run() {
										// tell the renderer the new preview size
										mRenderer.setCameraPreviewSize(mCameraPreviewHeight, mCameraPreviewWidth);
									}
								});
							}
							else {
								mCamera.startPreview();
								_bCameraOpening = true;
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}

					});

					// The size can't be changed while recording.
					if (bRecording) {
						dropdown_resolutions.setEnabled(false);
					}
					else {
						dropdown_resolutions.setEnabled(true);
					}
				}

				// Color effect spinner, refilled on each show; choosing a different effect applies
				// and saves it.
				Camera.Parameters parameters = mCamera.getParameters();
				final List<String> supportedEffects = parameters.getSupportedColorEffects();
				if (supportedEffects != null) {
					final String curEffect = parameters.getColorEffect();
					String[] effectNums = new String[supportedEffects.size()];
					for (int i = 0; i < supportedEffects.size(); i++)
						effectNums[i] = supportedEffects.get(i);
					Spinner dropdown_color_effects = (Spinner) layout.findViewById(R.id.lomo_spinner);
					// Loading spinner data from list
					LocationArrayAdapter dataAdapter = new LocationArrayAdapter(CameraCaptureActivity.this, android.R.layout.simple_spinner_item, supportedEffects);
					// Drop down layout style - list view with radio button
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// attaching data adapter to spinner
					dropdown_color_effects.setAdapter(dataAdapter);
					dropdown_color_effects.setSelection(supportedEffects.indexOf(curEffect));
					dropdown_color_effects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							if(!curEffect.equalsIgnoreCase(effectNums[position])) {
								Camera.Parameters parameters = mCamera.getParameters();
								parameters.setColorEffect(effectNums[position]);
								mCamera.setParameters(parameters);
								saveColorEffect(effectNums[position]);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				}
			}
		});
		_timeDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog){
				_uiView.setVisibility(View.VISIBLE);
			}
		});

		AsyncTask<Void, Void, String> asyncTask;
		asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return "";
			}

			protected void onPostExecute(String result) {

			}

		};
		asyncTask.execute();
	}

	/**
	 * Runs before each startPreview: applies the side's saved flash mode when supported, releases
	 * the auto-exposure and white-balance locks, and picks the continuous focus mode for the
	 * capture mode.
	 */
	private void ConfigBeforePreview(){
		if(mCamera == null)
			return;
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		if(supportedFlashModes != null){
			if(_which == 0){
				String mode = readBackFlashMode();
				for (String modeSupport: supportedFlashModes) {
					if (modeSupport.equalsIgnoreCase(mode)) {
						parameters.setFlashMode(mode);
						break;
					}
				}
			}
			else{
				String mode = readFrontFlashMode();
				for (String modeSupport: supportedFlashModes) {
					if (modeSupport.equalsIgnoreCase(mode)) {
						parameters.setFlashMode(mode);
						break;
					}
				}
			}
		}
		if(parameters.isAutoExposureLockSupported()){
			parameters.setAutoExposureLock(false);
		}
		if(parameters.isAutoWhiteBalanceLockSupported()){
			parameters.setAutoWhiteBalanceLock(false);
		}
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		if(supportedFocusModes != null){
	        for(String focusMode: supportedFocusModes){
				if(mCameraMode == CAMERAMODE_PHOTO) {
	            if(focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	                break;
	            }
				}
				else if(focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
	                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	                break;
	            }
	        }
		}
		mCamera.setParameters(parameters);
	}
	
	/**
	 * Runs after startPreview: reapplies the saved color effect and the auto scene mode when the
	 * camera lists them.
	 */
	private void ConfigAfterPreview(){
		if(mCamera == null)
			return;
		
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> supportedEffects = parameters.getSupportedColorEffects();
		if(supportedEffects != null) {
			String effect = readColorEffect();
			if (supportedEffects.indexOf(effect) >= 0) {
				parameters.setColorEffect(effect);
				mCamera.setParameters(parameters);
			}
		}
		List<String> supportedSceneMode = parameters.getSupportedSceneModes();
		if(supportedSceneMode != null) {
			String mode = Camera.Parameters.SCENE_MODE_AUTO;
			if (supportedSceneMode.indexOf(mode) >= 0) {
				parameters.setSceneMode(mode);
				mCamera.setParameters(parameters);
			}
		}
	}

	/**
	 * onResume() for this Activity.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume -- acquiring camera");
		super.onResume();
		updateControls();

		final AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);

		// Reopens the camera for the saved side, mode and size; handleSetSurfaceTexture returns
		// early while mCamera is null, so the camera is opened before mGLView.onResume.
		if(mCameraMode == CAMERAMODE_PHOTO){
			Point resolution = new Point(0, 0);
			if(_which == 0){
				resolution = readBackCameraPhotoResolution();
			}
			else{
				resolution = readFrontCameraPhotoResolution();
			}
			openCamera(resolution.x, resolution.y);
		}
		else{
			Point resolution = new Point(0, 0);
			if(_which == 0){
				resolution = readBackCameraVideoResolution();
			}
			else{
				resolution = readFrontCameraVideoResolution();
			}
			openCamera(resolution.x, resolution.y);
		}
		ResetZoomControl();

		// Sizes the preview frame, then hands the renderer the height-first size on the GL thread.
		layout.setAspectRatio((double)mCameraPreviewHeight/(double)mCameraPreviewWidth);
		mGLView.onResume();
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.setCameraPreviewSize(mCameraPreviewHeight, mCameraPreviewWidth);
			}
		});
		File dcimFolder = new File(DCIM);
		// Makes sure DCIM and the camera folder exist before anything is saved there.
		if((dcimFolder==null) || (!dcimFolder.exists())){
			dcimFolder.mkdirs();
		}
		
		File folder = new File(DIRECTORY);
		if((folder==null) || (!folder.exists())){
			folder.mkdirs();
		}
		// Location updates start here and stop in onPause; this activity is the listener, so fixes
		// arrive in onLocationChanged.
		appLocationService = new AppLocationService(this, this);
		// The orientation listener is off while paused; registering it again is a no-op after onCreate.
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(mSensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		Log.d(TAG, "onResume complete: " + this);
	}

	/**
	 * onPause() for the Activity.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause -- releasing camera");
		super.onPause();
		// The pool worker's GL context is released here; its thread lives on, and the next photo
		// or import job sets the context up again.
		_poolWorker.uninit();
		// Stops location and sensor updates, then releases the camera before pausing the GL view,
		// so the camera is free while the activity is in the background.
		appLocationService.stop();
		((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(mSensorListener);
		releaseCamera();
		mGLView.queueEvent(new Runnable() {
			@Override public void run() {
				// Tell the renderer that it's about to be paused so it can clean up.
				mRenderer.notifyPausing();
			}
		});
		mGLView.onPause();
		Log.d(TAG, "onPause complete");
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Clears the weak reference so late renderer messages are dropped.
		mCameraHandler.invalidateHandler();
	}

	/**
	 * Activity-level spinner callback; it only logs the selected position.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Spinner spinner = (Spinner) parent;
		int resid = spinner.getSelectedItemPosition();
		Log.d(TAG, "onItemSelected: " + resid);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	
	/**
	 * Exact-size probes used by the video default chain: 1280x720, then 1920x1080, then 640x480.
	 */
	private boolean find720P(List<Camera.Size> supportedResolutions){
		for(Camera.Size size: supportedResolutions) {
            if((size.width == 1280) && (size.height == 720)){
            	return true;
            }
		}
		return false;
	}

	private boolean find1080P(List<Camera.Size> supportedResolutions){
		for(Camera.Size size: supportedResolutions) {
            if((size.width == 1920) && (size.height == 1080)){
				return true;
            }
		}
		return false;
	}

	private boolean findVGA(List<Camera.Size> supportedResolutions){
		for(Camera.Size size: supportedResolutions) {
            if((size.width == 640) && (size.height == 480)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Largest 16:9 size by width; 1920x1080 qualifies because 1920 * 9 = 1080 * 16 = 17,280.
	 * Returns null when there is none.
	 */
	private Camera.Size findMax16_9(List<Camera.Size> supportedResolutions){
		Camera.Size target = null;
		for(Camera.Size size: supportedResolutions) {
            if((size.width * 9 == size.height * 16) && ((target == null) || (size.width > target.width)) ){
				target = size;
            }
		}
		return target;
	}

	/**
	 * Largest 4:3 size no wider than 1280, such as 1280x960 or 640x480, or null.
	 */
	private Camera.Size findMax4_3UpTo1280_960(List<Camera.Size> supportedResolutions){
		Camera.Size target = null;
		for(Camera.Size size: supportedResolutions) {
            if((size.width * 3 == size.height * 4) 
            		&& (size.width <= 1280) &&((target == null) || (size.width > target.width)) ){
				target = size;
            }
		}
		return target;
	}

	/**
	 * Largest 4:3 size by width, or null.
	 */
	private Camera.Size findMax4_3(List<Camera.Size> supportedResolutions){
		Camera.Size target = null;
		for(Camera.Size size: supportedResolutions) {
            if((size.width * 3 == size.height * 4) && ((target == null) || (size.width > target.width))){
				target = size;
            }
		}
		return target;
	}

	/**
	 * First 4:3 size in list order whose width is between 3001 and 3499, such as 3264x2448 where
	 * 3264 * 3 = 2448 * 4 = 9,792; not necessarily the largest.
	 */
	private Camera.Size find4_3_8MP(List<Camera.Size> supportedResolutions){
		for(Camera.Size size: supportedResolutions) {
            if((size.width * 3 == size.height * 4) && (size.width > 3000) && (size.width < 3500)  ){
				return size;
            }
		}
		return null;
	}

	/**
	 * Largest square size, or null.
	 */
	private Camera.Size findMax1_1(List<Camera.Size> supportedResolutions){
		Camera.Size target = null;
		for(Camera.Size size: supportedResolutions) {
			if((size.width == size.height) && ((target == null) || (size.width > target.width))){
				target = size;
			}
		}
		return target;
	}

	/**
	 * Wraps _openCamera. On any failure it shows the error, and when that dialog closes it exits
	 * through onBackPressed with the double-back flag already set.
	 */
	private void openCamera(int width, int height){
		try {
			// Cleared first so nothing uses the camera while it is being configured.
			_bCameraOpening = false;
			_openCamera(width, height);
		}
		catch(Exception e){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Error message: " + e.getMessage());
			builder.setTitle(R.string.cameramalfunction);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					doubleBackToExitPressedOnce = true;
					onBackPressed();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Opens a camera, and attempts to establish preview mode at the specified width and height.
	 * <p>
	 * Sets mCameraPreviewWidth and mCameraPreviewHeight to the actual width/height of the preview.
	 */
	private void _openCamera(int width, int height) {
		// Removes any focus square left over from the previous camera.
		drawingView.setHaveTouch(false, new Rect(0,0,0,0));
		drawingView.invalidate();
		// An already open camera is reused; otherwise the first camera facing the selected side is
		// opened.
		if (mCamera == null) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Find the camera facing the selected side.
			int numCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numCameras; i++) {
				Camera.getCameraInfo(i, info);
				if(_which == 0){
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						mCamera = Camera.open(i);
						break;
					}
				}
				else{
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						mCamera = Camera.open(i);
						break;
					}
				}
			}
			// When no camera faces the wanted side, Camera.open() is tried and _which flips to the
			// other side; if that also yields null, the exception goes to openCamera's dialog.
			if (mCamera == null) {
				Log.d(TAG, "No front-facing camera found; opening default");
				mCamera = Camera.open();    // opens first back-facing camera
				_which = _which == 0 ? 1 : 0;
			}
			if (mCamera == null) {
				throw new RuntimeException("Unable to open camera");
			}
		}

		Camera.Parameters parameters = mCamera.getParameters();
		{
			List<String> supportedFlashModes = parameters.getSupportedFlashModes();
			// The flash menu shows only when the camera offers more than one flash mode, and its
			// icon follows the saved mode only if the camera supports that mode.
			if((supportedFlashModes != null) && (supportedFlashModes.size() > 1)){
				_flashMenu.setVisibility(View.VISIBLE);
				if(_which == 0){
					String mode = readBackFlashMode();
					for (String modeSupport: supportedFlashModes) {
						if (modeSupport.equalsIgnoreCase(mode)) {
							if(mode.equalsIgnoreCase("auto")){
								_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_automatic);
							}
							else if(mode.equalsIgnoreCase("off")){
								_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_off);
							}
							else if(mode.equalsIgnoreCase("on")){
								_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_on);
							}
							break;
						}
					}
				}
				else{
					String mode = readFrontFlashMode();
					for (String modeSupport: supportedFlashModes) {
						if (modeSupport.equalsIgnoreCase(mode)) {
							if(mode.equalsIgnoreCase("auto")){
								_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_automatic);
							}
							else if(mode.equalsIgnoreCase("off")){
								_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_off);
							}
							else if(mode.equalsIgnoreCase("on")){
								_flashMenu.getHintView().setImageResource(R.drawable.ic_action_flash_on);
							}
							break;
						}
					}
				}
			}
			else{
				_flashMenu.setVisibility(View.INVISIBLE);
			}
		}

		// A saved nonzero photo size is kept if the camera lists it. Otherwise the chain picks a
		// 4:3 size near 8 MP, then the largest 4:3, 16:9 and square sizes in turn, then the first
		// listed size.
		if((width != 0) && (height != 0)){
			if(mCameraMode == CAMERAMODE_PHOTO) {
				// Fall back to a default picture size if the requested one isn't supported
				List<Camera.Size> supportedResolutions = parameters.getSupportedPictureSizes();
				boolean bFound = false;
				for (Camera.Size size : supportedResolutions) {
					if ((size.width == width) && (size.height == height)) {
						bFound = true;
						break;
					}
				}
				if (!bFound) {
					boolean bSelected = false;
					Camera.Size pre = find4_3_8MP(supportedResolutions);
					if (pre != null) {
						width = pre.width;
						height = pre.height;
						bSelected = true;
					}
					if(pre == null){
						pre = findMax4_3(supportedResolutions);
						if (pre != null) {
							width = pre.width;
							height = pre.height;
							bSelected = true;
						}
					}
					if(pre == null){
						pre = findMax16_9(supportedResolutions);
						if (pre != null) {
							width = pre.width;
							height = pre.height;
							bSelected = true;
						}
					}
					if(pre == null){
						pre = findMax1_1(supportedResolutions);
						if (pre != null) {
							width = pre.width;
							height = pre.height;
							bSelected = true;
						}
					}

					if (!bSelected) {
						pre = supportedResolutions.get(0);
						if (pre != null) {
							width = pre.width;
							height = pre.height;
						}
					}
				}
			}
		}
		else if(mCameraMode == CAMERAMODE_VIDEO) {
			// Runs only in video mode with no saved size, width or height 0; a saved video size is
			// passed on unchanged. The order is 1280x720, 1920x1080, 640x480, then the largest
			// 16:9, 4:3 and square sizes, then the first.
			List<Camera.Size> supportedResolutions = new ArrayList<>();
			List<Camera.Size> preSizes = parameters.getSupportedPreviewSizes();
			List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
			if ((videoSizes == null) || (videoSizes.size() == 0)) {
				videoSizes = parameters.getSupportedPreviewSizes();
			}
			for (Camera.Size videoSize : videoSizes) {
				for (Camera.Size preSize : preSizes) {
					if ((videoSize.width == preSize.width) && (videoSize.height == preSize.height)) {
						supportedResolutions.add(videoSize);
						break;
					}
				}
			}
			boolean bSelected = false;
			if (find720P(supportedResolutions)) {
				width = 1280;
				height = 720;
				bSelected = true;
			}
			else if (find1080P(supportedResolutions)) {
				width = 1920;
				height = 1080;
			}
			else if (findVGA(supportedResolutions)) {
				width = 640;
				height = 480;
				bSelected = true;
			}
			else {
				Camera.Size pre = findMax16_9(supportedResolutions);
				if (pre != null) {
					width = pre.width;
					height = pre.height;
					bSelected = true;
				}

				if (pre == null) {
					pre = findMax4_3(supportedResolutions);
					if (pre != null) {
						width = pre.width;
						height = pre.height;
						bSelected = true;
					}
				}
				if(pre == null){
					pre = findMax1_1(supportedResolutions);
					if (pre != null) {
						width = pre.width;
						height = pre.height;
						bSelected = true;
					}
				}

				if (!bSelected) {
					pre = supportedResolutions.get(0);
					if (pre != null) {
						width = pre.width;
						height = pre.height;
					}
				}
			}
		}
		else{
			// No saved size in photo mode: the same 4:3-first chain as for an unsupported saved
			// photo size.
			List<Camera.Size> supportedResolutions = parameters.getSupportedPictureSizes();
			boolean bSelected = false;
			Camera.Size pre = find4_3_8MP(supportedResolutions);
			if (pre != null) {
				width = pre.width;
				height = pre.height;
				bSelected = true;
			}
			if(pre == null){
				pre = findMax4_3(supportedResolutions);
				if (pre != null) {
					width = pre.width;
					height = pre.height;
					bSelected = true;
				}
			}
			if(pre == null){
				pre = findMax16_9(supportedResolutions);
				if (pre != null) {
					width = pre.width;
					height = pre.height;
					bSelected = true;
				}
			}
			if(pre == null){
				pre = findMax1_1(supportedResolutions);
				if (pre != null) {
					width = pre.width;
					height = pre.height;
					bSelected = true;
				}
			}

			if (!bSelected) {
				pre = supportedResolutions.get(0);
				if (pre != null) {
					width = pre.width;
					height = pre.height;
				}
			}
		}
		// Video passes only the target size; photo also passes the display size to the
		// preview-size chooser.
		if(mCameraMode == CAMERAMODE_VIDEO) {
			CameraUtils.choosePreviewSize(parameters, width, height);
		}
		else{
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			CameraUtils.choosePreviewSize(parameters, width, height, size.x, size.y);
		}
		// The recording hint is true only in video mode.
		if(mCameraMode == CAMERAMODE_PHOTO) {
			parameters.setRecordingHint(false);
		}
		else{
			parameters.setRecordingHint(true);
		}
		mCamera.setErrorCallback(new Camera.ErrorCallback() {
			@Override
			public void onError(int error, Camera camera) {
				Log.d(TAG, "onError: " + error);
			}
		});
		mCamera.setParameters(parameters);

		// The preview size the camera accepted, in landscape sensor order.
		Camera.Size previewSize = parameters.getPreviewSize();
		mCameraPreviewWidth = previewSize.width;
		mCameraPreviewHeight = previewSize.height;

		// Saves the size actually chosen, so a first launch's default becomes the stored size for
		// this side and mode.
		if(mCameraMode == CAMERAMODE_VIDEO){
			if(_which == 0){
				saveBackCameraVideoResolution(new Point(width, height));
			}
			else{
				saveFrontCameraVideoResolution(new Point(width, height));
			}
		}
		else{
			if(_which == 0){
				saveBackCameraPhotoResolution(new Point(width, height));
			}
			else{
				saveFrontCameraPhotoResolution(new Point(width, height));
			}
		}
		// Photo mode also queues a SaveOriginalImage job carrying only the true flag and the
		// picture size.
		if(mCameraMode == CAMERAMODE_PHOTO) {
			SaveOriginalImage saver = new SaveOriginalImage(null, null, null, "", 0, null, true, width, height, null, null);
			_poolWorker.execute(saver);
		}
		saveCurrentWhichCamera(_which);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		// Places the preview between the top and bottom control bars. The preview fills the screen
		// width and is previewWidth * screenWidth / previewHeight px tall; CONTROL_VIEW_WIDTH is
		// 200 px scaled from a 720 px wide screen.
		int marginTop = (screenHeight - mCameraPreviewWidth * screenWidth / mCameraPreviewHeight) / 2;
		int CONTROL_VIEW_WIDTH = 200 * screenWidth / 720;
		int marginBottom = CONTROL_VIEW_WIDTH;
		// On a 1080x1920 screen with a 1440x1080 preview, the shown height is 1440, marginTop =
		// 240 and CONTROL_VIEW_WIDTH = 300. As 240 lies in 150..299, marginTop becomes 2 * 240 -
		// 300 = 180 and the bottom keeps 300, filling 1920 exactly. A 1920x1080 preview gives
		// marginTop 0, so both margins are 0; with room for the bar at both ends, both margins
		// equal marginTop.
		if(marginTop < CONTROL_VIEW_WIDTH){
			if((marginTop < CONTROL_VIEW_WIDTH) && (marginTop >= CONTROL_VIEW_WIDTH/2)){
				marginTop = marginTop * 2 - CONTROL_VIEW_WIDTH;
			}
			else if(marginTop > 0){
				// With between 1 and 149 px spare at the top, the preview moves to the top and all
				// the leftover height goes below it.
				marginBottom = screenHeight - screenWidth * mCameraPreviewWidth / mCameraPreviewHeight;
				marginTop = 0;
			}
			else{
				marginTop = 0;
				marginBottom = 0;
			}
		}
		else{
			marginBottom = marginTop;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _cameraView.getLayoutParams();
		lp.setMargins(0, marginTop, 0, marginBottom);
		_cameraView.setLayoutParams(lp);
		// Capture is enabled here, but clickCapture still waits for _bCameraOpening.
		_captureBtn.setEnabled(true);
	}


	/**
	 * Stops camera preview, and releases the camera to the system.
	 */
	private void releaseCamera() {
		// Clears _bCameraOpening first so controls stop calling into the camera; does nothing when
		// no camera is open.
		if (mCamera != null) {
			_bCameraOpening = false;
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			Log.d(TAG, "releaseCamera -- done");
		}
	}

	private void updateControls() {
	}

	/**
	 * onClick handler for "record" button.
	 */
	public void clickToggleRecording(View unused) {
		// Recording toggles only while preview runs; the new state reaches the renderer on the GL
		// thread.
		if(_bCameraOpening && mCamera != null) {

			mRecordingEnabled = !mRecordingEnabled;
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					// notify the renderer that we want to change the encoder's state
					mRenderer.changeRecordingState(mRecordingEnabled);
				}
			});
			updateControls();

			// On stop, the button stays disabled until afterVideoSaved, and the saved flash mode
			// is set again, which turns off a torch switched on at start.
			if (!mRecordingEnabled) {
				_recordBtn.setEnabled(false);
				Camera.Parameters parameters = mCamera.getParameters();
				List<String> supportedFlashModes = parameters.getSupportedFlashModes();
				if (supportedFlashModes != null) {
					if (supportedFlashModes.size() >= 2) {
						String mode = _which == 0 ? readBackFlashMode() : readFrontFlashMode();
						parameters.setFlashMode(mode);
						mCamera.setParameters(parameters);
					}
				}
			}
			if (mRecordingEnabled) {
				bRecording = true;
				// Freezes the orientation used by the overlay and the timer display.
				orientWhenRecordStart = lastOrient;
				startRecordInfo();
				_libraryBtnLayout.setVisibility(View.INVISIBLE);
                _modeWheel.setVisibility(View.INVISIBLE);
				_toggleCameraBtn.setAlpha(0.0f);
                _flashMenu.setAlpha(0.0f);
				_recordBtn.setBackgroundResource(R.drawable.recordingbutton_selector);
				// Disabled for 1000 ms so a double tap can't stop the recording it just started.
				_recordBtn.setEnabled(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						_recordBtn.setEnabled(true);
					}
				}, 1000);
				Camera.Parameters parameters = mCamera.getParameters();
				List<String> supportedFlashModes = parameters.getSupportedFlashModes();
				if (supportedFlashModes != null) {
					if (supportedFlashModes.size() >= 2) {
						String mode = _which == 0 ? readBackFlashMode() : readFrontFlashMode();
						// A saved flash mode of on becomes torch during recording, when the camera
						// supports torch.
						if (mode.equalsIgnoreCase("on")) {
							for (String modeSupport : supportedFlashModes) {
								if (modeSupport.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
									parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
									mCamera.setParameters(parameters);
									break;
								}
							}
						}
					}
				}
			} else {
				stopRecordInfo();
			}
		}
	}
	
	/**
	 * Stops recording through the normal toggle when storage runs low; does nothing when not
	 * recording.
	 */
	private void noDiskAction(){
		if(bRecording) {
			clickToggleRecording(null);
			Toast.makeText(this, R.string.nospace, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Updates video recording time
	 */
	private void updateRecordSeconds(int seconds) {
		// Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, shown as
		// 01:02:05.
		int hour = seconds / 3600;
        seconds %= 3600;
        int minute = seconds / 60;
        seconds %= 60;
        String sText = String.format(" %02d:%02d:%02d ", hour, minute, seconds);
        // The text goes to the indicator on the side matching the record-start orientation, and
        // its hint view toggles each second so it blinks.
        if(orientWhenRecordStart == PORTRAIT || orientWhenRecordStart == PORTRAIT_REV) {
            _controlTextTop.setText(sText);
            _controlTextTop.invalidate();
            if (_controlHintTop.getVisibility() == View.VISIBLE) {
                _controlHintTop.setVisibility(View.INVISIBLE);
            } else {
                _controlHintTop.setVisibility(View.VISIBLE);
            }
        }
        else if(orientWhenRecordStart == LANDSCAPE) {
            _controlTextRight.setText(sText);
            _controlTextRight.invalidate();
            if (_controlHintRight.getVisibility() == View.VISIBLE) {
                _controlHintRight.setVisibility(View.INVISIBLE);
            } else {
                _controlHintRight.setVisibility(View.VISIBLE);
            }
        }
        else if(orientWhenRecordStart == LANDSCAPE_REV) {
            _controlTextLeft.setText(sText);
            _controlTextLeft.invalidate();
            if(_controlHintLeft.getVisibility() == View.VISIBLE){
                _controlHintLeft.setVisibility(View.INVISIBLE);
            }
            else{
                _controlHintLeft.setVisibility(View.VISIBLE);
            }
        }
	}
	
	public void startRecordInfo(){
        // Resets the counter on the side chosen by the record-start orientation; reverse portrait
        // reuses the top indicator turned 180 degrees.
        if(orientWhenRecordStart == PORTRAIT){
            _controlTextTop.setText(" 00:00:00 ");
            _controlTextTop.invalidate();
            _controlHintTop.setVisibility(View.VISIBLE);
            _dotViewTop.setRotation(0);
            _dotViewTop.setVisibility(View.VISIBLE);
        }
        else if(orientWhenRecordStart == LANDSCAPE){
            _controlTextRight.setText(" 00:00:00 ");
            _controlTextRight.invalidate();
            _controlHintRight.setVisibility(View.VISIBLE);
             _dotViewRight.setVisibility(View.VISIBLE);
        }
        else if(orientWhenRecordStart == PORTRAIT_REV){
            _controlTextTop.setText(" 00:00:00 ");
            _controlTextTop.invalidate();
            _controlHintTop.setVisibility(View.VISIBLE);
            _dotViewTop.setRotation(180);
            _dotViewTop.setVisibility(View.VISIBLE);
        }
        else if(orientWhenRecordStart == LANDSCAPE_REV){
            _controlTextLeft.setText(" 00:00:00 ");
            _controlTextLeft.invalidate();
            _controlHintLeft.setVisibility(View.VISIBLE);
             _dotViewLeft.setVisibility(View.VISIBLE);
        }
            // Ticks every 1000 ms after a 1000 ms delay on the timer's own thread; each tick
            // checks free space and sends the count to doActionHandler, which does the UI work.
            mTimer = new Timer();
            mTimer.schedule(
            new TimerTask(){
                private int i = 0;
                @Override
                public void run() {
                	if(freeStorageSpace() < MINSTORAGESPACE){
                		Message msg = new Message();
						msg.what = 2;
						doActionHandler.sendMessage(msg);
                	}
                	i++;
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = i;
                    doActionHandler.sendMessage(msg);
                }
            },
            1000, 1000);
    }

    public void stopRecordInfo(){
        // Cancels the ticker and hides all three recording indicators, whichever one was used.
        mTimer.cancel();
        mTimer = null;
        _dotViewTop.setVisibility(View.INVISIBLE);
        _dotViewLeft.setVisibility(View.INVISIBLE);
        _dotViewRight.setVisibility(View.INVISIBLE);
    }
	
	public void clickGallery(View unused) {
		// Disabled until the gallery scan finishes and the viewer opens, so repeated taps don't
		// start several scans.
		_libraryBtnLayout.setEnabled(false);
		openGalleryDetailView();
	}

	public static ArrayList<String> g_tmpList = new ArrayList<>();
	/**
	 * Pairs a file with its last-modified time, read once, so sorting doesn't query the file
	 * system again.
	 */
	class Pair implements Comparable<Pair> {
		public final File f;
		public final long t;

		public Pair(File file) {
			this.f = file;
			this.t = file.lastModified();
		}

		@Override
		public int compareTo(Pair that) {
			return Long.valueOf(this.t).compareTo(that.t);
		}
	}

	/**
	 * Adds images and videos from the folder to tmpList newest first: files are sorted oldest
	 * first and each match is inserted at index 0. With A modified at time 1 and B at time 3, the
	 * list ends as B, A. Extensions match only in all-lower or all-upper case, and subfolders
	 * aren't searched.
	 */
	private ArrayList<String> listAllfile(File folder,ArrayList<String> tmpList) {
	    if(folder==null||folder.exists()==false)
	        return tmpList;
	    File[] files=folder.listFiles();
	    if(files==null||files.length<=0)
	        return tmpList;
		Pair[] pair = new Pair[files.length];
		for (int i = 0; i < files.length; i++) {
			pair[i] = new Pair(files[i]);
		}
		Arrays.sort(pair);
	    for(int i=0;i<files.length;i++){
	        File file=pair[i].f;
	        if(file.getPath().endsWith(".jpg")||file.getPath().endsWith(".png")||file.getPath().endsWith(".jpeg")
	            ||file.getPath().endsWith(".JPG")||file.getPath().endsWith(".PNG")||file.getPath().endsWith(".JPEG")
	            || file.getPath().endsWith(".mp4") ||file.getPath().endsWith(".MP4"))
	            tmpList.add(0, file.getPath());
	    }
	    return tmpList;
	}
	
	/**
	 * Scans DIRECTORY into the static g_tmpList in the background, then opens the detail viewer at
	 * index 0, the newest file.
	 */
	public void openGalleryDetailView(){
        AsyncTask<Void, Void, ArrayList<String>> galleryScan = new AsyncTask<Void, Void, ArrayList<String>>() {
       
            protected void onPreExecute() {
               super.onPreExecute();
            }
       
            protected ArrayList<String> doInBackground(Void... params) {
                g_tmpList.clear();
                listAllfile(new File(DIRECTORY), g_tmpList);
                return g_tmpList;
            }
       
            protected void onPostExecute(ArrayList<String> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(CameraCaptureActivity.this, ImageDetailActivity.class);
                        intent.putExtra("extra_image", 0);
                        startActivity(intent);
						_libraryBtnLayout.setEnabled(true);
                    }
                });
            }
        };
       
        // Uses the thread pool executor so the scan doesn't wait behind other AsyncTasks.
        galleryScan.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	  
	public void doUpgrade(){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.askupgrade);
			builder.setTitle(R.string.upgrade);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		catch(Exception e){
		
		}
	}
	  
	public void clickUpgrade(View unused) {
		doUpgrade();
	}
	  
	public void clickImportImage(View unused) {
		onMenuFisheyeExist();
	}
	  
	/**
	 * Handle preview switch button click
	 */
	public void clickToggleCamera(View unused) {
		// Releases the current camera, flips the side, reopens with that side's saved size for the
		// mode, and resets the zoom slider; any failure is swallowed.
		if(Camera.getNumberOfCameras() < 2)
			return;
		try {
			releaseCamera();
			if(_which == 0){
				_which = 1;
			}
			else if (_which == 1)
			{
				_which = 0;
			}
			if(mCameraMode == CAMERAMODE_PHOTO){
				Point resolution = new Point(0, 0);
				if(_which == 0){
					resolution = readBackCameraPhotoResolution();
				}
				else{
					resolution = readFrontCameraPhotoResolution();
				}
				openCamera(resolution.x, resolution.y);
			}
			else{
				Point resolution = new Point(0, 0);
				if(_which == 0){
					resolution = readBackCameraVideoResolution();
				}
				else{
					resolution = readFrontCameraVideoResolution();
				}
				openCamera(resolution.x, resolution.y);
			}
			ResetZoomControl();
		
			// The reopened camera has no preview target yet, so it is pointed at the renderer's
			// current SurfaceTexture before preview starts.
			mCamera.setPreviewTexture(mRenderer.getSurfaceTexture());
			final AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
			boolean bResized = layout.setAspectRatio((double) mCameraPreviewHeight / (double) mCameraPreviewWidth);
			if (bResized) {
				mGLView.queueEvent(new Runnable() {
					@Override
					public void run() {
						// tell the renderer the new preview size
						mRenderer.setCameraPreviewSize(mCameraPreviewHeight, mCameraPreviewWidth);
					}
				});
			}
			else {
				// When the frame size is unchanged, preview starts here with the usual before and
				// after configuration.
				ConfigBeforePreview();
				mCamera.startPreview();
				ConfigAfterPreview();
				_bCameraOpening = true;
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public void clickCloseFishEye(View unused) {
		_fisheyeEffectView.setVisibility(View.INVISIBLE);
	}
	
	public void clickFisheye(View unused) {
		_fisheyeEffectView.setVisibility(View.VISIBLE);
	}
	
	public void clickCapture(View unused) {
		// A capture runs only while preview is live; the shutter stays disabled until
		// afterPhotoSaved.
		if(_bCameraOpening && mCamera != null) {
			doCaptureAnimation();
			_captureBtn.setEnabled(false);
			mCamera.takePicture(null, null,
					new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera cam) {
							// JPEG rotation from the device orientation: portrait 90, reverse
							// landscape 180, reverse portrait 270, landscape 0.
							int degrees = 0;
							if (lastOrient == PORTRAIT) {
								degrees = 90;
							} else if (lastOrient == PORTRAIT_REV) {
								degrees = 270;
							} else if (lastOrient == LANDSCAPE_REV) {
								degrees = 180;
							}
							DateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmss");
							final Date date = new Date();
							String dateTaken = dateformat.format(date);
							// The JPEG bytes, target path, rotation and time go to a
							// SaveOriginalImage job queued on the worker.
							SaveOriginalImage saver = new SaveOriginalImage(data, CameraCaptureActivity.DIRECTORY + "/Fisheye_" + dateTaken + ".jpg", CameraCaptureActivity.this, "", degrees, date, false, 0, 0, null, null);
							_poolWorker.execute(saver);
							// After the photo is captured, return to the preview
							mCamera.startPreview();
						}
					}
			);
		}
	}
	
	/**
	* onSurfaceTexture is called when a new SurfaceTexture is associated with the GLSurfaceView
	* To ensure thread safety, we should do all of your work on the activity thread.
	*/
	private void handleSetSurfaceTexture(SurfaceTexture st) {
		// Ignored when no camera is open, for example when opening failed in onResume.
		if(mCamera == null)
			return;
		// New frames reach onFrameAvailable, which requests a render.
		st.setOnFrameAvailableListener(this);
		try {
			mCamera.setPreviewTexture(st);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		try {
			ConfigBeforePreview();
			mCamera.startPreview();
			ConfigAfterPreview();
			// Only once preview starts does _bCameraOpening become true, enabling the controls; a
			// failure is logged and the controls stay disabled.
			_bCameraOpening = true;
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

    /**
     * Starts preview again on the camera already attached to the texture, with the same before and
     * after configuration; failures are only logged.
     */
    private void handleSetSurfaceTextureChanged(SurfaceTexture st) {
		if(mCamera == null)
			return;
        try {
            ConfigBeforePreview();
            mCamera.startPreview();
            ConfigAfterPreview();
			_bCameraOpening = true;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		// The SurfaceTexture uses this to signal the availability of a new frame.  The
		// thread that "owns" the external texture associated with the SurfaceTexture (which,
		// by virtue of the context being shared, *should* be either one) needs to call
		// updateTexImage() to latch the buffer.
		//
		// Since GLSurfaceView doesn't establish a Looper, this will *probably* execute on
		// the main UI thread.  Fortunately, requestRender() can be called from any thread,
		// so it doesn't really matter.
		mGLView.requestRender();
	}
	
	/**
	 * Feeds the effect strip: one tile per effect, with the selected tile highlighted in cyan.
	 */
	public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

		private View mLastFocusView = null;
        /**
         * Starts at the restored effect index; mLastFocusView tracks the highlighted tile so a
         * click can clear it.
         */
        private int mSelectedPosition = 1;
        public MyAdapter(int index){
            mSelectedPosition = index;
        }



        public class ViewHolder extends RecyclerView.ViewHolder {

			public View mView;

			public ViewHolder(View view) {

				super(view);

				mView = view;

			}

		}

		@Override

		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View view = View.inflate(parent.getContext(), R.layout.effect_item_model, null);

			view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the holder stored as the view's tag in
                    // onBindViewHolder.
                    mSelectedPosition = ((ViewHolder)v.getTag()).getPosition();
					if( mLastFocusView != null) {
						mLastFocusView.setBackgroundColor(Color.TRANSPARENT);
					}
					v.setBackgroundColor(Color.CYAN);
					mLastFocusView = v;
                    // The effect change reaches the renderer on the GL thread, the encoder
                    // directly, and preferences plus FBORenderer through set_fisheyeIndex.
                    mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // notify the renderer of the new fisheye effect
                            mRenderer.changeFishEyeEffect(mSelectedPosition);
                        }
                    });
                    sVideoEncoder.setEffectIndex(mSelectedPosition);
					set_fisheyeIndex(mSelectedPosition);
                }
            });
			return new ViewHolder(view);

		}



		@Override

		public void onBindViewHolder(ViewHolder holder, final int position) {
			ImageView imageView = (ImageView) holder.mView.findViewById(R.id.fisheyethumbnail);
			imageView.setImageResource(s_thumbnail[position]);
			TextView textView = (TextView) holder.mView.findViewById(R.id.fisheyename);
			textView.setText(getResources().getStringArray(R.array.fisheyeEffect)[position]);

			// Recycled views are reset to transparent unless they show the selected position.
			if(mSelectedPosition == position){
                holder.mView.setBackgroundColor(Color.CYAN);
				mLastFocusView = holder.mView;
            }else{
                holder.mView.setBackgroundColor(Color.TRANSPARENT);
            }
			holder.mView.setTag(holder);
		}



		@Override

		public int getItemCount() {
			// The count must not exceed the length of s_thumbnail or of the fisheyeEffect array,
			// which onBindViewHolder index by position.
			return _fisheyeCount;
		}

	}

	public float get_textSize() {
		return _textSize;
	}

	/**
	 * Each setter updates the field, the shared encoder and the saved preference together, so
	 * preview, recordings and the next launch use the same value.
	 */
	public void set_textSize(float _textSize) {
		this._textSize = _textSize;
		sVideoEncoder.set_textSize(_textSize);
		saveTextSize(_textSize);
	}

	public String get_textFont() {
		return _textFont;
	}

	public void set_textFont(String _textFont) {
		this._textFont = _textFont;
		sVideoEncoder.set_textFont(_textFont);
		saveTextFont(_textFont);
	}

	public int get_textColor() {
		return _textColor;
	}

	public void set_textColor(int _textColor) {
		this._textColor = _textColor;
		sVideoEncoder.set_textColor(_textColor);
		saveTextColor(_textColor);
	}

	public int get_textPosition() {
		return _textPosition;
	}

	public void set_textPosition(int _textPosition) {
		this._textPosition = _textPosition;
		sVideoEncoder.set_textPosition(_textPosition);
		saveTextPosition(_textPosition);
	}

	public String get_textFormat() {
		return _textFormat;
	}

	public void set_textFormat(String _textFormat) {
		this._textFormat = _textFormat;
		sVideoEncoder.set_textFormat(_textFormat);
		saveTextFormat(_textFormat);
	}

	public String get_textLocation() {
		return _textLocation;
	}

	public void set_textLocation(String _textLocation) {
		this._textLocation = _textLocation;
		sVideoEncoder.set_textLocation(_textLocation);
		saveTextLocation(_textLocation);
	}

	public int get_fisheyeIndex() {
		return _fisheyeIndex;
	}

	/**
	 * Sets the static FBORenderer.mEffectIndex rather than the encoder; the encoder gets the index
	 * from MyAdapter's click.
	 */
	public void set_fisheyeIndex(int _fisheyeIndex) {
		this._fisheyeIndex = _fisheyeIndex;
		FBORenderer.mEffectIndex = _fisheyeIndex;
		saveFisheyeIndex(_fisheyeIndex);
	}

	/**
	 * Spinner adapter for fonts. Entry 0 is shown as plain text in the default typeface; every
	 * other entry is a font file path loaded with Typeface.createFromFile and shown by its name
	 * from the fonts map, so setFonts must be called before any view is made.
	 */
	static class CustomArrayAdapter extends ArrayAdapter<String> {
		private HashMap<String, String> fonts;
		private List<String> objects;
		private Context context;

		public CustomArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			TextView view = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			String fontName = fonts.get(objects.get(position));
			// The first entry is the default font
			if (position != 0) {
				view.setTypeface(Typeface.createFromFile(objects.get(position)));
				view.setText(fontName);
			}
			else {
				view.setTypeface(null);
				view.setText(objects.get(position));
			}
			return view;
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			String fontName = fonts.get(objects.get(position));
			if (position != 0) {
				view.setTypeface(Typeface.createFromFile(objects.get(position)));
				view.setText(fontName);
			}
			else {
				view.setTypeface(null);
				view.setText(objects.get(position));
			}
			return view;
		}

		public HashMap<String, String> getFonts() {
			return fonts;
		}

		public void setFonts(HashMap<String, String> fonts) {
			this.fonts = fonts;
		}
	}

	/**
	 * Plain text adapter that builds a fresh view on each call; it backs the resolution and color
	 * effect spinners.
	 */
	static class LocationArrayAdapter extends ArrayAdapter<String>{
		private Context context;
		private List<String> objects;

		public LocationArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			TextView view = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			view.setText(objects.get(position));
			return view;
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			view.setText(objects.get(position));
			return view;
		}
	}

	private class GeocoderHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			String result = null;
			switch (message.what) {
				case 1:
					Bundle bundle = message.getData();
					result = bundle.getString("address");
					break;
				default:
					result = null;
					break;
			}
		}
	}

		/**
		 * Plain text adapter built the same way as LocationArrayAdapter.
		 */
		static class FontPositionArrayAdapter extends ArrayAdapter<String> {
			private  List<String> objects;
			private  Context context;

			public FontPositionArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
				super(context, textViewResourceId, objects);
				this.objects = objects;
				this.context = context;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return getCustomView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				TextView view = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
				view.setText(objects.get(position));
				return view;
			}

			public View getCustomView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

				view.setText(objects.get(position));

				return view;
			}
		}

		/**
		 * Plain text adapter built the same way as LocationArrayAdapter.
		 */
		static class FontFormatArrayAdapter extends ArrayAdapter<String> {
			private  List<String> objects;
			private  Context context;

			public FontFormatArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
				super(context, textViewResourceId, objects);
				this.objects = objects;
				this.context = context;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return getCustomView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				TextView view = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
				view.setText(objects.get(position));
				return view;
			}

			public View getCustomView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

				view.setText(objects.get(position));

				return view;
			}
		}
	
	/**
	 * Each entry is an integer size string used as the drop-down item's text size, labelled with
	 * objectsDescriptions at the same index, so setObjectsDescriptions must be called first; the
	 * closed spinner shows the textsize label plus that description.
	 */
	static class FontSizeArrayAdapter extends ArrayAdapter<String> {
		private List<String> objects;
		private List<String> objectsDescriptions;
		private Context context;

		public FontSizeArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			TextView view = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			view.setText(context.getString(R.string.textsize)+" ("+objectsDescriptions.get(position)+")");
			return view;
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			view.setTextSize(Integer.parseInt(objects.get(position)));
			view.setText(objectsDescriptions.get(position));
			return view;
		}

		public List<String> getObjectsDescriptions() {
			return objectsDescriptions;
		}

		public void setObjectsDescriptions(List<String> objectsDescriptions) {
			this.objectsDescriptions = objectsDescriptions;
		}
	}
	
	/**
	 * Entries are colors as decimal int strings shown as swatches; ARGB colors with full alpha are
	 * negative ints, so -1 is 0xFFFFFFFF, white.
	 */
	static class FontColorArrayAdapter extends ArrayAdapter<String> {
		private List<String> objects;
		private Context context;

		public FontColorArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			TextView view = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			view.setBackgroundColor(Integer.parseInt(objects.get(position)));
			return view;
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			view.setBackgroundColor(Integer.parseInt(objects.get(position)));
			return view;
		}
	}


	private void RestoreFontSetting(View layout) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches the activity itself.
		return true;
	}

	/**
	 * Flash effect: alpha goes from 0 to 0.8 in 100 ms and is reversed once, about 200 ms in all,
	 * after which the overlay is hidden.
	 */
	private void doCaptureAnimation(){
		final View shuffle = findViewById(R.id.capture_shuffle);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.8f);
		alphaAnimation.setDuration(100);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setRepeatCount(1);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { /* nothing */ }
			@Override
			public void onAnimationRepeat(Animation animation) { /* nothing */ }
			@Override
			public void onAnimationEnd(Animation animation) {
				shuffle.setVisibility(View.INVISIBLE);
			}
		});
		shuffle.setVisibility(View.VISIBLE);
		shuffle.startAnimation(alphaAnimation);
	}

	private class ScaleListener
		extends ScaleGestureDetector.SimpleOnScaleGestureListener  {
	@Override
	public boolean onScale(ScaleGestureDetector detector){
		if(_bCameraOpening && mCamera != null) {
			// The pinch scale accumulates, is clamped to 1..3, and maps linearly to zoom: with a
			// max zoom of 60, scale 2 gives 60 * 1 / 2 = 30 and scale 3 gives 60.
			_scale *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			_scale = Math.max(1.0f, Math.min(_scale, 3.0f));

			// get Camera parameters
			Camera.Parameters params = mCamera.getParameters();

			if (params.isZoomSupported()) {
				int selectedZoomLevel = (int) (maxZoomLevel * (_scale - 1.0f) / 2.f);
				Log.d(TAG, "zoomLevel: " + selectedZoomLevel);

				currentZoomLevel = selectedZoomLevel;

				// set the zoom value
				params.setZoom(currentZoomLevel);
				mCamera.setParameters(params);
				// Keeps the slider in step; its own listener skips setZoom when the level already
				// matches.
				zoomControls.setProgress(currentZoomLevel);
			}
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Marks the touch as a gesture so the release doesn't focus, and shows the slider.
		_hasGesture = true;
		mZoomHandler.removeCallbacks(mHideZoomControls);
		zoomControls.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Hides the slider 3000 ms after the pinch ends.
		mZoomHandler.removeCallbacks(mHideZoomControls);
		mZoomHandler.postDelayed(mHideZoomControls, 3000);
	}
}

	/**
	 * Rebinds the zoom slider to the current camera and sets its range from getMaxZoom; it runs
	 * after each camera open.
	 */
	private void ResetZoomControl() {
		if(mCamera == null)
			return;

		zoomControls.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(_bCameraOpening && mCamera != null) {
					Log.d(TAG, "progress:" + progress);
					if (mCamera.getParameters().isZoomSupported()) {
						Camera.Parameters params = mCamera.getParameters();
						int zoom = params.getZoom();
						int maxZoom = params.getMaxZoom();
						// Zoom is applied only when it differs from the current level and is
						// within the camera's maximum.
						if ((zoom != progress) && (maxZoom >= progress)) {
							params.setZoom(progress);
							mCamera.setParameters(params);

						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "onStartTrackingTouch");
				mZoomHandler.removeCallbacks(mHideZoomControls);
				zoomControls.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "onStartTrackingTouch");
				mZoomHandler.removeCallbacks(mHideZoomControls);
				mZoomHandler.postDelayed(mHideZoomControls, 3000);
			}
		});

		// get Camera parameters
		Camera.Parameters params = mCamera.getParameters();


		if (params.isZoomSupported()) {
			maxZoomLevel = params.getMaxZoom();
			zoomControls.setMax(maxZoomLevel);
		}
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final String DEBUG_TAG = "Gestures";
		/**
		 * Fling thresholds in px and px/s: more than 120 px of horizontal travel, faster than 200
		 * px/s, with at most 250 px of vertical drift.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onDown(MotionEvent event) {
			Log.d(DEBUG_TAG,"onDown: " + event.toString());
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			Log.d(DEBUG_TAG, "onFling: " + e1.toString() + e2.toString());
			// Mode swipes are blocked while recording.
			if (bRecording) {
				return false;
			}

			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					_hasGesture = true;
                    // A right-to-left swipe moves the wheel to video and a left-to-right swipe
                    // back to photo; mCameraMode itself changes in changeCameraMode from the
                    // wheel's scroll-finished listener.
                    if(mCameraMode < CAMERAMODE_VIDEO){
                        _modeWheel.setCurrentItem(mCameraMode + 1, true);
                    }
				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					_hasGesture = true;
                    if(mCameraMode > CAMERAMODE_PHOTO) {
                        _modeWheel.setCurrentItem(mCameraMode-1, true);
                    }
                }
			} catch (Exception e) {

			}
			return true;
		}
	}

	/**
	 * Light gray view that draws a 20 px radius circle at (20, 20) in the given color.
	 */
	public class TestView extends View {
		Context context;
		int color;
		public TestView(Context con, int mcolor)
		{
			super(con);
			context = con;
			color = mcolor;
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			// setting background color
			setBackgroundColor(Color.LTGRAY);

			// initializing Paint class
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			// setting the circle color
			paint.setColor(color);

			// drawing the circle
			canvas.drawCircle(20,20,20,paint);
		}
	}

}
