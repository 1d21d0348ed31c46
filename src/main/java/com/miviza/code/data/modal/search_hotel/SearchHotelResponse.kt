/*
 * Holds a hotel search result that Gson reads from the "success", "data" and "pagination" JSON
 * keys, and makes it Parcelable so Android components can pass it along; all three fields are
 * nullable and default to null.
 */
package com.miviza.code.data.modal.search_hotel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SearchHotelResponse(
		@Expose
		@SerializedName("success") var success:Boolean? = null,
		@Expose
		@SerializedName("data") var data:MutableList<HotelListData>? = null,
		@Expose
		@SerializedName("pagination") var pagination: Pagination?=null
):Parcelable {
	/**
	 * Reads fields in the same order writeToParcel writes them (success, data, pagination), so
	 * reordering one side without the other misreads the parcel.
	 */
	constructor(source: Parcel) : this(
			source.readValue(Boolean::class.java.classLoader) as Boolean?,
			source.createTypedArrayList(HotelListData.CREATOR),
			source.readParcelable<Pagination>(Pagination::class.java.classLoader))

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeValue(success)
		writeTypedList(data)
		writeParcelable(pagination, 0)
	}

	override fun describeContents() = 0

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<SearchHotelResponse> = object : Parcelable.Creator<SearchHotelResponse> {
			override fun createFromParcel(source: Parcel): SearchHotelResponse = SearchHotelResponse(source)
			override fun newArray(size: Int): Array<SearchHotelResponse?> = arrayOfNulls(size)
		}
	}
}
