/*
 * Holds a single section-title view whose text bind sets.
 */
package com.miviza.code.ui.fragments.hotel_detail.view_holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R

class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v){
    var txtHeader: TextView?

    init {
        txtHeader = v.findViewById<View>(R.id.txtHeader) as TextView;

    }
    /**
     * A null header leaves the view empty.
     */
    fun bind(header: String?) {
        txtHeader?.text = header
    }

}
