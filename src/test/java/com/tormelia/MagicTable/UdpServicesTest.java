/*
 * Checks UdpServices table discovery. First it tries the saved address, and a table that answers
 * there with another id is not added. Then it listens for UDP announcements on port 3395, adds one
 * only when it has the expected first field, links to that table, and logs the entry to a file.
 * After that it polls each known address, and it closes the poll link when a table gives no answer
 * in time.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.config.TcpClient;

import com.tormelia.MagicTable.Services.UdpServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UdpServicesTest {
    @Test
    public void savedTableIsTriedThenAnAnnouncementAddsTheTableAndOthersAreIgnored() throws Exception {
        TestTable.startMain();
        // An empty host means no table is chosen yet, so the service starts looking.
        TcpClient.host = "";
        // Saved id "5"; the answer below claims id "6".
        RuntimeEnvironment.getApplication().getSharedPreferences("ipaddress", 0).edit()
                .putString("ip", "127.0.0.1").putString("id", "5").commit();
        // The saved address now answers as another table, so it is not added.
        ServerSocket saved = new ServerSocket(3392);
        new Thread(() -> {
            try (Socket phone = saved.accept()) {
                // Waits for the phone's first line before answering, so the reply comes after the
                // phone has spoken.
                new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8)).readLine();
                Thread.sleep(300);
                phone.getOutputStream().write(TcpLinkTest.frame("{\"tableid\": \"6\", \"tablename\": \"Other\"}"));
                saved.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        UdpServices service = Robolectric.buildService(UdpServices.class).create().get();
        // Datagrams sent before the service's socket is bound would be lost.
        TestTable.await(() -> service.socket != null);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Announcements are "first;name;id"; the one with a different first field must be
            // ignored.
            for (String text : new String[] {"someoneelse;Other;5", "tormelia;Table One;7"}) {
                byte[] data = text.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 3395));
            }
        }
        TestTable.await(() -> UdpServices.tables.size() > 0);

        assertEquals(1, UdpServices.tables.size());
        assertEquals("Table One", UdpServices.tables.get(0).getLabel());
        assertEquals(7, UdpServices.tables.get(0).getId());
        // The table's address is taken from the datagram's sender, here loopback.
        assertEquals("127.0.0.1", TcpClient.host);
        TestTable.await(() -> {
            try {
                // The log line has the form "address;name;id".
                return new String(Files.readAllBytes(service.logWriter.file.toPath()), StandardCharsets.UTF_8)
                        .contains("127.0.0.1;Table One;7");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Emptied so that only the address added below gets polled.
        service.addresses.clear();

        // A table that does not answer a poll in time is let go.
        try (ServerSocket silent = new ServerSocket(3392)) {
            silent.setSoTimeout(10000);
            // Adding the address makes the service poll it, and the phone connects to the silent
            // table.
            service.addresses.add("127.0.0.2");
            try (Socket poll = silent.accept()) {
                // Cleared at once so the service does not poll again while this link is checked.
                service.addresses.clear();
                poll.setSoTimeout(5000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(poll.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("{\"phonetest\":\"\"}pqend", reader.readLine());
                // null is end of stream: with no answer, the phone closed the poll link within 5
                // seconds.
                assertNull(reader.readLine());
            }
        }
    }
}
