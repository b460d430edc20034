/*
 * Runs MainActivity inside Robolectric for a set number of real seconds so it can talk to a live
 * table. It grants permissions and sets the device id, a camera and sensors. It then loops: it
 * advances the main looper, starts whatever services and app activities the app asked for, feeds
 * flat-lying sensor readings, and prints the screen's state when it changes. At the end it draws
 * the foreground activity into a PNG file.
 */
package com.tormelia.MagicTable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import app.display.ImageListFragment;

import com.squareup.picasso.PicassoProvider;
import com.tormelia.MagicTable.Services.TcpServices;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * Runs the app the way a phone would, with Robolectric as the host: not a test, and kept out of
 * the default run. Started by the README's start command (host.seconds, phone.id). It also stands
 * in for the phone's sensors: the phone lies still on the table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagicTableHost {
    /**
     * The newest app activity the loop has built; show() and the final screenshot both use it.
     */
    public Activity foreground;
    /**
     * The last printed state, so that show() prints only changes.
     */
    public String shown = "";
    public SensorManager sensors;
    public Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    public Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    /**
     * Counts accelerometer readings across loop turns and drives the periodic lift below.
     */
    public long reading;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission MainActivity asks for is granted up front, so no request dialog stands
        // in the way.
        shadowOf(app).grantPermissions(new MainActivity().permissions);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // phone.id sets the phone's device id, phone-1 by default.
        shadowOf(telephony).setDeviceId(System.getProperty("phone.id", "phone-1"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back-facing camera, so camera setup finds a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(orientation);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.tormelia.MagicTable.com.squareup.picasso");
        // The app's own debug fields: what the table sends shows in txt_tcp.
        MainActivity.cameraPaused = true;
        foreground = Robolectric.buildActivity(MainActivity.class).setup().get();

        // host.seconds sets the run length, 60 by default, counted in wall-clock time.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("host.seconds", "60"));
        while (System.currentTimeMillis() < end) {
            // Each turn advances the looper by 50 ms and then sleeps 50 ms of real time, so that
            // network threads can deliver replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startWhatTheAppStarted(app);
            layPhoneOnTable();
            show();
            Thread.sleep(50);
        }
        // After the loop, the foreground window is drawn into an ARGB bitmap and written as a PNG
        // to host.png, by default target/screen.png.
        View screen = foreground.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("host.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png);
    }

    @SuppressWarnings("unchecked")
    public void startWhatTheAppStarted(Application app) throws Exception {
        // Robolectric only records startService and startActivity intents, so each turn drains
        // both queues and builds what was asked for.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Only the app's own activities are built; any other target is just reported.
            if (type.getName().startsWith("com.tormelia.MagicTable.")) {
                foreground = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
                System.out.println("opened " + type.getSimpleName());
            } else {
                System.out.println("asked for " + type.getName() + ", which this host does not open");
            }
        }
    }

    /** The phone lies flat on the table: it is set down again every 263 readings. */
    public void layPhoneOnTable() {
        // One orientation reading of all zeros, followed by twenty accelerometer readings per
        // turn.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {0, 0, 0}).build());
        for (int i = 0; i < 20; i++, reading++) {
            // reading % 263 < 3 adds 5 on x for readings 0, 1, 2, 263, 264, 265 and so on. At 20
            // readings per turn, that happens about every 13 turns. z stays at 9.806, about
            // standard gravity.
            float lift = reading % 263 < 3 ? 5 : 0;
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {lift, 0, 9.806f}).build());
        }
    }

    public void show() {
        StringBuilder now = new StringBuilder();
        // txtName is null until MainActivity has found its views, so the table lines are left out
        // before then.
        if (MainActivity.txtName != null) {
            now.append("table: ").append(MainActivity.txtName.getText()).append(" at ").append(MainActivity.txtIp.getText())
                    .append("\ntable sent: ").append(MainActivity.editTcp.getText())
                    .append("\nphone touch id: ").append(TcpServices.touchId)
                    .append(", list shown: ").append(MainActivity.frameImgList.getVisibility() == View.VISIBLE);
        }
        now.append("\nlist rows:");
        for (int i = 0; i < ImageListFragment.allImages.size(); i++) {
            now.append(' ').append(ImageListFragment.allImages.get(i).getName());
        }
        // Printed only when the text differs from the last print, headed by the foreground
        // activity's class name.
        if (!now.toString().equals(shown)) {
            shown = now.toString();
            System.out.println("---- " + foreground.getClass().getSimpleName() + "\n" + shown);
        }
    }
}
