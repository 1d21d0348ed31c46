/*
 * Module id, signature and nonce request body; default Gson omits null fields.
 */
package com.miviza.v2programmer.model.login.testmodule

import com.google.gson.annotations.SerializedName

data class TestModuleRequest(
    @SerializedName("module_id")
    val moduleId: Int?,
    @SerializedName("signature")
    val signature: String?,
    @SerializedName("nonce")
    val nonce: String?
)
