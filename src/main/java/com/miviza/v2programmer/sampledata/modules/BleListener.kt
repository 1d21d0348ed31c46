package com.miviza.v2programmer.sampledata.modules

import com.miviza.okmobilekeysdk.helper.BluetoothResult

interface BleListener {

    /**
     * This method should be called when you receive a feedback from a lock
     */
    fun onFeedback(result: BluetoothResult)

    /**
     * This method should be called when a new nonce is received
     */
    fun onNonce()

    /**
     * This method should be called when scan is stopped
     */
    fun onScanStopped()

    /**
     * This method should be called when battery status changed
     */
    fun onBatteryUpdate(batteryLevel: Double)
}
