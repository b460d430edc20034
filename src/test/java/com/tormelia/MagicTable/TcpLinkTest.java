/*
 * Acts as the table: a ServerSocket on local port 3392, which the phone links to, checks what
 * arrives there and writes frames back. The first test follows a whole link: a "phoneup" greeting,
 * the table's name and id shown and saved, queued events wrapped for sendToId, a frame longer than
 * 127 bytes, a relink on a "test" message, and relinks after the table closes between frames or in
 * the middle of one. frame builds the 6-byte-header format that the tests write to the phone. The
 * second test shows a queued event stays queued until the client is linked and its writer works.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import app.beacon.HostEntry;
import app.config.TcpClient;

import com.tormelia.MagicTable.Services.TcpServices;
import com.tormelia.MagicTable.Services.UdpServices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TcpLinkTest {
    /** Held for the rest of the run: the app's link stays on it. */
    public static Socket link;

    @Test
    public void linksReportsTheTableSendsQueuedEventsAndReconnectsOnTest() throws Exception {
        TcpClient.pendingMessages.clear();
        // Accepts time out after 10 seconds, so a phone that never links fails the test instead of
        // hanging it.
        ServerSocket table = new ServerSocket(3392);
        table.setSoTimeout(10000);
        UdpServices.tables = new ArrayList<>();
        UdpServices.tables.add(new HostEntry("127.0.0.1", "Table One", 42, Long.MAX_VALUE));
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = TestTable.startMain();
        TcpClient.host = "127.0.0.1";
        // Robolectric only records a started service's intent, so the test creates TcpServices
        // from that intent itself.
        TestTable.await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(TcpServices.class.getName())) {
                Robolectric.buildService(TcpServices.class, next).create();
                return true;
            }
            return false;
        });

        Socket first = table.accept();
        first.setSoTimeout(10000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(first.getInputStream(), StandardCharsets.UTF_8));
        // Every outgoing message ends in "pqend"; readLine can take it whole because a line break
        // follows.
        assertEquals("{\"phoneup\":\"\"}pqend", reader.readLine());
        TestTable.await(() -> "Table One".equals(MainActivity.txtName.getText().toString()));
        assertEquals("127.0.0.1", MainActivity.txtIp.getText().toString());
        assertEquals(42, TcpServices.defaultId);
        SharedPreferences prefs = activity.getSharedPreferences("ipaddress", 0);
        assertEquals("127.0.0.1", prefs.getString("ip", ""));
        assertEquals("42", prefs.getString("id", ""));

        // A queued event is wrapped as phone.message, addressed to the table's id 42.
        TcpClient.pendingMessages.add(new JSONObject("{\"fapai_end\":\"\"}"));
        assertEquals("{\"phone\":{\"sendToId\":42,\"message\":{\"fapai_end\":\"\"}}}pqend", reader.readLine());

        // A payload longer than 127 bytes: its length byte is read unsigned.
        StringBuilder pad = new StringBuilder();
        while (pad.length() < 180) {
            pad.append('x');
        }
        OutputStream out = first.getOutputStream();
        // The frame carries about 213 payload bytes in its single length byte, which is negative
        // when read as a signed Java byte.
        out.write(frame("{\"videostatus\": \"2+9\", \"pad\": \"" + pad + "\"}"));
        out.flush();
        TestTable.await(() -> TcpServices.touchId == 9);

        // A "test" message makes the phone drop the link and open a new one, greeted again with
        // phoneup.
        out.write(frame("{\"test\": \"test\"}"));
        out.flush();
        link = table.accept();
        link.setSoTimeout(10000);
        BufferedReader reader2 = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("{\"phoneup\":\"\"}pqend", reader2.readLine());

        // The table closes the link between frames, then in the middle of one: each time the phone
        // links again, and the cut frame's bytes are not taken into the next one.
        link = relink(table, link, new byte[0]);
        // Twelve bytes are the 6-byte header plus 6 payload bytes; the full frame written next is
        // only parsed correctly if those leftover bytes were dropped.
        link = relink(table, link, Arrays.copyOf(frame("{\"videostatus\": \"2+5\"}"), 12));
        link.getOutputStream().write(frame("{\"videostatus\": \"2+5\"}"));
        TestTable.await(() -> TcpServices.touchId == 5);
        TcpServices.client.connected = false;
        table.close();
        // Lets the CAMERA_RELEASE that follows the "2+" report go out before the next test.
        Thread.sleep(2100);
    }

    /** The table sends these bytes and closes the link; the phone links again. */
    public static Socket relink(ServerSocket table, Socket old, byte[] last) throws Exception {
        old.getOutputStream().write(last);
        // Ends the output, so the phone reads end of stream while the old socket stays open until
        // the new link is accepted.
        old.shutdownOutput();
        Socket link = table.accept();
        old.close();
        link.setSoTimeout(10000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("{\"phoneup\":\"\"}pqend", reader.readLine());
        return link;
    }

    @Test
    public void queuedEventsWaitForALiveLink() throws Exception {
        TcpClient.pendingMessages.clear();
        StringWriter sent = TestTable.link();
        TcpClient client = TestTable.client;
        client.connected = true;
        // A disconnected client must keep the event queued, which the check after 200 ms shows.
        client.disconnect();
        TcpClient.pendingMessages.add(new JSONObject("{\"fapai_end\":\"\"}"));
        Thread.sleep(200);
        assertEquals(1, TcpClient.pendingMessages.size());

        // linked again, but the old link's writer is dead
        PrintWriter dead = new PrintWriter(new StringWriter());
        // A closed PrintWriter does not throw on write; it only sets its error flag, so the sender
        // has to notice the failure itself to keep the event queued.
        dead.close();
        client.writer = dead;
        client.connected = true;
        Thread.sleep(200);
        assertEquals(1, TcpClient.pendingMessages.size());

        // A working writer lets the same queued event go out.
        client.writer = new PrintWriter(sent, true);
        TestTable.awaitSent("{\"fapai_end\":\"\"}");
        client.connected = false;
    }

    /**
     * Builds the frame layout: 4 zero bytes, the payload length in byte 4, a zero byte 5, then the
     * UTF-8 payload at offset 6.
     */
    public static byte[] frame(String payload) {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[body.length + 6];
        // Only the low 8 bits of the length are kept, so a payload longer than 255 bytes would
        // wrap.
        frame[4] = (byte) body.length;
        System.arraycopy(body, 0, frame, 6, body.length);
        return frame;
    }
}
