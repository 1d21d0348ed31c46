/*
 * Carries one amenity record that Gson parses from JSON and that Android components pass to each
 * other as a Parcelable. A Parcel stores no field names, so the secondary constructor must read
 * fields in the same order that writeToParcel writes them. CREATOR rebuilds instances from that
 * stream.
 */
package co.miviza.code.data.modal.hotel_detail

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class JoinData(
    @SerializedName("amenity_id")
    val amenityId: Int? = null,
    @SerializedName("created")
    val created: String? = null,
    @SerializedName("hotel_id")
    val hotelId: Int? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("modified")
    val modified: String? = null,
    @SerializedName("id")
    val id: Int? = null,
    @Expose
    @SerializedName("title")
    var title: String? = null
) : Parcelable {
    /**
     * The Int fields are read with readValue, matching writeValue, so a written null comes back as
     * null rather than 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(amenityId)
        parcel.writeString(created)
        parcel.writeValue(hotelId)
        parcel.writeString(description)
        parcel.writeString(modified)
        parcel.writeValue(id)
        parcel.writeString(title)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JoinData> {
        override fun createFromParcel(parcel: Parcel): JoinData {
            return JoinData(parcel)
        }

        /**
         * Returns an array of nulls of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<JoinData?> {
            return arrayOfNulls(size)
        }
    }
}
