/*
 * A country's numeric id and name, both null when absent.
 */
package com.miviza.code.data.modal.search_hotel

import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("name")
    val name: String? = null
)
