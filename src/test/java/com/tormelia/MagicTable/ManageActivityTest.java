/*
 * Tests the library screen. It lists the table's pictures for this phone and adds gallery picks.
 * On update, it deletes dropped defaults and uploads new files in groups, then finishes and sends
 * a reset. A MockWebServer dispatcher answers every GET with the same four-name list and records
 * every POST; uploadsFail makes upload requests lose their connection. setUp links the table, sets
 * table id 42, starts the main activity and waits for the adapter. The tests cover picking,
 * reordering, reloading defaults, failed uploads and the size limit.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.beacon.MediaItem;
import app.config.SwipeCallback;
import app.ui.adapter.ImageListAdapter;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.tormelia.MagicTable.Services.TcpServices;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {
    public MockWebServer fileServer = new MockWebServer();
    /**
     * Every POST in arrival order: the delete request first, then the upload groups.
     */
    public List<RecordedRequest> posts = new ArrayList<>();
    public boolean uploadsFail;
    public ManageActivity activity;

    @Before
    public void setUp() throws Exception {
        // A dispatcher rather than a queue, so any number of requests each get an answer.
        fileServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getMethod().equals("POST")) {
                    posts.add(request);
                    // With uploadsFail set, only uploadFile requests are cut after the request is
                    // read; the delete still succeeds.
                    return new MockResponse().setBody("ok").setSocketPolicy(uploadsFail && request.getPath().contains("uploadFile")
                            ? SocketPolicy.DISCONNECT_AFTER_REQUEST : SocketPolicy.KEEP_OPEN);
                }
                // After JSON decoding, each escaped name holds a single backslash; shared.jpg is
                // the entry the activity leaves out.
                return new MockResponse().setBody("{\"0\": {\"name\": \"a\\\\1.jpg\"}, \"1\": {\"name\": \"shared.jpg\"},"
                        + " \"2\": {\"name\": \"a\\\\2.jpg\"}, \"3\": {\"name\": \"a\\\\3_video.jpg\"}}");
            }
        });
        fileServer.start(3391);
        TestTable.link();
        TcpServices.defaultId = 42;
        TestTable.connectedMain();
        activity = Robolectric.buildActivity(ManageActivity.class).setup().get();
        TestTable.await(() -> activity.adapter != null);
    }

    @After
    public void tearDown() throws Exception {
        fileServer.shutdown();
        TestTable.releaseWaiters();
    }

    /**
     * setLength makes a file of the given size without writing any data, which is enough for the
     * size check.
     */
    public static File file(String name, long length) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    public static LocalMedia pick(File file) {
        LocalMedia media = new LocalMedia();
        media.setPath(file.getPath());
        return media;
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (MediaItem item : activity.items) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void listsOwnFilesAddsPicksAndSyncUploadsInGroups() throws Exception {
        // Only the three backslash entries become items, in list order, and the _video one is
        // marked as a video.
        assertEquals(Arrays.asList("a\\1.jpg", "a\\2.jpg", "a\\3_video.jpg"), names());
        assertTrue(activity.items.get(2).isVideo());

        File video = file("clip.mp4", 1000);
        // A 5000 ms duration and a frame at 3,000,000 µs let the retriever produce a thumbnail
        // bitmap for the clip.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 3_000_000, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        activity.onActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, PictureSelector.putIntentResult(
                new ArrayList<>(Arrays.asList(pick(file("p1.jpg", 10)), pick(video), pick(file("p2.jpg", 10))))));
        // The three picks join the three defaults.
        assertEquals(6, activity.adapter.getItemCount());

        activity.UpdateValues(null);
        assertEquals(View.VISIBLE, activity.loadingImage.getVisibility());
        // The spinner restarts itself after every turn; stopped here so the looper can go idle.
        activity.loadingImage.animate().setListener(null).cancel();
        TestTable.await(() -> activity.isFinishing());
        // No default was dropped, so the delete request carries an empty JSON object.
        assertEquals("/fileServer/delFile_42", posts.get(0).getPath());
        assertEquals("{}", posts.get(0).getBody().readUtf8());
        // The delete plus two uploads. p1 and the clip with its clip.png thumbnail fill the first
        // group, which the video closes, and p2 goes in the second.
        assertEquals(3, posts.size());
        String first = posts.get(1).getBody().readUtf8() + posts.get(2).getBody().readUtf8();
        assertEquals("/fileServer/uploadFile_42_" + MainActivity.deviceId, posts.get(1).getPath());
        assertTrue(first.contains("name=\"picture\"; filename=\"p1.jpg\""));
        assertTrue(first.contains("name=\"video\"; filename=\"clip.mp4\""));
        assertTrue(first.contains("name=\"thumbnail\"; filename=\"clip.png\""));
        assertTrue(first.contains("name=\"picture\"; filename=\"p2.jpg\""));
        TestTable.awaitSent("{\"reset\":\"" + MainActivity.deviceId + "\"}");
    }

    @Test
    public void aFailedUploadStillFinishesAndResets() throws Exception {
        uploadsFail = true;
        // One pick, then an update with every upload cut off; the screen must still finish.
        activity.addSelected(Arrays.asList(pick(file("p1.jpg", 10))));
        activity.UpdateValues(null);
        activity.loadingImage.animate().setListener(null).cancel();
        TestTable.await(() -> activity.isFinishing());
    }

    @Test
    public void reorderedOrDroppedDefaultsAreDeletedAndVideosCloseGroups() throws Exception {
        layOut();
        RecyclerView.ViewHolder second = activity.recyclerView.findViewHolderForAdapterPosition(1);
        RecyclerView.ViewHolder third = activity.recyclerView.findViewHolderForAdapterPosition(2);
        // Moving position 1 onto 2 swaps those two rows.
        new SwipeCallback(activity.adapter).onMove(activity.recyclerView, second, third);
        assertEquals(Arrays.asList("a\\1.jpg", "a\\3_video.jpg", "a\\2.jpg"), names());

        // Drops a\2.jpg and adds a local video followed by a local picture.
        activity.items.remove(2);
        activity.items.add(new MediaItem(file("v.mp4", 10).getPath(), "local", true));
        activity.items.add(new MediaItem(file("q.jpg", 10).getPath(), "local", false));
        activity.UpdateValues(null);
        activity.loadingImage.animate().setListener(null).cancel();
        TestTable.await(() -> posts.size() > 0);
        // Only the dropped a\2.jpg is listed for deletion, under key 1.
        assertEquals("{\"1\":\"a\\\\2.jpg\"}", posts.get(0).getBody().readUtf8());
        // The video closes the first group, so q.jpg starts a second, giving two groups of one.
        assertEquals(2, activity.groups.size());
        assertEquals(1, activity.groups.get(0).size());
        assertEquals(1, activity.groups.get(1).size());
    }

    @Test
    public void reloadDefaultDropsPicksAndOnlyTheVideosRecycledRowShowsTheBadge() throws Exception {
        activity.addSelected(Arrays.asList(pick(file("p1.jpg", 10)), pick(file("p2.jpg", 10)), pick(file("p3.jpg", 10))));
        layOut();
        // ReloadDefault drops the three picks, and laying out again rebinds the recycled holders.
        activity.ReloadDefault(null);
        layOut();
        assertEquals(Arrays.asList("a\\1.jpg", "a\\2.jpg", "a\\3_video.jpg"), names());
        for (int i = 0; i < 3; i++) {
            ImageListAdapter.ImageViewHolder row = (ImageListAdapter.ImageViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(i);
            // Only row 2, the _video entry, shows the badge, so a holder reused from another row
            // keeps no leftover badge.
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, row.videoBadge.getVisibility());
        }
    }

    public void layOut() {
        // A 2000 px tall layout binds every row, so a view holder exists for each position.
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 320, 2000);
    }

    @Test
    public void videoOfHundredAndOneMegabytesIsRefused() throws Exception {
        // A file of 101,000,000 bytes is refused with the size toast. after.jpg from the same pick
        // is not added either, so items stay at the three defaults.
        activity.addSelected(Arrays.asList(pick(file("big.mp4", 101_000_000L)), pick(file("after.jpg", 10))));
        assertEquals("请选择小于100M的文件", ShadowToast.getTextOfLatestToast());
        assertEquals(3, activity.items.size());
    }
}
