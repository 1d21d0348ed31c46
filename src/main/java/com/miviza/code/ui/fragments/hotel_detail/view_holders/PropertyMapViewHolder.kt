/*
 * Holds the nested RecyclerView of the property map row.
 */
package com.miviza.code.ui.fragments.hotel_detail.view_holders

import android.view.View
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R

class PropertyMapViewHolder(v: View) : RecyclerView.ViewHolder(v){
    var recyclerPropertyMap: RecyclerView?

    init {
        recyclerPropertyMap = v.findViewById<View>(R.id.recyclerPropertyMap) as RecyclerView;
        // Makes scrolling settle on one item at a time, so the list pages like a carousel.
        PagerSnapHelper().attachToRecyclerView(recyclerPropertyMap)
    }
}
