/*
 * Callback for a dining amenity click, passing an optional URL.
 */
package com.miviza.code.callbacks

interface DiningAmentyClickListener {
    fun clickAmentiesDining(url:String?)
}
