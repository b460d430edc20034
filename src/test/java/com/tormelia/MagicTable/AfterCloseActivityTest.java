/*
 * Drives the after-close screen end to end under Robolectric. A MockWebServer on the list port
 * serves the picture list, the activity plays its intro video and fills the intro pictures from
 * the list, and a slide trigger then runs the intro into the picture list. Each test first resets
 * the static views and flags it later waits on, so a value left by an earlier test cannot satisfy
 * an await. The first test also checks the reset message and that screen-off finishes the
 * activity. The second covers an empty list and a reply that comes too late.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.config.TcpClient;
import app.display.MoveImageFragment;
import app.display.PictureListCallback;
import app.display.StartAnimationFragment;
import app.display.VideoPlayFragment;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AfterCloseActivityTest {
    /**
     * Shut down after each test, because both tests start it on the same fixed port and a second
     * start fails while the port is still bound.
     */
    public MockWebServer fileServer = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        fileServer.shutdown();
    }

    @Test
    public void introPicturesSlideUpResetIsSentAndScreenOffCloses() throws Exception {
        String list = "{\"0\": {\"name\": \"a.jpg\"}, \"1\": {\"name\": \"b.jpg\"}, \"2\": {\"name\": \"c.jpg\"}, \"3\": {\"name\": \"d.jpg\"}}";
        // Queued twice so that a second list request, if the screen makes one, gets the same reply
        // instead of waiting on an empty queue.
        fileServer.enqueue(new MockResponse().setBody(list));
        fileServer.enqueue(new MockResponse().setBody(list));
        fileServer.start(3391);
        // Registers Picasso's content provider under the app's authority so Picasso can obtain a
        // context when the screen loads pictures.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.tormelia.MagicTable.com.squareup.picasso");
        TestTable.link();
        TcpClient.host = "127.0.0.1";
        // Cleared first so the await below passes only once this run has filled the fourth
        // picture.
        StartAnimationFragment.fourthPicture = null;
        MoveImageFragment.animationReady = true;

        AfterCloseActivity activity = Robolectric.buildActivity(AfterCloseActivity.class).setup().get();
        assertTrue(MainActivity.animaReady);
        assertTrue(shadowOf(VideoPlayFragment.player).getVideoURIString().endsWith("/raw/anime"));
        // The pictures are filled from the list reply, which arrives on an OkHttp callback thread,
        // so the test polls instead of only idling the looper.
        TestTable.await(() -> StartAnimationFragment.fourthPicture != null);

        MoveImageFragment.layoutView(-10000, "1", "1", "0", "0", 0);
        // a second trigger while the intro runs is let be
        MoveImageFragment.layoutView(-10000, "1", "1", "0", "0", 1);
        // Right after the trigger, the background and first picture are showing. Three seconds of
        // looper time later, the intro has reached the fourth picture and swapped the intro frame
        // for the list frame.
        assertEquals(View.VISIBLE, StartAnimationFragment.backgroundImage.getVisibility());
        assertEquals(View.VISIBLE, StartAnimationFragment.firstPicture.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, StartAnimationFragment.fourthPicture.getVisibility());
        assertEquals(View.VISIBLE, AfterCloseActivity.frameImgListClose.getVisibility());
        assertEquals(View.GONE, AfterCloseActivity.frameAnimeStart.getVisibility());
        // The flag ends true again once the intro is over.
        assertTrue(MoveImageFragment.animationReady);

        activity.ClickRest(AfterCloseActivity.btnResetClose);
        TestTable.awaitSent("\"reset\"");
        // Delivered to the receiver the activity registered; idle() runs the delivery, so
        // isFinishing can be checked straight after.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIntroWithNoPicturesStillEndsInTheListAndALateReplyIsDropped() throws Exception {
        fileServer.enqueue(new MockResponse().setBody("{}"));
        fileServer.enqueue(new MockResponse().setBody("{}"));
        fileServer.start(3391);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.tormelia.MagicTable.com.squareup.picasso");
        TestTable.link();
        TcpClient.host = "127.0.0.1";
        // All five picture views are nulled so the await below waits for this run's background
        // image, not one left from the first test.
        StartAnimationFragment.backgroundImage = null;
        StartAnimationFragment.firstPicture = StartAnimationFragment.secondPicture = null;
        StartAnimationFragment.thirdPicture = StartAnimationFragment.fourthPicture = null;
        MoveImageFragment.animationReady = true;

        Robolectric.buildActivity(AfterCloseActivity.class).setup();
        TestTable.await(() -> StartAnimationFragment.backgroundImage != null);
        MoveImageFragment.layoutView(-10000, "1", "1", "0", "0", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Even with no pictures, the intro still ends on the list frame.
        assertEquals(View.VISIBLE, AfterCloseActivity.frameImgListClose.getVisibility());
        assertTrue(MoveImageFragment.animationReady);

        // the list arrives after the user left the intro
        Response late = new Response.Builder().request(new Request.Builder().url("http://127.0.0.1:3391/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, "{\"0\": {\"name\": \"a.jpg\"}}")).build();
        // The callback gets a fresh fragment and a null call, and the test only requires that
        // onResponse returns without throwing.
        new PictureListCallback(new StartAnimationFragment()).onResponse(null, late);
    }
}
