/*
 * A background service that scans for Bluetooth LE advertisements with the legacy startLeScan API
 * and parses each one into a beacon record. onCreate gets the adapter through initBluetooth and
 * starts the scan only if that succeeds, and onDestroy stops the same callback. The callback
 * reacts to one fixed UUID only, reads a stored name and turns the signal strength into a distance
 * figure.
 */
package com.tormelia.MagicTable.Services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;

import app.beacon.BeaconParser;

public class BeaconServices extends Service {

    public BluetoothAdapter bluetoothAdapter;


    @SuppressWarnings("deprecation")
    public boolean initBluetooth(){
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager bleManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter is called only from API 18 up; below that the adapter stays null and the
        // method returns false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
            bluetoothAdapter = bleManager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    @SuppressWarnings("deprecation")
    public void startScan() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without Bluetooth LE or an adapter there is nothing to scan with.
        if (initBluetooth()) startScan();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where initBluetooth failed and no scan was started.
        if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(scanCallback);
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    public BluetoothAdapter.LeScanCallback scanCallback =
            (device, rssi, scanRecord) -> {
                final BeaconParser.Beacon beacon =  BeaconParser.parse(device , rssi , scanRecord);
                if (beacon!=null && beacon.uuid.equals("28d12c6d-326b-5778-1017-b3d2572c5a13")) {

                    SharedPreferences sp = getSharedPreferences("ipaddress", MODE_PRIVATE);
                    String tableid = sp.getString("name", "");
                    int tx =65;
                    // With rssi -85: d = 85 - 65 = 20, c = 1.0 and D = 10^1 = 10, and each further
                    // 20 of signal loss multiplies D by ten.
                    int d = Math.abs(rssi) - tx;
                    double c = (double) d / 20;
                    double D = Math.pow(10, c);
                }
            };

}
