/*
 * Watches accelerometer and orientation events and decides when the phone has just been laid flat
 * and still, which is treated as a touch. onSensorChanged keeps the latest reading of each sensor
 * and calls detectTouch on every event. detectTouch rotates the acceleration into world axes,
 * tracks recent disturbance and tilt in sliding windows, and sets touching. While TcpServices
 * holds the static screenOn window open, the first touch locks it, reports the touch id over the
 * shared TCP client and switches the layout.
 */
package com.tormelia.MagicTable.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

import app.display.MoveImageFragment;

import com.tormelia.MagicTable.AfterCloseActivity;
import com.tormelia.MagicTable.MainActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorServices extends Service implements SensorEventListener {

    public SensorManager sensorManager;

    public Sensor orientationSensor;

    public Sensor accelerometer;

    public long lastTime;

    public float x;

    public float y;

    public float z;

    public float speed;

    public  List<Long> touchTimes = new LinkedList<>();

    public List<Double> beforeTouchDots = new LinkedList<>();

    public List<Long> afterTouchDots = new LinkedList<>();

    /**
     * Window sizes count detectTouch calls, and every event from either sensor makes one call;
     * beforeTouchDots keeps at most this many tilt values.
     */
    public int beforeTouchDotLength = 150;

    public long index = 0;

    public boolean touching = false;

    // Expected world-space acceleration while the phone lies still
    public double gravityX = 0.0d;

    public double gravityY = 0.0d;

    public double gravityZ = 9.806d;

    /**
     * Rises by one per disturbed call and halves on each quiet call, so only sustained shaking
     * gets past 800.
     */
    public long preTouchCount = 0;

    /**
     * aftouchLength is the number of latest tilt values the rest test checks, and bftouchLength is
     * the number of calls after which a disturbance mark in afterTouchDots expires.
     */
    public int aftouchLength = 15;

    public int bftouchLength = 100;

    /**
     * Until index reaches this value, the rest test uses the looser 0.97 floor and 0.01 spread.
     */
    public long invalidUntilIndex = 0;
    /**
     * The readings start at 100, so calls made before both sensors have reported see a large
     * deviation rather than a false rest.
     */
    public float currentAccX = 100;

    public float currentAccY = 100;

    public float currentAccZ = 100;

    public float currentOriY = 100;

    public float currentOriZ = 100;

    public int touchCount = 0;

    public int stillCounter = 0;

    public boolean active = true;

    public class Vector3 {
        public double x;
        public double y;
        public double z;

        public Vector3() {
        }

        public Vector3(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public void scale(double scale) {
            this.x *= scale;
            this.y *= scale;
            this.z *= scale;
        }

        public void scale(float scale) {
            this.x *= scale;
            this.y *= scale;
            this.z *= scale;
        }
    }

    public double dot(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /**
     * Divides the cross product by its length, so the result is a unit vector; a = (1,0,0) with b
     * = (0,1,0) gives (0,0,1).
     */
    public Vector3 cross(Vector3 a, Vector3 b) {
        double x = a.y * b.z - a.z * b.y;
        double y = a.z * b.x - a.x * b.z;
        double z = a.x * b.y - a.y * b.x;
        double norm = Math.sqrt(x * x + y * y + z * z);
        return new Vector3(x / norm, y / norm, z / norm);
    }

    /**
     * Set when a touch is taken inside a screenOn window, and cleared the next time
     * onSensorChanged runs with screenOn true; TcpServices applies imagesyn messages only while it
     * is set.
     */
    public static boolean touchLocked = false;

    public float upperLimit = 10;

    public float lowerLimit = -10;

    /**
     * Folds in one reading and returns the touching state. A touch can start only on the call
     * where the last mark in afterTouchDots expires, bftouchLength calls after the last call with
     * more than two recent disturbances, and only if the rest test passes then. Once started, it
     * lasts until motion, tilt or the one-second limit ends it.
     */
    public boolean detectTouch(float accX, float accY, float accZ, float oriY, float oriZ) {
        index++;

        float yRad = (float) (oriY * Math.PI / 180);
        float zRad = (float) (oriZ * Math.PI / 180);

        // Device axes expressed in world coordinates from the orientation angles
        Vector3 y = new Vector3(0, Math.cos(-yRad), Math.sin(-yRad));
        Vector3 z = new Vector3(Math.cos(zRad), 0, Math.sin(zRad));
        // With both angles zero, y = (0,1,0) and z = (1,0,0), so x = (0,0,1) and dcz = 1. The sums
        // below then reduce to (accX, accY, accZ), giving globalDiff = max(|accX|, |accY|, |9.806
        // - accZ|).
        Vector3 x = cross(z, y);

        // dcz is the vertical world component of the unit x axis: 1 when both angles are 0, and
        // lower as the phone tilts.
        double dcz = dot(x, new Vector3(0, 0, 1));

        y.scale(accY);
        z.scale(accX);
        x.scale(accZ);

        double ax = z.x + y.x + x.x;
        double ay = z.y + y.y + x.y;
        double az = z.z + y.z + x.z;

        double globalDiff = Math.max(
                Math.abs(gravityX - ax),
                Math.max(
                        Math.abs(gravityY - ay),
                        Math.abs(gravityZ - az)
                )
        );

        if (touching) {
            beforeTouchDots.clear();
            afterTouchDots.clear();
            touchTimes.clear();
            // A touch lasts about one second at most, because lastTouchTime is set only when the
            // touch starts; the buffers are emptied so that detection restarts from nothing.
            if (globalDiff > 2 || dcz < 0.997 || System.currentTimeMillis() - lastTouchTime > 1000) {
                touching = false;
            }
            return touching;
        }

        if (globalDiff > 2) {
            touchTimes.add(index);
            preTouchCount += 1;
            // Example: 801 disturbed calls in a row push the count past 800, and the next 500
            // calls use the looser rest test.
            if (preTouchCount > 800) {
                invalidUntilIndex = index + 500;
            }
        } else {
            preTouchCount /= 2;
        }
        beforeTouchDots.add(dcz);
        // More than two disturbances in the window add a mark for this call; at most one old
        // disturbance is dropped per call, once it is beforeTouchDotLength calls old.
        if (touchTimes.size() > 2) {
            afterTouchDots.add(index);
            if (touchTimes.get(0) <= index - beforeTouchDotLength ) {
                touchTimes.remove(0);
            }
        }
        if (beforeTouchDots.size() > beforeTouchDotLength ) {
            beforeTouchDots.remove(0);
        }
        if (beforeTouchDots.size() > aftouchLength ) {
            if (!afterTouchDots.isEmpty()) {
                // Each mark has its own index and this test runs on every call, so each mark is
                // removed exactly bftouchLength calls after it was added.
                if (afterTouchDots.get(0) == index - bftouchLength) {
                    afterTouchDots.remove(0);
                }
                // The rest test is skipped while any mark remains. It runs once, on the call where
                // the list empties; after that the outer isEmpty check skips it until new marks
                // arrive.
                if (!afterTouchDots.isEmpty()) return touching;
                // The phone is resting when the latest tilt values are high and nearly constant
                ListIterator<Double> latest = beforeTouchDots.listIterator(beforeTouchDots.size());
                double min;
                double max;
                double threshold = 0.97;
                if (index >= invalidUntilIndex) {
                    threshold = 0.997;
                }
                double diff = 0.001;
                if (index < invalidUntilIndex) {
                    diff = 0.01;
                }
                min = 1;
                max = -1;
                boolean noneBelowThreshold = true;
                for (int i = 0; i < aftouchLength ; ++i) {
                    double prev = latest.previous();
                    if (prev < threshold) noneBelowThreshold = false;
                    if (prev > max) {
                        max = prev;
                    }
                    if (prev < min) {
                        min = prev;
                    }
                }
                // Example: if the last 15 tilt values lie between 0.9980 and 0.9985, all are at
                // least 0.997 and the spread of 0.0005 is under 0.001, so a touch starts.
                if (noneBelowThreshold && max - min < diff) {
                    touching = true;
                    lastTouchTime = System.currentTimeMillis();
                }
            }
        }
        return touching;
    }

    public long lastTouchTime = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this);
    }

    /**
     * TcpServices opens screenOn on a start message, and it is closed here by the first touch or
     * by TcpServices two seconds later; screenIsOn holds the result of the last PowerManager
     * check.
     */
    public static boolean screenOn;
    public static boolean screenIsOn;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            currentAccX = event.values[0];
            currentAccY = event.values[1];
            currentAccZ = event.values[2];
        } else {
            // Any event that is not from the accelerometer comes from the orientation sensor,
            // whose values[1] and values[2] are pitch and roll in degrees.
            currentOriY = event.values[1];
            currentOriZ = event.values[2];
        }

        detectTouch(currentAccX, currentAccY, currentAccZ, currentOriY, currentOriZ);
        if(MainActivity.cameraPaused){
            MainActivity.editInput.setText(""+touching);
        }
        if(screenOn){
            touchLocked = false;
            // Only a touch inside the window acts, and clearing screenOn makes it fire once per
            // window.
            if (touching) {
                touchCount = 0;
                touchLocked = true;
                screenOn = false;
                PowerManager pm=(PowerManager) getSystemService(POWER_SERVICE);
                screenIsOn=pm.isScreenOn();
                // With the display on and a client connected, the touch id from the last start
                // message is sent with videostatus 3 under FaPai_Android_Info. pendingWake lets
                // TcpServices act on the later videostatus 4 message.
                if(screenIsOn){
                    if(TcpServices.client!=null){
                        JSONObject deviceStatus = new JSONObject();
                        try {
                            MoveImageFragment.deviceInfo.put("touchid",TcpServices.touchId);
                            MoveImageFragment.deviceInfo.put("videostatus",3);
                            deviceStatus.put("FaPai_Android_Info", MoveImageFragment.deviceInfo);
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        MainActivity.pendingWake = true;
                        TcpServices.client.sendJson(deviceStatus);
                        MainActivity.updateLayoutState(1);
                        if(MainActivity.animaReady) AfterCloseActivity.updateLayoutState(1);
                    }
                }else{
                    if(TcpServices.client!=null) MainActivity.showAfterCloseScreen();
                }
                stillCounter = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public static final int sampleWindow = 100;

    public static List<Float> samples = new ArrayList<>();


}
