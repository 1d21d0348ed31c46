/*
 * Declares listener methods reporting success or failure of initialization, key fetching and door
 * opening, plus scan status messages.
 */
package com.miviza.okmodule.callback

import java.util.ArrayList

interface OKModuleCallBack {
    fun initializationSuccess()
    fun fetchKeySuccess(roomList: ArrayList<String>?)
    fun openDoorSuccess(message: String?)
    fun initializationFailure()
    fun fetchKeyFailure(message: String)
    fun openDoorFailure(message: String?)
    fun scanResult(message: String)
}
