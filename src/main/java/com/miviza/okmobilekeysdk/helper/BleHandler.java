/*
 * Wraps one shared BluetoothCentral so an app can find a lock module by name, connect to it and
 * exchange text messages with it. scan starts a name-filtered scan, and the first discovered
 * peripheral ends the scan and is connected. Once its services are found, notifications are
 * enabled. Incoming chunks are buffered in the static data array until a message ends with CR LF,
 * then parsed into a BluetoothResult and passed to the static BleListener. The connected
 * peripheral, listener and buffer are static, and disconnection clears the first and last. A
 * context-taking getInstance must run before the no-argument one.
 */
package com.miviza.okmobilekeysdk.helper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.common.primitives.Bytes;
import com.miviza.okmobilekeysdk.blessed.BluetoothCentral;
import com.miviza.okmobilekeysdk.blessed.BluetoothCentralCallback;
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral;
import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheralCallback;
import com.miviza.v2programmer.sampledata.modules.BleListener;

import java.io.Serializable;
import java.util.UUID;

public class BleHandler implements Serializable {
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * The RX characteristic is the one sendPayload writes to, and the two notify characteristics
     * are subscribed after service discovery; the battery pair are the standard Battery Service
     * and Battery Level assigned numbers.
     */
    private static final UUID OK_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID OK_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID OK_NOTIFY_CHARACTERIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID BATTERY_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Volatile so the double-checked locking in getInstance never sees a partly built instance
     * from another thread.
     */
    private static volatile BleHandler sSoleInstance;
    private static ConnectedPeripheral connectedPeripheral;
    private static BleListener callback;
    /**
     * Accumulates notification chunks of the current message across onCharacteristicUpdate calls;
     * null means no message is in progress.
     */
    private static byte[] data;
    /**
     * Milliseconds before scanDevices stops the scan and reports onScanStopped.
     */
    private static int scanTimeout = 12000;
    private final String TAG = BleHandler.class.getSimpleName();

    private BluetoothCentral central;

