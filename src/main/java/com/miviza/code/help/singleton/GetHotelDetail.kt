/*
 * Keeps one shared HotelDetailResponse for the process: instance creates the object on its first
 * read and returns that same object afterwards, so hotelInfo set anywhere is seen everywhere.
 */
package com.miviza.code.help.singleton

import com.miviza.code.data.modal.hotel_detail.HotelDetailResponse

class GetHotelDetail private constructor() {

    var hotelInfo: HotelDetailResponse? = null

    companion object {
        private var mInstance: GetHotelDetail? = null

        @get:JvmName("instanceOf")
        val instance: GetHotelDetail
            get() {
                if (mInstance == null) {
                    mInstance = GetHotelDetail()
                }
                return mInstance as GetHotelDetail
            }

        // Callers use both instance and getInstance().
        fun getInstance() = instance
    }
}
