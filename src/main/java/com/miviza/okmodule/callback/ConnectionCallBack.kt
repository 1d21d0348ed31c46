/*
 * Declares listener methods for Bluetooth scan, connection and door-opening outcomes; every
 * peripheral argument is nullable, so implementers must handle null.
 */
package com.miviza.okmodule.callback

import com.miviza.okmobilekeysdk.blessed.BluetoothPeripheral

interface ConnectionCallBack {
    fun onDeviceFound(peripheral: BluetoothPeripheral?)
    fun onConnected(peripheral: BluetoothPeripheral?)
    fun onDisconnect(peripheral: BluetoothPeripheral?)
    /**
     * Takes no arguments, since no peripheral exists to report.
     */
    fun deviceNotFound()
    fun onConnectingFailed(peripheral: BluetoothPeripheral?)
    fun onScanStopped()
    fun doorOpenedSuccess(peripheral: BluetoothPeripheral?, result: String?)
    fun doorOpenedFailure(peripheral: BluetoothPeripheral?, result: String?)
}
