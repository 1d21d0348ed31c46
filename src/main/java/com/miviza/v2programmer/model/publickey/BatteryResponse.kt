/*
 * Reply with only a success flag, null when the key is absent.
 */
package com.miviza.v2programmer.model.publickey

import com.google.gson.annotations.SerializedName

data class BatteryResponse(
    @SerializedName("success")
    val success: Boolean? = null
)
