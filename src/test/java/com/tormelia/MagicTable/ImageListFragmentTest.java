/*
 * Tests the phone's picture list against a MockWebServer on the list port. showList queues one
 * reply, connects the main activity, waits for the list adapter and lays the ListView out at
 * 320x470. The tests then check how rows are built, how an error reply empties the list, and how a
 * horizontal swipe either deals the picture to the table and removes its row or springs back.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import app.config.TcpClient;
import app.display.ImageListFragment;

import com.tormelia.MagicTable.Services.TcpServices;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageListFragmentTest {
    public MockWebServer fileServer;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test on the fixed port. pendingMessages is cleared so that index 0
        // and the last entry read below are this test's own messages.
        fileServer = new MockWebServer();
        fileServer.start(3391);
        TcpClient.pendingMessages.clear();
        MainActivity.enabled = true;
    }

    @After
    public void tearDown() throws Exception {
        fileServer.shutdown();
        TestTable.releaseWaiters();
    }

    public ImageListFragment showList(String reply) {
        fileServer.enqueue(new MockResponse().setBody(reply));
        // Table id 42 shows up both in the list request path and in each picture URL.
        TcpServices.defaultId = 42;
        MainActivity activity = TestTable.connectedMain();
        TestTable.await(() -> activity.listFragment.adapter != null);
        ListView list = activity.listFragment.listView;
        // A fixed 320x470 layout gives the rows known positions for the touch coordinates used
        // below.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return activity.listFragment;
    }

    @Test
    public void listsTheTablePicturesWithAVideoBadge() throws Exception {
        ImageListFragment fragment = showList("{\"0\": {\"name\": \"a.jpg\"}, \"1\": {\"name\": \"b_video.jpg\"}}");
        // The list path joins the table id and the phone's device id.
        assertEquals("/fileServer/getPicList_42_phone_" + MainActivity.deviceId, fileServer.takeRequest().getPath());
        assertEquals(2, fragment.listView.getAdapter().getCount());
        // Picture URLs go to port 3393 with the table id as the folder, not to the list port 3391.
        assertEquals("http://127.0.0.1:3393/42/b_video.jpg", ImageListFragment.allImages.get(1).getUrl());
        View row = fragment.listView.getAdapter().getView(1, null, fragment.listView);
        // The b_video.jpg row shows the video badge and has a drawable, while the a.jpg row keeps
        // its badge gone.
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_video_add_list).getVisibility());
        assertNotNull(((ImageView) row.findViewById(R.id.image_show)).getDrawable());
        View first = fragment.listView.getAdapter().getView(0, null, fragment.listView);
        assertEquals(View.GONE, first.findViewById(R.id.img_video_add_list).getVisibility());
    }

    @Test
    public void pathNotExistsGivesAnEmptyList() {
        // A reply with a result field instead of numbered entries leaves both the adapter and
        // allImages empty.
        ImageListFragment fragment = showList("{\"result\": \"path not exists\"}");
        assertEquals(0, fragment.listView.getAdapter().getCount());
        assertEquals(0, ImageListFragment.allImages.size());
    }

    @Test
    public void swipePastThirtyPercentDealsThePictureAndRemovesTheRow() throws Exception {
        ImageListFragment fragment = showList("{\"0\": {\"name\": \"a.jpg\"}, \"1\": {\"name\": \"b.jpg\"}}");
        ListView list = fragment.listView;
        // A 200 px leftward move at y 50 on the first row. The first move already queues a
        // fapai_horizontalMove message.
        touch(list, MotionEvent.ACTION_DOWN, 300);
        touch(list, MotionEvent.ACTION_MOVE, 100);
        assertTrue(TcpClient.pendingMessages.get(0).has("fapai_horizontalMove"));
        touch(list, MotionEvent.ACTION_UP, 100);

        // On release, the last message is fapai for picture 0 with x_dir -1.00 and y_dir 0.00,
        // matching the swipe's leftward direction, and one removal is pending.
        String fapai = TcpClient.pendingMessages.get(TcpClient.pendingMessages.size() - 1).getJSONObject("fapai").toString();
        assertTrue(fapai, fapai.contains("\"id\":0") && fapai.contains("\"x_dir\":\"-1.00\"") && fapai.contains("\"y_dir\":\"0.00\""));
        assertEquals(1, fragment.pendingCount);
        // 500 ms of looper time lets the collapse animation end. The removal then runs through the
        // listener's runnable, so the test polls until only b.jpg is left and touch is enabled
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestTable.await(() -> fragment.images.size() == 1);
        assertEquals("b.jpg", fragment.images.get(0).getName());
        assertTrue(fragment.touchEnabled);
    }

    @Test
    public void shortSwipeEndsAndTheRowSpringsBack() throws Exception {
        ImageListFragment fragment = showList("{\"0\": {\"name\": \"a.jpg\"}}");
        ListView list = fragment.listView;
        // A 120 px move ends with fapai_end, the row scrolled back to 0 and the picture kept.
        touch(list, MotionEvent.ACTION_DOWN, 300);
        touch(list, MotionEvent.ACTION_MOVE, 180);
        touch(list, MotionEvent.ACTION_UP, 180);
        assertTrue(TcpClient.pendingMessages.get(TcpClient.pendingMessages.size() - 1).has("fapai_end"));
        assertEquals(0, list.getChildAt(0).getScrollX());
        assertEquals(1, fragment.images.size());
    }

    /**
     * Every touch lands at y 50, inside the first row.
     */
    public static void touch(View view, int action, int x) {
        TestTable.touchOnScreen(view, action, x, 50);
    }
}
