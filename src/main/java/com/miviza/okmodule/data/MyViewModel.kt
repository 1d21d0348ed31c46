/*
 * Holds API error text and a loading flag as LiveData for observers.
 */
package com.miviza.okmodule.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MyViewModel : ViewModel() {

    var apiError = MutableLiveData<String>()
    var isLoading = MutableLiveData<Boolean>()
}
