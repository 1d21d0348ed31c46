/*
 * A hotel layout's description and image URL, read by Gson and passed between Android components
 * as a Parcelable.
 */
package com.miviza.code.data.modal.hotel_detail

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class HotelLayout(
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("full_image_url")
    val fullImageUrl: String? = null
) : Parcelable {
    /**
     * Reads the two strings in the same order writeToParcel writes them; changing the order on
     * either side would swap the fields.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(description)
        parcel.writeString(fullImageUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<HotelLayout> {
        override fun createFromParcel(parcel: Parcel): HotelLayout = HotelLayout(parcel)
        override fun newArray(size: Int): Array<HotelLayout?> = arrayOfNulls(size)
    }
}
