/*
 * Parses a BLE advertisement byte array into a Beacon. It scans a few start offsets for a two-byte
 * marker, then reads the UUID, major, minor and signed tx power at fixed offsets from that marker.
 * Two other four-byte patterns return a Beacon with fixed values instead. bytesToHex supplies the
 * lowercase hex used to format the UUID.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;

public class BeaconParser {

    /**
     * Plain result holder; on the two fixed-value paths rssi, name and address keep their
     * defaults.
     */
    public static class Beacon {
        public int major;
        public int minor;
        public String uuid;
        public int txPower;
        public int rssi;
        public String name;
        public String address;
    }

    public static Beacon parse(BluetoothDevice bluetoothDevice, int rssi, byte[] data) {
        if (data == null) {
            return null;
        }
        int startByte = 2;
        boolean patternFound = false;
        // Only offsets 2 to 5 are tried, and startByte + 3 < data.length keeps every index in the
        // checks in bounds; data shorter than 6 bytes never enters the loop and yields null.
        while (startByte <= 5 && startByte + 3 < data.length) {
            if ((data[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    (data[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                patternFound = true;
                break;
            }
            else if ((data[startByte] & 0xff) == 0x2d &&
                    (data[startByte + 1] & 0xff) == 0x24 &&
                    (data[startByte + 2] & 0xff) == 0xbf &&
                    (data[startByte + 3] & 0xff) == 0x16) {
                Beacon beacon = new Beacon();
                beacon.major = 0;
                beacon.minor = 0;
                beacon.uuid = "00000000-0000-0000-0000-000000000000";
                beacon.txPower = -55;
                return beacon;
            }
            else if ((data[startByte] & 0xff) == 0xad &&
                    (data[startByte + 1] & 0xff) == 0x77 &&
                    (data[startByte + 2] & 0xff) == 0x00 &&
                    (data[startByte + 3] & 0xff) == 0xc6) {
                Beacon beacon = new Beacon();
                beacon.major = 0;
                beacon.minor = 0;
                beacon.uuid = "00000000-0000-0000-0000-000000000000";
                beacon.txPower = -55;
                return beacon;
            }
            startByte++;
        }

        if (patternFound == false) {
            // This is not a beacons
            return null;
        }

        // The reads below reach startByte + 24, so 25 bytes from the match are needed; with
        // startByte 2 that means data.length of at least 27.
        if (data.length < startByte + 25) {
            return null;
        }

        Beacon beacon = new Beacon();
        // Big-endian unsigned 16-bit value: bytes 0x01 0x02 give 1 * 256 + 2 = 258, range 0 to
        // 65535.
        beacon.major = (data[startByte + 20] & 0xff) * 0x100 + (data[startByte + 21] & 0xff);
        beacon.minor = (data[startByte + 22] & 0xff) * 0x100 + (data[startByte + 23] & 0xff);
        // Left unmasked, so byte 0xC5 widens to -59.
        beacon.txPower = data[startByte + 24]; // this one is signed
        beacon.rssi = rssi;

        byte[] proximityUuidBytes = new byte[16];
        // The UUID is the 16 bytes right after the marker, startByte + 4 through startByte + 19.
        System.arraycopy(data, startByte + 4, proximityUuidBytes, 0, 16);
        String hexString = bytesToHex(proximityUuidBytes);
        StringBuilder sb = new StringBuilder();
        // The 32 hex chars are split 8-4-4-4-12 into dashed form.
        sb.append(hexString.substring(0, 8));
        sb.append("-");
        sb.append(hexString.substring(8, 12));
        sb.append("-");
        sb.append(hexString.substring(12, 16));
        sb.append("-");
        sb.append(hexString.substring(16, 20));
        sb.append("-");
        sb.append(hexString.substring(20, 32));
        beacon.uuid = sb.toString();
        if (bluetoothDevice != null) {
            beacon.address = bluetoothDevice.getAddress();
            beacon.name = bluetoothDevice.getName();
        }
        return beacon;
    }

    /**
     * Emits two lowercase hex chars per byte, padding values below 0x10 with a leading 0, so 0x0A
     * gives "0a"; null or empty input returns null rather than an empty string.
     */
    public static String bytesToHex(byte[] in) {
        StringBuilder builder = new StringBuilder("");
        if (in == null || in.length <= 0) {
            return null;
        }
        int size = in.length;
        for (int i = 0; i < size; i++) {
            String hex = Integer.toHexString(in[i] & 0xFF);
            if (hex.length() < 2) {
                builder.append(0);
            }
            builder.append(hex);
        }
        return builder.toString();
    }
}
