package com.miviza.code.callbacks

/**
 * Interface for handling click on button custom dialog
 */
interface CustomDialogCallBack {
    /**
     * Implementers receive one call per button; both methods must be implemented.
     */
    fun okButtonClickHandling()
    fun posBtnClickHandling()
}
