/*
 * Runs the manual check-out request and publishes its result, loading state and errors as LiveData
 * for the fragment to observe.
 */
package com.miviza.code.ui.fragments.response_status

import android.app.Activity

import androidx.lifecycle.MutableLiveData

import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.Status

class ResponseStatusModel : MyViewModel() {
    /**
     * setCheckOutResponse swaps the whole LiveData, so observers already attached to the old
     * instance receive nothing from later check-outs.
     */
    private var checkOutResponse: MutableLiveData<Status> = MutableLiveData()
    fun getCheckOutResponse(): MutableLiveData<Status> = checkOutResponse
    fun setCheckOutResponse(checkOutResponse: MutableLiveData<Status>) {
        this.checkOutResponse = checkOutResponse
    }

    fun manualCheckOut(authToken: String?, activity: Activity?) {
        isLoading().value = true
        activity?.let {
            // Each repository callback lowers the loading flag before publishing its result or
            // error, so observers see the loader hidden first.
            ResponseStatusRepository.checkOut({ response ->
                isLoading().value = false
                getCheckOutResponse().value = response
            }, { errorMsg, errorCode ->
                isLoading().value = false
                when (errorCode) {
                    // unauthorized: report the status code instead of the message
                    401 -> apiError.value = errorCode.toString()
                    else -> apiError.value = errorMsg
                }
            }, authToken?:"", activity )
        }

    }
}
