/*
 * Drives the main table screen. It binds views, starts the beacon and UDP services, and routes
 * screen and custom broadcasts to one receiver. It asks for runtime permissions, and a background
 * thread starts the TCP and sensor services once permissions are granted and TcpClient.host is
 * non-empty. The camera is opened on demand, sized to the display, oriented and given a preview
 * callback, and releaseCamera closes it. Static fields (views, context, fragment manager, handler,
 * flags) are shared with the listeners and services. showAfterCloseScreen reports status 1 to the
 * server and launches AfterCloseActivity, while resetTable rebuilds the image list and sends a
 * reset message.
 */
package com.tormelia.MagicTable;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.config.NoOpLogger;
import app.config.TcpClient;
import app.display.ImageListFragment;
import app.display.MoveImageFragment;
import app.listeners.ActionReceiver;
import app.listeners.CameraPreviewCallback;
import app.listeners.FloatingButtonTouchListener;
import app.listeners.MenuClickListener;
import app.listeners.MessageHandler;
import app.listeners.SurfaceCallback;

import com.tormelia.MagicTable.Services.BeaconServices;
import com.tormelia.MagicTable.Services.SensorServices;
import com.tormelia.MagicTable.Services.TcpServices;
import com.tormelia.MagicTable.Services.UdpServices;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public TcpServices tcpService;
    public Intent serviceIntent;
    public static String TAG = "anima";

    //permissions
    public String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.VIBRATE,
            Manifest.permission.REORDER_TASKS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
    };
    /**
     * volatile because the UI thread writes it and the waiting thread in
     * requestPermissionsAndStart reads it.
     */
    public volatile boolean permissionsGranted = false;
    public static final int PERMISSION_REQUEST = 1;

    public static EditText editInput, editTcp, editUdpReceive, editTcpError;

    public static TextView txtName, txtIp;

    public static long interval = 100;

    //camera
    public Camera camera;
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * startCameraPreview clears previewPending whenever it runs.
     */
    public static boolean cameraPaused, previewPending;
    public int screenHeight;

    public boolean needsFragmentSwap = false;
    /**
     * Filled by readDeviceId in onCreate and left empty when no id is available; it is sent in
     * reset messages here and in AfterCloseActivity.
     */
    public static String deviceId = "";

    public static FrameLayout frameImgList, frameImgMove;

    public static ImageView imgTable, imgReset;
    public ImageListFragment listFragment;
    public MoveImageFragment moveFragment;

    public BroadcastReceiver screenReceiver = new ActionReceiver(this);
    /**
     * Application context set in bindViews; the static showAfterCloseScreen and readDeviceId
     * depend on it being set.
     */
    public static Context context;

    public boolean firstStart = true;
    public boolean cameraBound = false;
    /**
     * sentToAfterClose is set by showAfterCloseScreen, and animaReady is set by AfterCloseActivity
     * once its views exist.
     */
    public static boolean needsReset = false, sentToAfterClose = false, pendingWake = false, connectEnabled = true, enabled = true, animaReady;

    public static NoOpLogger logger;
    public static FragmentManager fragmentManager;

    public RelativeLayout relativeInfo;

    /**
     * Created when the class loads, so it exists before any activity instance.
     */
    public static Handler handler = new MessageHandler();
    public SurfaceHolder.Callback previewCallback;

    public int sceneIndex;

    public ImageView imgMenu, imgTableList, imgLibrary;
    public LinearLayout linearInfo, linearFunction;
    public static boolean uiHidden = false;
    public SurfaceView cameraView;


    public long startTime = System.currentTimeMillis();
    public int frameCounter = 0;
    public long[] brightnessLevels = {255, 255, 255, 255};
    public int maxDelay = 300;
    public int frameRate = 60;

    /**
     * Scores each size by the sum of its width and height gaps to the target, returns the first
     * exact match at once, and otherwise keeps the lowest score, with the earliest size winning a
     * tie. Returns null for a null or empty list. Example: target 1920x1080 with 1920x1088 (score
     * 8) and 1280x720 (score 1000) gives 1920x1088.
     */
    private Camera.Size chooseBestSize(List<Camera.Size> sizes, int targetWidth, int targetHeight) {
        if (sizes != null && sizes.size() > 0) {
            int bestScore = Integer.MAX_VALUE;
            Camera.Size bestSize = null;
            for (Camera.Size size : sizes) {
                int score = Math.abs(size.width - targetWidth) + Math.abs(size.height - targetHeight);
                if (score == 0) {
                    return size;
                }
                if (score < bestScore) {
                    bestScore = score;
                    bestSize = size;
                }
            }
            return bestSize;
        } else {
            return null;
        }
    }

    /**
     * 根据 VideoStatus 进行布局调整
     */
    public static void updateLayoutState(int videoStatus) {
        // Status 1 also clears uiHidden before showing both frames; any value other than 1 or 2
        // changes nothing.
        switch (videoStatus) {
            case 1:
                uiHidden = false;
                frameImgList.setVisibility(View.VISIBLE);
                frameImgMove.setVisibility(View.VISIBLE);

                break;
            case 2:
                frameImgList.setVisibility(View.GONE);
                frameImgMove.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Static entry point so code holding the activity can start its private preview routine.
     */
    public static void restartPreview(MainActivity mainActivity) {
        mainActivity.startCameraPreview();
    }

    /**
     * Returns the first camera whose facing matches, or null when none does; Camera.open throws a
     * RuntimeException if the camera cannot be opened.
     */
    private Camera openCameraFacing(int facing) {
        // 获取摄像头个数
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId = -1;
        // 遍历
        for (int i = 0; i < cameraCount; i++) {
            // 获取camerainfo
            Camera.getCameraInfo(i, cameraInfo);
            // 检测摄像头规定的facing
            if (cameraInfo.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId != -1) {
            // 对相应摄像头打开
            return Camera.open(cameraId);
        } else {
            return null;
        }
    }

    /**
     * Adds touchid and videostatus 1 to the shared deviceInfo object, nests it under one key and
     * sends it. It needs the static context, so bindViews must already have run.
     */
    public static void showAfterCloseScreen() {
        JSONObject object = new JSONObject();
        try {
            MoveImageFragment.deviceInfo.put("touchid", TcpServices.touchId);
            MoveImageFragment.deviceInfo.put("videostatus", 1);
            object.put("FaPai_Android_Info", MoveImageFragment.deviceInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TcpServices.client.sendJson(object);
        sentToAfterClose = true;
        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, so the activity
        // launched below appears on a lit screen. That activity keeps the screen on while it is
        // shown, so the lock lapses after ten seconds.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        wakeLock.acquire(10000);

        // Cleared before the close screen is launched.
        MoveImageFragment.lineAdded = false;
        Intent onAfterClose = new Intent(context, AfterCloseActivity.class);
        // NEW_TASK is required because the intent is started from the application context rather
        // than an activity.
        onAfterClose.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 0, onAfterClose, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        // Runs after the launch request has been sent.
        SensorServices.screenOn = false;
    }

    /**
     * When a camera is already open, only its preview is restarted. Otherwise the back-facing
     * camera is opened, focus and picture size are set, the view is oriented, the preview is bound
     * to cameraView and started, and a fresh surface callback is attached. If no matching camera
     * exists, the method returns without a preview.
     */
    private void startCameraPreview() {
        previewPending = false;
        // A camera already open only has its preview restarted.
        if (camera != null) {
            camera.startPreview();
            attachPreviewCallback();
            return;
        }
        camera = openCameraFacing(cameraFacing);
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Continuous picture focus is set only when the device lists it as supported.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Picks the picture size nearest the display's pixel size.
        Camera.Size pictureSize = chooseBestSize(pictureSizes, width, height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        camera.setParameters(parameters);
        // Orientation is set before startPreview, so the first frames are already rotated.
        setCameraDisplayOrientation(this, cameraFacing, camera);
        try {
            camera.setPreviewDisplay(cameraView.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
        attachPreviewCallback();
        // Removes any earlier SurfaceCallback, so only one stays registered across restarts.
        SurfaceHolder surfaceHolder = cameraView.getHolder();
        if (surfaceHolder != null) {
            if (previewCallback != null) {
                surfaceHolder.removeCallback(previewCallback);
            }
            previewCallback = new SurfaceCallback(this);
            surfaceHolder.addCallback(previewCallback);
        }
    }

    /**
     * The preview callback is cleared before release so no frames arrive for a released camera.
     * camera is set to null so the next startCameraPreview reopens it. With no camera open,
     * nothing happens.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void attachPreviewCallback() {
        camera.setPreviewCallback(new CameraPreviewCallback(this));
    }

    public void OpenManagerActivity(View view) {
        startActivity(new Intent(this, ManageActivity.class));
    }

    public void OpenTableListActivity(View view) {
        startActivity(new Intent(this, TableListActivity.class));
    }

    /**
     * For a front camera the result is mirrored: sensor orientation 270 at rotation 0 gives
     * (270+0)%360=270, then (360-270)%360=90. A back camera uses (orientation-degrees+360)%360, so
     * 90 at ROTATION_90 gives 0. Returns the display rotation in degrees, not the value applied.
     */
    public int setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (camInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (camInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        return degrees;
    }

    /**
     * 请求权限，权限齐全且服务器地址已知后启动 TCP 与传感器服务
     */
    public void requestPermissionsAndStart() {
        //检查运行时权限
        permissionsGranted = true;
        // permissionsGranted starts true and is cleared by any denied permission, and each denial
        // triggers a request for the whole list.
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_DENIED) {
                permissionsGranted = false;
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
            }
        }

        // Polls until a server host has been set and permissions are granted, then switches to the
        // UI thread to start the services.
        new Thread(() -> {
            // 等待服务器地址与权限
            while (TcpClient.host.equals("") || !permissionsGranted) {

            }
            runOnUiThread(() -> {
                // serviceIntent is kept so onDestroy can stop the TCP service.
                tcpService = new TcpServices();
                serviceIntent = new Intent(context, tcpService.getClass());
                startService(serviceIntent);
                startService(new Intent(this, SensorServices.class));
            });
        }).start();
    }

    public void logError(String message) {
        Log.e("message", message);
    }

    /**
     * 更换 fragment，并通知服务器重置
     */
    public void resetTable() {
        // Works like ClickRest in AfterCloseActivity, but uses the static fragment manager and
        // commitAllowingStateLoss so the swap can still run after state has been saved.
        needsReset = false;
        fragmentManager.beginTransaction().remove(listFragment).commitAllowingStateLoss();
        listFragment = new ImageListFragment();
        fragmentManager.beginTransaction().add(R.id.frame_img_list, listFragment).commitAllowingStateLoss();
        MoveImageFragment.reset();
        JSONObject object = new JSONObject();
        try {
            object.put("reset", deviceId);
            TcpServices.client.sendJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides binding views, this starts the beacon and UDP services and registers the receiver.
     * It runs from onCreate and again after permissions are granted.
     */
    public void bindViews() {
        frameImgList = findViewById(R.id.frame_img_list);
        frameImgMove = findViewById(R.id.frame_img_move);
        relativeInfo = findViewById(R.id.relative_info);
        imgTable = findViewById(R.id.img_table);
        imgMenu = findViewById(R.id.img_menu);
        linearInfo = findViewById(R.id.linear_info);
        linearFunction = findViewById(R.id.linear_function);
        imgReset = findViewById(R.id.img_reset);
        imgTableList = findViewById(R.id.img_table_list);
        imgLibrary = findViewById(R.id.img_library);
        imgReset.setOnClickListener(new MenuClickListener(this));
        txtName = findViewById(R.id.txt_name);
        txtIp = findViewById(R.id.txt_ip);
        // Set here, before onCreate calls readDeviceId, which reads the telephony service through
        // it.
        context = getApplicationContext();
        fragmentManager = getSupportFragmentManager();
        //Beacon 服务启动
        startService(new Intent(this, BeaconServices.class));
        //udp启动
        udpIntent = new Intent(this, UdpServices.class);
        startService(udpIntent);
        //receiver
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        // The custom actions are registered as not exported, so only broadcasts from within this
        // app reach the receiver.
        ContextCompat.registerReceiver(this, screenReceiver, new IntentFilter("com.pqlab.MagicTable.CAMERA_INIT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, screenReceiver, new IntentFilter("com.pqlab.MagicTable.CAMERA_RELEASE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, screenReceiver, new IntentFilter("com.pqlab.MagicTable.CONNECT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, screenReceiver, new IntentFilter("com.tormelia.MagicTable.CHANGE_CONNECT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, screenReceiver, new IntentFilter("com.tormelia.MagicTable.REMOVE_LIST"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, screenReceiver, new IntentFilter("com.tormelia.MagicTable.CHANGE_NAME"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void initFragments() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics measures the full display, including system bars.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        screenHeight = metrics.heightPixels;
        listFragment = new ImageListFragment();
        moveFragment = new MoveImageFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.frame_img_list, listFragment).commitAllowingStateLoss();
        getSupportFragmentManager().beginTransaction().add(R.id.frame_img_move, moveFragment).commitAllowingStateLoss();
        setupMenuTouch();
    }

    public Intent udpIntent;
    public void setupMenuTouch() {
        imgMenu.setOnTouchListener(new FloatingButtonTouchListener(this));
    }

    /**
     * Returns an empty string when the id is null or when the lookup throws, for example with a
     * SecurityException when phone-state permission is missing.
     */
    public String readDeviceId() {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id != null ? id : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getAttributes().screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        cameraView = findViewById(R.id.sf_display_demo_camera);
        //编辑框
        editInput = findViewById(R.id.edit);
        editTcp = findViewById(R.id.txt_tcp);
        editUdpReceive = findViewById(R.id.txt_udp_receive);
        editTcpError = findViewById(R.id.txt_tcp_error);

        // The host is cleared before requestPermissionsAndStart, so its waiting thread holds until
        // some other code sets a host.
        TcpClient.host = "";
        // bindViews must come before readDeviceId because it sets the static context.
        bindViews();
        requestPermissionsAndStart();
        deviceId = readDeviceId();
        logger = new NoOpLogger();
        // Passes the app's external "Log" files directory path to the logger.
        logger.write(getExternalFilesDir("Log").toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // serviceIntent is set only once a host is known and permissions are granted.
        if (serviceIntent != null) stopService(serviceIntent);
        releaseCamera();
        unregisterReceiver(screenReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is recomputed only when results are present; an empty result array leaves it
        // unchanged.
        if (grantResults != null && grantResults.length > 0) {
            permissionsGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        }
        if (permissionsGranted) {
            // bindViews registers the receiver again, so its earlier filters are dropped first.
            unregisterReceiver(screenReceiver);
            bindViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The move fragment is replaced with a fresh one only when flagged and only after
        // permissions are granted and a host is known.
        if (permissionsGranted && !TcpClient.host.equals("") && needsFragmentSwap) {
            needsFragmentSwap = false;
            getSupportFragmentManager().beginTransaction().remove(moveFragment).commit();
            moveFragment = new MoveImageFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frame_img_move, moveFragment).commit();
        }
    }
}
