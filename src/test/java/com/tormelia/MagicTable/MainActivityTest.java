/*
 * Tests MainActivity's own behaviour. It covers view lookup at start, the camera opened and
 * released by app broadcasts with brightness sampled from preview frames, and receiver
 * registration after a late permission grant. It also covers the floating menu's tap and drag, its
 * buttons, and the broadcasts that reset the interval, send a reset message, rename the table and
 * hide panels. tearDown releases TestTable's waiters after each test.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.beacon.HostEntry;

import com.tormelia.MagicTable.Services.UdpServices;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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

    /**
     * Adds a back camera, starts the activity and sends the init broadcast. Idling the looper
     * delivers the broadcast, so the camera field is set by the time it is returned.
     */
    public static Camera startCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        MainActivity activity = TestTable.startMain();
        activity.sendBroadcast(new Intent("com.pqlab.MagicTable.CAMERA_INIT"));
        shadowOf(Looper.getMainLooper()).idle();
        return activity.camera;
    }

    @Test
    public void cameraInitSamplesBrightnessAndReleaseFreesTheCamera() {
        Camera camera = startCamera();
        MainActivity activity = TestTable.main.get();
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());
        // a second init while the camera is open keeps it
        activity.sendBroadcast(new Intent("com.pqlab.MagicTable.CAMERA_INIT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(camera, activity.camera);

        Camera.Size size = camera.getParameters().getPreviewSize();
        // A preview frame is width*height*3/2 bytes. Filled with 77 everywhere, any sampled
        // brightness is 77, which becomes interval once startTime is zeroed before the callback.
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

    @Test
    public void destroyedBeforeALinkItReleasesTheCamera() {
        Camera camera = startCamera();
        // Destroying the activity before any link still releases the camera.
        TestTable.main.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void permissionsGrantedAfterTheStartLeaveOneReceiver() {
        MainActivity activity = TestTable.startMain();
        // An all-zero result array means every permission was granted, because PERMISSION_GRANTED
        // is 0. The check is that the grant adds no second screen-off receiver.
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST, activity.permissions,
                new int[activity.permissions.length]);
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
    }

    public static void touch(View view, int action, float y) {
        // All menu touches use x 10 and vary only y.
        TestTable.touch(view, action, 10, y);
    }

    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    public void menuTapTogglesPanelsDragMovesTheInfoAndButtonsOpenScreens() {
        MainActivity activity = TestTable.connectedMain();
        MainActivity.uiHidden = false;
        // A down and an up at the same point count as a tap: both panels open and the menu icon
        // changes.
        touch(activity.imgMenu, MotionEvent.ACTION_DOWN, 10);
        touch(activity.imgMenu, MotionEvent.ACTION_UP, 10);
        assertEquals(View.VISIBLE, activity.linearInfo.getVisibility());
        assertEquals(View.VISIBLE, activity.linearFunction.getVisibility());
        assertEquals(R.drawable.icon_float_menu_change, shadowOf(activity.imgMenu.getDrawable()).getCreatedFromResId());

        touch(activity.imgMenu, MotionEvent.ACTION_DOWN, 10);
        // Dragging 200 px moves the info panel by that much, so its top margin becomes its old top
        // plus 200. The release after a drag leaves the panels open.
        touch(activity.imgMenu, MotionEvent.ACTION_MOVE, 210);
        assertEquals(activity.relativeInfo.getTop() + 200,
                ((RelativeLayout.LayoutParams) activity.relativeInfo.getLayoutParams()).topMargin);
        touch(activity.imgMenu, MotionEvent.ACTION_UP, 210);
        assertEquals(View.VISIBLE, activity.linearInfo.getVisibility());

        // Each button starts its screen, and getNextStartedActivity reads back the recorded
        // intent.
        activity.findViewById(R.id.img_table_list).performClick();
        assertEquals(TableListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.img_library).performClick();
        assertEquals(ManageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenAndAppBroadcastsUpdateTheScreen() {
        TestTable.link();
        MainActivity activity = TestTable.connectedMain();
        // One table at loopback named Old name, whose label CHANGE_NAME later shows as New name.
        UdpServices.tables = new ArrayList<>();
        UdpServices.tables.add(new HostEntry("127.0.0.1", "Old name", 42, Long.MAX_VALUE));
        activity.sceneIndex = 0;

        // With sentToAfterClose set, screen off moves interval from 5 to 100.
        MainActivity.interval = 5;
        MainActivity.sentToAfterClose = true;
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, MainActivity.interval);

        // The flag is set again before user present, which then sends a reset message carrying the
        // device id.
        MainActivity.sentToAfterClose = true;
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        TestTable.awaitSent("{\"reset\":\"" + MainActivity.deviceId + "\"}");

        UdpServices.tables.get(0).setLabel("New name");
        // The three broadcasts go out before a single idle, so all run together. The name label
        // follows the table entry, and the info panel and both list frames end up hidden.
        activity.sendBroadcast(new Intent("com.tormelia.MagicTable.CHANGE_NAME"));
        activity.relativeInfo.setVisibility(View.VISIBLE);
        activity.sendBroadcast(new Intent("com.tormelia.MagicTable.CHANGE_CONNECT"));
        activity.sendBroadcast(new Intent("com.tormelia.MagicTable.REMOVE_LIST"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New name", MainActivity.txtName.getText().toString());
        assertEquals(View.GONE, activity.relativeInfo.getVisibility());
        assertEquals(View.GONE, MainActivity.frameImgList.getVisibility());
        assertEquals(View.GONE, MainActivity.frameImgMove.getVisibility());
    }
}
