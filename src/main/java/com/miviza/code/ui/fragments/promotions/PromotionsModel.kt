/*
 * Wraps the promotions request in LiveData for the fragment. It flags loading, calls
 * PromotionsRepository and routes the result into promotionResponse or, on failure, into the
 * inherited apiError.
 */
package com.miviza.code.ui.fragments.promotions

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.promotion.PromotionResponse

class PromotionsModel : MyViewModel() {

    var promotionResponse: MutableLiveData<PromotionResponse> = MutableLiveData()


    /**
     * This method is used to call the api for get promotions
     */
    fun getPromotion(showLoader: Boolean, activity: Activity?, authToken: String?, countryID: Int?, hotelId: Int?, page: Int?) {
        // The fragment's loader observer reacts to this value, and both callbacks reset it to
        // false.
        isLoading().value = showLoader
        activity?.let {
            PromotionsRepository.getPromotion(  { response ->
                isLoading().value = false
                promotionResponse.value = response
            },

                { error, code ->
                    isLoading().value = false
                    // For 401 and 404 the fragment receives the status code as text, for example
                    // "404", instead of the server message.
                    if (code == 401 || code == 404) {
                       apiError.value = code.toString()
                   } else {
                       apiError.value = error
                   }
               },
                    activity, authToken, countryID, hotelId, page ?: 1
            )
        }
    }

}
