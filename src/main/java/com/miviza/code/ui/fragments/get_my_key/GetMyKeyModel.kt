/*
 * Holds the two network steps of key retrieval: verifying a code and creating a session. Each step
 * publishes its result through its own LiveData, and both report failures through the shared error
 * and loading streams.
 */
package com.miviza.code.ui.fragments.get_my_key

import androidx.lifecycle.MutableLiveData
import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.authenticate.VerifyAuthCodeRequest
import com.miviza.code.data.modal.authenticate.VerifyCodeResponse
import com.miviza.code.data.modal.create_session.CreateSessionResponse

class GetMyKeyModel : MyViewModel() {
    var verifyCodeResponse = MutableLiveData<VerifyCodeResponse>()
    var createSessionResponse = MutableLiveData<CreateSessionResponse>()

    fun verifyCode(
            code: String,
            osVersion: String,
            brand: String
    ) {
        val verifyAuthCodeRequest = VerifyAuthCodeRequest(code, "Android", osVersion, brand)
        // On success, verifyCode leaves loading true; the fragment then calls createSession, whose
        // completion clears it.
        isLoading().value = true
        GetMyKeyRepository.verifyCode({ response ->
            verifyCodeResponse.value = response
        }, { error ->
            kotlin.run {
                isLoading().value = false
                getApiError().value = error
            }
        }, verifyAuthCodeRequest)
    }

    /**
     * Both callbacks set loading to false before publishing, so the loader is hidden before
     * observers act on the result or the error.
     */
    fun createSession(authToken: String) {
        isLoading().value = true
        GetMyKeyRepository.createSession({ response ->
            kotlin.run {
                isLoading().value = false
                createSessionResponse.value = response
            }
        }, { error ->
            kotlin.run {
                isLoading().value = false
                getApiError().value = error
            }
        }, authToken)
    }

}
