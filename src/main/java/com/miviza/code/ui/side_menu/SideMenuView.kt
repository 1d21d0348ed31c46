/*
 * A ListView whose rows come from the adapter that is set, with a footer of two text links. Taps
 * on items, on the footer and on either link go to one optional OnMenuClickListener, set through
 * setOnMenuClickListener. Each tap is ignored while no listener is set.
 */
package com.miviza.code.ui.side_menu

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.miviza.code.R

/**
 * The side menu: the adapter's options, then links to the privacy policy and the terms.
 */
class SideMenuView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListView(context, attrs) {

    interface OnMenuClickListener {
        fun onOptionClicked(position: Int, objectClicked: Any)
        fun onFooterClicked()
        fun onHeaderClicked()
        fun clickOnPolicy()
        fun clickOnTerms()
    }

    private var mListener: OnMenuClickListener? = null

    init {
        val footer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setOnClickListener { mListener?.onFooterClicked() }
        }
        footer.addView(footerLink(R.string.privacy_policy) { mListener?.clickOnPolicy() })
        footer.addView(footerLink(R.string.terms_of_use) { mListener?.clickOnTerms() })
        // Passing false for isSelectable keeps the footer out of the item-click path, so its own
        // click listeners handle all its taps.
        addFooterView(footer, null, false)
        setOnItemClickListener { parent, _, position, _ ->
            parent.adapter.getItem(position)?.let { mListener?.onOptionClicked(position, it) }
        }
    }

    private fun footerLink(textRes: Int, onClick: () -> Unit): TextView {
        // 16dp in pixels, for example 48 px at density 3.0, which gives vertical padding of 24 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        return TextView(context).apply {
            setText(textRes)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
            setOnClickListener { onClick() }
        }
    }

    fun setOnMenuClickListener(listener: OnMenuClickListener?) {
        mListener = listener
    }
}
