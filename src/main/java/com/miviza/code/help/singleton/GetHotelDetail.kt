package com.miviza.code.help.singleton

import com.miviza.code.data.modal.hotel_detail.HotelDetailResponse

class GetHotelDetail private constructor() {

    var hotelInfo: HotelDetailResponse? = null

    companion object {
        private var mInstance: GetHotelDetail? = null

        /**
         * Created on first access. There is no locking, and hotelInfo stays null until something
         * sets it.
         */
        val instance: GetHotelDetail
            get() {
                if (mInstance == null) {
                    mInstance = GetHotelDetail()
                }
                return mInstance as GetHotelDetail
            }
    }
}
