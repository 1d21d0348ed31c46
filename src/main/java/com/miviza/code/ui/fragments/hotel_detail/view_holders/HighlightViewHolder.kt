/*
 * Holds the nested RecyclerView of a highlights row; this holder sets no adapter or layout manager
 * on it.
 */
package com.miviza.code.ui.fragments.hotel_detail.view_holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R

class HighlightViewHolder(v: View) : RecyclerView.ViewHolder(v){
    var recyclerHighlight: RecyclerView?

    init {
        recyclerHighlight = v.findViewById<View>(R.id.recyclerHeighlight) as RecyclerView;

    }
}
