/*
 * Scanner built on the adapter-level LE scan API: one callback, created once in the constructor,
 * forwards every hit to onDeviceFound.
 */
package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import kr.co.fenvalix.doorlock.L;

final class LeScanner extends BaseScanner {
	private BluetoothAdapter.LeScanCallback leScanCallback;

	LeScanner(CookieService service, BluetoothAdapter adapter) {
		super(service, adapter);

		L.d(L.V.B, "BluetoothScannerCompat() this = " + this);
		// The same callback instance must reach both startLeScan and stopLeScan, so it is kept in
		// a field.
		leScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanData) {
				onDeviceFound(device, rssi, scanData);
			}
		};
	}

	@Override
	public final void startScan() {
		adapter.startLeScan(leScanCallback);
	}

	@Override
	public final void stopScan() {
		adapter.stopLeScan(leScanCallback);
	}
}
