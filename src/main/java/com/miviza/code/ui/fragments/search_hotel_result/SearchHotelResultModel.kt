/*
 * Passes a hotel list request to SearchHotelResultRepository and publishes the outcome through
 * LiveData. The loading flag is set to true first, and then either response or apiError is set
 * while loading is set back to false.
 */
package com.miviza.code.ui.fragments.search_hotel_result

import android.app.Activity

import androidx.lifecycle.MutableLiveData

import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.search_hotel.SearchHotelResponse

class SearchHotelResultModel : MyViewModel() {
    var response: MutableLiveData<SearchHotelResponse> = MutableLiveData()

    /**
     * Null arguments are replaced before the call: countryId becomes 0, city and state become "",
     * and page becomes 1. The request is sent only when an activity is given.
     */
    fun getHotelList(activity: Activity?, countryId: Int?, city: String?, state: String?, page: Int?) {
        isLoading().value = true
        activity?.let {
            SearchHotelResultRepository.getHotelList({
                    success: SearchHotelResponse ->
                isLoading().value = false
                response.value = success
            }, { error: String? ->
                isLoading().value = false
                this.apiError.value = error
            }, activity, countryId ?: 0, city ?: "", state ?: "", page ?: 1)
        }
    }
}
