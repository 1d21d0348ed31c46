/*
 * Sends expiry feedback through ExpireRepository and reports the result as LiveData. isLoading is
 * set before the request and cleared in either callback; a Status goes to feedbackResponse and an
 * error message goes to apiError.
 */
package com.miviza.code.ui.fragments.expired

import android.app.Activity

import androidx.lifecycle.MutableLiveData

import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.ExpireFeedbackRequest
import com.miviza.code.data.modal.Status

class ExpireModel : MyViewModel() {

    var feedbackResponse = MutableLiveData<Status>()

    fun shareFeedback(activity: Activity?, authToken: String?, expireFeedbackRequest: ExpireFeedbackRequest?) {
        isLoading.value = true
        // With a null activity no request is made, and isLoading stays true.
        activity?.let {
            ExpireRepository.shareFeedback({
                isLoading.value = false
                feedbackResponse.value = it

            }, { error, _ ->
                isLoading.value = false
                apiError.value = error
            }, activity = it, authToken = authToken, expireFeedbackRequest = expireFeedbackRequest)
        }
    }
}
