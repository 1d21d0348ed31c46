/*
 * Turns a list of SideMenuItem into list rows, making or reusing a SideMenuItemView for each
 * position and binding its name and icon. Each view that getView hands out is also kept in
 * mOptionViews at its position. setViewSelected uses those views to set one row to the given state
 * and every other row to the opposite state.
 */
package com.miviza.code.ui.side_menu

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class SideMenuAdapter(private var mOptions: ArrayList<SideMenuItem>) : BaseAdapter() {
    private val mOptionViews: MutableList<SideMenuItemView> = ArrayList()

    override fun getCount(): Int {
        return mOptions.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): Any {
        return mOptions[position]
    }

    /**
     * Only rows already drawn by getView are reached. With position 2 and selected true, view 2 is
     * selected and all others are cleared. An out-of-range position gives every view the opposite
     * state.
     */
    fun setViewSelected(position: Int, selected: Boolean) {
        val size = mOptionViews.size

        for (i in 0 until size) {
            if (i.equals(position)) {
                mOptionViews[i].setSelected(selected)
            } else {
                mOptionViews[i].setSelected(selected.not())
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val sideMenuItem = mOptions[position]

        val viewToReturn: SideMenuItemView
        if (convertView == null) {
            viewToReturn = SideMenuItemView(parent.context)
        } else {
            // The cast assumes recycled rows always come from this adapter.
            viewToReturn = convertView as SideMenuItemView
        }
        // The third drawable is always null, so the row keeps the item's own icon.
        viewToReturn.bind(sideMenuItem.name , sideMenuItem.icon, null)
        // One view per position: a row drawn again replaces the view kept for its position.
        if (position < mOptionViews.size) mOptionViews[position] = viewToReturn else mOptionViews.add(viewToReturn)
        return viewToReturn

    }

}
