/*
 * One shared default Gson for reading and writing session JSON.
 */
package com.miviza.sdk.singleton

import com.google.gson.Gson

object GetGson {
    private val gson = Gson()

    @JvmStatic
    fun getInstance(): Gson = gson
}
