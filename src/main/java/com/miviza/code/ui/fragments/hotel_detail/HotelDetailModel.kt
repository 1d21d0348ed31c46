/*
 * Turns two hotel requests into LiveData updates: each method sets the isLoading flag inherited
 * from MyViewModel, passes callbacks to HotelDetailRepository, and those callbacks clear the flag
 * and publish either the response or an error message through apiError.
 */
package com.miviza.code.ui.fragments.hotel_detail

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.hotel_detail.HotelDetailResponse
import com.miviza.code.data.modal.search_hotel.SearchHotelResponse

class HotelDetailModel : MyViewModel() {

    /**
     * Only the success callback of getHotelDetail writes this value.
     */
    var hotelDetailresponse = MutableLiveData<HotelDetailResponse>()

    fun getHotelDetail(
        countryId: Int?,
        hotelId: Int?,
        isLoader: Boolean
    ) {

        // isLoader decides whether a loader shows at all; both callbacks reset the flag to false.
        this.isLoading.value = isLoader

        // Null ids are sent as 0.
        HotelDetailRepository.getHotelDetail(successHandler = {
            this.isLoading.value = false
            hotelDetailresponse.value = it
        }, failureHandler = {
            this.isLoading.value = false
            apiError.value = it
        }, countryId = countryId ?: 0, hotelId = hotelId ?: 0)

    }

    var response = MutableLiveData<SearchHotelResponse>()

    fun getHotelList(
        activity: Activity?,
        countryId: Int?,
        city: String?,
        state: String?,
        page: Int?,
        isLoader: Boolean
    ) {

        this.isLoading.value = isLoader

        // With a null activity no request is sent, and isLoading keeps the value just set.
        activity?.let {
            HotelDetailRepository.getHotelList(successHandler = {
                this.isLoading.value = false
                response.value = it
            }, failureHandler = {
                this.isLoading.value = false
                apiError.value = it
            }, activity = it, pageNo = page ?: 1, countryId = countryId ?: 0, city = city ?: "", state = state ?: "")
        }
    }
}
