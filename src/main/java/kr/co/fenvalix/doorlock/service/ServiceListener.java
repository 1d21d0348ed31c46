/*
 * Callbacks a Bluetooth lock service raises: adapter and screen state, each scan result and the
 * end of a scan, connects and disconnects by address, data read or written per device, and
 * real-time control results.
 */
package kr.co.fenvalix.doorlock.service;

import kr.co.fenvalix.doorlock.entity.BleScanResult;
import kr.co.fenvalix.doorlock.entity.ControlResult;

public interface ServiceListener {
    void onBluetoothStateChanged(boolean enabled);
    void onScreen(boolean on);

    void onFind(BleScanResult scanResult);
    void onStopScan();

    void onConnected(String address, String serial);
    void onDisconnected(String address, int reason);
    void onReadData(String address, byte[] data);
    void onWriteData(String address, byte[] data);
    void onRealTimeStatus(ControlResult result);
}
