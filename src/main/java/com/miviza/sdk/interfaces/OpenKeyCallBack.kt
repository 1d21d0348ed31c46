/*
 * Callback an app implements for OpenKeyManager's results; only the instance from the latest
 * authenticate, initialize, getKey or startScanning call is called.
 */
package com.miviza.sdk.interfaces

import com.miviza.sdk.api.response.session.SessionResponse

/**
 * Results of OpenKeyManager's session, key and scanning calls.
 */
interface OpenKeyCallBack {
    fun sessionResponse(sessionResponse: SessionResponse?)
    fun initializationSuccess()
    fun sessionFailure(errorDescription: String?, errorCode: String?)
    fun stopScan(isOpened: Boolean, errorMsg: String?)
    fun isKeyAvailable(haveKey: Boolean, description: String)
    fun initializationFailure(errorDescription: String)
    fun getOKCandOkModuleMobileKeysResponse(result: java.util.ArrayList<String>?)
}
