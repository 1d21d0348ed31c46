/*
 * Exposes the results of two network calls as LiveData for observers. Each method calls a
 * repository with a success lambda and a failure lambda. Both lambdas set the loading flag to
 * false and post their result into the matching LiveData.
 */
package com.miviza.code.ui.fragments.key_active

import android.app.Activity

import androidx.lifecycle.MutableLiveData

import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.create_session.CreateSessionResponse
import com.miviza.code.data.modal.hotel_detail.HotelDetailResponse
import com.miviza.code.ui.fragments.hotel_detail.HotelDetailRepository

class KeyActiveModel : MyViewModel() {

    var createSessionResponse = MutableLiveData<CreateSessionResponse>()
    var createSessionApiError = MutableLiveData<String>()
    var hotelDetailresponse = MutableLiveData<HotelDetailResponse>()
    fun createSession(activity: Activity?, authToken: String?) {
        isLoading().value = false
        // With a null activity no request is sent and no LiveData changes.
        activity?.let {
            KeyActiveRepository.createSession({
                isLoading().value = false
                createSessionResponse.value = it

            },
                { errorMessage, status ->
                    isLoading().value = false
                    // For 404 or 401 the status itself is posted as text, for example "401",
                    // instead of the message. Any other status, including 0 or null, posts
                    // errorMessage.
                    when(status){
                        404,401->{
                            createSessionApiError.value = status.toString()
                        }else->{
                        createSessionApiError.value = errorMessage
                        }
                        }
                }
                , activity, authToken)
        }
    }

    fun getHotelDetail(countryId:Int?,hotelId:Int?) {
        isLoading().value = false
        HotelDetailRepository.getHotelDetail({
            isLoading().value = false
            hotelDetailresponse.value = it
        },
            {
                isLoading().value = false
                // Hotel detail failures go to the inherited apiError, not to
                // createSessionApiError.
                apiError.value = it

            },  countryId ?: 0,  hotelId ?: 0)
    }

}
