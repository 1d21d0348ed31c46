/*
 * Wraps the phone in an AuthRequest for VerifyPhoneNumberRepository. Loading turns true first and
 * false in whichever callback runs, which then sets response or apiError.
 */
package com.miviza.code.ui.fragments.verification

import androidx.lifecycle.MutableLiveData
import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.authenticate.AuthRequest

class VerifyPhoneNumberModel : MyViewModel() {

    var response = MutableLiveData<Status>()

    fun getAuthCode(phone: String) {
        val authRequest = AuthRequest(phone)
        isLoading().value = true
        VerifyPhoneNumberRepository.getAuthCode({
            isLoading().value = false
            response.value = it
        },
                {
                    isLoading().value = false
                    apiError.value = it
                }, authRequest)
    }

}
