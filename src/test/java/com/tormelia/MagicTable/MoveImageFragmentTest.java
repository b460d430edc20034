/*
 * Robolectric tests that feed "imagesyn" table messages through a ClientTask and check how
 * MoveImageFragment places pictures, the video and the line in its static screen container. Sizes
 * and offsets arrive as strings in inches and become pixels through the fragment's xdpi and ydpi,
 * and a picture's view id is its image id plus one. The tests share static state: the image list,
 * the container, SensorServices.touchLocked and MainActivity.enabled. That is why setUp rebuilds
 * each of these and calls reset before any message is fed in.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.beacon.MediaItem;
import app.display.ImageListFragment;
import app.display.MoveImageFragment;

import com.tormelia.MagicTable.CustomizeControl.FullView;
import com.tormelia.MagicTable.Services.SensorServices;
import com.tormelia.MagicTable.Services.TcpServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoveImageFragmentTest {
    public TcpServices.ClientTask task;

    @Before
    public void setUp() {
        TestTable.link();
        MainActivity activity = TestTable.connectedMain();
        // Idles the main looper until the container and the fragment's root view exist, because
        // every assertion below looks its views up in that container.
        TestTable.await(() -> MoveImageFragment.screenContainer != null && activity.moveFragment.rootView != null);
        // Exactly one list entry, so slot 0 has an image and slot 1 lies past the end of the list.
        ImageListFragment.allImages.clear();
        ImageListFragment.allImages.add(new MediaItem("http://127.0.0.1:3393/42/a.jpg", "a.jpg", false));
        // Static flags outlive a test; tearDown clears touchLocked again so the next test starts
        // unlocked.
        SensorServices.touchLocked = true;
        MainActivity.enabled = true;
        // Drops any layout a previous test left in the static container.
        MoveImageFragment.reset();
        // The task belongs to a throwaway TcpServices, so its onProgressUpdate handles a message
        // as if it came from the table without opening a link.
        task = TestTable.task();
    }

    @After
    public void tearDown() {
        SensorServices.touchLocked = false;
        TestTable.releaseWaiters();
    }

    /**
     * Builds one imagesyn message with every number quoted as a string and image_state fixed at 1.
     */
    public void imagesyn(int id, String width, String height, String x, String y) {
        task.onProgressUpdate("{\"imagesyn\": {\"imageid\": " + id + ", \"offset_x\": \"" + x + "\", \"offset_y\": \""
                + y + "\", \"width\": \"" + width + "\", \"height\": \"" + height + "\", \"image_state\": 1}}");
    }

    @Test
    public void picturesAreLaidOutFromInchesAndDraggingSendsSynImage() {
        // Offsets place the picture's centre relative to the screen centre: left = screenWidth/2 +
        // 0.5·xdpi − xdpi/2 = screenWidth/2, and top = screenHeight/2 + 0 − (ydpi/2)/2.
        imagesyn(0, "1", "0.5", "0.5", "0");
        // Image id 0 gets view id 1.
        ImageView picture = MoveImageFragment.screenContainer.findViewById(1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picture.getLayoutParams();
        float xdpi = MoveImageFragment.xdpi;
        float ydpi = MoveImageFragment.ydpi;
        // A tolerance of one pixel allows for float-to-int rounding of the inch sizes.
        assertEquals(xdpi, params.width, 1);
        assertEquals(ydpi / 2, params.height, 1);
        assertEquals(MoveImageFragment.screenWidthPixels / 2.0, params.leftMargin, 1);
        assertEquals(MoveImageFragment.screenHeightPixels / 2.0 - ydpi / 4, params.topMargin, 1);

        // laid out, then dragged at its place on the screen, where the list lies under it
        shadowOf(Looper.getMainLooper()).idle();
        // Dispatched through the root at the picture's window position, so the touch reaches
        // whatever view lies on top there.
        TestTable.touchOnScreen(picture, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of xdpi pixels is one inch, and the assertion below expects x_offset "1.0000",
        // four decimals, for image 0.
        TestTable.touchOnScreen(picture, MotionEvent.ACTION_MOVE, 10 + xdpi, 10);
        String sent = TestTable.awaitSent("P2T_SynImage");
        assertTrue(sent, sent.contains("\"imageid\":0") && sent.contains("\"x_offset\":\"1.0000\""));
    }

    @Test
    public void videoIsSixteenByNineAndTheLineTakesItsImage() {
        // Image id 8888 is the video; its height of "0" is replaced by 9/16 of the width, so 1.6
        // inches wide gives 0.9 inches high.
        imagesyn(8888, "1.6", "0", "0", "0");
        // The video is a FullView with view id 0.
        FullView video = MoveImageFragment.screenContainer.findViewById(0);
        assertEquals(1.6 * MoveImageFragment.xdpi, video.getLayoutParams().width, 1);
        assertEquals(0.9 * MoveImageFragment.ydpi, video.getLayoutParams().height, 1);

        // the line beside the video, then again after a reset
        for (int pass = 0; pass < 2; pass++) {
            // Image id -9999 is the line; it is appended as the container's last child and sized
            // at 2 inches times xdpi, and the second pass shows reset does not stop it from being
            // laid out again.
            imagesyn(-9999, "2", "0.1", "0", "0");
            View line = MoveImageFragment.screenContainer.getChildAt(MoveImageFragment.screenContainer.getChildCount() - 1);
            assertTrue(line instanceof ImageView);
            assertEquals(2 * MoveImageFragment.xdpi, line.getLayoutParams().width, 1);
            MoveImageFragment.reset();
        }
    }

    @Test
    public void slotsPastTheListOrTheSlotTableAreIgnored() {
        // Slot 1 has no entry in the one-image list, and slot 300 is past the slot table; neither
        // one adds any view.
        imagesyn(1, "1", "1", "0", "0");
        imagesyn(300, "1", "1", "0", "0");
        assertNull(MoveImageFragment.screenContainer.findViewById(2));
        assertEquals(0, MoveImageFragment.screenContainer.getChildCount());
    }

    @Test
    public void aSlotPastNineteenIsLaidOutAgainAfterReset() {
        // Brings the list to 22 entries, so slot 19 (view id 20) has an image; the test shows
        // reset lets that slot be laid out a second time.
        for (int i = 1; i <= 20; i++) {
            ImageListFragment.allImages.add(new MediaItem("http://127.0.0.1:3393/42/" + i + ".jpg", i + ".jpg", false));
        }
        imagesyn(19, "1", "1", "0", "0");
        MoveImageFragment.reset();
        imagesyn(19, "1", "1", "0", "0");
        assertNotNull(MoveImageFragment.screenContainer.findViewById(20));
    }
}
