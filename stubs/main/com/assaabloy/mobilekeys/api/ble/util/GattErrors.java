// Stand-in for the mobile-keys SDK's GATT value names (proprietary, not served).
package com.assaabloy.mobilekeys.api.ble.util;

import android.bluetooth.BluetoothGatt;

public final class GattErrors {
    private GattErrors() {
    }

    public static String connectionPriorityToString(int priority) {
        switch (priority) {
            case BluetoothGatt.CONNECTION_PRIORITY_BALANCED:
                return "BALANCED";
            case BluetoothGatt.CONNECTION_PRIORITY_HIGH:
                return "HIGH";
            case BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER:
                return "LOW_POWER";
            default:
                return "UNKNOWN(" + priority + ")";
        }
    }
}
