/*
 * Runs a Bluetooth LE lock session with one shared handler. It scans for a peripheral by name,
 * stops at the first match and connects. Once services are discovered it turns on notifications on
 * one characteristic, writes string payloads to another, and turns each notified reply into a
 * success or failure callback. All events go to one static ConnectionCallBack that each
 * getInstance call replaces, so the latest caller also gets events from earlier operations. The
 * disconnectRequested flag separates disconnects started here from unexpected ones.
 */
package com.miviza.okmodule.helper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.miviza.okmobilekeysdk.blessed.BluetoothCentral;
import com.miviza.okmobilekeysdk.blessed.BluetoothCentralCallback;
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral;
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheralCallback;
import com.miviza.okmodule.callback.ConnectionCallBack;

import java.util.UUID;

public class BluetoothHandler {
    //service uuid
    private final static UUID OK_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    //characteristic UUID the payload is written to
    private final static UUID OK_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    //characteristic UUID the lock responses are notified on
    private final static UUID OK_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private final String TAG = BluetoothHandler.class.getSimpleName();
    /**
     * Static and swapped on every getInstance call, so only the most recent caller is notified.
     */
    private static ConnectionCallBack callBackConnection;
    /**
     * Set just before cancelConnection and cleared by the next disconnect event, so a requested
     * disconnect is not reported through onDisconnect.
     */
    private boolean disconnectRequested = false;
    private static BluetoothHandler instance = null;
    private BluetoothCentral central;

    private BluetoothHandler(Context context){
        central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());
    }

    /**
     * The instance is built once from the application context, so the handler holds no Activity.
     * The context of later calls is ignored, but their callback still replaces the stored one.
     */
    public static synchronized BluetoothHandler getInstance(Context context, ConnectionCallBack callBack){
        if (instance == null){
            instance = new BluetoothHandler(context.getApplicationContext());
        }
        callBackConnection = callBack;

        return instance;
    }

    public void scanForDevices(String lockName){
        scanDevices(lockName);
    }

    private void scanDevices(String name) {
        central.startPairingPopupHack();

        // A one-element array, so only a peripheral advertising this exact name is matched.
        central.scanForPeripheralsWithNames(new String[]{name});
    }

    public void sendPayload(BluetoothPeripheral peripheral,String payload){
        // The characteristic is looked up on the peripheral, so this only works after a connection
        // whose services were discovered. getBytes uses the platform default charset, which is
        // UTF-8 on Android.
        peripheral.writeCharacteristic(peripheral.getCharacteristic(
                OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID), payload.getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void connectDevices(BluetoothPeripheral peripheral){
        central.connectPeripheral(peripheral, peripheralCallback);
    }

    public void disconnectDevice(BluetoothPeripheral peripheral) {
        disconnectRequested = true;
        central.cancelConnection(peripheral);
    }

    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {
        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            Log.e("connected","connected");
            callBackConnection.onConnected(peripheral);
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, final int status) {
            Log.e("connected","connectedfailed");
            callBackConnection.onConnectingFailed(peripheral);
        }

        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, final int status) {
            // Only unexpected disconnects are reported. The flag is then cleared, so a later
            // unrequested drop is reported again.
            if (!disconnectRequested) callBackConnection.onDisconnect(peripheral);
            disconnectRequested = false;
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            Log.e("connected","Device Found");
            // Scanning stops at the first match, so one found device is reported per scan.
            central.stopScan();
            callBackConnection.onDeviceFound(peripheral);

        }


        @Override
        public void onScannedStop() {
            callBackConnection.onScanStopped();
            super.onScannedStop();
        }

    };

    // Callback for peripherals
    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            // Turning on notifications here, right after discovery, lets lock replies arrive
            // before any payload is written.
            peripheral.setNotify(peripheral.getCharacteristic(
                    OK_SERVICE_UUID, OK_NOTIFY_CHARACTERISTIC_UUID), true);
        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful update that leaves notifications off means replies can no longer
                // arrive, so the link is dropped. disconnectDevice sets the flag, which suppresses
                // onDisconnect.
                if (!peripheral.isNotifying(characteristic)) {
                    disconnectDevice(peripheral);
                }
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            String response = new String(value);
            // A reply starting with "ERR", such as "ERR01", counts as failure. Any other text,
            // even an empty reply, counts as success.
            if(response.startsWith("ERR")){
                callBackConnection.doorOpenedFailure(peripheral, response);
            }else{
                callBackConnection.doorOpenedSuccess(peripheral, response);
            }
        }
    };
}
