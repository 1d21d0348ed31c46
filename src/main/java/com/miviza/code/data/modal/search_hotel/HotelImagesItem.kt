/*
 * One hotel image's full URL, made Parcelable so that HotelListData can write image lists into a
 * Parcel.
 */
package com.miviza.code.data.modal.search_hotel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class HotelImagesItem(
    @SerializedName("full_image_url")
    val fullImageUrl: String? = null
) : Parcelable {
    /**
     * readString returns null when writeString was given a null URL, so a missing URL stays
     * missing.
     */
    constructor(parcel: Parcel) : this(parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fullImageUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<HotelImagesItem> {
        override fun createFromParcel(parcel: Parcel): HotelImagesItem = HotelImagesItem(parcel)
        override fun newArray(size: Int): Array<HotelImagesItem?> = arrayOfNulls(size)
    }
}
