/*
 * Converts its sizes from dp using the display density: a 16dp reserved strip, a 3dp dot radius
 * and 10dp between dot centres. Inactive dots are light gray.
 */
package com.miviza.code.help

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miviza.code.R

/**
 * Draws one dot per item under a horizontal list, the dot of the first visible item in the accent
 * colour, and leaves room for them below the items.
 */
class CirclePagerIndicatorDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val density = context.resources.displayMetrics.density
    private val indicatorHeight = (16 * density).toInt()
    private val dotRadius = 3 * density
    private val dotSpacing = 10 * density
    private val inactivePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val count = parent.adapter?.itemCount ?: 0
        if (count < 1) return
        // Spacing is measured centre to centre, so five dots span 40dp and the first sits 20dp
        // left of the list's centre.
        val totalWidth = dotSpacing * (count - 1)
        val startX = (parent.width - totalWidth) / 2f
        // The dots sit halfway down the strip, about 8dp above the bottom edge of the list.
        val y = parent.height - indicatorHeight / 2f
        // With no LinearLayoutManager or no visible item, active is NO_POSITION (-1), which
        // matches no index, so every dot is drawn gray.
        val active = (parent.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
            ?: RecyclerView.NO_POSITION
        for (i in 0 until count) {
            c.drawCircle(startX + i * dotSpacing, y, dotRadius, if (i == active) activePaint else inactivePaint)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Every item gets the bottom offset, not only the last one, so in a horizontal list the
        // strip runs under all items.
        outRect.bottom = indicatorHeight
    }
}
