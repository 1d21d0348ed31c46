/*
 * An amenity's icon URL and join data, made Parcelable so that HotelListData can write amenity
 * lists into a Parcel.
 */
package com.miviza.code.data.modal.search_hotel

import android.os.Parcel
import android.os.Parcelable

import co.miviza.code.data.modal.hotel_detail.JoinData
import com.google.gson.annotations.SerializedName

data class Amenity(
    @SerializedName("full_icon_url")
    val fullIconUrl: String? = null,
    @SerializedName("join_data")
    val joinData: JoinData? = null
) : Parcelable {
    /**
     * Reads the URL first and then the JoinData using JoinData's class loader, matching the order
     * in writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable<JoinData>(JoinData::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fullIconUrl)
        // writeParcelable records the class name, so readParcelable can rebuild the right type; a
        // null joinData comes back as null.
        parcel.writeParcelable(joinData, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Amenity> {
        override fun createFromParcel(parcel: Parcel): Amenity = Amenity(parcel)
        override fun newArray(size: Int): Array<Amenity?> = arrayOfNulls(size)
    }
}
