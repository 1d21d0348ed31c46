package com.miviza.okmobilekeysdk.blessed;

import android.bluetooth.le.ScanResult;

/**
 * Scan and connection events of BluetoothCentral, delivered on its Handler.
 */
public abstract class BluetoothCentralCallback {
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
    }

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    /** A scan ended without finding a peripheral. */
    public void onScannedStop() {
    }
}
