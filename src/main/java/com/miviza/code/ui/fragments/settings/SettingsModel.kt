package com.miviza.code.ui.fragments.settings

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.update_name.UpdateNameRequest

class SettingsModel : MyViewModel() {
    var updateGuestNameResponse = MutableLiveData<Status>()

    /**
     * A null activity sends no request and shows no loading. Otherwise the result goes to
     * updateGuestNameResponse and the error text goes to apiError.
     */
    fun updateGuestName(activity: Activity?, authToken : String?, guestId : Int?, updateNameRequest: UpdateNameRequest?){
        activity?.let {
            isLoading().value = true
            SettingsRepository.updateGuestName({ status ->
                isLoading().value = false
                updateGuestNameResponse.value = status
            }, { error, code ->
                isLoading().value = false
                apiError.value = error
            }, it, authToken, guestId, updateNameRequest)
        }
    }
}
