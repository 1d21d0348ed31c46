/*
 * Holds the optional key string that Gson reads from a test-module response's data.
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("key")
    val key: String? = null
)
