/*
 * Whether more pages follow, taken from the JSON pagination block; the value is nullable and the
 * class is Parcelable.
 */
package com.miviza.code.data.modal.search_hotel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Pagination(
    @SerializedName("has_next_page")
    val hasNextPage: Boolean? = null
) : Parcelable {
    /**
     * readValue returns the stored Boolean or null, so an unknown hasNextPage stays null rather
     * than becoming false; as? turns a value of another type into null instead of throwing.
     */
    constructor(parcel: Parcel) : this(parcel.readValue(Boolean::class.java.classLoader) as? Boolean)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(hasNextPage)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Pagination> {
        override fun createFromParcel(parcel: Parcel): Pagination = Pagination(parcel)
        override fun newArray(size: Int): Array<Pagination?> = arrayOfNulls(size)
    }
}
