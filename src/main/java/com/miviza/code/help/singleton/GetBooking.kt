/*
 * Keeps one shared SessionResponse for the process: the first read of instance or getInstance()
 * creates the object, and every later read returns that same one.
 */
package com.miviza.code.help.singleton

import com.miviza.sdk.api.response.session.SessionResponse

// Singleton Object
class GetBooking private constructor() {
    /**
     * Null until some caller stores a session here.
     */
    var booking: SessionResponse? = null

    companion object {
        private var mInstance: GetBooking? = null

        @get:JvmName("instanceOf")
        val instance: GetBooking
            get() {
                if (mInstance == null) {
                    mInstance = GetBooking()
                }
                return mInstance as GetBooking
            }

        // Callers use both instance and getInstance().
        fun getInstance() = instance
    }
}
