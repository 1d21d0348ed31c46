/*
 * Holds the guest sharing results, which are the list, an add result and a remove result, as
 * LiveData and starts each request through ShareKeyRepository. Each call raises the inherited
 * loading flag. The repository callbacks lower it again before they post either the result to that
 * call's own LiveData or the error text to apiError, so a screen can watch loading, result and
 * error separately.
 */
package com.miviza.code.ui.fragments.share_key

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.miviza.code.data.MyViewModel
import com.miviza.code.data.modal.Status
import com.miviza.code.data.modal.share_guest.AddGuestRequest
import com.miviza.code.data.modal.share_guest.RemoveGuestRequest
import com.miviza.code.data.modal.share_guest.ShareGuest

class ShareKeyModel : MyViewModel(){
    private var shareGuestListResponse = MutableLiveData<ShareGuest>()
    private var addShareGuestResponse = MutableLiveData<Status>()
    private var removeShareGuestResponse = MutableLiveData<Status>()
    /**
     * These getters return the mutable holders themselves, so observers see every later value that
     * the request methods below post.
     */
    fun getShareGuestListResponse() = shareGuestListResponse
    fun getAddShareGuestResponse() = addShareGuestResponse
    fun getRemoveShareGuestResponse() = removeShareGuestResponse

    fun getShareGuestList(activity : Activity?, authToken : String?){
        // The flag is raised before the activity check, so with a null activity no request is sent
        // and nothing lowers the flag here.
        isLoading().value = true
        activity?.let {
            // Both callbacks clear the loading flag before posting, so an observer of the result
            // or error already sees loading as off.
            ShareKeyRepository.getShareGuestList({ list ->
                isLoading().value = false
                shareGuestListResponse.value = list
            }, { error, code ->
                isLoading().value = false
                // Only the message reaches apiError, and the code passed by the repository is
                // dropped.
                apiError.value = error
            }, it, authToken)
        }
    }

    fun removeShareGuest(activity : Activity?, authToken : String?, removeGuestRequest: RemoveGuestRequest?){
        isLoading().value = true
        activity?.let {
            ShareKeyRepository.removeShareGuest({ status ->
                isLoading().value = false
                removeShareGuestResponse.value = status
            }, { error, code ->
                isLoading().value = false
                apiError.value = error
            }, it, authToken, removeGuestRequest)
        }
    }

    fun addShareGuest(activity : Activity?, authToken : String?, addGuestRequest: AddGuestRequest?){
        isLoading().value = true
        activity?.let {
            ShareKeyRepository.addShareGuest({ status ->
                isLoading().value = false
                addShareGuestResponse.value = status
            }, { error, code ->
                isLoading().value = false
                apiError.value = error
            }, it, authToken, addGuestRequest)
        }
    }

}
