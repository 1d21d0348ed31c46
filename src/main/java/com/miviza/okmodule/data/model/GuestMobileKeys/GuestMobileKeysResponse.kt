package com.miviza.okmodule.data.model.GuestMobileKeys

import com.google.gson.annotations.SerializedName

/**
 * The guest's lock modules: the booked room's module and any additional ones.
 */
data class GuestMobileKeysResponse(
	@field:SerializedName("data")
	val data: Data? = null,

	@field:SerializedName("success")
	val success: Boolean? = null
)

data class Data(
	@field:SerializedName("module")
	val module: Module? = null,

	@field:SerializedName("additional_modules")
	val additionalModules: List<Module?>? = null
)

data class Module(
	@field:SerializedName("id")
	val id: Int? = null,

	@field:SerializedName("room")
	val room: String? = null
)
