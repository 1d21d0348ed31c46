/*
 * Caches the text views of a restaurant or bar row: name, hours, description and a book-now label.
 * They are found once when the holder is created and reused each time the row is rebound.
 */
package com.miviza.code.ui.fragments.hotel_detail.view_holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R

class DinningViewHolder(v: View) : RecyclerView.ViewHolder(v){
    var txtResturantBarItemName: TextView?
    var txtResturantBarItemHour: TextView?
    var txtResturantBarItemDesc: TextView?
    var txtBookNow: TextView?

    init {

        // Each lookup must find a TextView, or the cast throws.
        txtResturantBarItemName = v.findViewById<View>(R.id.txtResturantBarItemName) as TextView;
        txtResturantBarItemHour = v.findViewById<View>(R.id.txtResturantBarItemHour) as TextView;
        txtResturantBarItemDesc = v.findViewById<View>(R.id.txtResturantBarItemDesc) as TextView;
        txtBookNow = v.findViewById<View>(R.id.txtBookNow) as TextView;
    }
}
