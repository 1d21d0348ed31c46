/*
 * Runs a BLE scan filtered by device names and turns each result into a BluetoothPeripheral cached
 * by device address. Scan and connection events go to a BluetoothCentralCallback, posted to the
 * Handler given at construction, and each peripheral queues its GATT work on that same Handler.
 * The scanning flag is checked when a result arrives and again when the posted task runs, so a
 * result still queued when stopScan runs is dropped. found records whether the current scan
 * reported anything, and that decides whether stopping it reports onScannedStop.
 */
package com.miviza.okmobilekeysdk.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for peripherals by advertised name and connects to them, over Android's BLE API.
 */
public class BluetoothCentral {
    private final Context context;
    private final BluetoothCentralCallback callback;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    /**
     * Keyed by address, so repeated results for one device reuse the same object and its
     * connection state. Nothing removes entries.
     */
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    private BluetoothLeScanner scanner;
    private boolean scanning = false;
    private boolean found = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!scanning) return;
            handler.post(() -> {
                if (!scanning) return;
                found = true;
                callback.onDiscoveredPeripheral(getPeripheral(result.getDevice()), result);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan ends scanning and posts onScannedStop, whatever found was.
            scanning = false;
            handler.post(callback::onScannedStop);
        }
    };

    private final BluetoothPeripheral.InternalCallback internalCallback = new BluetoothPeripheral.InternalCallback() {
        @Override
        public void connected(BluetoothPeripheral peripheral) {
            handler.post(() -> callback.onConnectedPeripheral(peripheral));
        }

        @Override
        public void connectFailed(BluetoothPeripheral peripheral, int status) {
            handler.post(() -> callback.onConnectionFailed(peripheral, status));
        }

        @Override
        public void disconnected(BluetoothPeripheral peripheral, int status) {
            handler.post(() -> callback.onDisconnectedPeripheral(peripheral, status));
        }
    };

    public BluetoothCentral(Context context, BluetoothCentralCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        // The adapter can be null on a device without Bluetooth, and both scanning methods check
        // for that before using it.
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A short classic discovery, so that a later pairing request shows as a dialog. */
    public void startPairingPopupHack() {
        if (adapter != null && adapter.startDiscovery()) {
            // Cancels the classic discovery after 1000 ms, and only when startDiscovery reported
            // that it began.
            handler.postDelayed(adapter::cancelDiscovery, 1000);
        }
    }

    public void scanForPeripheralsWithNames(String[] names) {
        if (adapter == null) return;
        // The running scan is stopped on the old scanner before it is replaced, so the one
        // ScanCallback is never started twice.
        if (scanning) scanner.stopScan(scanCallback);
        scanner = adapter.getBluetoothLeScanner();
        // With Bluetooth off there is no scanner and no scan starts.
        if (scanner == null) return;
        List<ScanFilter> filters = new ArrayList<>();
        // Each name becomes its own filter, and a device matching any of them is reported. An
        // empty array gives no filters, which scans for every device.
        for (String name : names) {
            filters.add(new ScanFilter.Builder().setDeviceName(name).build());
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanning = true;
        // Reset for each scan, so a new scan that finds nothing reports onScannedStop when it is
        // stopped.
        found = false;
        scanner.startScan(filters, settings, scanCallback);
    }

    /** Stops a running scan; one that found nothing is reported through onScannedStop. */
    public void stopScan() {
        if (!scanning) return;
        scanning = false;
        scanner.stopScan(scanCallback);
        if (!found) handler.post(callback::onScannedStop);
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.setPeripheralCallback(peripheralCallback);
        // The callback is replaced in every case, but only a disconnected peripheral starts a new
        // connection. This lets a caller take over a peripheral that is already connecting or
        // connected.
        if (peripheral.getState() == BluetoothPeripheral.STATE_DISCONNECTED) {
            peripheral.connect();
        }
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        // Does nothing when the peripheral has no GATT client. Otherwise the result comes back
        // through internalCallback.disconnected.
        peripheral.disconnect();
    }

    private BluetoothPeripheral getPeripheral(BluetoothDevice device) {
        BluetoothPeripheral peripheral = peripherals.get(device.getAddress());
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(context, device, internalCallback, handler);
            peripherals.put(device.getAddress(), peripheral);
        }
        return peripheral;
    }
}
