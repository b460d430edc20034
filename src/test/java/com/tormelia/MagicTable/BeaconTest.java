/*
 * Checks the beacon path under Robolectric. The BLUETOOTH_LE feature decides whether the scan
 * service gets a Bluetooth adapter and registers its LE scan callback, and destroy removes that
 * callback again. BeaconParser turns one built advertisement into uuid, major, minor, txPower and
 * rssi. The last test covers two fixed byte patterns the parser accepts and the records it returns
 * null for.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import app.beacon.BeaconParser;

import com.tormelia.MagicTable.Services.BeaconServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /** An iBeacon advertisement: flags, then the Apple iBeacon header at offset 2. */
    public static byte[] iBeacon() {
        // Thirty bytes, zero except where set below, with every field at a fixed offset.
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String uuid = "28d12c6d326b57781017b3d2572c5a13";
        // Each pair of hex digits becomes one byte, filling offsets 6 to 21 with the 16 uuid bytes
        // that the parser prints back in 8-4-4-4-12 groups.
        for (int i = 0; i < 16; i++) {
            record[6 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // Offsets 22-23 and 24-25 are read big-endian: 0x01,0x02 gives major 1*256+2 = 258, and
        // 0x00,0x07 gives minor 7.
        record[22] = 0x01;
        record[23] = 0x02;
        record[24] = 0x00;
        record[25] = 0x07;
        // 0xc5 is 197 unsigned; read as a signed byte it is 197-256 = -59, the txPower asserted
        // below.
        record[26] = (byte) 0xc5;
        return record;
    }

    @Test
    public void scanStartsAndTheTableBeaconIsParsed() {
        // The feature flag decides whether the service takes an adapter at all; the next test
        // turns it off and expects a null adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ServiceController<BeaconServices> controller = Robolectric.buildService(BeaconServices.class).create();
        BeaconServices service = controller.get();
        assertTrue(shadowOf(service.bluetoothAdapter).getLeScanCallbacks().contains(service.scanCallback));
        // Runs the registered callback once with a null device, which must not throw; the parsed
        // values themselves are checked directly afterwards.
        service.scanCallback.onLeScan(null, -70, iBeacon());
        controller.destroy();
        assertFalse(shadowOf(service.bluetoothAdapter).getLeScanCallbacks().contains(service.scanCallback));

        BeaconParser.Beacon beacon = BeaconParser.parse(null, -70, iBeacon());
        assertEquals("28d12c6d-326b-5778-1017-b3d2572c5a13", beacon.uuid);
        assertEquals(258, beacon.major);
        assertEquals(7, beacon.minor);
        assertEquals(-59, beacon.txPower);
        assertEquals(-70, beacon.rssi);
    }

    @Test
    public void aPhoneWithoutBluetoothLeStartsNoScan() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertNull(Robolectric.buildService(BeaconServices.class).create().get().bluetoothAdapter);
    }

    @Test
    public void fixedPatternsTooShortRecordsAndNullData() {
        // Two short records the parser recognises from these fixed bytes alone; both give the same
        // uuid and a txPower of -55.
        byte[] first = {0, 0, 0x2d, 0x24, (byte) 0xbf, 0x16};
        byte[] second = {0, 0, 0, (byte) 0xad, 0x77, 0x00, (byte) 0xc6};
        for (byte[] record : new byte[][] {first, second}) {
            BeaconParser.Beacon beacon = BeaconParser.parse(null, -50, record);
            assertEquals("00000000-0000-0000-0000-000000000000", beacon.uuid);
            assertEquals(-55, beacon.txPower);
        }
        // Cut to 26 bytes, the record loses its tx power byte and parses to null, as do an
        // all-zero 30-byte record and null data.
        byte[] cut = new byte[26];
        System.arraycopy(iBeacon(), 0, cut, 0, 26);
        assertNull(BeaconParser.parse(null, -50, cut));
        assertNull(BeaconParser.parse(null, -50, new byte[30]));
        assertNull(BeaconParser.parse(null, -50, null));
    }
}
