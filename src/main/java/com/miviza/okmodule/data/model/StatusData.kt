/*
 * Gson payload for a status response; every field is nullable, so callers must null-check before
 * use.
 */
package com.miviza.okmodule.data.model

import com.google.gson.annotations.SerializedName

data class StatusData(

	@field:SerializedName("id")
	val id: Int? = null,

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("temp_token")
	val tempToken: String? = null,

	@field:SerializedName("file")
	val file: String? = null,

	@field:SerializedName("line")
	val line: Int? = null,

	@field:SerializedName("message")
	val message: String? = null,

	@field:SerializedName("url")
	val url: String? = null,

	@field:SerializedName("version")
	val version: String? = null
)
