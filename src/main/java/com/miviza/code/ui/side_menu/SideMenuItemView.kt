/*
 * A RelativeLayout row that inflates side_menu_item into itself and keeps its text and icon views
 * in a holder. All three constructors end in initialize, so the holder is set before bind can run.
 * bind fills the text and icon, then asks for a redraw and relayout.
 */
package com.miviza.code.ui.side_menu

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.miviza.code.R

class SideMenuItemView : RelativeLayout {
    private var mOptionViewHolder: OptionViewHolder? = null

    private fun initialize() {
        // With this view as the root, inflate adds the layout as children and returns this view
        // itself, so the cast holds.
        val view = View.inflate(context, R.layout.side_menu_item, this) as ViewGroup
        mOptionViewHolder = OptionViewHolder(view)
    }

    private inner class OptionViewHolder(pDescriptionView: ViewGroup) {
        val mTextViewOption: TextView = pDescriptionView.findViewById(R.id.sideMenuViewOptionText)
        val mImageMenuIcon: ImageView = pDescriptionView.findViewById(R.id.imgMenuIcon)
    }

    /**
     * The shorter constructors pass null attributes and a zero style to the full one.
     */
    constructor(pContext: Context) : this(pContext, null, 0)
    constructor(pContext: Context, attrs: AttributeSet?) : this(pContext, attrs, 0)
    constructor(pContext: Context, attrs: AttributeSet?, defStyle: Int)
            : super(pContext, attrs, defStyle) {
        initialize()
    }

    override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int
    ) {
        super.onLayout(changed, l, t, r, b)
    }

    private fun setSideSelectorEnabled() {
        // Redraw the menu
        invalidate();
        requestLayout();
    }

    private fun setSelectorEnabled() {
        // Redraw the menu
        invalidate();
        requestLayout();
    }

    fun bind(
        pOptionText: String?,
        pOptionIconDrawable: Drawable?,
        pOptionSideMenuItemDrawable: Drawable?
    ) {
        // Glide loads the icon into the image view. When the icon is non-null it is also set
        // directly below.
        mOptionViewHolder?.let {
            Glide.with(this.context)
                ?.load(pOptionIconDrawable)
                ?.into(it.mImageMenuIcon)
        }
        mOptionViewHolder?.let {
            it.mTextViewOption?.setText(pOptionText)
        }
        if (pOptionIconDrawable != null) {
            mOptionViewHolder?.let {
                it.mImageMenuIcon?.setImageDrawable(pOptionIconDrawable)
            }
        }
        // If both drawables are given, this one is set last and replaces the icon set above. For
        // example, with icon A and drawable B, B is applied after A.
        if (pOptionSideMenuItemDrawable != null) {
            mOptionViewHolder?.let {
                it.mImageMenuIcon?.setImageDrawable(pOptionSideMenuItemDrawable)
            }
        }
        // Both helpers call invalidate and requestLayout, so the new text and icon get measured
        // and drawn.
        setSelectorEnabled()
        setSideSelectorEnabled()
    }
}
