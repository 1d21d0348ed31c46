package com.miviza.code.callbacks

/**
 * Interface for handling remove Shared guest
 */
interface RemoveShareGuest {
    /**
     * shareGuestId is nullable; implementers must handle a null id.
     */
    fun removedShareGuest(shareGuestId: Int?)
}
