/*
 * Lists shared guests, showing each guest's name and phone with a delete icon. Tapping delete
 * passes that row's share id to the RemoveShareGuest callback, which is left to remove the entry.
 * Each row reads from the data list inside its ShareGuest item at the row's own layout position.
 */
package com.miviza.code.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.miviza.code.R
import com.miviza.code.callbacks.RemoveShareGuest
import com.miviza.code.data.modal.share_guest.ShareGuest
import com.miviza.code.help.views.CustomFontTextView

class ShareKeyAdapter(var context: Context?, private var shareGuestList: ArrayList<ShareGuest>?, private val itemClick: RemoveShareGuest?) : RecyclerView.Adapter<ShareKeyAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_share_key, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return shareGuestList?.size ?: 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The item can be null when the list is null, and bind tolerates that through safe calls.
        holder.bind(shareGuestList?.get(position))
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Refreshed on every bind and read by onClick, so a recycled holder reports the id of its
         * current row.
         */
        var shareGuestId: Int? = 0

        fun bind(shareGuest: ShareGuest?) {
            Log.e("layoutPosition",layoutPosition.toString()+"fd")
            // Indexes the item's data list by layoutPosition, not by a fixed entry, so row 2 shows
            // data[2] of the ShareGuest bound to it.
            val firstName = shareGuest?.data?.get(layoutPosition)?.guest?.firstName
            val lastName = shareGuest?.data?.get(layoutPosition)?.guest?.lastName
            // A missing first or last name is left out.
            itemView.findViewById<CustomFontTextView>(R.id.txtName)?.text = "${firstName.orEmpty()} ${lastName.orEmpty()}".trim()
            itemView.findViewById<CustomFontTextView>(R.id.txtMobile)?.text = shareGuest?.data?.get(layoutPosition)?.guest?.phone
            // The holder handles the click itself and matches on the view id.
            itemView.findViewById<ImageView>(R.id.imgDelete)?.setOnClickListener(this)
            shareGuestId=shareGuest?.data?.get(layoutPosition)?.id
        }

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.imgDelete -> {
                    Log.e("delete","clcik")
                    // The id can be null when the entry or its id is missing, and it is passed on
                    // as it is.
                    itemClick?.removedShareGuest(shareGuestId)
                }
            }
        }
    }
}
