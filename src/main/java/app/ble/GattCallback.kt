package app.ble

/** The GATT client callback of a reader connection; implementations are BluetoothGattCallbacks. */
interface GattCallback
