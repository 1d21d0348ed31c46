/*
 * Every method does nothing by default, so a subclass overrides only the events it needs.
 */
package com.miviza.okmobilekeysdk.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GATT events of one BluetoothPeripheral, delivered on the central's Handler.
 */
public abstract class BluetoothPeripheralCallback {
    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * status is GATT_SUCCESS at every call site, and value is the bytes the notification carried.
     */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * value is the characteristic's value read when the write completed.
     */
    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }
}
