/*
 * Mutable holder pairing a lock id with a battery level; either may be null.
 */
package com.miviza.v2programmer.model.battery

data class BatteryRequest(
    var lockId: Int?,
    var level: Double?
)
