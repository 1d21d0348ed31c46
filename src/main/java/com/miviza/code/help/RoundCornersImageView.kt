/*
 * Clips the image to a rounded rectangle whose corner radius is 8dp in pixels (16px at density 2).
 */
package com.miviza.code.help

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView drawn with rounded corners (8dp).
 */
class RoundCornersImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    private val clipPath = Path()
    private val rect = RectF()
    private val radius = 8 * resources.displayMetrics.density

    /**
     * The path is rebuilt on every draw from the current size, so the corners follow any resize;
     * save and restore confine the clip to the image's own drawing.
     */
    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
    }
}
