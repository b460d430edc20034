package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        TestTable.releaseWaiters();
    }

    @Test
    public void startsAndFindsItsViews() {
        MainActivity activity = TestTable.startMain();
        assertNotNull(activity.cameraView);
        assertNotNull(MainActivity.txtName);
        assertNotNull(activity.relativeInfo);
        assertEquals(View.GONE, activity.linearFunction.getVisibility());
    }

    @Test
    public void cameraInitSamplesBrightnessAndReleaseFreesTheCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        MainActivity activity = TestTable.startMain();

        activity.sendBroadcast(new Intent("com.pqlab.MagicTable.CAMERA_INIT"));
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = activity.camera;
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 77);
        activity.startTime = 0;
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(77, MainActivity.interval);

        activity.sendBroadcast(new Intent("com.pqlab.MagicTable.CAMERA_RELEASE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.camera);
        assertTrue(shadowOf(camera).isReleased());
    }
}