    /**
     * The central is created before the guard, so a second construction through reflection still
     * builds a central before throwing.
     */
    private BleHandler(Context context) {
        this.central = new BluetoothCentral(context, bluetoothCentralCallback, new Handler());
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * A non-null listener replaces the shared callback even when the instance already exists;
     * passing null keeps the previous listener.
     */
    public static BleHandler getInstance(Context context, BleListener listener) {
        //Double check locking pattern
        if (sSoleInstance == null) { //Check for the first time

            synchronized (BleHandler.class) {   //Check for the second time.
                //if there is no instance available... create new one
                if (sSoleInstance == null) {
                    // Only the application context is handed on, so the long-lived singleton does
                    // not hold the caller's context.
                    sSoleInstance = new BleHandler(context.getApplicationContext());
                }
            }
        }
        if (listener != null) {
            callback = listener;
        }
        return sSoleInstance;
    }

    /**
     * Creates or returns the instance without touching the registered listener.
     */
    public static BleHandler getInstance(Context context) {
        //Double check locking pattern
        if (sSoleInstance == null) { //Check for the first time

            synchronized (BleHandler.class) {   //Check for the second time.
                //if there is no instance available... create new one
                if (sSoleInstance == null) {
                    sSoleInstance = new BleHandler(context.getApplicationContext());
                }
            }
        }
        return sSoleInstance;
    }

    /**
     * Works only after a context overload has created the instance; otherwise it throws
     * IllegalArgumentException.
     */
    public static BleHandler getInstance() {
        //Double check locking pattern
        if (sSoleInstance == null) { //Check for the first time

            synchronized (BleHandler.class) {   //Check for the second time.
                //if there is no instance available... create new one
                if (sSoleInstance == null) {
                    throw new IllegalArgumentException("You cannot create a new instance without context. Please call getInstance(context)");
                }
            }
        }
        return sSoleInstance;
    }

    /**
     * Does nothing without a connection; the string is encoded with the platform default charset
     * and written as a write-with-response to the RX characteristic.
     */
    public void sendPayload(String payload) {
        if (connectedPeripheral == null) return;
        BluetoothGattCharacteristic characteristic = connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
        byte[] responsePayload = payload.getBytes();
        connectedPeripheral.getPeripheral().writeCharacteristic(characteristic, responsePayload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void scanDevices(String moduleName) {
        central.startPairingPopupHack();
        central.scanForPeripheralsWithNames(new String[]{moduleName});
        // The stop fires scanTimeout ms later even if onDiscoveredPeripheral already stopped the
        // scan, so onScanStopped is reported after every scan.
        new Handler().postDelayed(() -> {
            central.stopScan();
            if (callback != null) callback.onScanStopped();
        }, scanTimeout);
    }

    public void scan(String moduleName) {
        scanDevices(moduleName);
    }

    public void connectDevices(BluetoothPeripheral peripheral) {
        central.connectPeripheral(peripheral, peripheralCallback);
    }

    /**
     * Only requests the disconnect; connectedPeripheral and the buffer are cleared later in
     * onDisconnectedPeripheral.
     */
    public void disconnectDevice() {
        if (connectedPeripheral == null) return;
        central.cancelConnection(connectedPeripheral.getPeripheral());
    }

    ////////////////////////////////////
    //       BLUETOOTH CALLBACKS      //
    ////////////////////////////////////

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            // Notifications are enabled only on peripherals exposing the OK service, and the
            // battery characteristic is then requested as well.
            if (peripheral.getService(OK_SERVICE_UUID) != null) {
                BluetoothGattCharacteristic characteristic = peripheral.getCharacteristic(OK_SERVICE_UUID, OK_NOTIFY_CHARACTERIC_UUID);
                peripheral.setNotify(characteristic, true);
                characteristic = peripheral.getCharacteristic(BATTERY_SERVICE_UUID, BATTERY_NOTIFY_CHARACTERISTIC_UUID);
                peripheral.setNotify(characteristic, true);
            }
        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            // Any failure to change a notification state drops the connection.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectDevice();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, final byte[] value, BluetoothGattCharacteristic characteristic, final int status) {
            // A failed write leads to a disconnect only while a listener is registered.
            if (callback != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnectDevice();
                }
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, final byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            // Without a listener, chunks are neither buffered nor reported.
            if (callback != null) {
                if (characteristic.getUuid().equals(OK_NOTIFY_CHARACTERIC_UUID)) {
                    if (data == null) data = value;
                    else {
                        data = Bytes.concat(data, value);
                    }
                    // A message is complete once it ends with CR LF
                    boolean complete = false;
                    // For example, chunks "ab" then "c\r\n" give data "abc\r\n", whose last two
                    // bytes are 13 and 10, so the message is complete.
                    if (data != null && data.length >= 2) {
                        if ((data[data.length - 2] == 13) && (data[data.length - 1] == 10)) {
                            complete = true;
                        }
                    }
                    if (complete) {
                        BluetoothResult result = new BluetoothResult(data, peripheral.getName());
                        Log.i(TAG, String.valueOf(result.getType()));
                        // Only the first valid nonce on a connection is stored, since a fresh
                        // ConnectedPeripheral has none; any later nonce, key result or unparsed
                        // result goes to onFeedback.
                        if (result.isValid() && result.getType().equals("nonce") && connectedPeripheral.getNonce() == null) {
                            connectedPeripheral.setNonce(result.getPayload());
                            connectedPeripheral.setSignature(result.getSignature());
                            callback.onNonce();
                        } else {
                            callback.onFeedback(result);
                        }

                        // Resets the buffer so the next notification starts a new message.
                        data = null;
                    }
                } else if (characteristic.getUuid().equals(BATTERY_NOTIFY_CHARACTERISTIC_UUID)) {
                    // The battery level arrives as one byte; any other length is ignored.
                    if (value.length == 1) callback.onBatteryUpdate(value[0]);
                }
            }
        }
    };

    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {
        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            Log.e("connected", "connected");
            // A new wrapper per connection starts with no nonce, so the first nonce after each
            // reconnect is accepted again.
            connectedPeripheral = new ConnectedPeripheral(peripheral);
            if (callback != null)
                connectDevices(connectedPeripheral.getPeripheral());
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, final int status) {
            Log.e("connected", "connectedfailed");
        }

        @Override
        public void onDisconnectedPeripheral(final BluetoothPeripheral peripheral, final int status) {
            // Clearing the buffer drops a partial message so it is not prefixed onto the next
            // connection's data.
            connectedPeripheral = null;
            data = null;
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult result) {
            // The scan is name-filtered, so the first matching peripheral reported is the one
            // connected.
            central.stopScan();
            central.connectPeripheral(peripheral, peripheralCallback);
        }

        @Override
        public void onScannedStop() {
            super.onScannedStop();
        }
    };

    public ConnectedPeripheral getConnectedPeripheral() {
        return connectedPeripheral;
    }
}
