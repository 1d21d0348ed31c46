/*
 * Scanner built on the platform LE scanner API. A single callback forwards each individual scan
 * result to onDeviceFound, while batch results and failures are only logged. Scans use low-latency
 * settings and no filters. Both startScan and stopScan do nothing unless the adapter is on.
 */
package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

import kr.co.fenvalix.doorlock.L;

public final class LollipopScanner extends BaseScanner {
    private BluetoothLeScanner scanner;
    private ScanSettings scanSettings;
    private LollipopScanCallback scanCallback;

    final class LollipopScanCallback extends ScanCallback {
        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            // The raw advertisement bytes are passed on so the base class can walk its records.
            byte[] scanData = result.getScanRecord().getBytes();
            onDeviceFound(device, rssi, scanData);
        }

        @Override
        public final void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            L.d(L.V.S, "onBatchScanResults = " + results.size());
        }

        @Override
        public final void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            L.e(L.V.S, "onScanFailed = " + errorCode);
        }
    }

    LollipopScanner(CookieService service, BluetoothAdapter adapter) {
        super(service, adapter);

        L.d(L.V.B, "BluetoothScannerLollipop() this = " + this);
        scanCallback = new LollipopScanCallback();
        // The settings are built once and reused for every scan.
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettings = builder.build();
    }

    @Override
    public final void startScan() {
        if (prepareScanner()) {
            // A null filter list lets every advertising device reach the callback; the base class
            // does the filtering.
            scanner.startScan(null, scanSettings, scanCallback);
        }
    }

    @Override
    public final void stopScan() {
        if (prepareScanner()) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Fetches the LE scanner lazily and caches it, but only while the adapter reports STATE_ON;
     * otherwise it returns false.
     */
    private boolean prepareScanner() {
        boolean result = false;
        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
            if (scanner == null) {
                scanner = adapter.getBluetoothLeScanner();
            }
            result = true;
        }
        return result;
    }
}
