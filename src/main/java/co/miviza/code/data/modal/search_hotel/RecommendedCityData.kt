/*
 * Holds an image, a name and an optional address for a recommended city entry.
 */
package co.miviza.code.data.modal.search_hotel

import android.graphics.drawable.Drawable

data class RecommendedCityData(
    val hotelImage: Drawable?,
    val hotelName: String?,
    val hotelAddress: String?
)
{
    /**
     * Lets callers leave out the address, which is then null.
     */
    constructor(hotelImage: Drawable?,hotelName: String?):this(hotelImage,hotelName,null)
}
