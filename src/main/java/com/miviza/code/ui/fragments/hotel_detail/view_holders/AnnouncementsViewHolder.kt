/*
 * Holds the four text views of an announcement row: title, start, end and description. They are
 * looked up once when the holder is created, so binding code can fill them without searching the
 * layout again.
 */
package com.miviza.code.ui.fragments.hotel_detail.view_holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miviza.code.R

class AnnouncementsViewHolder(v: View) : RecyclerView.ViewHolder(v){
    var txtAnnouncementsTitle: TextView?
    var txtStratAnnouncement: TextView?
    var txtEndAnnouncement: TextView?
    var txtAnnouncementDesc: TextView?

    init {

        // The cast throws if the layout has no TextView with this id.
        txtAnnouncementsTitle = v.findViewById<View>(R.id.txtAnnouncementsTitle) as TextView;
        txtStratAnnouncement = v.findViewById<View>(R.id.txtStratAnnouncement) as TextView;
        txtEndAnnouncement = v.findViewById<View>(R.id.txtEndAnnouncement) as TextView;
        txtAnnouncementDesc = v.findViewById<View>(R.id.txtAnnouncementDesc) as TextView;
    }
}
