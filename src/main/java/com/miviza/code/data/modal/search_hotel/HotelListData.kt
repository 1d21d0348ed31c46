/*
 * A hotel search result with its ids, name, location, amenities and images; it is parsed by Gson
 * and is Parcelable so it can pass between Android components.
 */
package com.miviza.code.data.modal.search_hotel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class HotelListData(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("country_id")
    val countryId: Int? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("city")
    val city: String? = null,
    @SerializedName("state")
    val state: String? = null,
    @SerializedName("amenities")
    val amenities: List<Amenity>? = null,
    @SerializedName("hotel_images")
    val hotelImages: List<HotelImagesItem>? = null
) : Parcelable {
    /**
     * Reads in writeToParcel's order; the nullable Ints go through readValue so null survives.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(Amenity.CREATOR),
        parcel.createTypedArrayList(HotelImagesItem.CREATOR)
    )

    /**
     * The field order here must match the Parcel constructor exactly, because a parcel stores
     * values by position and not by name.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue tags each Int with its type or writes a null marker, so a null id or
        // countryId is still null after reading.
        parcel.writeValue(id)
        parcel.writeValue(countryId)
        parcel.writeString(name)
        parcel.writeString(city)
        parcel.writeString(state)
        // writeTypedList writes the size and then each item without class names; a null list is
        // written as -1 and comes back as null from createTypedArrayList.
        parcel.writeTypedList(amenities)
        parcel.writeTypedList(hotelImages)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<HotelListData> {
        override fun createFromParcel(parcel: Parcel): HotelListData = HotelListData(parcel)
        override fun newArray(size: Int): Array<HotelListData?> = arrayOfNulls(size)
    }
}
