/*
 * Tests TableListActivity against two tables placed in UdpServices.tables. The list shows every
 * table; the enabled row marks the selection, which starts on the table whose address equals
 * TcpClient.host and moves to the tapped row. ConnectServer switches TcpClient.host and
 * TcpServices.defaultId to the chosen table, saves its name and address and finishes the activity.
 * With no selection it falls back to the last table; with no tables it leaves the host alone.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.beacon.HostEntry;
import app.config.TcpClient;

import com.tormelia.MagicTable.Services.TcpServices;
import com.tormelia.MagicTable.Services.UdpServices;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableListActivityTest {
    @Before
    public void setUp() {
        // Routes what the app sends into TestTable's record.
        TestTable.link();
        UdpServices.tables = new ArrayList<>();
        UdpServices.tables.add(new HostEntry("127.0.0.2", "Left", 21, Long.MAX_VALUE));
        UdpServices.tables.add(new HostEntry("127.0.0.3", "Right", 31, Long.MAX_VALUE));
    }

    @Test
    public void listsTablesAndConnectSwitchesToTheTappedOne() {
        // Matches "Right", so row 1 starts selected.
        TcpClient.host = "127.0.0.3";
        TableListActivity activity = Robolectric.buildActivity(TableListActivity.class).setup().get();
        assertEquals(2, activity.listView.getAdapter().getCount());
        assertFalse(activity.tables.get(0).isEnabled());
        assertTrue(activity.tables.get(1).isEnabled());

        // Tapping row 0 moves the selection, so only row 0 stays enabled.
        activity.listView.performItemClick(null, 0, 0);
        assertTrue(activity.tables.get(0).isEnabled());
        assertFalse(activity.tables.get(1).isEnabled());
        activity.ConnectServer(null);

        // Switching tables sends a keytest and then a reset carrying this device's id.
        TestTable.awaitSent("{\"keytest\":\"\"}pqend");
        TestTable.awaitSent("{\"reset\":\"" + MainActivity.deviceId + "\"}");
        assertEquals("127.0.0.2", TcpClient.host);
        assertEquals(21, TcpServices.defaultId);
        SharedPreferences prefs = activity.getSharedPreferences("ipaddress", 0);
        assertEquals("Left", prefs.getString("name", ""));
        assertEquals("127.0.0.2", prefs.getString("ip", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectWithNoTableSelectedTakesTheLast() {
        // An address that no row matches leaves nothing selected, so ConnectServer takes the last
        // table, "Right".
        TcpClient.host = "127.0.0.9";
        TableListActivity activity = Robolectric.buildActivity(TableListActivity.class).setup().get();
        activity.ConnectServer(null);
        assertEquals("127.0.0.3", TcpClient.host);
        assertEquals(31, TcpServices.defaultId);
    }

    @Test
    public void connectWithNoTableFoundChangesNothing() {
        // With the list empty, ConnectServer has no table to switch to.
        UdpServices.tables.clear();
        TcpClient.host = "127.0.0.9";
        TableListActivity activity = Robolectric.buildActivity(TableListActivity.class).setup().get();
        activity.ConnectServer(null);
        assertEquals("127.0.0.9", TcpClient.host);
    }
}
