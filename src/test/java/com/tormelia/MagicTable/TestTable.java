/*
 * Helpers shared by the test classes: link points TcpServices.client at one long-lived TcpClient
 * whose output goes to a StringWriter, so a test can wait for text to appear there with awaitSent.
 * task gives a ClientTask for feeding table messages in directly, and startMain and connectedMain
 * bring up MainActivity. The touch helpers send MotionEvents through a view or through the screen
 * position under it. await polls a condition while running the main looper, for up to 10 seconds.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.config.TcpClient;

import com.squareup.picasso.PicassoProvider;

import com.tormelia.MagicTable.Services.TcpServices;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: one TcpClient for the whole run (each starts a sender thread) whose frames land in
 * a StringWriter, the main activity started with its permissions and Picasso's provider, and
 * waits.
 */
public final class TestTable {
    public static TcpClient client;
    public static StringWriter sent;

    /** Points TcpServices.client at the shared client with an empty record of what it sent. */
    public static StringWriter link() {
        // Created once and reused, so each test does not start another sender thread.
        if (client == null) {
            client = new TcpClient(null);
        }
        // A fresh record for each test, so awaitSent never matches text sent by an earlier test.
        sent = new StringWriter();
        client.writer = new PrintWriter(sent, true);
        TcpServices.client = client;
        return sent;
    }

    /** A table-message task of a TcpServices that runs no link of its own. */
    public static TcpServices.ClientTask task() {
        // Not created through Robolectric, so the instance initializer attaches the application as
        // its base context.
        TcpServices service = new TcpServices() {
            {
                attachBaseContext(RuntimeEnvironment.getApplication());
            }
        };
        // The task is an inner instance bound to that service.
        return service.new ClientTask();
    }

    /** The last main activity's controller, for a test that ends its life. */
    public static ActivityController<MainActivity> main;

    public static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        // A throwaway MainActivity instance only supplies its permissions list, granted before
        // start so no permission prompt is needed.
        shadowOf(app).grantPermissions(new MainActivity().permissions);
        // Robolectric does not install manifest content providers, and Picasso's provider sets
        // Picasso up when it is created.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.tormelia.MagicTable.com.squareup.picasso");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Started and linked to a table at 127.0.0.1, with the fragments a first connect builds. */
    public static MainActivity connectedMain() {
        MainActivity activity = startMain();
        TcpClient.host = "127.0.0.1";
        // Builds the fragments a first connect would, without a real link.
        activity.initFragments();
        return activity;
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The same time is used for down and event time, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once dispatch is done.
        event.recycle();
    }

    /** Through the activity at (x, y) in the view's place on the screen, to whatever lies on top there. */
    public static void touchOnScreen(View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates go to the root view, so hit-testing picks the topmost view at that
        // point.
        touch(view.getRootView(), action, at[0] + x, at[1] + y);
    }

    /** Lets requestPermissionsAndStart's waiting thread end. */
    public static void releaseWaiters() {
        TcpClient.host = "127.0.0.1";
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        // The condition is read once more after the deadline; met keeps that last result for the
        // assertion.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            // Runs work posted to the main looper between checks, which Robolectric would
            // otherwise leave queued while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue(met);
    }

    public static String awaitSent(String part) {
        // Returns everything sent so far, not only the matching part.
        await(() -> sent.toString().contains(part));
        return sent.toString();
    }
}
