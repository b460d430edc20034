/*
 * Tests SensorServices: touch detection from accelerometer readings, the app's reaction once a
 * table reports a phone lying on it, and listener removal when the service is destroyed.
 * layOnTable drives a service instance through movement and then rest before it hands the table's
 * "videostatus" report to a ClientTask. The assertions then look at what the shared TestTable
 * client sent and at static fields on MainActivity, TcpServices and SensorServices. setUp clears
 * touchLocked and pendingWake because these statics carry over between tests.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.tormelia.MagicTable.Services.SensorServices;
import com.tormelia.MagicTable.Services.TcpServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SensorServicesTest {
    public TcpServices.ClientTask task;

    @Before
    public void setUp() {
        TestTable.link();
        TestTable.connectedMain();
        SensorServices.touchLocked = false;
        MainActivity.pendingWake = false;
        task = TestTable.task();
    }

    @After
    public void tearDown() throws Exception {
        TestTable.releaseWaiters();
        // Lets the CAMERA_RELEASE that follows a "2+" report go out before the next test.
        Thread.sleep(2100);
    }

    /**
     * Lifts the phone and lays it down until the service detects the touch, then the table reports
     * the phone and one more reading follows.
     */
    public void layOnTable(String report) {
        // Built through Robolectric so the service has a context and its sensor listener
        // registered.
        SensorServices sensors = Robolectric.buildService(SensorServices.class).create().get();
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // A single orientation reading with all angles at zero comes before any accelerometer
        // reading.
        sensors.onSensorChanged(SensorEventBuilder.newBuilder(orientation, new float[] {0, 0, 0}).build());
        // Three readings with 5 on the x axis are the movement of lifting and placing; without
        // them no rest is ever detected, as the last test shows.
        for (int i = 0; i < 3; i++) {
            sensors.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {5, 0, 9.806f}).build());
        }
        // Feeds still readings until touching turns true, bounded at 400 so the loop ends if
        // detection never happens.
        for (int i = 0; i < 400 && !sensors.touching; i++) {
            sensors.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.806f}).build());
        }
        task.onProgressUpdate(report);
        sensors.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.806f}).build());
    }

    @Test
    public void phoneOnTableShowsFramesStatusFourHidesThemAndResetSendsReset() {
        // The number after "2+" becomes TcpServices.touchId and is sent back as touchid with
        // videostatus 3 while the screen is on.
        layOnTable("{\"videostatus\": \"2+7\"}");
        assertEquals(7, TcpServices.touchId);
        String sent = TestTable.awaitSent("\"videostatus\":3");
        assertTrue(sent.contains("\"touchid\":7"));
        assertTrue(SensorServices.touchLocked);
        assertEquals(View.VISIBLE, MainActivity.frameImgList.getVisibility());

        // Status 4 hides both frame views and sets MainActivity.enabled to false.
        task.onProgressUpdate("{\"videostatus\": 4}");
        assertEquals(View.GONE, MainActivity.frameImgList.getVisibility());
        assertEquals(View.GONE, MainActivity.frameImgMove.getVisibility());
        assertFalse(MainActivity.enabled);

        // An empty reset from the table is answered with a reset carrying this device's id.
        task.onProgressUpdate("{\"reset\": \"\"}");
        TestTable.awaitSent("{\"reset\":\"" + MainActivity.deviceId + "\"}");
    }

    @Test
    public void screenOffOpensTheAfterCloseScreen() {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // With the screen reported as off, the same report gets videostatus 1 in reply instead of
        // 3.
        shadowOf(power).setIsInteractive(false);
        layOnTable("{\"videostatus\": \"2+8\"}");

        assertTrue(TestTable.awaitSent("\"videostatus\":1").contains("\"touchid\":8"));
        assertTrue(MainActivity.sentToAfterClose);
        assertEquals(AfterCloseActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // the screen was woken for the after-close screen, which then keeps it on itself
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        // Advances the main looper's clock by 11 seconds so timed releases posted to it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(wake.isHeld());
    }

    @Test
    public void aStoppedServiceStopsListening() {
        // create registers the service as a listener on its SensorManager, and destroy must remove
        // it.
        ServiceController<SensorServices> service = Robolectric.buildService(SensorServices.class).create();
        SensorManager manager = service.get().sensorManager;
        assertTrue(shadowOf(manager).hasListener(service.get()));
        service.destroy();
        assertFalse(shadowOf(manager).hasListener(service.get()));
    }

    @Test
    public void restingIsDetectedOnlyAfterAPlacementAndMovementEndsIt() {
        // A service that never saw a placement stays "not resting" through 400 still readings.
        SensorServices still = new SensorServices();
        for (int i = 0; i < 400; i++) {
            assertFalse(still.detectTouch(0, 0, 9.806f, 0, 0));
        }

        SensorServices sensors = new SensorServices();
        for (int i = 0; i < 3; i++) {
            sensors.detectTouch(5, 0, 9.806f, 0, 0);
        }
        boolean touching = false;
        for (int i = 0; i < 400 && !touching; i++) {
            touching = sensors.detectTouch(0, 0, 9.806f, 0, 0);
        }
        assertTrue(touching);
        // Resting stays true while readings stay still.
        assertTrue(sensors.detectTouch(0, 0, 9.806f, 0, 0));
        // One reading with movement ends it at once.
        assertFalse(sensors.detectTouch(5, 0, 9.806f, 0, 0));
    }
}
