/*
 * Shows a RecyclerView row of amenity icons, one item per entry in the given list. Each view
 * holder inflates items_amenties_image and loads the entry's icon URL into it with Glide through
 * Utilities. A null list yields zero items.
 */
package com.miviza.code.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.miviza.code.R
import com.miviza.code.data.modal.search_hotel.Amenity
import com.miviza.code.help.utils.Utilities

class AmentiesIconAdapter(var context: Context?, private var amentiesIconList: ArrayList<Amenity?>?) :
    RecyclerView.Adapter<AmentiesIconAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.items_amenties_image, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int)
    {
        // Entries may be null; bind then passes a null icon URL on to the image loader.
        holder.bind(amentiesIconList?.get(position))
    }

    override fun getItemCount(): Int
    {
        return if (amentiesIconList != null)
            amentiesIconList?.size!!
        else 0
    }


    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(amenity: Amenity?) {
           // The context is cast to Activity, so the adapter needs an Activity context; a non-null
           // context of another type makes this cast throw.
           Utilities.setImageByGlide(context as Activity?,amenity?.fullIconUrl,itemView.findViewById<AppCompatImageView>(R.id.imgAmentiesIcon))
        }
    }


}
