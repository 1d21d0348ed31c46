package com.miviza.code.data.modal

/**
 * Mention API parameters here
 */
data class ExpireFeedbackRequest(
        val feedback:String?,
        val result:String?
)
