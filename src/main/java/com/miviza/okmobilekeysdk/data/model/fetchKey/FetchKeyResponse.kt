/*
 * Gson shape of the key fetch response: an envelope of success and data, where data holds one
 * module and a list of additional ones, each with an id, room and mac. Every field defaults to
 * null, so a key missing from the JSON reads as null.
 */
package com.miviza.okmobilekeysdk.data.model.fetchKey

import com.google.gson.annotations.SerializedName

/**
 * The guest's OKC modules: the booked room's module and any additional ones.
 */
data class FetchKeyResponse(
    @SerializedName("data")
    val data: Data? = null,
    @SerializedName("success")
    val success: Boolean? = null
)

data class Data(
    @SerializedName("module")
    val module: Module? = null,
    @SerializedName("additional_modules")
    val additionalModules: List<AdditionalModulesItem?>? = null
)

data class Module(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("room")
    val room: String? = null,
    @SerializedName("mac")
    val mac: String? = null,
    @SerializedName("property_id")
    val propertyId: Int? = null
)

data class AdditionalModulesItem(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("room")
    val room: String? = null,
    @SerializedName("mac")
    val mac: String? = null
)
