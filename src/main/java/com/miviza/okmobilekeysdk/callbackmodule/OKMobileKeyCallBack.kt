package com.miviza.okmobilekeysdk.callbackmodule

import java.util.ArrayList

/**
 * Outcomes of OKMobileKeyManager's init, key fetch and door-open calls.
 */
interface OKMobileKeyCallBack {
    fun initializationSuccess()
    fun fetchKeySuccess(roomList: ArrayList<String?>?)
    fun fetchKeyFailure(message: String)
    fun openDoorSuccess(message: String)
    fun openDoorFailure(message: String)
    fun scanResult(message: String)
}
